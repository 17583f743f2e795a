/*
 * Copies request values onto an object by reflection, limited to the fields a validator registers.
 * For each registered field present in the body, map derives a setter name, finds a public
 * one-argument method of that name and converts the text to its parameter type. A field with no
 * setter, an unsupported type or an unreadable number is skipped without error.
 */
package belnorix.model.mapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import belnorix.model.KeyValueList;
import belnorix.model.validator.BaseValidator;
import belnorix.util.NumberUtil;

/**
 * Copies the fields of a validator that a JSON body carries onto an object, through its setters:
 * field "group_name" or "groupName" goes to setGroupName, the text as a String or an Integer.
 * Fields the body lacks are left alone.
 */
public class KeyValueListMapper {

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
			Object value = convert(kvl.getValue(field), type);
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
			// Only the first letter and each letter after an underscore are raised, and the rest
			// keep their case, so "user_ID" gives setUserID.
			sb.append(upper ? Character.toUpperCase(c) : c);
			upper = false;
		}
		return sb.toString();
	}

	/**
	 * The public one-argument setter of that name.
	 */
	protected Method findSetter(String name) {
		for (Method m : object.getClass().getMethods()) {
			// When several one-argument overloads share the name, whichever getMethods lists first
			// is taken, so the chosen parameter type is not fixed.
			if (m.getName().equals(name) && m.getParameterCount() == 1)
				return m;
		}
		return null;
	}

	protected static Object convert(String v, Class<?> type) {
		if (type == String.class)
			return v;
		if (type == Integer.class)
			return NumberUtil.tryParseInt(v);
		// Any other parameter type, primitive int included, gives null, and map then skips the
		// field.
		return null;
	}
}
