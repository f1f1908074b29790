/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdRequest, AdMob), which no
 * registry serves: one banner request. No ad network is reached, so its targeting goes nowhere.
 * Written from the app's calls only.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		public Builder() {
		}

		public Builder addKeyword(String keyword) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
