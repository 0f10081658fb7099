/* Stand-in for the argo library's argo.common.util.SysJMX, written from Zodiac's callers. */
package argo.common.util;

import java.net.InetAddress;

public class SysJMX {
	public static int getProcessPID() {
		return (int) ProcessHandle.current().pid();
	}

	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}
}
