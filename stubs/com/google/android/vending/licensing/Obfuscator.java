/*
 * Stand-in for the Google Play Licensing library (LVL,
 * com.google.android.vending.licensing.Obfuscator), which no registry serves: hides the values a
 * policy stores. Written from the app's calls only.
 */
package com.google.android.vending.licensing;

public interface Obfuscator {
	String obfuscate(String original, String key);

	String unobfuscate(String obfuscated, String key);
}
