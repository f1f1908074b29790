/*
 * Stand-in for the Google Play Licensing library (LVL,
 * com.google.android.vending.licensing.AESObfuscator), which no registry serves. Here it is a
 * plain reversible XOR of the UTF-8 text with a pad made from the salt, package name, device id
 * and key, carried in Base64; it protects nothing and grants nothing. Written from the app's
 * calls only.
 */
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class AESObfuscator implements Obfuscator {
	private final byte[] mSalt;
	private final String mApplicationId;
	private final String mDeviceId;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		mSalt = salt.clone();
		mApplicationId = applicationId;
		mDeviceId = deviceId;
	}

	public String obfuscate(String original, String key) {
		if (original == null) {
			return null;
		}
		byte[] data = original.getBytes(StandardCharsets.UTF_8);
		return Base64.encodeToString(xor(data, key), Base64.NO_WRAP);
	}

	public String unobfuscate(String obfuscated, String key) {
		if (obfuscated == null) {
			return null;
		}
		byte[] data = Base64.decode(obfuscated, Base64.NO_WRAP);
		return new String(xor(data, key), StandardCharsets.UTF_8);
	}

	private byte[] xor(byte[] data, String key) {
		byte[] pad = (mApplicationId + mDeviceId + key).getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			byte p = pad.length > 0 ? pad[i % pad.length] : 0;
			byte s = mSalt.length > 0 ? mSalt[i % mSalt.length] : 0;
			out[i] = (byte) (data[i] ^ p ^ s);
		}
		return out;
	}
}
