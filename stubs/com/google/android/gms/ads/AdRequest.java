/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdRequest, AdMob), which no
 * registry serves: the targeting of one banner request. Written from the app's calls only.
 */
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AdRequest {
	private final Set<String> mKeywords;

	private AdRequest(Builder builder) {
		mKeywords = Collections.unmodifiableSet(new LinkedHashSet<String>(builder.mKeywords));
	}

	public Set<String> getKeywords() {
		return mKeywords;
	}

	public static final class Builder {
		private final Set<String> mKeywords = new LinkedHashSet<String>();

		public Builder() {
		}

		public Builder addKeyword(String keyword) {
			mKeywords.add(keyword);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
