/*
 * Stand-in for the argo library's argo.common.io.DataInputX, written from Zodiac's callers.
 * Reads what DataOutputX writes; each read blocks until its bytes arrive.
 */
package argo.common.io;

import argo.common.data.value.BooleanValue;
import argo.common.data.value.DecimalValue;
import argo.common.data.value.ListValue;
import argo.common.data.value.MapValue;
import argo.common.data.value.TextArray;
import argo.common.data.value.TextValue;
import argo.common.data.value.Value;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class DataInputX extends DataInputStream {
	/** counts the bytes read, for getOffset() */
	private static class Counter extends FilterInputStream {
		int count;

		Counter(InputStream in) {
			super(in);
		}

		public int read() throws IOException {
			int b = super.read();
			if (b >= 0)
				count++;
			return b;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			if (n > 0)
				count += n;
			return n;
		}
	}

	public DataInputX(InputStream in) {
		super(new Counter(in));
	}

	public int getOffset() {
		return ((Counter) in).count;
	}

	public long readDecimal() throws IOException {
		return readLong();
	}

	public String readText() throws IOException {
		byte[] b = readBlob();
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	public byte[] readBlob() throws IOException {
		int len = readInt();
		if (len < 0)
			return null;
		byte[] b = new byte[len];
		readFully(b);
		return b;
	}

	public Value readValue() throws IOException {
		byte type = readByte();
		switch (type) {
		case 0:
			return null;
		case 10:
			return new BooleanValue(readBoolean());
		case 40:
			return new DecimalValue(readDecimal());
		case 54: {
			String[] a = new String[readInt()];
			for (int i = 0; i < a.length; i++)
				a[i] = readText();
			return new TextArray(a);
		}
		case 70: {
			ListValue list = new ListValue();
			for (int i = readInt(); i > 0; i--)
				list.add(readValue());
			return list;
		}
		case 80: {
			MapValue m = new MapValue();
			for (int i = readInt(); i > 0; i--) {
				String key = readText();
				m.put(key, readValue());
			}
			return m;
		}
		default:
			return new TextValue(readText());
		}
	}
}
