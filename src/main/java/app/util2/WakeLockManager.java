/*
 * All instances share one static lock under the class monitor. acquireWakeLock overwrites the
 * stored lock, and releaseWakeLock releases whichever lock is stored.
 */
package app.util2;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen on for an incoming push. The lock is kept for the whole app, so a new manager
 * releases the lock an earlier one took.
 */
public class WakeLockManager {

	/** How long the screen is held on. */
	static final long WAKE_MILLIS = 10 * 1000L;

	private static PowerManager.WakeLock wakeLock;

	private final Context context;

	public WakeLockManager(Context context) {
		this.context = context;
	}

	@SuppressWarnings("deprecation")
	public void acquireWakeLock() {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "ytpoc:push");
		// The timeout releases the lock after 10 seconds even if releaseWakeLock is never called.
		lock.acquire(WAKE_MILLIS);
		synchronized (WakeLockManager.class) {
			wakeLock = lock;
		}
	}

	public void releaseWakeLock() {
		synchronized (WakeLockManager.class) {
			// isHeld skips a lock the timeout has already freed, since releasing a lock that is
			// not held throws.
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock = null;
		}
	}
}
