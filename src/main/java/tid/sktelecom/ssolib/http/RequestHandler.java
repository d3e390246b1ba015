/*
 * Dispatches the messages of one request on its worker thread. what_start runs the HTTP call. Each
 * outcome code is copied onto the ResultHandler's handler, so the listener runs on that handler's
 * thread, and then the requester is stopped.
 */
package tid.sktelecom.ssolib.http;

import android.os.Handler;
import android.os.Message;

import tid.sktelecom.ssolib.common.SsoLog;

class RequestHandler extends Handler {
	
		final RequestLooper looper;
		
		RequestHandler(RequestLooper looper) {
			this.looper = looper;
		}
	
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SsoLog.debug("conn_seq[" + looper.requester.connSeq + "] what=" + msg.what + ", mStopRequest=" + looper.requester.stopRequested);
			
			// A pending stop request takes precedence over every message, so a result that arrives
			// after stopRequest is dropped.
			if(looper.requester.stopRequested) {
				looper.requester.stop();
				return;
			}
	
			switch(msg.what) {
			case HttpRequester.what_start :
				looper.requester.executeRequest(looper.url, looper.type);
				break;
			case HttpRequester.what_result :
			case HttpRequester.what_fail:
				Message msgResultHandler = null;
				
				if(looper.resultHandler != null && looper.resultHandler.handler != null){
					// A new message is obtained from the target handler with the same what and
					// obj, since msg belongs to this looper's queue.
					msgResultHandler = looper.resultHandler.handler.obtainMessage(msg.what, msg.obj);
					looper.resultHandler.handler.sendMessage(msgResultHandler);
				}

				// Stopping quits this looper, so no further messages are handled and the worker
				// thread ends.
				looper.requester.stop();
				break;
			case HttpRequester.what_ssl_fail:
				Message msgException = null;
				

				if(looper.resultHandler != null && looper.resultHandler.handler != null){
					msgException = looper.resultHandler.handler.obtainMessage(msg.what, msg.obj);
					looper.resultHandler.handler.sendMessage(msgException);
				}
				
				looper.requester.stop();
				break;
			}
		}
	}
