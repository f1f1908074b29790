/*
 * Stand-in for the Google Play Licensing library (LVL,
 * com.google.android.vending.licensing.AESObfuscator), which no registry serves: the obfuscator
 * handed to ServerManagedPolicy. It protects nothing and grants nothing. Written from the app's
 * calls only.
 */
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {

	/**
	 * Arguments ignored; the library derives its AES key from them.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
