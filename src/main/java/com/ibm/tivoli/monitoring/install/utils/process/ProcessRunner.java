package com.ibm.tivoli.monitoring.install.utils.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.concurrent.CompletableFuture;

/**
 * Runs a command, without a shell, and collects what it prints.
 */
public class ProcessRunner
{
	/**
	 * The command is split on white space; standard error is read beside standard output, so
	 * neither can fill up and stall the process.
	 */
	public static ProcessExecutionResult runProcess(String command) throws IOException, InterruptedException
	{
		Process process = new ProcessBuilder(command.trim().split("\\s+")).start();
		CompletableFuture<String> stderr = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
		String stdout = read(process.getInputStream());
		return new ProcessExecutionResult(process.waitFor(), stdout, stderr.join());
	}

	private static String read(InputStream in)
	{
		try (in) {
			return new String(in.readAllBytes(), Charset.defaultCharset());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
