/* Stand-in for the argo library's argo.common.util.DateUtil, written from Zodiac's callers. */
package argo.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static String timestamp() {
		return timestamp(System.currentTimeMillis());
	}

	public static String timestamp(long time) {
		return new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS").format(new Date(time));
	}
}
