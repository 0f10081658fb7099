/*
 * Reads a configuration object's fields into a name-sorted map and converts plain Java values into
 * argo Value objects.
 */
package zodiac.util;

import argo.common.data.value.BooleanValue;
import argo.common.data.value.DecimalValue;
import argo.common.data.value.ListValue;
import argo.common.data.value.NullValue;
import argo.common.data.value.TextArray;
import argo.common.data.value.TextValue;
import argo.common.data.value.Value;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import zodiac.Logger;

public class ConfObjUtil {
	/** 설정 객체의 public field 를 이름 순으로 돌려준다. */
	public static Map<String, Object> getConfigDefault(Object conf) {
		Map<String, Object> m = new TreeMap<String, Object>();
		// getFields returns public fields, including inherited ones. Static fields are skipped,
		// and any field that cannot be read is logged and omitted.
		for (Field f : conf.getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			try {
				m.put(f.getName(), f.get(conf));
			} catch (Exception e) {
				Logger.getInstance().printDebug("ConfObjUtil ERR. Field:" + f.getName(), e);
			}
		}
		return m;
	}

	public static Value toValue(Object o) {
		if (o == null)
			return NullValue.value;
		if (o instanceof Number)
			return new DecimalValue(((Number) o).longValue());
		if (o instanceof Boolean)
			return new BooleanValue((Boolean) o);
		if (o instanceof String[])
			return new TextArray((String[]) o);
		if (o instanceof List) {
			ListValue list = new ListValue();
			// Elements are converted recursively, so nested lists stay nested.
			for (Object e : (List<?>) o)
				list.add(toValue(e));
			return list;
		}
		// Any other array or object falls back to its toString text.
		return new TextValue(o.toString());
	}
}
