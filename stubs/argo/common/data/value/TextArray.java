/* Stand-in for the argo library's argo.common.data.value.TextArray, written from Zodiac's callers. */
package argo.common.data.value;

import java.util.Arrays;

public class TextArray implements Value {
	public final String[] value;

	public TextArray(String[] value) {
		this.value = value;
	}

	public byte getValueType() {
		return 54;
	}

	public Object toJavaObject() {
		return value;
	}

	public String toString() {
		return Arrays.toString(value);
	}
}
