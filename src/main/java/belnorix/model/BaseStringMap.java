package belnorix.model;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A record of string values by key. Values given as objects are stored in text form: dates as
 * yyyy-MM-dd HH:mm:ss, booleans as 1/0, numbers as their text. A null value keeps the key.
 * Rendered as JSON it is the plain map of its values.
 */
public class BaseStringMap {

	protected static final String[] DATE_FORMS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd-MM-yyyy" };

	protected Map<String, String> map = new LinkedHashMap<String, String>();

	public BaseStringMap() {
	}

	@JsonValue
	public Map<String, String> getMap() {
		return map;
	}

	public void setProperty(String key, Object value) {
		map.put(key, toText(value));
	}

	public String getProperty(String key) {
		return map.get(key);
	}

	/**
	 * True when the key is present, whatever its value.
	 */
	public boolean hasProperty(String key) {
		return map.containsKey(key);
	}

	public void unsetProperty(String key) {
		map.remove(key);
	}

	public Integer getPropertyInt(String key) {
		String v = trimmed(key);
		if (v == null)
			return null;
		try {
			return Integer.valueOf(v);
		} catch (NumberFormatException e) {
			// a whole number stored in decimal form, e.g. "12.0"
			Double d = getPropertyDouble(key);
			if (d != null && d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE)
				return d.intValue();
			return null;
		}
	}

	public Double getPropertyDouble(String key) {
		String v = trimmed(key);
		if (v == null)
			return null;
		try {
			return Double.valueOf(v);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * "1", "true", "yes" and "on" are true; anything else, a missing key included, is false.
	 */
	public Boolean getPropertyBool(String key) {
		String v = trimmed(key);
		if (v == null)
			return false;
		return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on");
	}

	public Date getPropertyDate(String key) {
		return parseDate(trimmed(key));
	}

	public Date getPropertyDateTime(String key) {
		return parseDate(trimmed(key));
	}

	@Override
	public String toString() {
		return map.toString();
	}

	protected String trimmed(String key) {
		String v = map.get(key);
		if (v == null)
			return null;
		v = v.trim();
		return v.isEmpty() ? null : v;
	}

	protected static String toText(Object value) {
		if (value == null)
			return null;
		if (value instanceof Date)
			return new SimpleDateFormat(DATE_FORMS[0]).format((Date) value);
		if (value instanceof Boolean)
			return ((Boolean) value) ? "1" : "0";
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				return Double.toString(d);
			BigDecimal b = BigDecimal.valueOf(d);
			// 1.0E7 reads as 10000000.0, like 12.0
			return (b.scale() < 1 ? b.setScale(1) : b).toPlainString();
		}
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		return value.toString();
	}

	/**
	 * Parses yyyy-MM-dd HH:mm:ss, yyyy-MM-dd or dd-MM-yyyy; null when none fits.
	 */
	protected static Date parseDate(String v) {
		if (v == null)
			return null;
		for (String form : DATE_FORMS) {
			SimpleDateFormat f = new SimpleDateFormat(form);
			f.setLenient(false);
			try {
				ParsePosition pos = new ParsePosition(0);
				Date d = f.parse(v, pos);
				if (d != null && pos.getIndex() == v.length())
					return d;
			} catch (RuntimeException e) {
				// try the next form
			}
		}
		return null;
	}
}
