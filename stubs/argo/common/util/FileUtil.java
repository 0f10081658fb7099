/* Stand-in for the argo library's argo.common.util.FileUtil, written from Zodiac's callers. */
package argo.common.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
	/** closes quietly; returns null so that callers can write x = FileUtil.close(x) */
	public static <T extends Closeable> T close(T c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException ignore) {
		}
		return null;
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	public static String makeFilePath(String dir, String file) {
		return dir == null ? file : new File(dir, file).getPath();
	}
}
