import OblaLia.CandleSeed;
import OblaLia.GlobalToLocalCommon;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Seeds product ab into a local monitoring server twice and into a remote one, then points the
 * agent's settings at the local GSKit. Run by run.sh on a copy of sample/ with the stand-ins.
 */
public class SeedExample
{
	public static void main(String[] args) throws Exception
	{
		String home = args[0];
		for (int run = 1; run <= 2; run++) {
			new CandleSeed("TEMS", home, "ab").SeedProduct();
			System.out.println("Local seeding " + run + " ran: seed.sh " + lastCall(home));
		}
		System.out.println("Server TEMS now holds:\n" + Files.readString(Path.of(home, "tems/TEMS.seeded")));

		new CandleSeed(home, "li6263", "REMOTE_TEMS", "127.0.0.1", "1918", "ip.pipe", "ab").SeedProduct();
		System.out.println("Remote seeding ran: seed.sh " + lastCall(home));

		String[] gsKit = GlobalToLocalCommon.getGSKitPath(home, "ab", "li6263");
		GlobalToLocalCommon.correctAgentConfigFile(home, "ab", gsKit[0], gsKit[1]);
		System.out.println("Agent settings config/ab.config now:\n" + Files.readString(Path.of(home, "config/ab.config")));
	}

	private static String lastCall(String home) throws Exception
	{
		List<String> calls = Files.readAllLines(Path.of(home, "tems/seed.log"));
		return calls.get(calls.size() - 1);
	}
}
