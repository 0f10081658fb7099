/* Stand-in for the argo library's argo.common.util.StringKeyLinkedMap, written from Zodiac's callers. */
package argo.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/** insertion-ordered; past max, put drops the oldest */
public class StringKeyLinkedMap<V> {
	private final LinkedHashMap<String, V> map = new LinkedHashMap<String, V>();
	private int max;

	public synchronized StringKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized V put(String key, V value) {
		V old = map.put(key, value);
		Iterator<String> it = map.keySet().iterator();
		while (max > 0 && map.size() > max) {
			it.next();
			it.remove();
		}
		return old;
	}

	public synchronized V get(String key) {
		return map.get(key);
	}

	public synchronized V remove(String key) {
		return map.remove(key);
	}

	public synchronized void clear() {
		map.clear();
	}

	public synchronized int size() {
		return map.size();
	}

	/** walks a copy of the keys, so that callers may remove while they walk */
	public synchronized StringEnumer keys() {
		return new StringEnumer(new ArrayList<String>(map.keySet()).iterator());
	}
}
