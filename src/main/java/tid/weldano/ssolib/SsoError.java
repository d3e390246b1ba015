/*
 * Wraps an ErrorCode so that a failure can be logged and sent through TidAppEvents in one call.
 */
package tid.weldano.ssolib;

import android.content.Context;

import app.events.TidAppEvents;
import tid.sktelecom.ssolib.ErrorCode;
import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.DeviceUtil;
import tid.sktelecom.ssolib.common.SsoLog;

/** SDK errors, handed to the app's error log (TidAppEvents), which sends them to the stat server. */
class SsoError {

	static class Reporter {
		private final ErrorCode errorCode;

		Reporter(ErrorCode errorCode) {
			this.errorCode = errorCode;
		}

		/** Logs the error and queues it, with the reason and the data it concerns, for the stat server. */
		void report(Context context, Throwable reason, String json) {
			SsoLog.error(errorCode.getCode() + " " + errorCode.getDescription() + ": " + reason);
			// Any runtime failure while building or sending the report is caught and logged, so
			// report never throws to its caller; a null device id is sent as an empty string.
			try {
				String deviceId = DeviceUtil.resolveDeviceId(context, false);
				new TidAppEvents(context, DefaultConstants.getServerUrl()).sendErrorList(
						new TidAppEvents.ErrorListBuilder(context, errorCode.getCode(), errorCode.name())
								.sdkVersion(SSOInterface.getSDKVersion())
								.clientInfo(SSOInterface.getClientId(), context.getPackageName(), false, false)
								.deviceId(deviceId == null ? "" : deviceId)
								.throwable(reason)
								.requestData(json)
								.build());
			} catch (RuntimeException e) {
				SsoLog.error(e.toString());
			}
		}
	}
}
