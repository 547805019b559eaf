package OblaLia;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads and edits a monitoring server's settings: file 1 is tables/<cms>/KBBENV, file 2
 * config/<host>_<pc>_<cms>.config.
 */
public class CMSConfig
{
	private final String[] files;

	public CMSConfig(String cms, String home, String pc, Hashtable hostDB) throws IOException
	{
		files = new String[] {home + "/tables/" + cms + "/KBBENV", home + "/config/" + Utilities.GetHostName() + "_" + pc + "_" + cms + ".config"};
	}

	/**
	 * The value after "key=" on the first KBBENV line that starts with it, "" when none does.
	 */
	public String readKBBENV(String key)
	{
		for (String line : MoreCSI.getBigKFile(files[0])) {
			if (line.startsWith(key + "=")) return line.substring(key.length() + 1);
		}
		return "";
	}

	/**
	 * With command 5, replaces each line of file 1 or 2 that starts with "key=" by newLine.
	 */
	public void editKBBENV(String key, String newLine, int command, int file) throws IOException
	{
		if (command != 5) return;
		Vector<String> lines = Utilities.readFileIntoVector(files[file - 1]);
		if (lines == null) return;
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).startsWith(key + "=")) lines.set(i, newLine);
		}
		Utilities.writeFileFromVector(files[file - 1], lines);
	}
}
