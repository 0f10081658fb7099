/*
 * Stand-in for the argo library's argo.common.io.DataOutputX, written from Zodiac's callers.
 * The encoding is the stubs' own; DataInputX reads it back.
 */
package argo.common.io;

import argo.common.data.value.BooleanValue;
import argo.common.data.value.DecimalValue;
import argo.common.data.value.ListValue;
import argo.common.data.value.MapValue;
import argo.common.data.value.TextArray;
import argo.common.data.value.Value;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class DataOutputX extends DataOutputStream {
	public DataOutputX() {
		super(new ByteArrayOutputStream());
	}

	public void writeDecimal(long v) throws IOException {
		writeLong(v);
	}

	public void writeText(String s) throws IOException {
		writeBlob(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
	}

	/** a length (-1 for null) and the bytes */
	public void writeBlob(byte[] b) throws IOException {
		writeInt(b == null ? -1 : b.length);
		if (b != null)
			write(b);
	}

	public DataOutputX writeValue(Value v) throws IOException {
		writeByte(v == null ? 0 : v.getValueType());
		if (v instanceof BooleanValue) {
			writeBoolean(((BooleanValue) v).value);
		} else if (v instanceof DecimalValue) {
			writeDecimal(((DecimalValue) v).value);
		} else if (v instanceof TextArray) {
			String[] a = ((TextArray) v).value;
			writeInt(a.length);
			for (String s : a)
				writeText(s);
		} else if (v instanceof ListValue) {
			writeInt(((ListValue) v).values.size());
			for (Value e : ((ListValue) v).values)
				writeValue(e);
		} else if (v instanceof MapValue) {
			MapValue m = (MapValue) v;
			writeInt(m.keySet().size());
			for (String key : m.keySet()) {
				writeText(key);
				writeValue(m.get(key));
			}
		} else if (v != null && v.getValueType() != 0) {
			writeText(v.toString());
		}
		return this;
	}

	public byte[] toByteArray() throws IOException {
		flush();
		return ((ByteArrayOutputStream) out).toByteArray();
	}
}
