/*
 * Keeps a HandlerThread's work covered by a wake lock that the owner hands in, and lets go of that
 * lock on the thread itself after the Looper loop ends. Nothing here acquires the lock. run wraps
 * the loop in try/finally, so onPostExecute releases the lock and then calls onUnlocked both on a
 * normal quit and when an exception ends the loop. Subclasses put their setup in onPreExecute and
 * their cleanup in onUnlocked.
 */
package trak.spotem.location;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;

/**
 * A HandlerThread that holds a wake lock while it runs. onPreExecute() runs on the thread once
 * its Looper is ready; when the Looper quits, onPostExecute() releases the lock and calls
 * onUnlocked(). The thread does not quit itself: quitme() asks the owner's handler to quit it.
 */
public class WakefulThread extends HandlerThread {
	private PowerManager.WakeLock lock = null;

	public WakefulThread(PowerManager.WakeLock lock, String name) {
		super(name);
		this.lock = lock;
	}

	/**
	 * Runs on this thread before its Looper starts handling messages.
	 */
	protected void onPreExecute() {
	}

	/**
	 * Runs on this thread after its Looper has quit. Subclasses that override it call super last.
	 */
	protected void onPostExecute() {
		// Releasing a wake lock that is not held can throw, so the check lets cleanup run even
		// when the lock was never taken or was already let go.
		if (lock.isHeld()) {
			lock.release();
		}
		onUnlocked();
	}

	/**
	 * Runs on this thread once the wake lock is released.
	 */
	protected void onUnlocked() {
	}

	@Override
	protected void onLooperPrepared() {
		onPreExecute();
	}

	/**
	 * Returns when the Looper quits, or when onPreExecute() throws; onPostExecute() runs either
	 * way.
	 */
	@Override
	public void run() {
		try {
			super.run();
		} finally {
			onPostExecute();
		}
	}

	/**
	 * Sends the handler a Message whose data holds status="quit" and whose obj is this thread;
	 * the handler then quits this thread.
	 */
	protected void quitme(Handler handler) {
		Message msg = handler.obtainMessage();
		// obj carries this thread, so the receiving handler can tell which worker asked to be
		// quit.
		msg.obj = this;
		Bundle data = new Bundle();
		data.putString("status", "quit");
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
