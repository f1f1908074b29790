/*
 * Stand-in for the Google Play Licensing library (LVL,
 * com.google.android.vending.licensing.LicenseCheckerCallback), which no registry serves: the
 * answer of a licence check. Written from the app's calls only.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
