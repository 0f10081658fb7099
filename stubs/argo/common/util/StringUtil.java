/* Stand-in for the argo library's argo.common.util.StringUtil, written from Zodiac's callers. */
package argo.common.util;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
