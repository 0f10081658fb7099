/* Stand-in for the argo library's argo.common.util.HashUtil, written from Zodiac's callers. */
package argo.common.util;

public class HashUtil {
	public static int hash(String s) {
		return s == null ? 0 : s.hashCode();
	}
}
