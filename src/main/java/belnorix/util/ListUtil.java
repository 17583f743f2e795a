/*
 * Returns reversed copies of lists, leaving the input unchanged and passing null through as null.
 */
package belnorix.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListUtil {

	/** A new list with the items in reverse order; null for null. */
	public static <T> List<T> reverse(List<T> list) {
		if (list == null) {
			return null;
		}
		List<T> r = new ArrayList<T>(list);
		Collections.reverse(r);
		return r;
	}
}
