package OblaLia;

import java.util.Vector;

/**
 * Reads the component version files of registry/.
 */
public class InstallComponentPluginCall
{
	/**
	 * The trimmed value of the "key = value" line, null when there is none.
	 */
	public static String getKeyValueFromVerFile(String verFile, String key)
	{
		Vector<String> lines = Utilities.readFileIntoVector(verFile);
		if (lines == null) return null;
		for (String line : lines) {
			int eq = line.indexOf('=');
			if (eq > 0 && line.substring(0, eq).trim().equals(key)) return line.substring(eq + 1).trim();
		}
		return null;
	}
}
