/* Stand-in for the argo library's text value, written from Zodiac's callers. */
package argo.common.data.value;

public class TextValue implements Value {
	public final String value;

	public TextValue(String value) {
		this.value = value;
	}

	public byte getValueType() {
		return 50;
	}

	public Object toJavaObject() {
		return value;
	}

	public String toString() {
		return value;
	}
}
