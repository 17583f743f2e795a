/*
 * Holds one row of named text values in insertion order, turning dates, booleans and numbers into
 * text on the way in and parsing them back on the way out through DateUtil, BooleanUtil and
 * NumberUtil. JSON output is the live map alone, so keys appear in the order they were first set.
 */
package belnorix.model;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonValue;

import belnorix.util.BooleanUtil;
import belnorix.util.DateUtil;
import belnorix.util.NumberUtil;

/**
 * A record of string values by key. Values given as objects are stored in text form: dates as
 * yyyy-MM-dd HH:mm:ss, booleans as 1/0, numbers as their text. A null value keeps the key.
 * Rendered as JSON it is the plain map of its values.
 */
public class BaseStringMap {

	protected Map<String, String> map = new LinkedHashMap<String, String>();

	public BaseStringMap() {
	}

	@JsonValue
	public Map<String, String> getMap() {
		// This is the field itself, not a copy, so changes made through it change this object.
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
		return NumberUtil.tryParseInt(map.get(key));
	}

	public Double getPropertyDouble(String key) {
		return NumberUtil.tryParseDouble(map.get(key));
	}

	/**
	 * "1", "true", "yes" and "on" are true; anything else, a missing key included, is false.
	 */
	public Boolean getPropertyBool(String key) {
		return BooleanUtil.isTrue(map.get(key));
	}

	public Date getPropertyDate(String key) {
		return DateUtil.string2date(map.get(key));
	}

	public Date getPropertyDateTime(String key) {
		return DateUtil.string2date(map.get(key));
	}

	@Override
	public String toString() {
		return map.toString();
	}

	protected static String toText(Object value) {
		if (value == null)
			return null;
		// A Date becomes dateForm2 text such as 2024-01-31 13:45:00, which getPropertyDate parses
		// back. Boolean.TRUE becomes "1", which getPropertyBool reads as true.
		if (value instanceof Date)
			return DateUtil.datetime2string((Date) value);
		if (value instanceof Boolean)
			return ((Boolean) value) ? "1" : "0";
		// Numbers keep their own text, so a Double 1.5 is stored as "1.5" and getPropertyInt then
		// gives null.
		return value.toString();
	}
}
