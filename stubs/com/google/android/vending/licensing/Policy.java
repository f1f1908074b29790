/*
 * Stand-in for the Google Play Licensing library (LVL, com.google.android.vending.licensing.Policy),
 * which no registry serves: the reason codes a licence check answers with. Written from the
 * app's calls only.
 */
package com.google.android.vending.licensing;

/**
 * Declares no methods, unlike the library's Policy.
 */
public interface Policy {
	/** The licence server says this user has no licence. */
	int NOT_LICENSED = 1;
	/** No answer could be had; the check may be tried again. */
	int RETRY = 2;
}
