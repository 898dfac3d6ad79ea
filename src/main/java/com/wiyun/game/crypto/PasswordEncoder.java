package com.wiyun.game.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The form in which a password travels to the server: the hex SHA-256 of its normalized text. */
public class PasswordEncoder {
	public static String hash(String password) {
		try {
			StringBuilder sb = new StringBuilder();
			// The UTF-8 bytes give 32 digest bytes, which become 64 lowercase hex digits. "%02x"
			// pads, so byte 10 gives "0a" and byte -1 gives "ff".
			for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
