package belnorix.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads bean paths into a flat map. A path names properties reached through getters
 * (getX/isX), separated by dots: "customerName", "emails.emailAddress", "mymap.bla". On a map the
 * next part is a key; on a list or array every element is visited and its position becomes part
 * of the key: "emails.emailAddress" gives "emails.0.emailAddress", "emails.1.emailAddress", ...
 * Dates are given as yyyy-MM-dd HH:mm:ss text, other values as the getter returns them.
 * A null on the way gives the rest of the path with a null value; unknown properties are left
 * out.
 */
public class ObjectToMapUtil {

	protected static final Object MISSING = new Object();

	protected Object object;
	protected List<String> fields = new ArrayList<String>();

	public ObjectToMapUtil(Object object) {
		this.object = object;
	}

	public void addFields(String... fields) {
		for (String f : fields) {
			if (!this.fields.contains(f)) {
				this.fields.add(f);
			}
		}
	}

	public Map<String, Object> map() {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		if (object == null) {
			return result;
		}
		for (String f : fields) {
			resolve(object, "", f.split("\\."), 0, result);
		}
		return result;
	}

	public static Map<String, Object> convert2map(Object obj, String... fields) {
		ObjectToMapUtil otm = new ObjectToMapUtil(obj);
		otm.addFields(fields);
		return otm.map();
	}

	protected void resolve(Object current, String prefix, String[] parts, int i, Map<String, Object> result) {
		if (current == null) {
			String rest = String.join(".", Arrays.copyOfRange(parts, i, parts.length));
			result.put(prefix + rest, null);
			return;
		}
		Object value = property(current, parts[i]);
		if (value == MISSING) {
			return;
		}
		String key = prefix + parts[i];
		if (i == parts.length - 1) {
			result.put(key, value instanceof Date ? DateUtil.datetime2string((Date) value) : value);
			return;
		}
		if (value instanceof Collection) {
			int x = 0;
			for (Object e : (Collection<?>) value) {
				resolve(e, key + "." + x + ".", parts, i + 1, result);
				x++;
			}
		} else if (value != null && value.getClass().isArray()) {
			for (int x = 0; x < Array.getLength(value); x++) {
				resolve(Array.get(value, x), key + "." + x + ".", parts, i + 1, result);
			}
		} else {
			resolve(value, key + ".", parts, i + 1, result);
		}
	}

	protected Object property(Object obj, String name) {
		if (obj instanceof Map) {
			Map<?, ?> m = (Map<?, ?>) obj;
			return m.containsKey(name) ? m.get(name) : null;
		}
		if (name.length() == 0) {
			return MISSING;
		}
		String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String getter : new String[] { "get" + cap, "is" + cap }) {
			Method m = findGetter(obj.getClass(), getter);
			if (m != null) {
				try {
					m.trySetAccessible();
					return m.invoke(obj);
				} catch (ReflectiveOperationException e) {
					return MISSING;
				}
			}
		}
		return MISSING;
	}

	protected Method findGetter(Class<?> cls, String name) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name);
				if (m.getReturnType() != void.class) {
					return m;
				}
			} catch (NoSuchMethodException e) {
				// look further up
			}
		}
		return null;
	}
}
