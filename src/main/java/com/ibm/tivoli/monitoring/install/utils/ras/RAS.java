/*
 * Every method ends in traceText, so each line starts with its level in brackets; entry and exit
 * print their arguments with Arrays.deepToString, which also expands nested arrays.
 */
package com.ibm.tivoli.monitoring.install.utils.ras;

import com.ibm.icu.text.MessageFormat;
import com.ibm.tivoli.monitoring.install.nls.in.Messages;

import java.util.Arrays;

/**
 * Log and trace: each call writes one line to standard error naming its level.
 */
public class RAS
{
	public static void entry(RASLevel level, Object... args)
	{
		traceText(level, "entry " + Arrays.deepToString(args));
	}

	public static void exit(RASLevel level, Object... result)
	{
		traceText(level, "exit " + Arrays.deepToString(result));
	}

	public static void traceText(RASLevel level, String text)
	{
		System.err.println("[" + level + "] " + text);
	}

	public static void logText(String key, Object... args)
	{
		// The key is printed before its formatted text, and an unknown key formats the key itself,
		// since Messages returns it.
		traceText(RASLevel.LOG_INFO, key + " " + MessageFormat.format(Messages.getString(key), args));
	}

	public static void exception(Throwable t)
	{
		traceText(RASLevel.LOG_ERR, t.toString());
	}
}
