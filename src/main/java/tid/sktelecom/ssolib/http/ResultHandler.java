/*
 * Turns the outcome codes forwarded by RequestHandler into listener calls with a status string:
 * what_result gives onResult("OK", body), what_fail gives onError("FAIL") and what_ssl_fail gives
 * onError("SSL_VERIFY_FAIL"). Any other code is ignored.
 */
package tid.sktelecom.ssolib.http;

import android.os.Handler;
import android.os.Message;

import tid.sktelecom.ssolib.common.SsoLog;

public class ResultHandler {

	private HttpResultListener listener;
		
		public ResultHandler(HttpResultListener listener) {
			this.listener = listener;
		}
		
		/**
		 * Created with the no-argument Handler constructor while the object is built, so it binds
		 * to the Looper of the constructing thread; the listener runs on that thread, and that
		 * thread must have a Looper.
		 */
		public Handler handler = new Handler() {
			@Override
		    public void handleMessage(Message msg) {
		        super.handleMessage(msg);
		        SsoLog.debug("what=" + msg.what);
		        
		        switch(msg.what) {
		        case HttpRequester.what_result :
		        	listener.onResult("OK", (String)msg.obj);
		            break;
		        case HttpRequester.what_fail :
		        	listener.onError("FAIL", (HttpResultListener.RequestError)msg.obj);
		            break;
		        case HttpRequester.what_ssl_fail :
		        	listener.onError("SSL_VERIFY_FAIL", (HttpResultListener.RequestError)msg.obj);
		            break;
		        }
		    }

		};
	}
