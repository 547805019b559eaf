/*
 * Drives CandleSeed against an Installation built in a fresh temporary folder, whose server is
 * started before and stopped after every test. Most tests seed and then compare the last
 * seeding-tool call with the expected one: the server, for a remote server also its address, port
 * and protocol, then the SQL file run. A product's first seeding expects its plain SQL file and
 * later ones an upgrade file. The tests check how distribution lists, override modes and the skip
 * flag change that choice.
 */
package OblaLia;

import static org.junit.jupiter.api.Assertions.*;

import Exceptions.NoRunningProcess;
import Exceptions.SeedingNotAllowed;
import Exceptions.SqlFileNotFound;
import Exceptions.UnabletoStartSeeding;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CandleSeedTest
{
	@TempDir
	Path dir;
	/**
	 * A new test instance gets a new folder and server, so nothing one seeding leaves behind
	 * reaches another test.
	 */
	Installation install;
	String host;

	@BeforeEach
	void startServer() throws Exception
	{
		install = new Installation(dir);
		install.startServer();
		// Needed because the server's settings and pid files are named config/<host>_ms_TEMS.*.
		host = Utilities.GetHostName();
	}

	@AfterEach
	void stopServer()
	{
		// Runs even after a failed assertion, so no server outlives its test.
		install.stopServer();
	}

	private CandleSeed local(String pc) throws Exception
	{
		return new CandleSeed("TEMS", install.path(), pc);
	}

	private CandleSeed remote(String address) throws Exception
	{
		return new CandleSeed(install.path(), "li6263", "REMOTE", address, "1918", "ip.pipe", "ab");
	}

	@Test
	void localSeedingSeedsNewFileThenFilteredUpgrade() throws Exception
	{
		// The first run expects kab.sql itself and the catalog and attribute files in the TEMS
		// tables. The second run is an upgrade by then and expects a filtered copy that keeps the
		// TSITDESC update but drops every TOBJACCL line.
		local("ab").SeedProduct();
		assertEquals("TEMS kab.sql", install.lastSeedCall());
		assertTrue(install.read("tems/TEMS.seeded").contains("TOBJACCL"));
		assertTrue(new File(install.path() + "/tables/TEMS/RKDSCATL/kab.cat").exists());
		assertTrue(new File(install.path() + "/tables/TEMS/ATTRLIB/kab.atr").exists());

		local("ab").SeedProduct();
		assertEquals("TEMS kab_upg_temp.sql", install.lastSeedCall());
		String upgrade = install.read("tables/cicatrsq/SQLLIB/kab_upg_temp.sql");
		assertTrue(upgrade.contains("UPDATE O4SRV.TSITDESC"));
		assertFalse(upgrade.contains("TOBJACCL"));
	}

	@Test
	void distributionListDecidesWhatIsFiltered() throws Exception
	{
		// With no distribution list, TOBJACCL is filtered out even on a first seeding, into
		// kab_temp.sql; with every list, the following upgrade runs kab_upg.sql unfiltered.
		local("ab").SeedProduct(CandleSeed.DIST_LIST_NONE);
		assertEquals("TEMS kab_temp.sql", install.lastSeedCall());
		assertFalse(install.read("tables/cicatrsq/SQLLIB/kab_temp.sql").contains("TOBJACCL"));

		local("ab").SeedProduct(CandleSeed.DIST_LIST_ALL);
		assertEquals("TEMS kab_upg.sql", install.lastSeedCall());
	}

	@Test
	void filteringDropsOnlyWholeTobjacclStatements() throws Exception
	{
		// One TOBJACCL and one TSITDESC statement: the filtered copy must keep the second.
		install.write("tables/cicatrsq/SQLLIB/kab.sql", "INSERT INTO O4SRV.TOBJACCL (OBJNAME) VALUES (\"A\");\n"
				+ "INSERT INTO O4SRV.TSITDESC (SITNAME) VALUES (\"A\");\n");
		local("ab").SeedProduct(CandleSeed.DIST_LIST_NONE);
		assertTrue(install.read("tables/cicatrsq/SQLLIB/kab_temp.sql").contains("TSITDESC"));

		// a statement left open to the end makes the conversion fail, so the shipped file is run
		install.write("tables/cicatrsq/SQLLIB/kab.sql", "INSERT INTO O4SRV.TOBJACCL (OBJNAME)\n");
		local("ab").SeedProduct(CandleSeed.DIST_LIST_NONE);
		assertEquals("TEMS kab.sql", install.lastSeedCall());
	}

	@Test
	void seedingCfSwitchesOnAuditAndAddsSituationOnce() throws Exception
	{
		install.write("registry/cfli6263.ver", "ver = 630\n");
		install.write("registry/cftms.ver", "ver = 630\n");
		install.write("tables/cicatrsq/SQLLIB/kcf.sql", "INSERT INTO O4SRV.TSITDESC VALUES (\"CF\");\n");
		install.write("tables/cicatrsq/RKDSCATL/kcf.cat", "table CF\n");
		install.write("tables/cicatrsq/ATTRLIB/kcf.atr", "name CF\n");
		// The expected text below has the leading asterisk gone, switching audit on, in both
		// settings files.
		String settings = "*KDS_KCF_AUDIT=Y\nKDS_RUN=A;B\n";
		install.write("tables/TEMS/KBBENV", settings);
		install.write("config/" + host + "_ms_TEMS.config", settings);

		local("cf").SeedProduct();
		// A second seeding must not append the situation again, so KDS_RUN ends in a single
		// KCFFEPRB.KCFCCTII.
		local("cf").SeedProduct();
		String expected = "KDS_KCF_AUDIT=Y\nKDS_RUN=A;B;KCFFEPRB.KCFCCTII\n";
		assertEquals(expected, install.read("tables/TEMS/KBBENV"));
		assertEquals(expected, install.read("config/" + host + "_ms_TEMS.config"));
	}

	@Test
	void remoteSeedingPassesAddressPortAndProtocol() throws Exception
	{
		remote("127.0.0.1").SeedProduct();
		// A numeric IPv4 address gets a '#' after the protocol; the host name below, an upgrade by
		// then, gets none.
		assertEquals("REMOTE 127.0.0.1 1918 ip.pipe:# kab.sql", install.lastSeedCall());

		remote("localhost").SeedProduct();
		assertEquals("REMOTE localhost 1918 ip.pipe: kab_upg_temp.sql", install.lastSeedCall());
	}

	@Test
	void upgradeDetectionAsksServerForAffinities() throws Exception
	{
		CandleSeed seed = local("ab");
		// False before any seeding and true after, and no SeedQuery.sql may be left in SQLLIB.
		assertFalse(seed.isUpgradeSeed("0", host));
		seed.SeedProduct();
		assertTrue(seed.isUpgradeSeed("0", host));
		assertFalse(new File(install.path() + "/tables/cicatrsq/SQLLIB/SeedQuery.sql").exists());
	}

	@Test
	void beforeVersion622TheQueryLikesTheStaticmapMasks() throws Exception
	{
		// Maps ABAFFINITY to ABOLDAFFINITY, and the remote server already holds the old name.
		install.write("config/staticmap.properties", "mask.ABAFFINITY=ABOLDAFFINITY\n");
		install.write("tems/REMOTE.seeded", "VALUES (\"ABOLDAFFINITY\");\n");
		CandleSeed seed = remote("127.0.0.1");
		// At 610 the masked old name counts as already seeded; at 630 it does not.
		seed.setRemoteTemsVersion(610);
		assertTrue(seed.isUpgradeSeed("remote", host));
		seed.setRemoteTemsVersion(630);
		assertFalse(seed.isUpgradeSeed("remote", host));
	}

	@Test
	void skipAndOverrideModesWinOverDetection() throws Exception
	{
		CandleSeed seed = local("ab");
		// Skipping detection forces the upgrade file on a first seeding, PRISTINE forces kab.sql
		// even after a seeding, and UPGRADE forces the upgrade file on a first remote seeding.
		seed.skipUpgradeChecking(true);
		seed.SeedProduct();
		assertEquals("TEMS kab_upg_temp.sql", install.lastSeedCall());

		seed = local("ab");
		seed.setSeedingFileOverrideMode(CandleSeed.OVERRIDE_MODE_PRISTINE);
		seed.SeedProduct();
		assertEquals("TEMS kab.sql", install.lastSeedCall());

		seed = remote("127.0.0.1");
		seed.setSeedingFileOverrideMode(CandleSeed.OVERRIDE_MODE_UPGRADE);
		seed.SeedProduct();
		assertEquals("REMOTE 127.0.0.1 1918 ip.pipe:# kab_upg_temp.sql", install.lastSeedCall());
	}

	@Test
	void remoteVersionComesFromTheServer() throws Exception
	{
		// 630 is read from the server, and no TemsCheck.sql query file may remain afterwards.
		assertEquals(630, remote("127.0.0.1").getRemoteTEMSVersion());
		assertFalse(new File(install.path() + "/tables/cicatrsq/SQLLIB/TemsCheck.sql").exists());
	}

	@Test
	void sqlResultIsTheFirstRowCount() throws Exception
	{
		CandleSeed seed = local("ab");
		// The first "Row Count:" line wins, so this gives 12, not 3; no such line, or a
		// non-numeric count, gives 0.
		assertEquals(12, seed.getSQLResult("KDSTSNS\nRow Count: 12\nRow Count: 3"));
		assertEquals(0, seed.getSQLResult("Statements processed: 2"));
		assertEquals(0, seed.getSQLResult("Row Count: many"));
	}

	@Test
	void remoteSeedingToolIsAvailableFromUeOrMs() throws Exception
	{
		// True while msli6263.ver exists and false once it is gone; a ue ver file plus
		// li6263/ue/bin/kdstsns makes it true again.
		assertTrue(CandleSeed.isRemoteSeedingToolAvailable(install.path(), "TEMS"));
		new File(install.path() + "/registry/msli6263.ver").delete();
		assertFalse(CandleSeed.isRemoteSeedingToolAvailable(install.path(), "TEMS"));
		install.write("registry/ueli6263.ver", "VRMF = 06300000\n");
		install.write("li6263/ue/bin/kdstsns", "");
		assertTrue(CandleSeed.isRemoteSeedingToolAvailable(install.path(), "TEMS"));
	}

	@Test
	void seedingErrors() throws Exception
	{
		// A missing catalog source gives SeedingNotAllowed; with the catalog back, a missing
		// kab.sql gives SqlFileNotFound.
		new File(install.path() + "/tables/cicatrsq/RKDSCATL/kab.cat").delete();
		assertThrows(SeedingNotAllowed.class, () -> local("ab").SeedProduct());

		install.write("tables/cicatrsq/RKDSCATL/kab.cat", "table AB_DISK\n");
		new File(install.path() + "/tables/cicatrsq/SQLLIB/kab.sql").delete();
		assertThrows(SqlFileNotFound.class, () -> local("ab").SeedProduct());
	}

	@Test
	void seedingNeedsARunningServer() throws Exception
	{
		// An exited process leaves a pid that is no longer alive, which must fail the same way as
		// having no pid file.
		Process ended = new ProcessBuilder("true").start();
		ended.waitFor();
		install.write("config/" + host + "_ms_TEMS.pid", ended.pid() + "\n");
		assertThrows(NoRunningProcess.class, () -> local("ab").SeedProduct());
		new File(install.path() + "/config/" + host + "_ms_TEMS.pid").delete();
		assertThrows(NoRunningProcess.class, () -> local("ab").SeedProduct());
	}

	@Test
	void seedingToolFailureIsUnabletoStartSeeding() throws Exception
	{
		CandleSeed seed = remote("127.0.0.1");
		// A tool that exits with 3 and a tool that is absent must both surface as
		// UnabletoStartSeeding.
		seed.skipUpgradeChecking(false);
		install.write("bin/seed.sh", "#!/bin/sh\nexit 3\n");
		assertThrows(UnabletoStartSeeding.class, () -> seed.SeedProduct());
		new File(install.path() + "/bin/seed.sh").delete();
		assertThrows(UnabletoStartSeeding.class, () -> seed.SeedProduct());
	}
}
