/*
 * Declares the one callback that receives each analytics event along with its parameters.
 */
package analytics;

import android.os.Bundle;

/** Receiver of analytics events, each with its origin, name and parameters. */
public interface AnalyticsLogger {
	void logEvent(String origin, String name, Bundle params);
}
