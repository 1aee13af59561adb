/*
 * AES helpers for random 256-bit key generation and for encrypting and decrypting bytes, or Base64
 * strings, with a Base64-encoded key. Every helper logs failures instead of throwing. generateKey
 * returns null on failure, and the byte-level methods return their input unchanged.
 */
package com.alnomex.evgenie.account.manager;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.LoggerFactory;

import android.util.Base64;

public class AesCipherUtil {
	private final static org.slf4j.Logger log = LoggerFactory.getLogger(AesCipherUtil.class);

	public AesCipherUtil() {
	}

	/**
	 * Returns null when AES key generation is unavailable or fails.
	 */
	public static SecretKey generateKey() {
		SecretKey secret = null;
		try {
			// Generate a 256-bit key
			final int outputKeyLength = 256;

			SecureRandom secureRandom = new SecureRandom();
			KeyGenerator keyGenerator;
			keyGenerator = KeyGenerator.getInstance("AES");
			keyGenerator.init(outputKeyLength, secureRandom);
			secret = keyGenerator.generateKey();
			
		} catch (NoSuchAlgorithmException ex) {
			log.error(ex.getMessage(), ex);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return secret;
	}

	// returns the input unchanged if encryption fails
	public static byte[] encrypt(byte[] raw, byte[] clear) {
		byte[] encrypted = clear;
		try {
			// AES accepts keys of 16, 24 or 32 bytes; with any other length init throws, the
			// exception is caught, and the clear input comes back unchanged.
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			// The plain "AES" name uses the provider's default mode and padding, and encrypt and
			// decrypt rely on the same default.
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			encrypted = cipher.doFinal(clear);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return encrypted;
	}

	// returns the input unchanged if decryption fails
	private static byte[] decrypt(byte[] raw, byte[] encrypted) {
		byte[] decrypted = encrypted;
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			decrypted = cipher.doFinal(encrypted);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return decrypted;
	}

	public static String encryptString(String key, String clear) {
		// The key is Base64 text and is trimmed before decoding; a 32-byte key from generateKey is
		// 44 Base64 characters. clear.getBytes() uses the platform default charset.
		byte[] rawKey = Base64.decode(key.trim(), Base64.DEFAULT);
		byte[] encrypted = encrypt(rawKey, clear.getBytes());
		// NO_WRAP keeps the Base64 output on a single line with no line breaks.
		return new String(Base64.encode(encrypted, Base64.NO_WRAP));
	}

	public static String decryptString(String key, String encrypted) {
		byte[] rawKey = Base64.decode(key.trim(), Base64.DEFAULT);
		byte[] enc = Base64.decode(encrypted.trim(), Base64.DEFAULT);
		// If decryption fails, the decoded ciphertext bytes themselves are turned into the
		// returned string.
		byte[] decrypted = decrypt(rawKey, enc);
		return new String(decrypted);
	}
}
