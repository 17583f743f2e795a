/*
 * Wraps a parsed Jackson tree and answers typed lookups by key without throwing on absent, null or
 * mistyped fields. Missing values come back as null or as empty lists. Lookups go through field,
 * which treats absent and JSON null alike, and through text, which renders any node as a string.
 * Nested objects are wrapped in new instances over the same subtree.
 */
package belnorix.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import belnorix.util.NumberUtil;

/**
 * A JSON object (e.g. a request body) read by key. Scalars come back as text; nested objects and
 * lists of objects come back as KeyValueLists.
 */
public class KeyValueList {

	protected static final ObjectMapper MAPPER = new ObjectMapper();

	protected JsonNode node;

	public KeyValueList() {
		this(JsonNodeFactory.instance.objectNode());
	}

	public KeyValueList(JsonNode node) {
		// A null node becomes an empty object, so the accessors never need to check node itself.
		this.node = node != null ? node : JsonNodeFactory.instance.objectNode();
	}

	/**
	 * An empty body gives an empty list.
	 */
	public static KeyValueList fromJson(InputStream is) throws IOException {
		if (is == null)
			return new KeyValueList();
		return new KeyValueList(MAPPER.readTree(is));
	}

	public static KeyValueList fromJson(String json) throws IOException {
		if (json == null || json.trim().isEmpty())
			return new KeyValueList();
		return new KeyValueList(MAPPER.readTree(json));
	}

	protected JsonNode field(String key) {
		JsonNode n = node.get(key);
		// Absent keys and explicit JSON null are treated alike, so {"a": null} and {} both give
		// null here.
		if (n == null || n.isNull() || n.isMissingNode())
			return null;
		return n;
	}

	/**
	 * The value as text: null when absent or null, a list of scalars joined with commas, an object
	 * as its JSON text.
	 */
	public String getValue(String key) {
		return text(field(key));
	}

	protected static String text(JsonNode n) {
		if (n == null || n.isNull())
			return null;
		if (n.isValueNode())
			return n.asText();
		if (n.isArray()) {
			StringBuilder sb = new StringBuilder();
			for (JsonNode e : n) {
				if (sb.length() > 0)
					sb.append(",");
				// Elements are joined as they are, so [1, "a", {"x":1}] becomes 1,a,{"x":1}.
				sb.append(e.isValueNode() ? e.asText() : e.toString());
			}
			return sb.toString();
		}
		return n.toString();
	}

	public Integer getValueInt(String key) {
		JsonNode n = field(key);
		if (n == null)
			return null;
		// A JSON 3.0 counts as whole and gives 3, while 3.5 gives null rather than being
		// truncated.
		if (n.isNumber())
			return n.isIntegralNumber() || n.asDouble() == Math.rint(n.asDouble()) ? n.asInt() : null;
		// Text is parsed strictly, so "12" gives 12 but "12.0" or "" give null.
		return NumberUtil.tryParseInt(n.asText());
	}

	public Double getValueDouble(String key) {
		JsonNode n = field(key);
		if (n == null)
			return null;
		if (n.isNumber())
			return n.asDouble();
		try {
			// A decimal comma is accepted, so "12,5" gives 12.5. Text with both separators, such
			// as "1.234,5", fails and gives null.
			return Double.valueOf(n.asText().trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public boolean hasKey(String key) {
		// Unlike field, this is true for a key that is present with value null, which lets
		// KeyValueListMapper pass that null on to text setters.
		return node.has(key);
	}

	/**
	 * The nested object; null when absent or not an object.
	 */
	public KeyValueList getObject(String key) {
		JsonNode n = field(key);
		if (n == null || !n.isObject())
			return null;
		return new KeyValueList(n);
	}

	/**
	 * The objects of a list; empty when absent.
	 */
	public List<KeyValueList> getList(String key) {
		List<KeyValueList> l = new ArrayList<KeyValueList>();
		JsonNode n = field(key);
		if (n == null)
			return l;
		if (n.isArray()) {
			// Only object elements are kept. Scalars inside the array are skipped, and a lone
			// scalar value gives an empty list.
			for (JsonNode e : n)
				if (e.isObject())
					l.add(new KeyValueList(e));
		} else if (n.isObject()) {
			l.add(new KeyValueList(n));
		}
		return l;
	}

	/**
	 * The values of a list as text; a single value gives a list of one, absent an empty list.
	 */
	public List<String> getArrayList(String key) {
		List<String> l = new ArrayList<String>();
		JsonNode n = field(key);
		if (n == null)
			return l;
		if (n.isArray()) {
			for (JsonNode e : n)
				if (!e.isNull())
					l.add(e.isValueNode() ? e.asText() : e.toString());
		} else {
			l.add(text(n));
		}
		return l;
	}

	/**
	 * The values of a list as integers, skipping those that are no whole number.
	 */
	public List<Integer> getArrayListInt(String key) {
		List<Integer> l = new ArrayList<Integer>();
		for (String s : getArrayList(key)) {
			// Parsing goes through the text form, so ["1", " 2", "x"] gives [1, 2] and a JSON 3.5
			// is skipped.
			Integer i = NumberUtil.tryParseInt(s);
			if (i != null)
				l.add(i);
		}
		return l;
	}

	/**
	 * Every key with its value as text (see getValue).
	 */
	public Map<String, String> getKeyValueMap() {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (node instanceof ObjectNode) {
			for (Map.Entry<String, JsonNode> e : node.properties())
				m.put(e.getKey(), text(e.getValue()));
		}
		return m;
	}

	@Override
	public String toString() {
		return node.toString();
	}
}
