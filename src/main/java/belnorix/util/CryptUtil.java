package belnorix.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class CryptUtil {

	protected static final SecureRandom random = new SecureRandom();

	/** SHA-256 of the UTF-8 text as 64 lowercase hex digits; null for null. */
	public static String sha256(String s) {
		if (s == null) {
			return null;
		}
		return sha256(s.getBytes(StandardCharsets.UTF_8));
	}

	/** A hash of 32 secure random bytes, as 64 hex digits. */
	public static String randomHash() {
		byte[] b = new byte[32];
		random.nextBytes(b);
		return sha256(b);
	}

	protected static String sha256(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(data);
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
