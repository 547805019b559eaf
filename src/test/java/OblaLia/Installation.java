package OblaLia;

import com.ibm.tivoli.monitoring.install.utils.process.ProcessRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * A test installation folder: a copy of example/sample with stubs/bin as its bin/.
 */
class Installation
{
	final Path home;
	private String serverPid;

	Installation(Path dir) throws IOException
	{
		home = dir;
		Utilities.CopyDirectory("example/sample", home.toString());
		Utilities.CopyDirectory("stubs/bin", home.resolve("bin").toString());
	}

	String path()
	{
		return home.toString();
	}

	/** Starts the server stand-in TEMS, as the installation would. */
	void startServer() throws Exception
	{
		serverPid = ProcessRunner.runProcess("stubs/bin/tems.sh " + home + " TEMS").getStdout().trim();
	}

	void stopServer()
	{
		if (serverPid != null) ProcessHandle.of(Long.parseLong(serverPid)).ifPresent(ProcessHandle::destroy);
	}

	void write(String file, String text) throws IOException
	{
		Files.createDirectories(home.resolve(file).getParent());
		Files.writeString(home.resolve(file), text);
	}

	String read(String file) throws IOException
	{
		return Files.readString(home.resolve(file));
	}

	/** The arguments of the seeding tool's last call. */
	String lastSeedCall() throws IOException
	{
		List<String> calls = Files.readAllLines(home.resolve("tems/seed.log"));
		return calls.get(calls.size() - 1);
	}
}
