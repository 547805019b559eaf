/*
 * Resolves which GSKit directory and library subdirectory an agent should use, and rewrites the
 * agent's config and ini files so their library-path lines point there. getGSKitPath reads the
 * agent's ver file for ax prerequisites and runArch entries, and checks each architecture against
 * registry/archdsc.tbl for the "64 bit" text. It then picks the 32- or 64-bit directory from
 * config/gsKit.config. correctAgentConfigFile and correctAgentIniFile write edited lines to a
 * temporary file and copy it over the original, the ini variant only when something changed.
 * supportLocalGskit compares the agent's version against an exclude file, which
 * mergeExcludeLocalGSKitFiles fills from a per-agent update file.
 */
package OblaLia;

import Exceptions.LocalGSKitException;

import com.ibm.icu.text.MessageFormat;
import com.ibm.tivoli.monitoring.install.nls.in.Messages;
import com.ibm.tivoli.monitoring.install.utils.ras.RAS;
import com.ibm.tivoli.monitoring.install.utils.ras.RASLevel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import utilities.INI;

final public class GlobalToLocalCommon {
	
	/**
	 * Keys are compared whole against the text before the first '=', so a line "export
	 * LIBPATH=..." matches only the "export LIBPATH" entry and not "LIBPATH".
	 */
	private static final String LIB_PATHS[] = {"LD_LIBRARY_PATH", "LIBPATH", "SHLIB_PATH", "export LD_LIBRARY_PATH", "export LIBPATH", "export SHLIB_PATH"};
	/**
	 * Substring looked for in the description column of archdsc.tbl; its presence marks an
	 * architecture as 64-bit.
	 */
	private static final String bit64String = "64 bit";
	public static final String ICCRTE_DIR = "ICCRTE_DIR";
	public static final String GSKLIB = "GSKLIB";
	/**
	 * Any colon-separated library-path element containing one of these fragments is dropped when
	 * paths are rewritten.
	 */
	private static final String OLD_GSKIT_PATH[] = {"/gsk7", "/gsksa", "/gskta"};
	/**
	 * updateConfigFile leaves a library-path value alone if it already contains this fragment, so
	 * running it twice does not prepend the path again.
	 */
	private static final String NEW_GSKIT_PATH = "/gs/lib";
	/**
	 * Appended to installDir and read as an INI file with the BASE and CUSTOM sections below.
	 */
	private static final String GS_SKIP_FILE="/config/excludedLocalGSKit.properties";
	private static final String GS_SKIP_FILE_SECTION_BASE="BASE";
	private static final String GS_SKIP_FILE_SECTION_CUSTOM="CUSTOM";

	/**
	 * Prints the formatted message and then always throws, so a call to it never returns normally
	 * and code after it in the caller does not run.
	 */
	public static void writeError(String message_key, Object[] args) throws LocalGSKitException {
		System.out.println (MessageFormat.format(Messages.getString(message_key), args));
		throw new LocalGSKitException (null, message_key, args, 0);
	}

	/**
	 * Returns {GskitInstallDir, GskitInstallDir_64, config path} from
	 * installDir/config/gsKit.config. A missing file, unreadable properties or a missing 32-bit
	 * key raises an error; the 64-bit entry may be null, and callers must handle that.
	 */
	private static String[] getGSKitPaths (String installDir) throws LocalGSKitException {
		RAS.entry(RASLevel.DEBUG_MID, installDir);

		String gskitconfig = installDir + "/config/gsKit.config";
		File file = new File (gskitconfig);
		if (!file.exists()) {
			// The exit trace comes first because writeError throws and nothing after it would run.
			RAS.exit(RASLevel.DEBUG_MID);
			writeError("KCIIN2560E", new Object[] {gskitconfig});
		}

		Properties p = Utilities.readProperties(gskitconfig);
		if (p == null) {
			RAS.exit(RASLevel.DEBUG_MID);
			writeError("KCIIN2560E", new Object[] {gskitconfig});
		}

		String gskitDir = (String) p.get("GskitInstallDir");
		if (gskitDir == null) {
			RAS.exit(RASLevel.DEBUG_MID);
			writeError("KCIIN2561E", new Object[] {gskitconfig});
		}
		String gskitDir64 = (String) p.get("GskitInstallDir_64");

		String res[] = new String[3];
		res[0] = gskitDir;
		res[1] = gskitDir64;
		res[2] = gskitconfig;
		RAS.exit(RASLevel.DEBUG_MID, res);
		return res;
	}
	
