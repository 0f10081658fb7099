/* Stand-in for the argo library's argo.common.util.CompareUtil, written from Zodiac's callers. */
package argo.common.util;

import java.util.Arrays;
import java.util.Objects;

public class CompareUtil {
	public static boolean equals(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	public static boolean equals(String a, String b) {
		return Objects.equals(a, b);
	}
}
