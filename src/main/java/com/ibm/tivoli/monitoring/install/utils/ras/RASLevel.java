package com.ibm.tivoli.monitoring.install.utils.ras;

/**
 * The levels of log and trace lines.
 */
public enum RASLevel
{
	LOG_ERR, LOG_INFO, DEBUG_MIN, DEBUG_MID, DEBUG_MAX
}