	private static String getVerFile (String installDir, String monitoringagent_code, String verPrefix) {
		// For example, installDir "/opt/itm", code "ux" and an empty prefix give
		// "/opt/itm//registry//ux.ver".
		return installDir + "//registry//" + monitoringagent_code + verPrefix + ".ver";
	}

	private static ArrayList<String> getaxPrereq (String verfile) throws LocalGSKitException {
		// Only lines keyed preReqALL count, and only the first '|'-separated item of each; if that
		// item starts with "ax" the prefix is cut, so "preReqALL=axXY|other" adds "XY". Text after
		// a second '=' on the line is ignored.
		RAS.entry(RASLevel.DEBUG_MID, verfile);
		ArrayList<String> list = new ArrayList<String>();
				
		String strline;
		try {
			BufferedReader d = new BufferedReader(new FileReader(verfile));
			while ((strline = d.readLine()) != null) {
				StringTokenizer st = new StringTokenizer (strline.trim(), "=");
				if (st.hasMoreTokens()) {
					String key = st.nextToken().trim();
					if (key.equals("preReqALL")) {
						if (st.hasMoreTokens()) {
							String value = st.nextToken();
							StringTokenizer st2 = new StringTokenizer (value.trim(), "|");
							if (st2.hasMoreTokens()) {
								String axag = st2.nextToken().trim();
								if (axag.startsWith("ax")) {
									String agentcode = axag.substring(2);
									list.add(agentcode);
								}
							}
						}
					}
				}
			}
			
			d.close();
		}
		catch (IOException ioe) {
			Object[] args = {verfile};
			RAS.exit(RASLevel.DEBUG_MID);
			throw new LocalGSKitException (ioe, "KCIIN2562E", args, 0);
		}
		
		RAS.exit(RASLevel.DEBUG_MID, list);
		return list;
	}
	
	// Return true if the architectures required by the agent's ver file are 64bit
	private static boolean isagent64Bit (String installDir, String target_file) throws LocalGSKitException {
		// With ax prereqs the result turns true as soon as one of them is 64-bit; only when there
		// are two or more prereqs must every runArch other than "open" also be 64-bit. With no ax
		// prereqs every runArch must be 64-bit, so an empty runArch list yields true.
		RAS.entry(RASLevel.DEBUG_MID, installDir, target_file);
		ArrayList<String> ax_agents = getaxPrereq (target_file);
		boolean ret = false;

		// First look for a 64bit architecture among the ax prereqs:
		if (ax_agents.size() > 0) {
			for (Iterator<String> iter = ax_agents.iterator(); iter.hasNext() && !ret;) {
				String arch = iter.next();
				ret = isArch64Bit (arch, installDir);
			}
			// If a prereq is 64bit, check that every architecture requested by runarq is 64bit:
			if (ret && ax_agents.size() > 1) {
				ArrayList<String> runarch_codes = getRunarchList (target_file);
				// Reset to true so the loop below can veto it; it stops at the first runArch that
				// is not 64-bit.
				ret = true;
				for (Iterator<String> iter = runarch_codes.iterator(); iter.hasNext() && ret;) {
					String arch = iter.next();
					if (arch != null && !arch.equals("open")) {
						ret = isArch64Bit (arch, installDir);
					}
				}
					
			}
		}
		else {
			// Check that every architecture requested by runarq is 64bit
			ArrayList<String> runarch_codes = getRunarchList (target_file);
			// Starts true, so a ver file with no runArch lines counts as 64-bit.
			ret = true;
			for (Iterator<String> iter = runarch_codes.iterator(); iter.hasNext() && ret;) {
				String arch = iter.next();
				ret = isArch64Bit (arch, installDir);
			}
		}
	
		RAS.exit(RASLevel.DEBUG_MID, ret);
		return ret;
	}
	
