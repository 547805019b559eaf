/*
 * Checks the GSKit path lookup, the rewriting of agent config and ini files, the local GSKit
 * exclude list and the merge of its update file, plus the INI and ver-file readers. Each test runs
 * on a new Installation in its own temporary folder. Inputs are written with install.write and
 * whole file texts are compared, so line order and quoting are part of what is checked.
 */
package OblaLia;

import static org.junit.jupiter.api.Assertions.*;

import Exceptions.LocalGSKitException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import utilities.INI;

class GlobalToLocalCommonTest
{
	@TempDir
	Path dir;
	Installation install;
	String home;

	@BeforeEach
	void layOut() throws Exception
	{
		install = new Installation(dir);
		home = install.path();
	}

	@Test
	void gsKitPathFollowsTheAgentsBitness() throws Exception
	{
		// li6263 expects the lib64 folder and li6243 the lib folder; a ver file's runArch picks
		// the architecture, and the LIA variant pairs the li6243 path with lib64.
		assertArrayEquals(new String[] {"/opt/monitoring/li6263/gs", "lib64"}, GlobalToLocalCommon.getGSKitPath(home, "ab", "li6263"));
		install.write("registry/abli6243.ver", "runArch = li6243\n");
		assertArrayEquals(new String[] {"/opt/monitoring/li6243/gs", "lib"}, GlobalToLocalCommon.getGSKitPath(home, home + "/registry/abli6243.ver"));
		assertArrayEquals(new String[] {"/opt/monitoring/li6243/gs", "lib"}, GlobalToLocalCommon.getGSKitPath32(home));
		assertArrayEquals(new String[] {"/opt/monitoring/li6263/gs", "lib64"}, GlobalToLocalCommon.getGSKitPath64(home));
		assertArrayEquals(new String[] {"/opt/monitoring/li6243/gs", "lib64"}, GlobalToLocalCommon.getGSKitPathLIA(home));
	}

	@Test
	void gsKitPathErrors() throws Exception
	{
		// A duplicated architecture line gives KCIIN2563E; a gsKit.config holding only
		// GskitInstallDir_64 fails the 32-bit lookup with KCIIN2561E; no gsKit.config at all gives
		// KCIIN2560E.
		install.write("registry/archdsc.tbl", "li6263|64 bit\nli6263|64 bit\n");
		assertTrue(assertThrows(LocalGSKitException.class, () -> GlobalToLocalCommon.getGSKitPath(home, "ab", "li6263")).getMessage().startsWith("KCIIN2563E"));
		install.write("config/gsKit.config", "GskitInstallDir_64=/g\n");
		assertTrue(assertThrows(LocalGSKitException.class, () -> GlobalToLocalCommon.getGSKitPath32(home)).getMessage().startsWith("KCIIN2561E"));
		new File(home + "/config/gsKit.config").delete();
		assertTrue(assertThrows(LocalGSKitException.class, () -> GlobalToLocalCommon.getGSKitPath64(home)).getMessage().startsWith("KCIIN2560E"));
	}

	@Test
	void agentConfigFilesPointAtTheLocalGSKit() throws Exception
	{
		install.write("config/x_ab_1.config", "ICCRTE_DIR='/old'\nLIBPATH='/a'\n");
		install.write("config/xab.config", "LIBPATH='/a'\n");
		// ab.config gets the GSKit lib folder put first on LD_LIBRARY_PATH. x_ab_1.config loses
		// its old ICCRTE_DIR and gets LIBPATH prefixed, and both files end with ICCRTE_DIR and
		// GSKLIB. xab.config, with no underscore, stays as it was.
		GlobalToLocalCommon.correctAgentConfigFile(home, "ab", "/g", "lib64");
		assertEquals("CTIRA_HOSTNAME='agenthost'\nLD_LIBRARY_PATH='/g/lib64:/opt/monitoring/li6263/ab/lib'\nICCRTE_DIR='/g'\nGSKLIB='lib64'\n", install.read("config/ab.config"));
		assertEquals("LIBPATH='/g/lib64:/a'\nICCRTE_DIR='/g'\nGSKLIB='lib64'\n", install.read("config/x_ab_1.config"));
		assertEquals("LIBPATH='/a'\n", install.read("config/xab.config"));
	}

	@Test
	void agentIniFileUsesTheGSKitVariables() throws Exception
	{
		// The gsksa entry is dropped from LIBPATH and the $ICCRTE_DIR$/$GSKLIB$ folder goes first;
		// isLocalGSKitEnable turns true after the rewrite.
		install.write("config/ab.ini", "LIBPATH=/a:/x/gsksa:/b\n");
		assertFalse(GlobalToLocalCommon.isLocalGSKitEnable("ab", home));
		GlobalToLocalCommon.correctAgentIniFile(home, "ab");
		assertEquals("LIBPATH=$ICCRTE_DIR$/$GSKLIB$:/a:/b\nICCRTE_DIR=$ICCRTE_DIR$\nGSKLIB=$GSKLIB$\n", install.read("config/ab.ini"));
		assertTrue(GlobalToLocalCommon.isLocalGSKitEnable("ab", home));
	}

