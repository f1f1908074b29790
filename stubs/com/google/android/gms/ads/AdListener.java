/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdListener, AdMob), which no
 * registry serves: the events of an AdView. Written from the app's calls only.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public AdListener() {
	}

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