	private static boolean isArch64Bit (String axport, String installDir) throws LocalGSKitException {
		// Table lines are read as "code|description|..."; the first line whose code equals axport
		// decides the result, and a code with no line gives false. A second line with the same
		// code is an error, so codes must be unique in the table.
		RAS.entry(RASLevel.DEBUG_MID, axport, installDir);
		int count = 0;
		boolean ret = false;
		String archdscfile = installDir + "/registry/archdsc.tbl";
		
		String strline;
		try {
			BufferedReader d = new BufferedReader(new FileReader(archdscfile));
			while ((strline = d.readLine()) != null) {
				StringTokenizer st = new StringTokenizer (strline.trim(), "|");
				if (st.hasMoreElements()) {
					String code = st.nextToken().trim();
					if (code.equals(axport) && st.hasMoreElements()) {
						String description = st.nextToken().trim();
						if (count == 0) {
							if (description.indexOf(bit64String) != -1) {
								ret = true;
							}
						}
						else {
							// The reader is closed here because writeError throws and the close
							// further down would be skipped.
							d.close();
							RAS.exit(RASLevel.DEBUG_MID);
							Object args[] = {archdscfile, axport};
							writeError("KCIIN2563E", args);
						}
						count++;
					}
				}
			}
			d.close();
		}
		catch (FileNotFoundException ioe) {
			RAS.exception(ioe);
			RAS.exit(RASLevel.DEBUG_MID);
			Object[] args = {archdscfile};
			throw new LocalGSKitException (ioe, "KCIIN2564E", args, 0);
		}
		catch (IOException ioe) {
			RAS.exception(ioe);
			RAS.exit(RASLevel.DEBUG_MID);
			Object[] args = {archdscfile};
			throw new LocalGSKitException (ioe, "KCIIN2564E", args, 0);
		}

		RAS.exit(RASLevel.DEBUG_MID, ret);
		return ret;
	}
	
	// return gsk path and name of lib
	public static String[] getGSKitPath (String installDir, String target_file) throws LocalGSKitException {
		// 64-bit agents get the GskitInstallDir_64 directory with "lib64", falling back to
		// GskitInstallDir when that entry is missing; others get GskitInstallDir with "lib". The
		// {dir, libName} pair matches the gsKitPath and gsKitLibrary arguments of
		// correctAgentConfigFile.
		RAS.entry(RASLevel.DEBUG_MID, installDir, target_file);

		boolean is64bit = isagent64Bit (installDir, target_file);
		String gskit_paths[] = getGSKitPaths(installDir);
		String ret[] = new String[2];
		
		if (is64bit) {
			if (gskit_paths[1] == null) {
				ret[0] = gskit_paths[0];
			}
			else {
				ret[0] = gskit_paths[1];
			}
			ret[1] = "lib64";
		}
		else {
			ret[0] = gskit_paths[0];
			ret[1] = "lib";
		}
		RAS.exit(RASLevel.DEBUG_MID, ret);
		return ret;
	}

	// return 32bit gsk path and name of lib
	public static String[] getGSKitPath32 (String installDir) throws LocalGSKitException {
		String gskit_paths[] = getGSKitPaths(installDir);
		String ret[] = {gskit_paths[0], "lib"};
		return ret;
	}

	// return 64bit gsk path and name of lib
	public static String[] getGSKitPath64 (String installDir) throws LocalGSKitException {
		String gskit_paths[] = getGSKitPaths(installDir);
		// Unlike getGSKitPath there is no fallback here, so element 0 is null when gsKit.config
		// has no GskitInstallDir_64 entry.
		String ret[] = {gskit_paths[1], "lib64"};
		return ret;
	}

	// return 64 gsk path for LIA and name of lib
	public static String[] getGSKitPathLIA (String installDir) throws LocalGSKitException {
		String gskit_paths[] = getGSKitPaths(installDir);
		// Pairs the GskitInstallDir directory, not the 64-bit one, with "lib64".
		String ret[] = {gskit_paths[0], "lib64"};
		return ret;
	}

	public static String[] getGSKitPath (String installDir, String agentCode, String verPrefix) throws LocalGSKitException {
		// Builds the ver file path with getVerFile and delegates to the two-argument overload.
		return getGSKitPath (installDir, getVerFile (installDir, agentCode, verPrefix));
	}
	
	// file operations service methods:
	
	private static void writeL (BufferedWriter out, String line) throws IOException {
		out.write(line);
		// Always "\n", whatever the platform line separator is.
		out.write("\n");
	}

	private static void copyFile (File srFile, File dtFile) throws IOException {
		RAS.entry(RASLevel.DEBUG_MID, srFile.toString(), dtFile.toString());
		
		// The destination is truncated and overwritten; callers use this to replace an original
		// file with its fully written temporary copy.
		InputStream in = new FileInputStream(srFile);

		//For Overwrite the file.
		OutputStream out = new FileOutputStream(dtFile);

		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0){
			out.write(buf, 0, len);
		}
		in.close();
		out.close();

