/*
 * Finds a string in an array by equality, where a null entry matches only a null target.
 */
package belnorix.util;

public class ArrayUtil {

	/** Index of the first element equal to s, or -1. */
	public static int positionString(String s, String[] arr) {
		if (arr == null) {
			return -1;
		}
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == null ? s == null : arr[i].equals(s)) {
				return i;
			}
		}
		return -1;
	}
}
