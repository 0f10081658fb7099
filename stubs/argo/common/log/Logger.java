/*
 * Stand-in for the argo library's argo.common.log.Logger, written from Zodiac's callers.
 * println writes a time-stamped line to standard output (Tomcat's catalina.out); printFile appends it to
 * <module name>.log under ${catalina.base}/logs when that folder exists, else in the working folder.
 * The repeat limit (cnt) is ignored.
 */
package argo.common.log;

import argo.common.util.DateUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class Logger {
	protected static String MODULE_NAME = "ARGO";
	private static PrintWriter file;

	private static String line(Object s) {
		return DateUtil.timestamp() + " [" + MODULE_NAME + "] " + s;
	}

	public static void println(Object s) {
		System.out.println(line(s));
	}

	public static void println(int cnt, String s) {
		println(s);
	}

	public static void println(String s, Throwable t) {
		println(s);
		t.printStackTrace(System.out);
	}

	public static void printFile(Object s) {
		printFile(String.valueOf(s), null);
	}

	public static void printFile(String s, int cnt, Throwable t) {
		printFile(s, t);
	}

	public static synchronized void printFile(String s, Throwable t) {
		try {
			if (file == null) {
				File dir = new File(System.getProperty("catalina.base", "."), "logs");
				file = new PrintWriter(new FileWriter(new File(dir.isDirectory() ? dir : new File("."),
						MODULE_NAME + ".log"), true), true);
			}
			file.println(line(s));
			if (t != null)
				t.printStackTrace(file);
		} catch (Exception e) {
			println(s);
		}
	}

	public synchronized void close() {
		if (file != null)
			file.close();
		file = null;
	}
}
