/*
 * Reads loosely typed map values as presence flags or booleans, and builds one-entry maps.
 */
package belnorix.util;

import java.util.HashMap;
import java.util.Map;

public class MapUtil {

	/** True when the key holds a value whose text is not empty. */
	public static boolean hasProperty(Map<String, ?> map, String key) {
		if (map == null) {
			return false;
		}
		Object v = map.get(key);
		// Text is checked by length without trimming, so a value of " " counts as present.
		return v != null && v.toString().length() > 0;
	}

	/**
	 * The value as a boolean: a Boolean as it is, a number when not 0, text by
	 * BooleanUtil.isTrue; false when absent.
	 */
	public static boolean boolValue(Map<String, ?> map, String key) {
		if (map == null) {
			return false;
		}
		Object v = map.get(key);
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			// Any nonzero number is true, so 0.5 gives true while 0 or 0.0 give false.
			return ((Number) v).doubleValue() != 0;
		}
		return BooleanUtil.isTrue(v.toString());
	}

	public static Map<String, Object> createStringObjectMap(String key, Object value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(key, value);
		return map;
	}
}
