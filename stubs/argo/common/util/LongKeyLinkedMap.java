/* Stand-in for the argo library's argo.common.util.LongKeyLinkedMap, written from Zodiac's callers. */
package argo.common.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

/** insertion-ordered; past max, put drops the oldest */
public class LongKeyLinkedMap<V> {
	private final LinkedHashMap<Long, V> map = new LinkedHashMap<Long, V>();
	private int max;

	public synchronized V put(long key, V value) {
		V old = map.put(key, value);
		while (max > 0 && map.size() > max)
			removeFirst();
		return old;
	}

	public synchronized V remove(long key) {
		return map.remove(key);
	}

	public synchronized V removeFirst() {
		Iterator<V> it = map.values().iterator();
		if (!it.hasNext())
			return null;
		V v = it.next();
		it.remove();
		return v;
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized void setMax(int max) {
		this.max = max;
	}
}
