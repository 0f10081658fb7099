/* Stand-in for the argo library's argo.common.data.value.ListValue, written from Zodiac's callers. */
package argo.common.data.value;

import java.util.ArrayList;
import java.util.List;

public class ListValue implements Value {
	public final List<Value> values = new ArrayList<Value>();

	public void add(Value v) {
		values.add(v == null ? NullValue.value : v);
	}

	public void add(String s) {
		add(s == null ? null : new TextValue(s));
	}

	public byte getValueType() {
		return 70;
	}

	public Object toJavaObject() {
		List<Object> list = new ArrayList<Object>();
		for (Value v : values)
			list.add(v.toJavaObject());
		return list;
	}

	public String toString() {
		return values.toString();
	}
}