	@Test
	void iccLinesAreRemoved() throws Exception
	{
		install.write("config/ab.ini", "A=1\nICCRTE_DIR=/g\nLIBPATH=$ICCRTE_DIR/lib:/a\n");
		// Both the ICCRTE_DIR line and the LIBPATH line that uses $ICCRTE_DIR are removed; other
		// lines stay.
		GlobalToLocalCommon.removeICCFromFile(home + "/config/ab.ini");
		assertEquals("A=1\n", install.read("config/ab.ini"));
	}

	@Test
	void excludeListDecidesLocalGSKitSupport() throws Exception
	{
		String verFile = home + "/registry/abli6263.ver";
		// No exclude file means supported. A BASE entry for ab at 06220000 still allows it, and
		// abli6263 at 06300000 excludes it. A CUSTOM abli6263 entry at 06200000 allows it again
		// despite BASE ab at 06300000.
		assertTrue(GlobalToLocalCommon.supportLocalGskit(home, "ab", verFile));
		install.write("config/excludedLocalGSKit.properties", "[BASE]\nab=06220000\n");
		assertTrue(GlobalToLocalCommon.supportLocalGskit(home, "ab", verFile));
		install.write("config/excludedLocalGSKit.properties", "[BASE]\nab=06220000\nabli6263=06300000\n");
		assertFalse(GlobalToLocalCommon.supportLocalGskit(home, "ab", verFile));
		install.write("config/excludedLocalGSKit.properties", "[BASE]\nab=06300000\n[CUSTOM]\nabli6263=06200000\n");
		assertTrue(GlobalToLocalCommon.supportLocalGskit(home, "ab", verFile));
	}

	@Test
	void updateFileIsMergedIntoTheBaseSection() throws Exception
	{
		install.write("config/excludedLocalGSKit.properties", "[BASE]\nab=06220000\ncd=06100000\n[CUSTOM]\nab=06300000\n");
		install.write("config/ab_excludedLocalGSKit.update", "ab=06300100\ncd=\nef=06000000\n");
		// Update values replace BASE ones, an empty value removes its key and new keys are added;
		// CUSTOM is untouched and the update file is deleted.
		GlobalToLocalCommon.mergeExcludeLocalGSKitFiles(home, "ab");
		INI ini = new INI();
		ini.load(new ByteArrayInputStream(install.read("config/excludedLocalGSKit.properties").getBytes()));
		assertEquals("06300100", ini.getValue("BASE", "ab"));
		assertFalse(ini.contains("BASE", "cd"));
		assertEquals("06000000", ini.getValue("BASE", "ef"));
		assertEquals("06300000", ini.getValue("CUSTOM", "ab"));
		assertFalse(new File(home + "/config/ab_excludedLocalGSKit.update").exists());
	}

	@Test
	void only64BitWhenEveryRunArchIs64Bit() throws Exception
	{
		// The existing abli6263.ver counts as only 64-bit; a ver file that also lists li6243, or
		// has no runArch, does not.
		assertTrue(GlobalToLocalCommon.isOnly64Bit(home + "/registry/abli6263.ver", home));
		install.write("registry/ab.ver", "runArch = li6263\nrunArch = li6243\n");
		assertFalse(GlobalToLocalCommon.isOnly64Bit(home + "/registry/ab.ver", home));
		install.write("registry/ab.ver", "");
		assertFalse(GlobalToLocalCommon.isOnly64Bit(home + "/registry/ab.ver", home));
	}

	@Test
	void iniKeepsSectionsAndKeysInOrder() throws Exception
	{
		String text = "[BASE]\nzz=1\naa=2\n[CUSTOM]\nab=06:22\n";
		INI ini = new INI();
		ini.load(new ByteArrayInputStream(text.getBytes()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Storing what was loaded gives back the same text, with order kept and the colon in 06:22
		// untouched; an unknown section gives null.
		ini.store(out);
		assertEquals(text, out.toString());
		assertNull(ini.getValue("NONE", "zz"));
	}

	@Test
	void verFileValuesAreReadByKey() throws Exception
	{
		install.write("registry/ab.ver", "ver = 630\nrel=beta\nVRMF =  06300000 \n");
		String verFile = home + "/registry/ab.ver";
		// Spaces around '=' and the value are trimmed; a non-numeric or absent key gives -1.
		assertEquals(630, Utilities.GetVersionFromVerFile(verFile, "ver"));
		assertEquals(-1, Utilities.GetVersionFromVerFile(verFile, "rel"));
		assertEquals(-1, Utilities.GetVersionFromVerFile(verFile, "runArch"));
		assertEquals("06300000", InstallComponentPluginCall.getKeyValueFromVerFile(verFile, "VRMF"));
	}
}
