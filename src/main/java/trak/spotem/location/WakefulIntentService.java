/*
 * Keeps the device CPU awake from the moment a caller asks for work until an IntentService
 * subclass finishes it. It uses one static partial wake lock that is not reference counted:
 * callers or onStartCommand acquire it, and onHandleIntent releases it in a finally block after
 * each intent.
 */
package trak.spotem.location;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Base of services started while a static partial wake lock is held. The caller takes the lock
 * with acquireStaticLock() and then calls startService(). The subclass does its work in
 * doWakefulWork(), which runs on the IntentService worker thread, one start intent at a time;
 * the lock is released when it returns or throws, and the service stops itself when no start
 * intent is left.
 */
public abstract class WakefulIntentService extends IntentService {
	private static final String LOCK_NAME_STATIC = "trak.spotem.location.WakefulIntentService";
	/**
	 * Shared by every caller and created lazily in getLock().
	 */
	private static volatile PowerManager.WakeLock lockStatic = null;

	/**
	 * Does the work of one start intent on the worker thread. The wake lock is held meanwhile.
	 */
	protected abstract void doWakefulWork(Intent intent);

	public WakefulIntentService(String name) {
		super(name);
	}

	/**
	 * Takes the static wake lock; call it just before startService().
	 */
	public static void acquireStaticLock(Context context) {
		getLock(context).acquire();
	}

	/**
	 * Releases the static wake lock if it is held. Not reference counted: one release ends every
	 * earlier acquire, including those made before starting a service that never releases it.
	 */
	public static void releaseStaticLock(Context context) {
		PowerManager.WakeLock lock = getLock(context);
		if (lock.isHeld())
			lock.release();
	}

	@SuppressWarnings("deprecation")
	synchronized public static PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr =
					(PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
			// With counting off, any number of acquire calls is undone by one release, which is
			// why releaseStaticLock checks isHeld first.
			lockStatic.setReferenceCounted(false);
		}
		return (lockStatic);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start that did not go through acquireStaticLock (or a later queued start) still runs
		// with the lock held.
		PowerManager.WakeLock lock = getLock(getApplicationContext());
		// Acquired only when the lock is not already held; with counting off, a second acquire
		// adds nothing.
		if (!lock.isHeld())
			lock.acquire();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	final protected void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			// Runs in finally, so an exception thrown by doWakefulWork still releases the lock.
			releaseStaticLock(getApplicationContext());
		}
	}
}
