/*
 * Contract for sending a named event with a Bundle of parameters.
 */
package analytics.bridge;

import android.os.Bundle;

public interface EventLogger {
  void logEvent(String name, Bundle params);
}
