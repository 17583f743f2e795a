package itx.erp.base.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answer for a table selector: the columns to show (key -> label) and the records (maps or
 * models whose properties the keys name).
 */
public class TableSelectorResponse {

	protected Map<String, String> headers = new LinkedHashMap<String, String>();
	protected List<Object> records = new ArrayList<Object>();

	public void addHeader(String key, String label) {
		headers.put(key, label);
	}

	public void addRecords(List<?> list) {
		records.addAll(list);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public List<Object> getRecords() {
		return records;
	}
}
