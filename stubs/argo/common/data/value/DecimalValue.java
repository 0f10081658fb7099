/* Stand-in for the argo library's number value, written from Zodiac's callers. */
package argo.common.data.value;

public class DecimalValue implements Value {
	public final long value;

	public DecimalValue(long value) {
		this.value = value;
	}

	public byte getValueType() {
		return 40;
	}

	public Object toJavaObject() {
		return value;
	}

	public String toString() {
		return Long.toString(value);
	}
}
