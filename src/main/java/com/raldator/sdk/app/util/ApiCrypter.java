/*
 * Encrypts UTF-8 text with AES in CBC mode and returns Base64 without line breaks; key and iv are
 * used as their UTF-8 bytes.
 */
package com.raldator.sdk.app.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding 加密，结果为Base64文本
 */
public class ApiCrypter {

	public static String encrypt(String text, String key, String iv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// AES needs a 16, 24 or 32-byte key and a 16-byte IV; other lengths fail here and
			// surface as an IllegalStateException.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
					new IvParameterSpec(iv.getBytes("UTF-8")));
			// Padding rounds up to whole 16-byte blocks, so 5 bytes of text give 16 bytes, which
			// is 24 Base64 characters.
			return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
