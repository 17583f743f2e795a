package belnorix.model.mapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import belnorix.model.KeyValueList;
import belnorix.model.validator.BaseValidator;

/**
 * Copies the fields of a validator that a JSON body carries onto an object, through its setters:
 * field "group_name" or "groupName" goes to setGroupName, the text converted to the setter's
 * parameter type. Fields the body lacks are left alone.
 */
public class KeyValueListMapper {

	protected static final String[] DATE_FORMS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd-MM-yyyy" };

	protected KeyValueList kvl;
	protected BaseValidator<?> validator;
	protected Object object;

	public KeyValueListMapper(KeyValueList kvl, BaseValidator<?> validator, Object object) {
		this.kvl = kvl;
		this.validator = validator;
		this.object = object;
	}

	public void map() throws IllegalAccessException, InvocationTargetException {
		if (kvl == null)
			return;
		for (String field : validator.getFields()) {
			if (!kvl.hasKey(field))
				continue;
			Method setter = findSetter(setterName(field));
			if (setter == null)
				continue;
			Class<?> type = setter.getParameterTypes()[0];
			Object value;
			if (List.class.isAssignableFrom(type))
				value = kvl.getArrayList(field);
			else
				value = convert(kvl.getValue(field), type);
			// a missing value is passed on to text setters only (UserGroup.setUserGroupId takes no null)
			if (value == null && type != String.class)
				continue;
			setter.invoke(object, value);
		}
	}

	/** group_name and groupName both give setGroupName */
	protected static String setterName(String field) {
		StringBuilder sb = new StringBuilder("set");
		boolean upper = true;
		for (char c : field.toCharArray()) {
			if (c == '_') {
				upper = true;
				continue;
			}
			sb.append(upper ? Character.toUpperCase(c) : c);
			upper = false;
		}
		return sb.toString();
	}

	/**
	 * The public one-argument setter of that name; of several, the one taking a String.
	 */
	protected Method findSetter(String name) {
		Method found = null;
		for (Method m : object.getClass().getMethods()) {
			if (!m.getName().equals(name) || m.getParameterCount() != 1)
				continue;
			if (m.getParameterTypes()[0] == String.class)
				return m;
			if (found == null)
				found = m;
		}
		return found;
	}

	protected static Object convert(String v, Class<?> type) {
		if (type == String.class || type == Object.class)
			return v;
		if (v == null || v.trim().isEmpty())
			return null;
		v = v.trim();
		try {
			if (type == Integer.class || type == int.class)
				return Integer.valueOf(v);
			if (type == Long.class || type == long.class)
				return Long.valueOf(v);
			if (type == Double.class || type == double.class)
				return Double.valueOf(v.replace(',', '.'));
			if (type == Float.class || type == float.class)
				return Float.valueOf(v.replace(',', '.'));
		} catch (NumberFormatException e) {
			return null;
		}
		if (type == Boolean.class || type == boolean.class)
			return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on");
		if (type == Date.class)
			return parseDate(v);
		return null;
	}

	protected static Date parseDate(String v) {
		for (String form : DATE_FORMS) {
			SimpleDateFormat f = new SimpleDateFormat(form);
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(v, pos);
			if (d != null && pos.getIndex() == v.length())
				return d;
		}
		return null;
	}
}
