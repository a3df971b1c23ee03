/*
 * Hashes text to a 64-character lower-case hex string through one stateless static method.
 */
package com.zalnonix.service;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

	/** Returns the SHA-256 digest of the text's UTF-8 bytes as lower-case hex. */
	public static String createHashHex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking widens each signed byte to 0-255, so -1 prints ff; %02x keeps leading
				// zeros, so 10 prints 0a.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
