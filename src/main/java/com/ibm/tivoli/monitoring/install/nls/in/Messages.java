package com.ibm.tivoli.monitoring.install.nls.in;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the installer's message keys, from messages.properties beside this class.
 */
public class Messages
{
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.ibm.tivoli.monitoring.install.nls.in.messages");

	public static String getString(String key)
	{
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
