package OblaLia;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads a monitoring server's settings and copies its extra catalog files.
 */
public class MoreCSI
{
	/**
	 * The file's lines, none when it is missing.
	 */
	public static Vector<String> getBigKFile(String path)
	{
		Vector<String> lines = Utilities.readFileIntoVector(path);
		return lines == null ? new Vector<String>() : lines;
	}

	/**
	 * The KEY=value settings of config/<host>_<pc>_<cms>.config, their quotes stripped.
	 */
	public static Vector<String> envSettings(String home, String pc, String cms) throws IOException
	{
		Vector<String> env = new Vector<String>();
		for (String line : getBigKFile(home + "/config/" + Utilities.GetHostName() + "_" + pc + "_" + cms + ".config")) {
			String setting = line.trim();
			int eq = setting.indexOf('=');
			if (eq > 0) env.add(setting.substring(0, eq) + "=" + setting.substring(eq + 1).replaceAll("^['\"]|['\"]$", ""));
		}
		return env;
	}

	/**
	 * Copies every kcp* catalog and attribute file into the server's tables.
	 */
	public static void copyCPFiles(String home, String cms) throws IOException
	{
		for (String dir : new String[] {"/RKDSCATL", "/ATTRLIB"}) {
			Utilities.copyFiles(new File(home + "/tables/cicatrsq" + dir), new File(home + "/tables/" + cms + dir), (d, name) -> name.startsWith("kcp"));
		}
	}
}
