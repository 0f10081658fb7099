/* Stand-in for the argo library's argo.common.data.value.BooleanValue, written from Zodiac's callers. */
package argo.common.data.value;

public class BooleanValue implements Value {
	public final boolean value;

	public BooleanValue(boolean value) {
		this.value = value;
	}

	public byte getValueType() {
		return 10;
	}

	public Object toJavaObject() {
		return value;
	}

	public String toString() {
		return Boolean.toString(value);
	}
}
