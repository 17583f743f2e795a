/*
 * Holds one settings group with its value rows indexed by each row's "key" property, so a setting
 * can be looked up by name once a list of rows is loaded.
 */
package belnorix.model.appconfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belnorix.model.BaseStringMap;

/**
 * A named group of key/value settings (tables group_setting and group_setting_value).
 */
public class GroupSetting {

	protected Integer id;
	protected String code;
	protected String description;
	protected Integer sort;

	/** value rows by their "key" */
	protected Map<String, BaseStringMap> values = new LinkedHashMap<String, BaseStringMap>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getSort() {
		return sort;
	}

	public void setSort(Integer sort) {
		this.sort = sort;
	}

	public Map<String, BaseStringMap> getValues() {
		return values;
	}

	public void setValues(List<BaseStringMap> rows) {
		// The index is rebuilt from scratch. A null list gives an empty map, and a later row with
		// the same key replaces the earlier one but keeps its position. A row without "key" is
		// filed under null.
		values = new LinkedHashMap<String, BaseStringMap>();
		if (rows != null)
			for (BaseStringMap row : rows)
				values.put(row.getProperty("key"), row);
	}
}
