package com.alnomex.evgenie.account.manager;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.LoggerFactory;

import util.codec.base64.Base64Codec;

public class AesCipherUtil {
	private final static org.slf4j.Logger log = LoggerFactory.getLogger(AesCipherUtil.class);

	public AesCipherUtil() {
	}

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
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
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
		byte[] rawKey = Base64Codec.decode(key.trim());
		byte[] encrypted = encrypt(rawKey, clear.getBytes());
		return new String(Base64Codec.encode(encrypted));
	}

	public static String decryptString(String key, String encrypted) {
		byte[] rawKey = Base64Codec.decode(key.trim());
		byte[] enc = Base64Codec.decode(encrypted.trim());
		byte[] decrypted = decrypt(rawKey, enc);
		return new String(decrypted);
	}
}
