package analytics.bridge;

import android.os.Bundle;

import analytics.AnalyticsLogger;

/**
 * {@link EventLogger} that forwards Crashlytics events to an {@link AnalyticsLogger} under the
 * "clx" origin.
 */
public class CrashlyticsEventForwarder implements EventLogger {
  private final AnalyticsLogger delegate;

  public CrashlyticsEventForwarder(AnalyticsLogger delegate) {
    this.delegate = delegate;
  }

  @Override
  public void logEvent(String name, Bundle params) {
    // Every event is tagged with the fixed origin "clx"; name and params pass through unchanged.
    delegate.logEvent("clx", name, params);
  }
}
