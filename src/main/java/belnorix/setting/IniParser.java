/*
 * Reads and writes a two-level map of section to key to value text, kept in file order. load fills
 * the map from the file at path and records whether the file existed. get, set and the typed
 * getters work on the map alone, and saveIfNew writes the map back only when the file was absent
 * at load.
 */
package belnorix.setting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belnorix.util.BooleanUtil;
import belnorix.util.NumberUtil;

/**
 * A plain INI file: "[section]" lines, then "key=value" lines; lines starting with ';' or '#' are
 * comments. Keys before any section belong to section "".
 */
public class IniParser {

	protected String path;

	protected Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();

	/** whether the file was there when it was loaded */
	protected boolean existed = false;

	public IniParser(String path) {
		this.path = path;
	}

	/**
	 * Reads the file; a missing file gives no settings.
	 */
	public void load() throws IOException {
		// Clearing first means a reload drops keys that were set in memory but never written.
		sections.clear();
		File f = new File(path);
		existed = f.isFile();
		if (!existed)
			return;

		List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		String section = "";
		for (String line : lines) {
			String l = line.trim();
			if (l.isEmpty() || l.startsWith(";") || l.startsWith("#"))
				continue;
			if (l.startsWith("[") && l.endsWith("]")) {
				// A repeated header reopens the same section, and "[]" selects the unnamed section
				// "" used before any header.
				section = l.substring(1, l.length() - 1).trim();
				sections.computeIfAbsent(section, s -> new LinkedHashMap<String, String>());
				continue;
			}
			// Splitting at the first '=' keeps any later ones in the value, so "url=a=b" gives key
			// url and value a=b. Spaces around both are trimmed.
			int eq = l.indexOf('=');
			if (eq < 0)
				continue;
			set(section, l.substring(0, eq).trim(), l.substring(eq + 1).trim());
		}
	}

	public String get(String section, String key) {
		Map<String, String> s = sections.get(section);
		return s != null ? s.get(key) : null;
	}

	/**
	 * Stores the value as text; null removes the key.
	 */
	public void set(String section, String key, Object value) {
		// The section is created even when the value is null and only a removal follows.
		Map<String, String> s = sections.computeIfAbsent(section, n -> new LinkedHashMap<String, String>());
		if (value == null)
			s.remove(key);
		else
			s.put(key, value.toString());
	}

	public Integer getInt(String section, String key, Integer defaultValue) {
		// Both a missing key and text that is no integer, such as "abc" or "1.5", give the
		// default.
		Integer i = NumberUtil.tryParseInt(get(section, key));
		return i != null ? i : defaultValue;
	}

	/**
	 * 1/true/yes/on and 0/false/no/off; anything else gives the default.
	 */
	public boolean getBool(String section, String key, boolean defaultValue) {
		String v = get(section, key);
		if (v == null)
			return defaultValue;
		if (BooleanUtil.isTrue(v))
			return true;
		if (BooleanUtil.isFalse(v))
			return false;
		return defaultValue;
	}

	/**
	 * Writes the file only when it was not there at load, so a file the user edited is kept.
	 */
	public void saveIfNew() throws IOException {
		if (existed)
			return;
		save();
		existed = true;
	}

	protected void save() throws IOException {
		StringBuilder sb = new StringBuilder();
		// keys without a section go first, before any header
		if (sections.containsKey(""))
			for (Map.Entry<String, String> e : sections.get("").entrySet())
				sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		for (Map.Entry<String, Map<String, String>> s : sections.entrySet()) {
			if (s.getKey().isEmpty())
				continue;
			sb.append('[').append(s.getKey()).append("]\n");
			for (Map.Entry<String, String> e : s.getValue().entrySet())
				sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
			// A blank line ends each section, and an empty section is still written as its header.
			sb.append('\n');
		}
		File f = new File(path);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}
}
