/*
 * Matches text against fixed true and false spellings. Text such as "2" or "maybe" fails both
 * checks, which lets callers fall back to a default.
 */
package belnorix.util;

public class BooleanUtil {

	/** "1", "true", "yes" or "on" (any case, surrounding spaces ignored). */
	public static boolean isTrue(String s) {
		return matches(s, "1", "true", "yes", "on");
	}

	/** "0", "false", "no" or "off" (any case, surrounding spaces ignored). */
	public static boolean isFalse(String s) {
		return matches(s, "0", "false", "no", "off");
	}

	protected static boolean matches(String s, String... values) {
		if (s == null) {
			return false;
		}
		String v = s.trim();
		for (String value : values) {
			if (value.equalsIgnoreCase(v)) {
				return true;
			}
		}
		return false;
	}
}
