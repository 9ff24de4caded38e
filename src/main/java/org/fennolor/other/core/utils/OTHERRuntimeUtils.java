/*
 * Reports facts about the running JVM and its host: the process id parsed from the runtime bean's
 * name, whether a given process id is alive, the operating system family, and a one-line server
 * description that reuses getPID.
 */
package org.fennolor.other.core.utils;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;

public final class OTHERRuntimeUtils {

	/**
	 * The id of this process.
	 */
	public static String getPID() {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		// The runtime name commonly has the form pid@host, e.g. "4242@node1" gives "4242"; with no
		// '@' after the first character the whole name is returned.
		int at = name.indexOf('@');
		return at > 0 ? name.substring(0, at) : name;
	}

	/**
	 * Whether a process of that id runs on this machine.
	 */
	public static boolean isProcessExists(String pid) throws IOException {
		// Null, blank or non-digit ids are rejected before the id reaches a file path or a shell
		// command.
		if (OTHERStringUtils.isTrimEmpty(pid) || !pid.trim().matches("[0-9]+")) {
			return false;
		}
		// Where /proc exists, a process is alive exactly when its numbered directory exists, so no
		// command is run.
		if (new File("/proc").isDirectory()) {
			return new File("/proc/" + pid.trim()).exists();
		}
		String command = isWindows() ? "tasklist /FI \"PID eq " + pid.trim() + "\"" : "ps -p " + pid.trim();
		String output = org.apache.commons.io.IOUtils.toString(Runtime.getRuntime().exec(command).getInputStream(), "UTF-8");
		// The pid must be followed by a space and preceded by a space or a line break, so a pid of
		// 42 does not match 420 in the listing.
		return output.contains(" " + pid.trim() + " ") || output.contains("\n" + pid.trim() + " ");
	}

	public static boolean isLinux() {
		return System.getProperty("os.name", "").toLowerCase().contains("linux");
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().contains("windows");
	}

	/**
	 * The machine's name, system and Java runtime, for the start banner.
	 */
	public static String getServerId() {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			// A failed host name lookup still yields a description, under the name localhost.
			host = "localhost";
		}
		return host + " (" + System.getProperty("os.name") + " " + System.getProperty("os.arch") + ", java " + System.getProperty("java.version")
				+ ", pid " + getPID() + ")";
	}
}
