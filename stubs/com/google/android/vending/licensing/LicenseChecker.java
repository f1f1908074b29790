/*
 * Stand-in for the Google Play Licensing library (LVL,
 * com.google.android.vending.licensing.LicenseChecker), which no registry serves. There is no
 * licence server to ask, so every check is refused: checkAccess always answers
 * callback.dontAllow(Policy.NOT_LICENSED), posted on the main thread as a real check answers
 * later. No policy, key, setting or date changes that. Written from the app's calls only.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Arguments are ignored, so a malformed key is not rejected as the library's constructor does.
	 */
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	/** Starts a check; the callback later hears dontAllow(Policy.NOT_LICENSED). */
	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		mHandler.post(new Runnable() {
			public void run() {
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}
}
