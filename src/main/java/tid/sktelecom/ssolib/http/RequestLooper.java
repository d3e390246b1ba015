/*
 * Body of the worker thread: it gives the thread a Looper, registers that looper and a
 * RequestHandler on the requester, queues what_start, and blocks in Looper.loop until stop quits
 * it.
 */
package tid.sktelecom.ssolib.http;

import android.os.Looper;

class RequestLooper implements Runnable {
		
		final String url;
		final HttpRequester.RequestType type ;
		final ResultHandler resultHandler;
		final HttpRequester requester;
	
		RequestLooper(HttpRequester requester, String url, HttpRequester.RequestType type, ResultHandler resultHandler) {
			this.requester = requester;
			this.url = url;
			this.type = type;
			this.resultHandler = resultHandler;
		}
	
		@Override
		public void run() {
			// Must run before the RequestHandler is built, because its no-argument Handler
			// constructor binds to the current thread's looper.
			Looper.prepare();
			requester.connSeq = requester.nextSeq();
	
			requester.looper = Looper.myLooper();
	        requester.handler = new RequestHandler(this);
	        requester.handler.sendEmptyMessage(HttpRequester.what_start);
	        Looper.loop();
		}
	}
