/*
 * Each StartSync call looks for a peer service, and a fresh Sync object then binds to it, sends
 * one Message and waits on the main looper for a single reply or a timeout. Sync is both the
 * ServiceConnection and the Handler that the peer replies to. Its done flag lets only the first of
 * reply, send error, disconnect or timeout unbind and tell the delegate.
 */
package tid.sktelecom.ssolib.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;

import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.JsonUtil;
import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.db.DBHandler;
import tid.sktelecom.ssolib.model.SSOToken;
import tid.sktelecom.ssolib.service.SyncDelegate;

/**
 * Syncs with the token-owning app: binds the sync service it exports (intent action ACTION_SYNC,
 * in another package), sends the sync type and its value, stores the tokens and device id it
 * answers with and tells the delegate. With no such app, a failed bind, a dropped connection or
 * no answer within the request timeout the delegate hears syncStatus(type, false, null).
 */
public class ServiceConnectionManager {
	/**
	 * The peer exports a service under this same action, which is how queryIntentServices finds
	 * it.
	 */
	public static final String ACTION_SYNC = "tid.sktelecom.ssolib.action.SYNC";

	private final Context context;
	private final SyncDelegate delegate;
	private ArrayList<SSOToken> myTokens;

	public ServiceConnectionManager(Context context, SyncDelegate delegate) {
		// The application context is kept, so a sync that outlives the calling activity does not
		// hold a reference to that activity.
		this.context = context.getApplicationContext();
		this.delegate = delegate;
	}

	/** This app's tokens, sent along with a sync; null sends none. */
	public void setMyTokens(ArrayList<SSOToken> tokens) {
		this.myTokens = tokens;
	}

	/** args: the sync type (Integer) and its value (text). */
	public void StartSync(Object[] args) {
		// args[0] must be an Integer or the cast throws; a missing or null second element gives a
		// null value, and anything else gives its toString().
		int type = (Integer) args[0];
		String value = args.length > 1 && args[1] != null ? args[1].toString() : null;
		Intent intent = new Intent(ACTION_SYNC);
		ServiceInfo peer = null;
		// The first listed service in another package is chosen; this app's own copy of the
		// service is skipped, so an app never syncs with itself.
		for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
			if (!context.getPackageName().equals(info.serviceInfo.packageName)) {
				peer = info.serviceInfo;
				break;
			}
		}
		if (peer == null) {
			SsoLog.debug("sync type " + type + ": no token-owning app");
			delegate.syncStatus(type, false, null);
			return;
		}
		// Making the intent explicit binds the chosen peer rather than any service that answers to
		// the action.
		intent.setClassName(peer.packageName, peer.name);
		new Sync(type, value).start(intent);
	}

	/** One sync: the connection to the peer, and the handler of its answer. */
	private class Sync extends Handler implements ServiceConnection {
		private final int type;
		private final String value;
		private boolean done;

		Sync(int type, String value) {
			// Built on the main looper, so the reply, the timeout and finish all run on the main
			// thread.
			super(Looper.getMainLooper());
			this.type = type;
			this.value = value;
		}

		void start(Intent intent) {
			// A false return means no connection will come, so the sync ends at once.
			if (!context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
				finish(false, null);
				return;
			}
			// The timeout is posted only after a successful bind; finish removes it together with
			// any queued message.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					finish(false, null);
				}
			}, DefaultConstants.REQUEST_TIMEOUT);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The sync type travels as the message's what; the value, and this app's tokens as
			// JSON, travel in its data bundle.
			Message msg = Message.obtain(null, type);
			Bundle data = new Bundle();
			data.putString("value", value);
			if (myTokens != null) {
				data.putString("tokens", JsonUtil.toJson(myTokens));
			}
			msg.setData(data);
			// replyTo sends the peer's answer back to this handler's handleMessage.
			msg.replyTo = new Messenger(this);
			try {
				new Messenger(binder).send(msg);
			} catch (RemoteException e) {
				SsoLog.warn(e.toString());
				finish(false, null);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			finish(false, null);
		}

		@Override
		public void handleMessage(Message reply) {
			Bundle data = reply.getData();
			DBHandler db = SSOInterface.getDBHandler(context);
			// A reply without tokens reads as an empty JSON array; each token received is stored
			// with state true and replaces a stored token with the same login id.
			for (SSOToken t : JsonUtil.fromJsonList(data.getString("tokens", "[]"), SSOToken[].class)) {
				db.insertToken(t.getLoginId(), t.getSessionId(), t.getToken(), t.getRealYN(), t.getIssueDate(), true,
						t.getMdnId(), t.getEmailVerifiedYN(), t.getMdnVerifiedYN());
			}
			// An empty or missing device id leaves the stored one unchanged.
			if (!TextUtils.isEmpty(data.getString("device_id"))) {
				db.setDeviceId(data.getString("device_id"));
			}
			finish(true, data.getStringArray("values"));
		}

		private void finish(boolean success, String[] values) {
			// Reply, send failure, disconnect and timeout can each call this; only the first call
			// reaches the delegate.
			if (done) {
				return;
			}
			done = true;
			removeCallbacksAndMessages(null);
			// unbindService throws IllegalArgumentException when nothing is bound, for example
			// after a failed bind; that case is only logged.
			try {
				context.unbindService(this);
			} catch (IllegalArgumentException e) {
				SsoLog.debug(e.toString());
			}
			delegate.syncStatus(type, success, values);
		}
	}
}
