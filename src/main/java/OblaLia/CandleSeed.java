/*
 * Seeds a monitoring server with a product's SQL definitions by running the seed.sh wrapper around
 * the seeding tool. The server is either local, found through host configuration and a running
 * process, or remote, reached by address, port and protocol. SeedProduct decides whether the new
 * or the upgrade SQL file applies, may rewrite it into a temp copy without TOBJACCL statements,
 * checks that the chosen file exists and runs the tool. Upgrade detection writes a query file,
 * runs it through the same tool and reads the 'Row Count' line of its output. Fields set by the
 * constructors and setters (remote flag, paths, override mode, cached server version) are shared
 * by every step, and isFileConverted carries the conversion outcome from parseSQLSeedFile to the
 * file choice.
 */
package OblaLia;

import Exceptions.ITMException;
import Exceptions.NoRunningProcess;
import Exceptions.SeedingNotAllowed;
import Exceptions.SqlFileNotFound;
import Exceptions.UnabletoChmod;
import Exceptions.UnabletoStartAgent;
import Exceptions.UnabletoStartSeeding;

import com.ibm.icu.text.MessageFormat;
import com.ibm.tivoli.monitoring.install.nls.in.Messages;
import com.ibm.tivoli.monitoring.install.seed.SeedingUtils;
import com.ibm.tivoli.monitoring.install.utils.process.ProcessExecutionResult;
import com.ibm.tivoli.monitoring.install.utils.process.ProcessRunner;
import com.ibm.tivoli.monitoring.install.utils.ras.RAS;
import com.ibm.tivoli.monitoring.install.utils.ras.RASLevel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CandleSeed implements Constants
{
	
	/**
	 * Distribution list options for SeedProduct; each value minus one indexes DIST_LIST for the
	 * trace, so only 1 to 3 can be passed without an index error.
	 */
	public static final int DIST_LIST_NEW = 1;
	public static final int DIST_LIST_ALL = 2;
	public static final int DIST_LIST_NONE = 3;
	
	/**
	 * PRISTINE forces the new SQL file even when an upgrade is detected, UPGRADE forces the
	 * upgrade file, and OFF follows detection.
	 */
	public static final int OVERRIDE_MODE_OFF = 0;
	public static final int OVERRIDE_MODE_PRISTINE = 1;
	public static final int OVERRIDE_MODE_UPGRADE = 2;
	private int seedingFileOverrideMode = OVERRIDE_MODE_OFF;
	
	private final static String[] DIST_LIST = {"NEW","ALL","NONE"};
	
	private String CandleHome = null;
	private String CMSName = null;
	private String kdstsnsCommand = null;
	/**
	 * Filled by the local constructor from MoreCSI.envSettings; the remote constructors leave it
	 * empty.
	 */
	private String[] env ;
	private String HostName = null;
	/**
	 * For a local server this holds the host database BINARCH value. The remote constructors store
	 * the tables directory here instead, and isPre622TEMS builds a registry file name from it.
	 */
	private String PlatformCode = null;
	private String ProductCode = null;
	private DBUtils RunDB;
	private boolean skipKDSTSNS = false;
	/**
	 * Set by preSeed to true when both the .atr and .cat files already existed before they were
	 * copied.
	 */
	public boolean prevCatAtr = false;
	/**
	 * Written by parseSQLSeedFile once it opens its output, read by SeedProduct to pick the temp
	 * file, and reset at the end of each SeedProduct run.
	 */
	private boolean isFileConverted = false;
	
	private Hashtable<String, String> hostDB = null;
	
	/* for remote seeding */
	private boolean isRemote = false;
	private String temsProtocol;
	private String temsAddress;
	private String temsPort;
	/**
	 * -1 means unknown. setRemoteTemsVersion fills it, isPre622TEMS prefers it over a query, and
	 * isTEMSUpgrade compares the local registry version against it.
	 */
	private int temsVersion = -1;
	
	/**
	 * Set together by skipUpgradeChecking, so that for products other than ms SeedProduct uses
	 * isUpgradeValue instead of querying the server.
	 */
	private boolean skipUpgradeChecking = false;
	private boolean isUpgradeValue = false;
	
	
	public CandleSeed(String CMSName, String CandleHome, String ProductCode) throws Exception
	{
		// Delegates with skipKDSTSNS false, so the seeding tool runs in SeedProduct.
		this(CMSName, CandleHome, ProductCode, false);
		Object[] parm = { CMSName, CandleHome, ProductCode};
		RAS.entry(RASLevel.DEBUG_MID,parm);		
		RAS.exit(RASLevel.DEBUG_MID);
	}
	
	public CandleSeed(String CMSName, String CandleHome, String ProductCode, boolean skipKDSTSNS) throws Exception
	{
		Object[] parm = { CMSName, CandleHome, ProductCode, skipKDSTSNS};
		RAS.entry(RASLevel.DEBUG_MID,parm);
		this.CandleHome = CandleHome;
		this.CMSName = CMSName;
		this.ProductCode = ProductCode;
		this.skipKDSTSNS = skipKDSTSNS;	
		HostName = Utilities.GetHostName();
		// The kmsenv config feeds DBUtils, whose host database supplies BINARCH, the platform
		// directory used for local table paths.
		Vector<String> v_config = MoreCSI.getBigKFile(CandleHome+"/config/.ConfigData/kmsenv");
		DBUtils hostdb = new DBUtils(this.CMSName, v_config);
		this.hostDB = hostdb.getHostDB();
		PlatformCode = this.hostDB.get("BINARCH");
		Vector<String> env = MoreCSI.envSettings(CandleHome, "ms", CMSName);
		this.env = new String[env.size()];
		env.copyInto(this.env);
		// Built last because getSeedingToolPath reads CandleHome, CMSName and isRemote.
		kdstsnsCommand = getSeedingToolPath();
		RAS.exit(RASLevel.DEBUG_MAX);	
	}
	
	/* Constructor for remote TEMS seeding. Product Code is added to the SQL file name */
	public CandleSeed(String candleHome, String tablesDir, String cmsName, String temsAddress, String temsPort, String protocol, String productCode) throws UnknownHostException
	{
		this(candleHome,tablesDir,cmsName,temsAddress,temsPort,protocol);
		// Assigned after delegation because the six-argument constructor leaves ProductCode unset;
		// SeedProduct builds the k<ProductCode>.sql file names from it.
		this.ProductCode = productCode;
	}
	
	public CandleSeed(String candleHome, String tablesDir, String cmsName, String temsAddress, String temsPort, String protocol) throws UnknownHostException
	{
		this.isRemote = true;
		this.HostName = Utilities.GetHostName();
		this.CandleHome = candleHome;
		this.PlatformCode = tablesDir; // for remote seeding PlatformCode should contain tablesDir
		this.CMSName = cmsName;
		this.temsAddress = temsAddress;
		this.temsPort = temsPort;
		// The protocol gets a trailing ':' and, when Utilities.testIP returns 0 for the address,
		// an extra '#'; a protocol 'x' becomes 'x:' or 'x:#'.
		this.temsProtocol = protocol + ":";
		this.env = new String[0];
		if (Utilities.testIP(temsAddress) == 0) this.temsProtocol = this.temsProtocol + "#";
		this.kdstsnsCommand = getSeedingToolPath();
	}
	
	public void SeedProduct() throws NoRunningProcess, UnabletoStartSeeding, SQLException, IOException, InterruptedException, SqlFileNotFound, SeedingNotAllowed, ITMException, Exception
	{
		RAS.entry(RASLevel.DEBUG_MID);
		// 1 - load NEW
		SeedProduct(DIST_LIST_NEW);
		RAS.exit(RASLevel.DEBUG_MID);
	}
	
	public void SeedProduct(int DistributionListOption) throws NoRunningProcess, UnabletoStartSeeding, SQLException, IOException, InterruptedException, SqlFileNotFound, SeedingNotAllowed, ITMException, Exception
	{	
		RAS.entry(RASLevel.DEBUG_MID, DistributionListOption);
		RAS.traceText(RASLevel.LOG_INFO,"Selected default distribution list option - " + DIST_LIST[DistributionListOption-1] );

		boolean checkUpgrade = false;
		// Remote seeding has no local process to look up; this placeholder goes to isUpgradeSeed,
		// which only traces it.
		String pid = "remote"; 
		String sqlDirectory;
		String sqlFile;
		String sqlUpgradeFile;
		String sqlFile2;
		String sqlUpgradeFile2;
		String cmdString;
		if (!isRemote)
		{
			// Local only: copy the support files, ask SeedingUtils whether seeding is allowed, let
			// it remove what it needs to, then require a live server process whose PID comes from
			// the DB. A missing or dead PID stops with NoRunningProcess.
			preSeed(CandleHome, ProductCode, CMSName, this.skipKDSTSNS);
			if (!SeedingUtils.isSeedingAllowed(this.ProductCode, this.CandleHome, this.CMSName)) throw new SeedingNotAllowed();
			SeedingUtils.checkAndRemoveIfNeeded(this.ProductCode, this.CandleHome, this.CMSName);
			RunDB = new DBUtils(HostName, CandleHome, "ms", null);
			pid = RunDB.GetCMSPID(this.CMSName);
			// Handles are closed before the PID is checked, so a failed check does not leave them
			// open.
			RunDB.CloseDBHandles();
	 		if (!Utilities.isDefined(pid)) throw new NoRunningProcess();
	 		if (!Utilities.VerifyPID(pid)) throw new NoRunningProcess();
		}
		// All four candidate files live in one SQLLIB directory; for product code xx they are
		// kxx.sql, kxx_upg.sql, kxx_temp.sql and kxx_upg_temp.sql.
		sqlDirectory = CandleHome+"/tables/cicatrsq/SQLLIB/";
		
		sqlFile = "k"+ProductCode+".sql";
		sqlUpgradeFile = "k"+ProductCode+"_upg.sql";
		sqlFile2 = "k"+ProductCode+"_temp.sql";
		sqlUpgradeFile2 = "k"+ProductCode+"_upg_temp.sql";
		
		String sqlPath = sqlDirectory+sqlFile;
		String sqlPath2 = sqlDirectory+sqlUpgradeFile;
		String sqlPath3 = sqlDirectory+sqlFile2;
		String sqlPath4 = sqlDirectory+sqlUpgradeFile2;
		// The ms product decides by version through isTEMSUpgrade. Other products use the value
		// from skipUpgradeChecking when it was called, and otherwise query the server for existing
		// affinities.
		if (ProductCode.equals("ms")) {
			checkUpgrade = isTEMSUpgrade();
		} else {
			if(skipUpgradeChecking) {
				checkUpgrade = isUpgradeValue;
			} else {
				checkUpgrade = isUpgradeSeed(pid, HostName);
            }
		}
		// Example: mode OFF with checkUpgrade true gives true; PRISTINE gives false whatever was
		// detected; UPGRADE gives true even when checkUpgrade is false.
		boolean isUpgrade = (checkUpgrade && this.seedingFileOverrideMode != CandleSeed.OVERRIDE_MODE_PRISTINE) || this.seedingFileOverrideMode ==  CandleSeed.OVERRIDE_MODE_UPGRADE;
		
		// Conversion runs for an upgrade with the NEW option, or for NONE with either file. With
		// ALL, or a fresh install with NEW, the shipped file runs unchanged. Example: an upgrade
		// with NEW converts kxx_upg.sql to kxx_upg_temp.sql.
		final boolean parseSQL = (isUpgrade && DistributionListOption == DIST_LIST_NEW) || DistributionListOption == DIST_LIST_NONE;
		// A conversion that fails midway leaves an incomplete temp file, so the shipped file is run.
		if (parseSQL && !parseSQLSeedFile(isUpgrade)) {
			isFileConverted = false;
		}
		
		/*
		 * Run the seeding tool with the chosen SQL file.
		 */
		if(!skipKDSTSNS)
		{
			// This block runs only when skipKDSTSNS is false. With skipKDSTSNS set, the file
			// choice and existence check are skipped too, but the cf settings below still run.
			String sqlPathToRun;
			if (isUpgrade)
			{
				// isFileConverted is true once parseSQLSeedFile has converted the source into the
				// temp file. If the source is missing, unreadable or not fully converted it is
				// false and the shipped file is used.
				if (isFileConverted)
				{
					sqlPathToRun = sqlPath4;
					cmdString = kdstsnsCommand + sqlUpgradeFile2 + " " ;
					// deleteOnExit removes the temp copy when the JVM ends, not right after the
					// tool finishes.
					new File(sqlPath4).deleteOnExit();
				}
				else
				{
					sqlPathToRun = sqlPath2;
					cmdString = kdstsnsCommand + sqlUpgradeFile + " " ;
				}
			}
			else
			{
				if (isFileConverted)
				{
					sqlPathToRun = sqlPath3;
					cmdString = kdstsnsCommand + sqlFile2 + " " ;
					new File(sqlPath3).deleteOnExit();
				}
				else
				{
					sqlPathToRun = sqlPath;
					cmdString = kdstsnsCommand + sqlFile + " " ;
				}
			}

			Object[] arg = {sqlPathToRun};
			RAS.logText("KCIRAS0155",arg);
			// A missing file shows two messages, is logged and throws SqlFileNotFound before the
			// tool runs.
			if(new File(sqlPathToRun).exists()==false) {
				Utilities.displayMessage(MessageFormat.format(Messages.getString("KCIIN1602E"),arg));
				Utilities.displayMessage(Messages.getString("KCIIN2696I"));
				RAS.logText("KCIRAS0442",arg);
				throw new SqlFileNotFound();
			} else {
				// Throws UnabletoStartSeeding unless the tool exits with 0 or 255; the output
				// itself is not examined.
				executeSeedingTool(cmdString);
			}
		} //skipKDSTSNS
		else {
			RAS.traceText(RASLevel.DEBUG_MID, "Skipping kdstsns execution");
		}
		// Reset so the next SeedProduct call on this object decides from its own conversion.
		isFileConverted = false;
		// For local cf seeding, two server environment settings are updated after the tool step.
		if (!isRemote && ProductCode.equals("cf")) {
			CMSConfig cmscfg = new CMSConfig(this.CMSName,CandleHome,"ms", hostDB);
			final String AUDIT_PARM_NAME = "KDS_KCF_AUDIT";
			final int PARAM_COMMAND = 5;
			String val;
			// Reads the setting under a '*' prefixed key. When a value is present, it is written
			// back as KDS_KCF_AUDIT=value with arguments 5,1 and then 5,2.
			val = cmscfg.readKBBENV("*" + AUDIT_PARM_NAME);
			if (!val.equals("")) {
				cmscfg.editKBBENV("*" + AUDIT_PARM_NAME, AUDIT_PARM_NAME + "=" + val, PARAM_COMMAND, 1);
				cmscfg.editKBBENV("*" + AUDIT_PARM_NAME, AUDIT_PARM_NAME + "=" + val, PARAM_COMMAND, 2);
			}
			final String RUN_PARM_NAME = "KDS_RUN";
			val = cmscfg.readKBBENV(RUN_PARM_NAME);			// read KDS_RUN into val
			if (!val.equals("")) {
				final String FWK_SIT = "KCFFEPRB.KCFCCTII";
				// Appends the entry only when absent, so repeated seeding does not duplicate it.
				// Example: 'A;B' becomes 'A;B;KCFFEPRB.KCFCCTII'; an empty KDS_RUN is left alone.
				if (val.indexOf(FWK_SIT) < 0) {
					final String SEPARATOR = ";";
					val = val + SEPARATOR + FWK_SIT;
					cmscfg.editKBBENV(RUN_PARM_NAME, RUN_PARM_NAME + "=" + val, PARAM_COMMAND, 1);
					cmscfg.editKBBENV(RUN_PARM_NAME, RUN_PARM_NAME + "=" + val, PARAM_COMMAND, 2);
				}
			}
		}
		RAS.exit(RASLevel.DEBUG_MID);
	}
	
	/**
	 * Prepares a local install. It stops the JVM with exit code -1 when the product status is
	 * unknown or the product's registry tms.ver file is missing. Otherwise it copies catalog,
	 * attribute, TECLIB and resource bundle files into the tables subdirectory named by the third
	 * parameter. Copy failures are logged and shown as warnings but never thrown.
	 */
	private void preSeed(String CandleHome, String ProductCode, String PlatformCode, boolean skipKdsTns) throws IOException, ITMException
	{
		Object[] parm = { CandleHome, ProductCode, PlatformCode };
		RAS.entry(RASLevel.DEBUG_MID,parm);
		/*
		 * Stop if the product status is unknown.
		 */
		if (Utilities.ProductStatus(ProductCode.substring(0, 2), CandleHome) == "unknown")
		{
			System.out.println(Messages.getString("KCIIN0063E"));
			RAS.logText("KCIRAS0156");
			RAS.exit(RASLevel.DEBUG_MIN,-1);
			System.exit(-1);
		}
		if (!(new File(CandleHome+"/registry/"+ProductCode+"tms.ver").exists()))
		{
			Object[] instance = {ProductCode};
			System.out.println(MessageFormat.format(Messages.getString("KCIIN252W"), instance));
			RAS.logText("KCIRAS0433",ProductCode);
			RAS.exit(RASLevel.DEBUG_MIN,-1);
			System.exit(-1);
		}
		File atrFile = null;
		File catFile = null;
		RAS.logText("KCIRAS0157");
		String atrPath = CandleHome+"/tables/"+PlatformCode+"/ATTRLIB/k"+ProductCode+".atr";
		String catPath = CandleHome+"/tables/"+PlatformCode+"/RKDSCATL/k"+ProductCode+".cat";
		atrFile = new File(atrPath);
		catFile = new File(catPath);
        
		// Checked before CopyCatData, so prevCatAtr reflects the files present before this run's
		// copy.
		if(atrFile.exists() && catFile.exists())
		{
			prevCatAtr = true;
		}
		// This static field is shared by every user of CandleConfigAgent in the JVM.
		CandleConfigAgent.CandleHome = CandleHome;
		try{
			/*
			 * Copy the .cat and .atr files
			 */
			CandleConfigAgent.CopyCatData(PlatformCode, ProductCode); //copy .atr and .cat
			/*
			 * Copy the baroc and map files
			 */
			Utilities.CopyFilesOnSuffix(CandleHome+"/tables/cicatrsq/TECLIB/",CandleHome+"/tables/"+PlatformCode+"/TECLIB/","baroc");
			Utilities.CopyFilesOnSuffix(CandleHome+"/tables/cicatrsq/TECLIB/",CandleHome+"/tables/"+PlatformCode+"/TECLIB/","map");
			/*
				The "cp" product needs its own files copied.
			*/
			if (ProductCode.equals("cp"))
				MoreCSI.copyCPFiles(CandleHome, PlatformCode);
        }
		catch (IOException e)
		{
			RAS.exception(e);
			RAS.traceText(RASLevel.DEBUG_MIN,"Could not copy cat or attr");
			Object[] instance = {ProductCode};
			Utilities.displayMessage(MessageFormat.format(Messages.getString("KCIIN0065W"), instance));
			RAS.logText("KCIRAS0158", instance);
		}
		
		/*
		 * Copy the resource bundles
		 */
		try{
			File resBundleSource = new File(CandleHome + "/tables/cicatrsq/rb");
			File resBundleTarget = new File(CandleHome + "/tables/" + PlatformCode);
			// Both the source and target directories must exist; otherwise only a trace is written
			// and seeding continues.
			if (resBundleSource.isDirectory() && resBundleSource.exists() && resBundleTarget.isDirectory() && resBundleTarget.exists()) {
				Utilities.CopyDirectory(resBundleSource.getPath(),resBundleTarget.getPath());
			} else {
				RAS.traceText(RASLevel.DEBUG_MIN,"The agent resource bundles cannot be copied from:" + resBundleSource.getPath() + " to:" + resBundleTarget.getPath() + ".");
			}

		} catch(IOException e) {
			RAS.exception(e);
			RAS.traceText(RASLevel.DEBUG_MIN,"INFO: There was an error copying the agent resource bundles.");
		}
		
		RAS.logText("KCIRAS0440");
		RAS.exit(RASLevel.DEBUG_MID);
	}
	
	/**
	 * Decides whether the upgrade SQL file applies for a non-ms product. It lists attribute files
	 * with AttrList.sh, keeps the affinity text of lines starting with k<ProductCode>, writes a
	 * count query to SeedQuery.sql, runs it with the seeding tool and returns true when the
	 * reported row count is not 0. No script output or no matching affinities gives false; CMSPID
	 * and HOSTNM are only traced.
	 */
	public boolean isUpgradeSeed(String CMSPID, String HOSTNM) throws IOException, InterruptedException, UnabletoStartSeeding, Exception
	{
		Object[] parm = {CMSPID , HOSTNM };
		RAS.entry(RASLevel.DEBUG_MID,parm);
		boolean selectNew = true;
		/*
		 * Run a query with the seeding tool to find out whether the product's affinities
		 * are already seeded, which decides between the new and the upgrade seed files.
		 */
        String sqlDirectory = CandleHome+"/tables/cicatrsq/SQLLIB/";
        String infile = "SeedQuery.sql";
        String outfile = sqlDirectory+infile;
        // ms delegates to the version check and returns before any query file is written.
        if (ProductCode.equals("ms")) {
        	boolean temsUpgrade = isTEMSUpgrade();
        	RAS.exit(RASLevel.DEBUG_MID,temsUpgrade);
        	return temsUpgrade;
        }
     
        Vector<String> v_ret_AffList = Utilities.execCmd1(CandleHome+"/bin/AttrList.sh "+sqlDirectory);
                     
        if (v_ret_AffList.size() > 0) {
			ArrayList<String> al_affinity = new ArrayList<String>();
			String temp = "";
			for (int i = 0; i < v_ret_AffList.size(); i++) {			
				temp = v_ret_AffList.elementAt(i);
				if (temp.startsWith("k"+ProductCode)) {					
					// The affinity is the trimmed text after the first space; a line 'kxx.atr
					// ABC' yields 'ABC'.
					al_affinity.add(temp.substring(temp.indexOf(" ")).trim());
				}
			}
			/*
			 * Let's run the query to see if we already have this affinity defined
			 */
			if (al_affinity.size() > 0) {
				RAS.traceText(RASLevel.DEBUG_MIN, "Affinities found: " + al_affinity);	
				File fileOut = new File(outfile);	
                try {
                	String sqlReadRecord1 = "";
                	// The server version picks the form of the query; see getAffinitiesQuery.
                	boolean pre622TEMS = isPre622TEMS();
                	sqlReadRecord1 = getAffinitiesQuery(al_affinity, pre622TEMS);					
					RAS.traceText(RASLevel.DEBUG_MID, "Query for check is support is already seeded: "+sqlReadRecord1);
					FileWriter fout = new FileWriter(fileOut,false);
					BufferedWriter bout = new BufferedWriter(fout);
                    bout.write(sqlReadRecord1);
                    bout.close();
                    fout.close();
                } catch (IOException e) {
                    // A write failure is reported, but the tool still runs with whatever
                    // SeedQuery.sql holds.
                    Object[] arg1 = {outfile};
                    System.out.println(MessageFormat.format(Messages.getString("KCIIN2332E"),arg1));					
					RAS.logText("KCIRAS0152",arg1);					
                }
                // getSQLResult parses the tool's stdout; an exit code other than 0 or 255 throws
                // UnabletoStartSeeding out of this method.
                int rowCount = getSQLResult(executeSeedingTool(kdstsnsCommand+infile));	
				if (rowCount == 0) {
					/* 0 row count means we return false, since there are no existing affinities and so we do not 
					   have an upgrade seeding.
					 */
					selectNew = false;
				}
                else {
                	selectNew =true;
                }				
				RAS.traceText(RASLevel.LOG_INFO,"Affinities found for "+ProductCode+". Use upgrade sql - "+selectNew);
			}
			else {
				RAS.traceText(RASLevel.LOG_INFO,"Affinities not found for "+ProductCode);
				selectNew = false;
			}			
		} else {
			Utilities.displayMessage(Messages.getString("KCIIN2334W"));			
			RAS.logText("KCIRAS0154");			
			selectNew = false;			
		}	        
        // The query file is removed on every path that reaches here, including when no affinities
        // were found.
        File file1 = new File(outfile);
        if(file1.exists())
        {
        	try {
        		file1.delete();
        	}catch (Exception e) {
        		RAS.exception(e);
        	}
        }		
		RAS.exit(RASLevel.DEBUG_MID,selectNew);
		return selectNew;
	}
	
	/**
	 * Returns true when the server version is below 622. Locally the version comes from
	 * registry/ms<PlatformCode>.ver; remotely it comes from temsVersion if set, otherwise from a
	 * query. A missing file or a failed query leaves -1, which counts as pre-622.
	 */
	private boolean isPre622TEMS() {
		RAS.entry(RASLevel.DEBUG_MID);
		boolean isPre622TEMS = false;
		int version = -1;
		if(!isRemote) {
			String tlimVerPath = CandleHome + "/registry/ms" + PlatformCode + ".ver";
			if (new File(tlimVerPath).exists()) {
				version = Utilities.GetVersionFromVerFile(tlimVerPath, "ver");
				RAS.traceText(RASLevel.LOG_INFO,"Local TEMS version - " + version);
			}
		} else {
			if (temsVersion != -1) {
				version = temsVersion;
			} else {
				try {
					// The queried version is not stored in temsVersion, so each call made without
					// setRemoteTemsVersion runs the query again.
					version = getRemoteTEMSVersion();
					RAS.traceText(RASLevel.LOG_INFO,"Remote TEMS version - " + version);
				} catch (Exception e) {
					RAS.exception(e);
					RAS.traceText(RASLevel.LOG_ERR,"Unable to determine remote TEMS version");
				}
			}
		}
		if (version < 622) {
			isPre622TEMS = true;
		}
		RAS.exit(RASLevel.DEBUG_MID, isPre622TEMS);
		return isPre622TEMS;
	}
	
	/**
	 * Returns the integer from the first line that starts with 'Row Count'. Example: 'Row Count:
	 * 3' gives the substring ' 3', trimmed to 3. With no such line, or non-numeric text after it,
	 * the result is 0, and once one line has matched, later lines are not tried.
	 */
	public int getSQLResult(String scriptOutput)
	{
		RAS.entry(RASLevel.DEBUG_MID,scriptOutput);
		String[] split = null;
		int result = 0;
		boolean match = false;
		split = scriptOutput.split("\\n");
		if (split != null && split.length > 0)
		{
			for (int i = 0; i < split.length && !match; i++)
			{
				if (split[i].startsWith("Row Count"))
				{
					try
					{
						match = true;
						result = Integer.parseInt(split[i].substring(10).trim());
					}
					catch (NumberFormatException e)
					{
						RAS.exception(e);
					}
				}
			}
		}
		RAS.exit(RASLevel.DEBUG_MID,result);
		return result;
	}
	
	/**
	 * Copies k<code>.sql or k<code>_upg.sql to a _temp.sql or _upg_temp.sql sibling, dropping
	 * every INSERT INTO, UPDATE or DELETE FROM statement that names TOBJACCL. Returns false when
	 * the source is missing or unreadable, when reading fails, or when the file ends before a
	 * skipped statement's closing ';'.
	 */
	private boolean parseSQLSeedFile(boolean isUpgrade)
	{
		RAS.entry(RASLevel.DEBUG_MID, isUpgrade);
		final String ORIG_BASE_NAME = CandleHome + "/tables/cicatrsq/SQLLIB/k" + this.ProductCode;
		String origName = ORIG_BASE_NAME;
		String tempBaseName = CandleHome + "/tables/cicatrsq/SQLLIB/k" + this.ProductCode;
		
		boolean success = true;
		
		if (isUpgrade)
		{
			origName += "_upg.sql";
		}
		else
		{
			origName += ".sql";
		}

		if (!new File(origName).exists() || !new File(origName).canRead()) {
			RAS.traceText(RASLevel.DEBUG_MIN, "File not found: " + origName);
			success = false;
		} else {
			try
			{
				String tempLine = "";
				BufferedReader in = new BufferedReader(new FileReader(origName));
				if (isUpgrade) tempBaseName += "_upg_temp.sql";
				else tempBaseName += "_temp.sql";
				// Set before writing begins, so a failed conversion leaves it true and SeedProduct
				// must reset it on the false return.
				isFileConverted = true;
				RAS.traceText(RASLevel.DEBUG_MIN, "Converting " + origName + " to " + tempBaseName);
				BufferedWriter out = new BufferedWriter(new FileWriter(tempBaseName));
				// matches() requires each pattern to cover the whole line. The matching line and,
				// unless it ends with ';' itself, the following lines through the next one whose
				// trimmed text ends with ';' are left out of the copy.
				Pattern patternI = Pattern.compile("INSERT\\s*INTO.*TOBJACCL.*",Pattern.CASE_INSENSITIVE);
				Pattern patternU = Pattern.compile("UPDATE.*TOBJACCL.*",Pattern.CASE_INSENSITIVE);
				Pattern patternD = Pattern.compile("DELETE\\s*FROM.*TOBJACCL.*",Pattern.CASE_INSENSITIVE);
				Matcher matcherI;
				Matcher matcherU;
				Matcher matcherD;
				while ((tempLine = in.readLine()) != null)
				{
					matcherI = patternI.matcher(tempLine);
					matcherU = patternU.matcher(tempLine);
					matcherD = patternD.matcher(tempLine);
					// Example: 'INSERT INTO O4SRV.TOBJACCL' followed by 'VALUES (1);' drops both
					// lines, while a following 'INSERT INTO O4SRV.TSITDESC ...;' is copied.
					if ((matcherI.matches() || matcherU.matches() || matcherD.matches()))
					{
						// skip the TOBJACCL statement up to its closing semicolon, which may be on this line
						boolean loop = !tempLine.trim().endsWith(";");
						while (loop)
						{
							tempLine = in.readLine();
							if (tempLine != null)
							{
								if (tempLine.trim().endsWith(";")) loop = false;
							}
							else
							{
								// Reaching the end of the file inside a skipped statement marks
								// the conversion failed; what was written so far stays in the temp
								// file.
								loop = false;
								RAS.traceText(RASLevel.DEBUG_MID, "Error parsing SQL query");
								success = false;
							}
						}
					} 
					else out.write(tempLine+"\n");
				}
				in.close();
				out.flush();
				out.close();
				
			}
			catch (IOException e)
			{
				RAS.traceText(RASLevel.DEBUG_MIN, "File " + origName + " could not be read");
				success = false;
			}
		}
		if (success) 
		{
			RAS.traceText(RASLevel.DEBUG_MIN,"SQL convertion completed, converted file: " + tempBaseName);
		}
		RAS.exit(RASLevel.DEBUG_MID,success);
		return success;
	}
	
	/**
	 * Makes SeedProduct use the given value as the detected upgrade state for non-ms products
	 * instead of calling isUpgradeSeed. The setting stays in effect for later calls on this
	 * object.
	 */
	public  void skipUpgradeChecking(boolean isUpgradeValue) {
		RAS.entry(RASLevel.DEBUG_MID, isUpgradeValue);
		this.isUpgradeValue = isUpgradeValue;
		this.skipUpgradeChecking = true;
		RAS.exit(RASLevel.DEBUG_MID);
	}
	
	/**
	 * Builds the count query text for SeedQuery.sql. Before 622, each affinity (after mapping
	 * through expandAffinities) becomes a LIKE condition joined by OR; for 'a' and 'b' the WHERE
	 * part is ' AFFINITIES LIKE "a"' followed on the next line by 'OR AFFINITIES LIKE "b"'. From
	 * 622 on, all affinities are passed to SYSTEM.PARMA together with their summed length.
	 */
	private String getAffinitiesQuery(ArrayList<String> al_affinity, boolean isPre622TEMS) {
		RAS.entry(RASLevel.DEBUG_MID, new Object[] {al_affinity.toString() , isPre622TEMS });
		String sqlReadRecord1 = "";
		if (isPre622TEMS) {
			al_affinity = expandAffinities(al_affinity);
			String sqlReadRecord2 = "";
			boolean first = true;
			for (String s : al_affinity) {
				sqlReadRecord2 = sqlReadRecord2+(first ? "" : "OR")+" AFFINITIES LIKE \""+s+"\"\n";
				if (first) first = false;
			}
			sqlReadRecord1 = "SELECT COUNT(AFFINITIES) FROM O4SRV.TSITDESC \n"+
			"  WHERE"+
			sqlReadRecord2+
			";\n";

		}
		else {
			sqlReadRecord1= "SELECT COUNT(AFFINITIES,SITNAME) FROM O4SRV.TSITDESC \n"+
			"  WHERE SYSTEM.PARMA(\"AFFSYS\",\"";
			// affinitiesLength adds up the lengths of the affinity strings without the separators.
			// For "abc" and "de", fill is "abc,\nde" and affinitiesLength is 5. That total is the
			// last argument of SYSTEM.PARMA.
			int affinitiesLength =  0;
			String fill = "";
			for (String s2 : al_affinity) {
				if (affinitiesLength == 0) {					
					fill = s2;
				}
				else {					
					fill = fill + ",\n" + s2;					
				}
				affinitiesLength = affinitiesLength + s2.length();
			}

			sqlReadRecord1 += fill + "\","+affinitiesLength+");\n";
		}
		RAS.exit(RASLevel.DEBUG_MID, sqlReadRecord1);
		return sqlReadRecord1;
	}
	
	/**
	 * Returns a copy of the list extended from config/staticmap.properties. An affinity with a
	 * 'mask.<affinity>' key adds that key's value; otherwise, an affinity found as a value adds
	 * the first matching key without its 'mask.' prefix. Example: with mask.X=Y, input [X] gives
	 * [X, Y] and input [Y] gives [Y, X]. Without the properties the copy is returned unchanged.
	 */
	private ArrayList<String> expandAffinities(ArrayList<String> affinities) {
		RAS.entry(RASLevel.DEBUG_MID, affinities.toString());
		// The clone keeps the caller's list unchanged while the loop iterates over the original.
		ArrayList<String> expandedAffinities = (ArrayList<String>) affinities.clone();
		String path = this.CandleHome + File.separator + "config" + File.separator + "staticmap.properties";
		Properties prop = Utilities.readProperties(path);
		if (prop != null) {			
			for (String affinity : affinities) {
				if (prop.containsKey("mask." + affinity)) {
					expandedAffinities.add((String)prop.get("mask." + affinity));
				} else if (prop.containsValue(affinity)) {
					boolean maskFound = false;
					for (Enumeration<Object> e = prop.keys(); e.hasMoreElements() && !maskFound;) {
						String key = (String)e.nextElement();
						if (affinity.equals(prop.get(key))) {
							expandedAffinities.add(key.replaceAll("mask\\.",""));		
							maskFound = true;
						}
					}
				}
			}
		} else {
			RAS.traceText(RASLevel.DEBUG_MID,"Information about affinities maping not available!");
		}
		RAS.exit(RASLevel.DEBUG_MID, expandedAffinities.toString());
		return expandedAffinities;
	}
		
	/**
	 * Checks three installs in order and stops at the first hit: a kdstsns binary under the ue
	 * component, then an ms component with any bin architecture (no file check), then a ui
	 * component whose VRMF string sorts below '06220000' and that has its own kdstsns binary. A
	 * getBinArch result of 'None' skips that check.
	 */
	public static boolean isRemoteSeedingToolAvailable(String candlehome, String cmsName) {
		RAS.entry(RASLevel.DEBUG_MID, new Object [] {candlehome, cmsName});
		boolean isAvailable = false;
		RunTimeChecks runTimeChecks = new RunTimeChecks(candlehome,cmsName,"ue");
		String binArch = runTimeChecks.getBinArch();
		if (!binArch.equals("None")) {
			File seedingTool = new File(candlehome + File.separator + binArch + File.separator + "ue" + File.separator + "bin" + File.separator + "kdstsns");
			if (seedingTool.exists()) {
				isAvailable = true;
			} 
		}
		if (!isAvailable) {
			binArch = new RunTimeChecks(candlehome,cmsName,"ms").getBinArch();
			if (!binArch.equals("None")) {
				isAvailable = true;	
			}
		}
		if (!isAvailable) {
			runTimeChecks = new RunTimeChecks(candlehome,cmsName,"ui");
			// compareTo compares strings, so the ordering holds for fixed-width VRMF strings such
			// as '06210000'.
			if (runTimeChecks.getVrmf().compareTo("06220000") < 0) {
				binArch = runTimeChecks.getBinArch();
				if (!binArch.equals("None")) {
					File seedingTool = new File(candlehome + File.separator + binArch + File.separator + "ui" + File.separator + "bin" + File.separator + "kdstsns");
					if (seedingTool.exists()) {
						isAvailable = true;
					} 
				}				
			}			
		}
		RAS.exit(RASLevel.DEBUG_MID, isAvailable);
		return isAvailable;
	}
	
	/**
	 * Returns a prefix ending in a space, so callers append only the SQL file name, as in
	 * '<home>/bin/seed.sh HUB kxx.sql'. The remote form inserts address, port and protocol after
	 * the server name.
	 */
	private String getSeedingToolPath() {
		RAS.entry(RASLevel.DEBUG_MID);
		String command = null;		
		if(this.isRemote) {
			command = this.CandleHome + File.separator + "bin" + File.separator + "seed.sh " + this.CMSName + " " + this.temsAddress + " " + this.temsPort + " " + this.temsProtocol + " ";
		} else {
			command = this.CandleHome + File.separator + "bin" + File.separator + "seed.sh " + this.CMSName + " ";
		}
		RAS.exit(RASLevel.DEBUG_MID, command);
		return command;	
	}
	
	/**
	 * Runs a query only for remote seeding; otherwise it returns -1 without running anything. It
	 * writes a query on O4SRV.INODESTS for this server's node to TemsCheck.sql, runs it, and looks
	 * for a line made of the name, spaces and a version of the form d d.dd.dd. Example: 'HUB
	 * 06.22.01' captures '6.22', which becomes 622. With no matching line the result stays -1; the
	 * temp file is then deleted.
	 */
	public int getRemoteTEMSVersion() throws UnabletoChmod, UnabletoStartAgent, Exception {
		RAS.entry(RASLevel.DEBUG_MID);
		int version = -1;
		if (this.isRemote) {
			Vector<String> sql = new Vector<String>();			
			sql.add("SELECT NODE, VERSION FROM O4SRV.INODESTS");
			sql.add("WHERE NODE LIKE '" + this.CMSName + "';");
			String tempFilePath = this.CandleHome + "/tables/cicatrsq/SQLLIB/TemsCheck.sql";
			Utilities.writeFileFromVector(tempFilePath, sql);
			String[] outputArray = executeSeedingTool(this.kdstsnsCommand + "TemsCheck.sql").split("\\n");
			boolean verFound = false;
			for (int i = 0; i < outputArray.length && !verFound;i++) {
				String line = outputArray[i];
				if (line != null) {
					// The server name is placed into the pattern as is, and the whole trimmed line
					// must match.
					Pattern p = Pattern.compile("^" + this.CMSName + "\\s+\\d(\\d\\.\\d\\d)\\.\\d\\d$");
					Matcher m = p.matcher(line.trim());
					if (m.matches() && m.groupCount() > 0) {
						version = Integer.parseInt(m.group(1).replaceAll("\\.",""));
						verFound = true;
					}
				}
			}
			File tempFile = new File(tempFilePath);			
			if (tempFile.exists()) { 
				try {
					tempFile.delete();
				} catch (Exception e) {
					RAS.exception(e);					
				}
			}			
		}
		RAS.exit(RASLevel.DEBUG_MID, version);
		return version;
	}
	
	public void setRemoteTemsVersion(int temsVersion) {
		RAS.entry(RASLevel.DEBUG_MID, temsVersion);
    	this.temsVersion = temsVersion;
    	RAS.exit(RASLevel.DEBUG_MID);
	}

	/**
	 * Locally always true. Remotely true only when registry/mstms.ver exists and its version is
	 * greater than temsVersion; while temsVersion is still -1, any version read above -1 counts as
	 * an upgrade.
	 */
	private boolean isTEMSUpgrade() {
		RAS.entry(RASLevel.DEBUG_MID);		
		boolean isTemsUpgrade = false;
		if (this.isRemote) {
			final String temsverfile = this.CandleHome + "/registry/mstms.ver";
			if (new File(temsverfile).exists() && Utilities.GetVersionFromVerFile(temsverfile, "ver") > this.temsVersion) {
				isTemsUpgrade = true;				
			}
		} else {
			isTemsUpgrade = true ;
		}
		RAS.exit(RASLevel.DEBUG_MID, isTemsUpgrade);
		return isTemsUpgrade;
	}

	/**
	 * Runs the command and returns its stdout when the exit code is 0 or 255. Any other exit code,
	 * or an exception from ProcessRunner (logged, leaving the result null), ends in
	 * UnabletoStartSeeding; only a non-null result has its output traced.
	 */
	private String executeSeedingTool(String baseCmd) throws UnabletoStartSeeding {
		RAS.entry(RASLevel.DEBUG_MID, baseCmd);
		String ret = null;
		RAS.traceText(RASLevel.LOG_INFO,"Executing seeding tool: " + baseCmd);
		ProcessExecutionResult seedingToolResult = null;
		try {
			seedingToolResult = ProcessRunner.runProcess(baseCmd);
		} catch (Exception e) {
			RAS.exception(e);
		}
        if (seedingToolResult != null &&
    		((seedingToolResult.getResult() == 0) ||
    		 (seedingToolResult.getResult() == 255))) {
        			/*
        			 *  Return code 255 is accepted as well.
        			 */
        			RAS.traceText(RASLevel.DEBUG_MAX,"Seeding tool execution output\nSTDOUT:\n" + seedingToolResult.getStdout() + "\nSTDERR:\n" + seedingToolResult.getStderr());
        			ret = seedingToolResult.getStdout();
        			RAS.exit(RASLevel.DEBUG_MID, ret);
        			return ret;
        } else  if (seedingToolResult != null) {
        	RAS.traceText(RASLevel.LOG_ERR,"Seeding tool execution problem\nRC=" + seedingToolResult.getResult() + "\nSTDOUT:\n" + seedingToolResult.getStdout() + "\nSTDERR:\n" + seedingToolResult.getStderr());
        }
        throw new UnabletoStartSeeding();
	}

	public int getSeedingFileOverrideMode()
	{
		return this.seedingFileOverrideMode;
	}

	/**
	 * Takes one of the OVERRIDE_MODE values, which SeedProduct reads when choosing between the new
	 * and upgrade files. Any other value behaves like OFF.
	 */
	public void setSeedingFileOverrideMode(int seedingFileOverrideMode)
	{
		this.seedingFileOverrideMode = seedingFileOverrideMode;
	}
}
