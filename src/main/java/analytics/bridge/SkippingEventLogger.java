package analytics.bridge;

import android.os.Bundle;

import logging.Logger;

/** {@link EventLogger} implementation that does not send events to any service. */
public class SkippingEventLogger implements EventLogger {

  @Override
  public void logEvent(String name, Bundle params) {
    // Drops the event: name and params are ignored and only a debug line is logged.
    Logger.getLogger().d("Skipping logging Crashlytics event to Firebase, no Firebase Analytics");
  }
}
