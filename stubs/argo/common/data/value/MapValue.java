/* Stand-in for the argo library's argo.common.data.value.MapValue, written from Zodiac's callers. */
package argo.common.data.value;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** insertion-ordered; an absent key reads as null, false or 0 */
public class MapValue implements Value {
	private final LinkedHashMap<String, Value> map = new LinkedHashMap<String, Value>();

	public Value put(String key, Value v) {
		return map.put(key, v == null ? NullValue.value : v);
	}

	public Value put(String key, String s) {
		return put(key, s == null ? null : new TextValue(s));
	}

	public Value put(String key, long n) {
		return put(key, new DecimalValue(n));
	}

	public Value get(String key) {
		return map.get(key);
	}

	public String getText(String key) {
		Value v = map.get(key);
		return v == null || v instanceof NullValue ? null : v.toString();
	}

	public boolean getBoolean(String key) {
		Value v = map.get(key);
		return v instanceof BooleanValue && ((BooleanValue) v).value;
	}

	public int getInt(String key) {
		return (int) getLong(key);
	}

	public long getLong(String key) {
		Value v = map.get(key);
		return v instanceof DecimalValue ? ((DecimalValue) v).value : 0;
	}

	public Set<String> keySet() {
		return map.keySet();
	}

	public ListValue newList(String key) {
		ListValue list = new ListValue();
		put(key, list);
		return list;
	}

	public byte getValueType() {
		return 80;
	}

	public Object toJavaObject() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Value> e : map.entrySet())
			m.put(e.getKey(), e.getValue().toJavaObject());
		return m;
	}

	public String toString() {
		return map.toString();
	}
}
