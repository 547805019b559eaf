package utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ini file: "[SECTION]" headers and "key=value" lines, kept in their order.
 */
public class INI
{
	private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();

	/**
	 * Reads the stream and closes it. Lines before the first header go to the section "".
	 */
	public void load(InputStream in) throws IOException
	{
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
			String section = "";
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length() - 1).trim();
					sections.computeIfAbsent(section, s -> new LinkedHashMap<String, String>());
				} else if (eq > 0) {
					putValue(section, line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		}
	}

	/**
	 * The value, null when the section or key is absent.
	 */
	public String getValue(String section, String key)
	{
		Map<String, String> keys = sections.get(section);
		return keys == null ? null : keys.get(key);
	}

	public boolean contains(String section, String key)
	{
		return getValue(section, key) != null;
	}

	public void putValue(String section, String key, String value)
	{
		sections.computeIfAbsent(section, s -> new LinkedHashMap<String, String>()).put(key, value);
	}

	public void remove(String section, String key)
	{
		Map<String, String> keys = sections.get(section);
		if (keys != null) keys.remove(key);
	}

	/**
	 * Writes every section and key in order, and closes the stream.
	 */
	public void store(OutputStream out) throws IOException
	{
		try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(out))) {
			for (Map.Entry<String, Map<String, String>> section : sections.entrySet()) {
				if (section.getKey().length() > 0) writer.println("[" + section.getKey() + "]");
				for (Map.Entry<String, String> entry : section.getValue().entrySet()) {
					writer.println(entry.getKey() + "=" + entry.getValue());
				}
			}
		}
	}
}
