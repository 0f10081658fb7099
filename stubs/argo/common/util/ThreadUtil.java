/* Stand-in for the argo library's argo.common.util.ThreadUtil, written from Zodiac's callers. */
package argo.common.util;

public class ThreadUtil {
	public static void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static String getName(Class<?> c) {
		return "zodiac-" + c.getSimpleName();
	}

	public static String getName(Object o) {
		return getName(o.getClass());
	}

	public static void qWait() {
		sleep(5);
	}
}
