package com.ibm.tivoli.monitoring.install.seed;

import java.io.File;

/**
 * Checks before a product is seeded into a monitoring server.
 */
public class SeedingUtils
{
	/**
	 * True when the product's catalog and attribute files are in the server's tables.
	 */
	public static boolean isSeedingAllowed(String pc, String home, String cms)
	{
		String tables = home + "/tables/" + cms;
		return new File(tables + "/RKDSCATL/k" + pc + ".cat").exists() && new File(tables + "/ATTRLIB/k" + pc + ".atr").exists();
	}

	/**
	 * Deletes the filtered SQL copies that an interrupted seeding left behind.
	 */
	public static void checkAndRemoveIfNeeded(String pc, String home, String cms)
	{
		for (String temp : new String[] {"_temp.sql", "_upg_temp.sql"}) {
			new File(home + "/tables/cicatrsq/SQLLIB/k" + pc + temp).delete();
		}
	}
}