		RAS.exit(RASLevel.DEBUG_MID);
	}
	

	public static void correctAgentConfigFile (String installDir, String agentCode, String gsKitPath, String gsKitLibrary) throws LocalGSKitException {
		Object[] args = {installDir, agentCode, gsKitPath, gsKitLibrary};
		// Every file directly in installDir/config whose name fits the pattern below is rewritten,
		// and a missing config directory means nothing is done.
		RAS.entry(RASLevel.DEBUG_MID, args);
					
		File conDir = new File (installDir + "/config/");
		if (conDir.exists()) {
			File conFiles[] = conDir.listFiles();
			for(int i = 0; i < conFiles.length; i++) {
				// The name is: an optional prefix that does not start with '_' and ends in '_',
				// then agentCode, then an optional "_..." part, then ".config". With code "ux",
				// "ux.config", "a_ux.config" and "ux_b.config" match, but "_ux.config" does not.
				if (Pattern.matches("([^_].*_)?" + agentCode + "(_.*)?\\.config", conFiles[i].getName())) {
					updateConfigFile(conFiles[i], gsKitPath, gsKitLibrary);
				}
			}
		}
		
		RAS.exit(RASLevel.DEBUG_MID);
	}

	private static void updateConfigFile (File configFile, String gsKitPath, String gsKitLibrary) throws LocalGSKitException {
		Object[] args = {configFile.getName(), gsKitPath, gsKitLibrary};
		// Drops existing ICCRTE_DIR and GSKLIB lines, puts gsKitPath/gsKitLibrary first in each
		// library-path line and removes old GSKit elements, then appends fresh ICCRTE_DIR and
		// GSKLIB lines. The file is always overwritten. Example: "LIBPATH='/a:/x/gsk7/lib:/b'"
		// with "/g" and "lib" becomes "LIBPATH='/g/lib:/a:/b'".
		RAS.entry(RASLevel.DEBUG_MIN, args);

		File tmpFile = null;
		
		try {
			BufferedReader d = new BufferedReader(new FileReader(configFile));
			tmpFile = File.createTempFile("itm", ".itm");
			tmpFile.deleteOnExit();
			BufferedWriter out = new BufferedWriter (new FileWriter(tmpFile));
			String strLine;
			while ((strLine = d.readLine()) != null) {
				// The tokenizer skips empty tokens, so "KEY=" and a line with no '=' both give one
				// token and are copied unchanged below.
				StringTokenizer st = new StringTokenizer (strLine.trim(), "=");
				
				if (st.hasMoreTokens()) {
					String key = st.nextToken();
					if (!st.hasMoreElements()) {
						writeL(out, strLine);
						continue;
					}
					
					// These lines are dropped here and written once after the loop, so repeated
					// runs do not pile up duplicates.
					if (key.equals(ICCRTE_DIR) || key.equals(GSKLIB)) {  
						continue;  // skip these keys
					}
					
					String value = st.nextToken();
					
					// process list of runtime libs:
					for (int i = 0; i < LIB_PATHS.length; i++) {
						String string_as_is = LIB_PATHS[i];
						if (key.equals(string_as_is)
								&& value.indexOf(NEW_GSKIT_PATH) == -1) {
							// Quotes are stripped so the value can be split on ':' and requoted as
							// a whole; if every element is removed the new line ends in ":'".
							value = value.replaceAll("\'", "");
							String path = "";
							StringTokenizer st_r = new StringTokenizer (value.trim(), ":");
							boolean first = true;
							while (st_r.hasMoreElements()) {
								String value_as_is = st_r.nextToken();
								boolean skip = false;
								for (int o = 0; o < OLD_GSKIT_PATH.length && !skip; o++) {
									if (value_as_is.indexOf(OLD_GSKIT_PATH[o]) != -1) {
										skip = true;  // skip old gsk path
									}
								}

								if (!skip) {  // but save all others
									path = path + (first?"":":") + value_as_is;
									if (first) {
										first = false;
									}
								}
							}

							String pathadd = gsKitPath + "/" + gsKitLibrary;
						
							// Only the second '='-token was used, so any text after a further '='
							// in the original line is lost.
							strLine = string_as_is + "=\'" + pathadd + ":" + path + "\'";
						}
					}
					
					writeL(out, strLine);
				}
				else {
					writeL(out, strLine);  // save all other strings:
				}
			}
			
			// Appended after all input lines, so each key appears exactly once, at the end of the
			// file.
			writeL(out, ICCRTE_DIR + "=\'" + gsKitPath + "\'");
			writeL(out, GSKLIB + "=\'" + gsKitLibrary + "\'");
			
			d.close();
			out.close();
			
			// The original is replaced only after the temporary file is complete and closed; any
			// failure up to here is reported as one wrapped exception.
			copyFile (tmpFile, configFile);
		}
		catch (Exception ioe) {
			RAS.exception(ioe);
			RAS.exit(RASLevel.DEBUG_MIN);
			Object[] args2 = {tmpFile, configFile};
			throw new LocalGSKitException (ioe, "KCIIN2565E", args2, 0);
		}

		RAS.exit(RASLevel.DEBUG_MIN);
	}
	
	public static void correctAgentIniFile (String installDir, String agentCode) throws LocalGSKitException {
		// Rewrites installDir/config/<agentCode>.ini so library-path lines refer to the
		// $ICCRTE_DIR$ and $GSKLIB$ variables, and appends definitions for those keys when absent.
		// A missing ini file is left alone, and the original is replaced only when needToUpdate
		// was set.
		RAS.entry(RASLevel.DEBUG_MIN, installDir, agentCode);
		
		String filename = installDir + "/config/" + agentCode + ".ini";
		File file = new File (filename);
		File tempf = null;
		
		if (file.exists()) {
			try {
				BufferedReader d = new BufferedReader(new FileReader(file));
				tempf = File.createTempFile("itm", ".itm");
				tempf.deleteOnExit();
				BufferedWriter out = new BufferedWriter (new FileWriter(tempf));
				String strLine;
				boolean var_ICCRTE_DIR_Found = false;
				boolean var_GSKLIB_Found = false;
				boolean needToUpdate = false;
				while ((strLine = d.readLine()) != null) {
					StringTokenizer st = new StringTokenizer (strLine.trim(), "=");
					
					if (st.hasMoreTokens()) {
						String key = st.nextToken();
						if (!st.hasMoreElements()) {
							writeL(out, strLine);
							continue;
						}
						
						String value = st.nextToken();
	
						if (key.equals(ICCRTE_DIR)) {
							var_ICCRTE_DIR_Found = true;
						}
						
						if (key.equals(GSKLIB)) {
							var_GSKLIB_Found = true;
						}
										
						for (int i = 0; i < LIB_PATHS.length; i++) {
							String string_as_is = LIB_PATHS[i];
							
							if (key.equals(string_as_is)) {
								// Three cases: no ICCRTE_DIR in the value prepends the variable
								// pair; ICCRTE_DIR without GSKLIB removes the $ICCRTE_DIR elements
								// and prepends the pair; both present writes the line unchanged.
								// Example: "LIBPATH=/a:/x/gsk7" becomes
								// "LIBPATH=$ICCRTE_DIR$/$GSKLIB$:/a".
								int iccrte_start = value.indexOf(ICCRTE_DIR);
								boolean add_proper_substring_value = false;
								boolean delete_iccrte = false;
								
								if (iccrte_start != -1) {  // if ${ICCRTE_DIR} is used
									int gsklib_iname = value.indexOf(GSKLIB);
									
									if (gsklib_iname == -1) {  // GSKLIB variable is not used, it is necessary to change gsk path manualy.
										delete_iccrte = true;
										add_proper_substring_value = true;
									}
									
								}
								else {  // ${ICCRTE_DIR} is not used
									add_proper_substring_value = true;
								}
								
								String path = "";
								StringTokenizer st_r = new StringTokenizer (value.trim(), ":");
								boolean first = true;
								
								while (st_r.hasMoreElements()) {
									String value_as_is = st_r.nextToken();
									boolean skip = false;
									for (int o = 0; o < OLD_GSKIT_PATH.length; o++) {
										if (value_as_is.indexOf(OLD_GSKIT_PATH[o]) != -1) {
											skip = true;  // skip old gsk path
										}
									}
									
									if (delete_iccrte) {
										// Only elements that begin with "$ICCRTE_DIR" are removed;
										// other elements that mention it stay.
										if (value_as_is.startsWith("$" + ICCRTE_DIR)) {
											needToUpdate = true;
											skip = true;  // skip ${ICCRTE_DIR}
										}
									}

									if (!skip) {  // but save all others
										path = path + (first?"":":") + value_as_is;
										if (first) {
											first = false;
										}
									}
									else {
										needToUpdate = true;
									}
								}
							
								value = path;  // put value if it was changed or not.
								
								if (add_proper_substring_value) {
									needToUpdate = true;
									// The rewritten value contains both variable names, so a later
									// run falls into the unchanged case and does not prepend
									// again.
									strLine = string_as_is + "=$" + ICCRTE_DIR + "$/$" + GSKLIB + "$" + ":" + value;  // change value
								}
								
							}
						}
						
						writeL(out, strLine);
					}
					else {
						writeL(out, strLine);  // save all other strings:
					}
				}
				
				// Appended at the end only when no line used the key, which is the exact line
				// isLocalGSKitEnable looks for.
				if (!var_ICCRTE_DIR_Found) {
					writeL(out, ICCRTE_DIR + "=$" + ICCRTE_DIR + "$");
					needToUpdate = true;
				}
				
				if (!var_GSKLIB_Found) {
					writeL(out, GSKLIB + "=$" + GSKLIB + "$");
					needToUpdate = true;
				}
				
				d.close();
				out.close();
				
				if (needToUpdate) {
					copyFile (tempf, file);
				}
			}
			catch (IOException ioe) {
				RAS.exception(ioe);
				RAS.exit(RASLevel.DEBUG_MIN);
				Object[] args2 = {tempf, filename};
				throw new LocalGSKitException (ioe, "KCIIN2565E", args2, 0);
			}
		}
		
		RAS.exit(RASLevel.DEBUG_MIN);
	}
	
	
	private static ArrayList<String> getRunarchList (String file) throws LocalGSKitException {
		// Returns the trimmed value of every runArch line in file order, duplicates included; the
		// list is empty when there are none.
		RAS.entry(RASLevel.DEBUG_MID, file);
		ArrayList<String> list = new ArrayList<String>();
		
		try {
			BufferedReader d = new BufferedReader(new FileReader(file));
			String strLine;
			while ((strLine = d.readLine()) != null) {
				StringTokenizer st = new StringTokenizer (strLine.trim(), "=");
				if (st.hasMoreTokens()) {
					String key = st.nextToken().trim();
					if (key.equals("runArch")
							&& st.hasMoreTokens()) {
							list.add(st.nextToken().trim());
					}
				}
			}
			d.close();
		}
		catch (IOException ioe) {
			RAS.exception(ioe);
			RAS.exit(RASLevel.DEBUG_MID);
			Object[] args = {file};
			throw new LocalGSKitException (ioe, "KCIIN2566E", args, 0);
		}
		RAS.exit(RASLevel.DEBUG_MID, list);
		return list;
	}

	public static void removeICCFromFile (String filename) throws LocalGSKitException {
		// Removes every line containing "ICCRTE_DIR" anywhere, including library-path lines that
		// only reference it, and rewrites the file only when a line was removed. A missing file is
		// left alone.
		RAS.entry(RASLevel.DEBUG_MIN, filename);
		
		File file = new File (filename);
		File tempf = null;
		
		if (file.exists()) {
			try {
				BufferedReader d = new BufferedReader(new FileReader(filename));
				tempf = File.createTempFile("tmpenv", ".config");
				tempf.deleteOnExit();
				BufferedWriter out = new BufferedWriter (new FileWriter(tempf));
				String strLine;
				boolean update = false;
				while ((strLine = d.readLine()) != null) {
					if (strLine.indexOf(ICCRTE_DIR) == -1) {
						writeL(out, strLine);
					}
					else {
						update = true;
					}
				}
				d.close();
				out.close();
				if (update) {
					copyFile (tempf, new File(filename));
				}
			}
			catch (IOException ioe) {
				RAS.exception(ioe);
				RAS.exit(RASLevel.DEBUG_MID);
				Object[] args2 = {tempf, filename};
				throw new LocalGSKitException (ioe, "KCIIN2567E", args2, 0);
			}
		}

		RAS.exit(RASLevel.DEBUG_MID);
	}

	public static boolean supportLocalGskit(String installDir, String agentCode, String verFile){
		
		Object[] args = {installDir, agentCode, verFile};
		RAS.entry(RASLevel.DEBUG_MAX, args);
		
		String agentCodeSuffix;
		// The suffix is the file name with the agent code and ".ver" removed, both matched as
		// regular expressions; "ux_b.ver" with code "ux" gives "_b".
		agentCodeSuffix = new File(verFile).getName().replaceAll(agentCode, "").replaceAll(".ver", "");
		
		String ver,rel,vrmf;
		ver=""+Utilities.GetVersionFromVerFile(verFile, "ver");
		rel=""+Utilities.GetVersionFromVerFile(verFile, "rel");
		vrmf=InstallComponentPluginCall.getKeyValueFromVerFile(verFile, "VRMF");
		
		// ver and rel become strings by concatenation with "", while vrmf is passed as returned.
		boolean result = supportLocalGskit(installDir, agentCode, agentCodeSuffix, ver, rel, vrmf);
		
		RAS.exit(RASLevel.DEBUG_MAX, result);
		return result;
	}
	
	public static boolean supportLocalGskit(String installDir, String agentCode, String agentCodeSuffix,
			String ver, String rel, String vrmf) {
		
		Object[] args = {installDir, agentCode, agentCodeSuffix, ver, rel};
		
		RAS.entry(RASLevel.DEBUG_MID, args);
		
		String filename = installDir + GS_SKIP_FILE;
		// Stays true when the file is missing, when neither section has an entry for the agent, or
		// when reading fails.
		boolean result = true;
		
		try {
			if (!new File(filename).exists()) {
				// All agents should use local gsKit if there is no exclude file
				 RAS.traceText(RASLevel.DEBUG_MID, "There is no file \""
						+ filename + "\". All agents will use local GSKit");
				return result;
			}
			
			INI ini = new INI();
			ini.load(new FileInputStream(filename));
			
			// We are looking for the excluded version for the agent code
			// The logic is following:
			//	1.	Take base version from BASE section:
			//		base_version = getValue(..., BASE, agentCode)
			//	2.	Take override for base version from BASE section:
			//		base_version = getValue(..., BASE, agentCode + agentCodeSuffix)
			//	3.	Take custom version from CUSTOM section, or base version if it is missing:
			//		custom_version = getValue(..., CUSTOM, agentCode) 
			//	4.	Take override for custom version from CUSTOM section:
			//		custom_version = getValue(..., CUSTOM, agentCode + agentCodeSuffix)
			String base_version = ini.getValue(GS_SKIP_FILE_SECTION_BASE, agentCode);
			String custom_version = null;
			// Check to see if property exists for KAXX
			if (ini.contains(GS_SKIP_FILE_SECTION_BASE, agentCode + agentCodeSuffix)) {
				// If property exists for KAXX - changing base version
				base_version = ini.getValue(GS_SKIP_FILE_SECTION_BASE, agentCode + agentCodeSuffix);
			}

			// Checking to see if property CUSTOM exists
			// If not - setting custom version to base_verison (if available)
			if (ini.contains(GS_SKIP_FILE_SECTION_CUSTOM, agentCode)) {
				// Sets custom version to new value
				custom_version = ini.getValue(GS_SKIP_FILE_SECTION_CUSTOM, agentCode);
			} else {
				custom_version = base_version;
			}

			// Checking to see if property exists for KAXX
			if (ini.contains(GS_SKIP_FILE_SECTION_CUSTOM, agentCode + agentCodeSuffix)) {
				// Changes excluded version
				custom_version = ini.getValue(GS_SKIP_FILE_SECTION_CUSTOM, agentCode + agentCodeSuffix);
			}

			if (custom_version != null) {
				// The comparison is lexicographic through String.compareTo, not numeric, so "9"
				// sorts after "10", and an equal version gives false.
				String localVersion = vrmf;
				if (custom_version.indexOf(':') > -1) {
					// "ver:rel" form is compared with ver and rel from the ver file
					String[] temp = custom_version.split(":");
					// Only the first two ':'-parts are used. Example: "06:20" becomes "0620"; with
					// ver "06" and rel "30" the local "0630" is greater, so the result is true.
					custom_version = temp[0] + temp[1];
					localVersion = ver + rel;
				}

				RAS.traceText(RASLevel.DEBUG_MAX, "Comparing version from ver file \""
					+ localVersion + "\" with version from exclude list \"" + custom_version
					+ "\" for agent " + agentCode + agentCodeSuffix);
				if (localVersion.compareTo(custom_version) > 0) {
					result = true;
				} else {
					result = false;
				}
			}
		} catch (FileNotFoundException e) {
			// Read errors are only logged and leave the result at its initial true.
			RAS.exception(e);
		} catch (IOException e) {
			RAS.exception(e);
		}

		RAS.traceText(RASLevel.DEBUG_MIN, "Local GSKit for agent " + agentCode
				+ agentCodeSuffix + " ver. " + ver + rel + " is supported: "
				+ result);
		RAS.exit(RASLevel.DEBUG_MID, result);

		return result;
	}

	// Return true if the ver file is not empty and every runArch architecture in it is 64 bit
	public static boolean isOnly64Bit (String verFile, String installDir)
			throws LocalGSKitException {
		Object[] args = {verFile, installDir};
		// A missing, unreadable or empty file gives false. Any line containing "runArch" anywhere
		// counts, and the text after its first '=' is checked. The loop stops at the first
		// architecture that is not 64-bit, and a non-empty file with no such lines gives true.
		RAS.entry(RASLevel.DEBUG_MID, args);

		boolean result = false;
		Vector<String> fileVector = Utilities.readFileIntoVector (verFile);

		if (fileVector != null && fileVector.size() > 0) {
			boolean is64Bit = true;

			for (Iterator<String> iter = fileVector.iterator(); iter.hasNext()
					&& is64Bit;) {
				String line = iter.next();
				
				if (line.indexOf("runArch") != -1) {
					StringTokenizer st = new StringTokenizer (line.trim(), "=");
					if (st.hasMoreTokens()) {
						st.nextToken();
						if (st.hasMoreTokens()) {
							String archName = st.nextToken();
							if (archName != null) {
								is64Bit = isArch64Bit (archName.trim(), installDir);
							}
						}
					}
				}
			}
			
			result = is64Bit;
		}
		
		RAS.exit(RASLevel.DEBUG_MID, result);
		return result;
	}

	// get config file and see if it supports local gsKit (GSKLIB parameter should be set)
	public static boolean isLocalGSKitEnable (String agentCode, String installDir) {
		Object[] args = {installDir, agentCode};
		// Only an exact trimmed line "GSKLIB=$GSKLIB$", as appended by correctAgentIniFile,
		// counts; a missing ini file gives false.
		RAS.entry(RASLevel.DEBUG_MID, args);

		boolean result = false;
		String strFilePath = installDir + "/config/" + agentCode + ".ini";

		if (new File(strFilePath).exists()) {
			Vector<String> fileVector = Utilities.readFileIntoVector (strFilePath);

			if (fileVector != null) {
				for (Iterator<String> iter = fileVector.iterator(); iter.hasNext() && !result;) {
					String line = iter.next();
					
					if (line.trim().equals(GSKLIB + "=$" + GSKLIB + "$")) {
						result = true;
					}
				}
			}
		}
				
		RAS.exit(RASLevel.DEBUG_MID, result);
		return result;
	}
	
	/**
	 * Merges excludedLocalGSKit file with <agentCode>_excludedLocalGSKit.update
	 * 
	 * @param installDir - path to agent installation directory
	 * @param agentCode - code for current agent
	 */
	public static void mergeExcludeLocalGSKitFiles(String installDir, String agentCode) {
		RAS.entry(RASLevel.DEBUG_MAX, new Object[]{installDir, agentCode});
		
		// The update file is installDir/config/<agentCode>_excludedLocalGSKit.update, merged into
		// the shared exclude file used by supportLocalGskit.
		String excludeLocalGSKitUpdateFilePath = installDir +
			"/config/" + agentCode + "_excludedLocalGSKit.update";
		String excludeLocalGSKitFilePath = installDir + GS_SKIP_FILE;
		
		mergeExcludeLocalGSKitFiles(
				new File(excludeLocalGSKitFilePath),
				new File(excludeLocalGSKitUpdateFilePath));
		
		RAS.exit(RASLevel.DEBUG_MAX);
	}
	
	private static void mergeExcludeLocalGSKitFiles(File excludeLocalGSKitFile, File excludeLocalGSKitUpdateFile) {
		// The update file is read as properties. Each non-blank value is stored under that key in
		// the BASE section, replacing any earlier value, and CUSTOM is never touched. The exclude
		// file is then written, created if missing, and the update file is deleted so the merge
		// happens once. IOExceptions are logged and not thrown, and a failure before the delete
		// leaves the update file in place.
		RAS.entry(RASLevel.DEBUG_MAX, new Object[]{excludeLocalGSKitFile, excludeLocalGSKitUpdateFile});
		
		try {
			if(!excludeLocalGSKitUpdateFile.exists()) {
				return; // no file to merge with
			}
			
			Properties updateFileProperties = new Properties();
			FileInputStream updateIn = new FileInputStream(excludeLocalGSKitUpdateFile);
			updateFileProperties.load(updateIn);
			updateIn.close();
			
			INI ini = new INI();
			if(excludeLocalGSKitFile.exists()) {
				ini.load(new FileInputStream(excludeLocalGSKitFile));
			}
			
			Iterator iterator = updateFileProperties.keySet().iterator();
			while(iterator.hasNext()) {
				String key = (String) iterator.next();
				String value = updateFileProperties.getProperty(key);
				// A blank value, as in "ux=", removes the agent's BASE entry instead of storing an
				// empty version.
				if(!(value.trim().length() == 0)) {
					ini.putValue(GS_SKIP_FILE_SECTION_BASE, key, value);
				} else {
					RAS.traceText(RASLevel.DEBUG_MAX, "Removing from section base key " + key + ", because value is empty");
					ini.remove(GS_SKIP_FILE_SECTION_BASE, key);
				}
			}
			
			ini.store(new FileOutputStream(excludeLocalGSKitFile));
			
			excludeLocalGSKitUpdateFile.delete();
		} catch (IOException e) {
			RAS.traceText(RASLevel.DEBUG_MAX, "Problem with merging excludedLocalGSKit file: " + e.getMessage());
			RAS.exception(e);
		} finally {
			RAS.exit(RASLevel.DEBUG_MAX);
		}
		
	}
}
