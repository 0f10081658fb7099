/* Stand-in for the argo library's null value, written from Zodiac's callers. */
package argo.common.data.value;

public class NullValue implements Value {
	public static final NullValue value = new NullValue();

	public byte getValueType() {
		return 0;
	}

	public Object toJavaObject() {
		return null;
	}

	public String toString() {
		return "null";
	}
}
