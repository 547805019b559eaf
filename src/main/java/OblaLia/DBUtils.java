package OblaLia;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A monitoring server's settings from kmsenv, and its process id.
 */
public class DBUtils
{
	private Hashtable<String, String> hostDB = new Hashtable<String, String>();
	private String host;
	private String home;
	private String pc;

	/**
	 * Takes the "<section>|<KEY>|<value>|" lines: the default section's, overridden by the
	 * named section's.
	 */
	public DBUtils(String section, Vector<String> configLines)
	{
		Hashtable<String, String> own = new Hashtable<String, String>();
		for (String line : configLines) {
			String[] fields = line.split("\\|");
			if (fields.length < 3) continue;
			if (fields[0].equals("default")) hostDB.put(fields[1], fields[2]);
			else if (fields[0].equals(section)) own.put(fields[1], fields[2]);
		}
		hostDB.putAll(own);
	}

	public DBUtils(String host, String home, String pc, Vector configLines)
	{
		this.host = host;
		this.home = home;
		this.pc = pc;
	}

	public Hashtable<String, String> getHostDB()
	{
		return hostDB;
	}

	/**
	 * The id in config/<host>_<pc>_<cms>.pid, null when there is none.
	 */
	public String GetCMSPID(String cms)
	{
		Vector<String> lines = Utilities.readFileIntoVector(home + "/config/" + host + "_" + pc + "_" + cms + ".pid");
		return lines == null || lines.isEmpty() ? null : lines.get(0).trim();
	}

	/**
	 * Nothing stays open between calls: each file is closed once read.
	 */
	public void CloseDBHandles()
	{
	}
}
