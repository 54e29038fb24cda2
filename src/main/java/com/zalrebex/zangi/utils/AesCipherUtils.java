/*
 * Encrypts UTF-8 text with AES in ECB mode with PKCS5 padding, then Base64-encodes the result
 * without line wraps. setKey must run before encrypt. Both write shared static fields, so the
 * caller reads the result afterwards through getEncryptedText.
 */
package com.zalrebex.zangi.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipherUtils {

	/**
	 * Built by setKey from the raw UTF-8 bytes of the key string, so that string must encode to
	 * 16, 24 or 32 bytes to be a valid AES key.
	 */
	private static SecretKeySpec secretKey ;
	private static byte[] keyBytes ;
	private static String encryptedText;

	// The result is stored and read through getEncryptedText(); the return value is always null
	public static String encrypt(String data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			setEncryptedText(new String(Base64.encode(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP), "UTF-8"));
		} catch (Exception e) {
			// Any failure, including a key that was never set or has the wrong length, leaves null
			// as the stored result.
			setEncryptedText(null);
			System.out.println("Error while encrypting: "+e.toString());
		}
		return null;
	}

	public static String getEncryptedText() {
		return encryptedText;
	}

	public static void setEncryptedText(String encryptedText) {
		AesCipherUtils.encryptedText = encryptedText;
	}

	public static void setKey(String myKey) {
		try {
			keyBytes = myKey.getBytes("UTF-8");
			secretKey = new SecretKeySpec(keyBytes, "AES");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

}
