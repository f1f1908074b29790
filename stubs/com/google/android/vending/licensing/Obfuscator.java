/*
 * Stand-in for the Google Play Licensing library (LVL,
 * com.google.android.vending.licensing.Obfuscator), which no registry serves: the type of the
 * obfuscator a policy is given. Written from the app's calls only.
 */
package com.google.android.vending.licensing;

public interface Obfuscator {
}
