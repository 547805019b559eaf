package OblaLia;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Configures a product's support on a monitoring server.
 */
public class CandleConfigAgent
{
	public static String CandleHome;

	/**
	 * Copies the product's catalog and attribute files into the server's tables; a missing
	 * source throws.
	 */
	public static void CopyCatData(String cms, String pc) throws IOException
	{
		for (String file : new String[] {"/RKDSCATL/k" + pc + ".cat", "/ATTRLIB/k" + pc + ".atr"}) {
			File target = new File(CandleHome + "/tables/" + cms + file);
			target.getParentFile().mkdirs();
			Files.copy(new File(CandleHome + "/tables/cicatrsq" + file).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
