/*
 * Generates a new Blowfish key and cipher, encrypts a fixed text with them, decrypts the result
 * and prints both forms. The key and cipher live in static fields that only
 * execute_data_encryption sets, so the two private helpers depend on it having run first. Each
 * helper re-initialises the one shared Cipher in its own mode before using it.
 */
package trak.spotem.location.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class DataEncryption {

	private static KeyGenerator k_generator;
	private static SecretKey secret_key;
	private static Cipher cipher;
	private static String cipher_key = "Blowfish";

	// Puting the functions to decrypt the data
	private static byte[] decrypt_data(byte[] encrypted_text)
			throws InvalidKeyException {
		// Stays null when doFinal fails on block size or padding; the error is printed and null is
		// returned instead of thrown.
		byte[] decrypted_text = null;
		try {
			// Decrypt mode with the same key that encrypt_data used, which is what lets the round
			// trip give back the original bytes.
			cipher.init(Cipher.DECRYPT_MODE, secret_key);
			decrypted_text = cipher.doFinal(encrypted_text);
		} catch (IllegalBlockSizeException ex) {
			System.out.println("Error! " + ex.getMessage());
		} catch (BadPaddingException ex) {
			System.out.println("Error! " + ex.getMessage());
		}
		return decrypted_text;
	}

	// Puting the functions to encrypt the data
	private static byte[] encrypt_data(String plain_text)
			throws InvalidKeyException {
		byte[] encrypted_text = null;
		try {
			cipher.init(Cipher.ENCRYPT_MODE, secret_key);
			encrypted_text = cipher.doFinal(plain_text.getBytes());
		} catch (IllegalBlockSizeException ex) {
			System.out.println("Error! " + ex.getMessage());
		} catch (BadPaddingException ex) {
			System.out.println("Error! " + ex.getMessage());
		}
		return encrypted_text;
	}

	public static void execute_data_encryption() throws NoSuchAlgorithmException, InvalidKeyException {
		try {
			//Start the Key Generation 
			k_generator = KeyGenerator.getInstance(cipher_key);
			// A fresh key on every call overwrites the static one, so text encrypted during an
			// earlier call cannot be decrypted after a later call.
			secret_key = k_generator.generateKey();
			cipher = Cipher.getInstance(cipher_key);
			//End the Key Generation
			String plain_text = "HELO2HELO2HELO2HELO2HELO2HELO2HELO2HELO2HELO2HELO2HELO2HELO2HELO2HELO2HELO2HELO2HELO2HELO2HELO2HELO2HELO2HELO2HELO2HELO2";
			byte[] encrypted_text = encrypt_data(plain_text);
			byte[] decrypted_text = decrypt_data(encrypted_text);
			System.out.println("The encrypted data is: "	+ new String(encrypted_text) + "\nDectrypted data is : "	+ new String(decrypted_text));
		} catch (NoSuchPaddingException ex) {
			System.out.println("Error! " + ex.getMessage());
		}
	}
}
