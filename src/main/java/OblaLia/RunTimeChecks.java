package OblaLia;

import java.io.File;

/**
 * Where and in which version a product's component is installed.
 */
public class RunTimeChecks
{
	private final String home;
	private final String pc;

	public RunTimeChecks(String home, String cms, String pc)
	{
		this.home = home;
		this.pc = pc;
	}

	/**
	 * The first architecture of registry/archdsc.tbl that the product is installed for, "None"
	 * when there is none.
	 */
	public String getBinArch()
	{
		for (String line : MoreCSI.getBigKFile(home + "/registry/archdsc.tbl")) {
			String arch = line.split("\\|")[0].trim();
			if (arch.length() > 0 && new File(verFile(arch)).exists()) return arch;
		}
		return "None";
	}

	/**
	 * The VRMF of that architecture's ver file, "" when the product is not installed.
	 */
	public String getVrmf()
	{
		String binArch = getBinArch();
		String vrmf = binArch.equals("None") ? null : InstallComponentPluginCall.getKeyValueFromVerFile(verFile(binArch), "VRMF");
		return vrmf == null ? "" : vrmf;
	}

	private String verFile(String arch)
	{
		return home + "/registry/" + pc + arch + ".ver";
	}
}
