/*
 * Hashes text with SHA-1 and renders the digest as lowercase hex. A null input yields null.
 */
package com.quanovel.lib.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {
	public static String sha1(String input) {
		try {
			if (input == null) {
				return null;
			}

			final MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(input.getBytes());
			return bytesToString(digest.digest());

		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("SHA-1 algorithm implementation is not found on device!");
		}
	}

	public static String bytesToString(byte[] bytes) {
		StringBuilder hash = new StringBuilder();

		for (byte b : bytes) {
			// Masking maps signed bytes to 0–255, and single hex digits get a leading zero: -1
			// gives "ff" and 10 gives "0a". A 20-byte digest therefore becomes 40 characters.
			String str = Integer.toHexString(0xFF & b);
			if (str.length() == 1) {
				hash.append("0").append(str);
			} else {
				hash.append(str);
			}
		}

		return hash.toString();
	}
}
