/*
 * SHA-512 of a string's UTF-8 bytes as 128 lower-case hex characters.
 */
package kd.bos.privacy.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashTool {

	public static String sha512(String value) {
		try {
			// A null value throws NullPointerException here; UTF-8 keeps the digest independent of
			// the platform charset.
			byte[] digest = MessageDigest.getInstance("SHA-512").digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Each of the 64 digest bytes gives two digits; %02x prints a negative byte
				// unsigned, so -1 gives ff.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
