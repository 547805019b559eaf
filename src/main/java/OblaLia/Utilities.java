package OblaLia;

import com.ibm.tivoli.monitoring.install.utils.process.ProcessRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.BufferedReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Vector;

/**
 * Helpers of the installer: host, processes, files and version files.
 */
public class Utilities
{
	public static String GetHostName() throws UnknownHostException
	{
		return InetAddress.getLocalHost().getHostName();
	}

	/**
	 * 0 when the address is a numeric IPv4 address, 1 otherwise.
	 */
	public static int testIP(String address)
	{
		return address.matches("\\d{1,3}(\\.\\d{1,3}){3}") ? 0 : 1;
	}

	public static boolean isDefined(String s)
	{
		return s != null && s.trim().length() > 0;
	}

	/**
	 * True when a process with this id is alive.
	 */
	public static boolean VerifyPID(String pid)
	{
		try {
			return ProcessHandle.of(Long.parseLong(pid.trim())).map(ProcessHandle::isAlive).orElse(false);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static void displayMessage(String text)
	{
		System.out.println(text);
	}

	/**
	 * The literal "unknown" when registry/ holds no ver file of the product, else "installed".
	 */
	public static String ProductStatus(String pc, String home)
	{
		String[] verFiles = new File(home + "/registry").list((dir, name) -> name.startsWith(pc) && name.endsWith(".ver"));
		return verFiles == null || verFiles.length == 0 ? "unknown" : "installed";
	}

	/**
	 * Copies the files named *.suffix; a missing source folder copies nothing.
	 */
	public static void CopyFilesOnSuffix(String fromDir, String toDir, String suffix) throws IOException
	{
		copyFiles(new File(fromDir), new File(toDir), (dir, name) -> name.endsWith("." + suffix));
	}

	/**
	 * Copies the files of fromDir that the filter takes into toDir, creating it as needed.
	 */
	static void copyFiles(File fromDir, File toDir, FilenameFilter filter) throws IOException
	{
		File[] files = fromDir.listFiles(filter);
		if (files == null) return;
		for (File file : files) {
			if (!file.isFile()) continue;
			toDir.mkdirs();
			Files.copy(file.toPath(), new File(toDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Copies the folder's contents, sub-folders included, into the other.
	 */
	public static void CopyDirectory(String from, String to) throws IOException
	{
		File[] files = new File(from).listFiles();
		if (files == null) throw new FileNotFoundException(from);
		new File(to).mkdirs();
		for (File file : files) {
			File target = new File(to, file.getName());
			if (file.isDirectory()) CopyDirectory(file.getPath(), target.getPath());
			else Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * The lines the command prints on standard output.
	 */
	public static Vector<String> execCmd1(String command) throws IOException, InterruptedException
	{
		Vector<String> lines = new Vector<String>();
		for (String line : ProcessRunner.runProcess(command).getStdout().split("\\R")) {
			if (line.length() > 0) lines.add(line);
		}
		return lines;
	}

	/**
	 * The key's value as a number, -1 when it is absent or not a number.
	 */
	public static int GetVersionFromVerFile(String verFile, String key)
	{
		try {
			return Integer.parseInt(InstallComponentPluginCall.getKeyValueFromVerFile(verFile, key));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * The properties of the file, null when it cannot be read.
	 */
	public static Properties readProperties(String path)
	{
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			prop.load(in);
			return prop;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The file's lines, null when it cannot be read.
	 */
	public static Vector<String> readFileIntoVector(String path)
	{
		Vector<String> lines = new Vector<String>();
		try (BufferedReader in = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = in.readLine()) != null) lines.add(line);
			return lines;
		} catch (IOException e) {
			return null;
		}
	}

	public static void writeFileFromVector(String path, Vector<String> lines) throws IOException
	{
		try (PrintWriter out = new PrintWriter(new FileWriter(path))) {
			for (String line : lines) out.println(line);
		}
	}
}
