/*
 * Stand-in for the Google Play Licensing library (LVL,
 * com.google.android.vending.licensing.ServerManagedPolicy), which no registry serves: the policy
 * handed to LicenseChecker. It grants nothing. Written from the app's calls only.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
	/**
	 * Arguments ignored; the library's policy stores its state through them.
	 */
	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
	}
}
