/* Stand-in for the argo library's argo.common.data.value.Value, written from Zodiac's callers. */
package argo.common.data.value;

public interface Value {
	byte getValueType();

	Object toJavaObject();
}
