/*
 * Stand-in for LENA's request tracing (argo.common.util.ThreadLocalUtil), written from Zodiac's callers.
 * It keeps a per-thread map; isTrace() is true only while a trace map exists on the thread, and nothing in
 * Zodiac begins one.
 */
package argo.common.util;

import java.util.Map;

public class ThreadLocalUtil {
	private static final ThreadLocal<Map<String, String>> trace = new ThreadLocal<Map<String, String>>();

	public static boolean isTrace() {
		return trace.get() != null;
	}

	public static void putTraceInfo(String key, String value) {
		Map<String, String> m = trace.get();
		if (m != null)
			m.put(key, value);
	}
}
