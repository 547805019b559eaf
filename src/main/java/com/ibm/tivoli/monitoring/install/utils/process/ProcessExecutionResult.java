package com.ibm.tivoli.monitoring.install.utils.process;

/**
 * What a finished process gave: its exit code and the text of its standard output and error.
 */
public class ProcessExecutionResult
{
	private final int result;
	private final String stdout;
	private final String stderr;

	public ProcessExecutionResult(int result, String stdout, String stderr)
	{
		this.result = result;
		this.stdout = stdout;
		this.stderr = stderr;
	}

	public int getResult()
	{
		return result;
	}

	public String getStdout()
	{
		return stdout;
	}

	public String getStderr()
	{
		return stderr;
	}
}
