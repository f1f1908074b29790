/*
 * Stand-in for the old Google Analytics for Android library
 * (com.google.android.apps.analytics.GoogleAnalyticsTracker), which no registry serves. It sends
 * nothing and records nothing. Written from the app's calls only.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
	private static GoogleAnalyticsTracker sInstance = null;

	private GoogleAnalyticsTracker() {
	}

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (sInstance == null) {
			sInstance = new GoogleAnalyticsTracker();
		}
		return sInstance;
	}

	/** Starts a session for the account; nothing is ever dispatched. */
	public synchronized void startNewSession(String accountId, int dispatchPeriod, Context context) {
	}
}
