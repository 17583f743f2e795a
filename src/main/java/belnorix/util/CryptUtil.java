/*
 * Provides SHA-256 hex digests, random tokens and salted PBKDF2 password hashing. hashPassword
 * stores the iteration count and salt inside its result and checkPassword reads them back, so
 * stored hashes stay verifiable when the count changes. Text without that layout is compared as a
 * plain SHA-256 hex digest.
 */
package belnorix.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class CryptUtil {

	protected static final SecureRandom random = new SecureRandom();

	/**
	 * Only new hashes use this count, because existing ones carry their own count in the stored
	 * text.
	 */
	protected static final int PASSWORD_ITERATIONS = 600000;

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
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A password hash with a random salt: "pbkdf2$<iterations>$<salt>$<hash>", PBKDF2 with HMAC-SHA256, salt and hash in hex. */
	public static String hashPassword(String password) {
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		HexFormat hex = HexFormat.of();
		// The result has the layout pbkdf2$600000$, then the 32 hex digits of the 16-byte salt, a
		// $, and the 64 hex digits of the 32-byte key.
		return "pbkdf2$" + PASSWORD_ITERATIONS + "$" + hex.formatHex(salt) + "$"
				+ hex.formatHex(pbkdf2(password, salt, PASSWORD_ITERATIONS));
	}

	/** True when the password matches a hash of hashPassword, or a plain SHA-256 hash stored before it. */
	public static boolean checkPassword(String password, String hash) {
		String[] p = hash.split("\\$");
		// Anything that does not split into exactly four parts led by pbkdf2 is treated as a
		// SHA-256 hex digest of the password.
		if (p.length != 4 || !p[0].equals("pbkdf2")) {
			return sha256(password).equals(hash);
		}
		HexFormat hex = HexFormat.of();
		// Salt and iteration count come from the stored text, and the derived bytes are compared
		// with MessageDigest.isEqual rather than as hex strings.
		return MessageDigest.isEqual(hex.parseHex(p[3]), pbkdf2(password, hex.parseHex(p[2]), Integer.parseInt(p[1])));
	}

	/** True for a value of hashPassword or a SHA-256 hash, as opposed to a password stored in clear text. */
	public static boolean isPasswordHash(String s) {
		return s.startsWith("pbkdf2$") || s.matches("[0-9a-f]{64}");
	}

	protected static byte[] pbkdf2(String password, byte[] salt, int iterations) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new IllegalStateException(e);
		}
	}
}
