/* Stand-in for the argo library's argo.common.util.StringLinkedSet, written from Zodiac's callers. */
package argo.common.util;

import java.util.LinkedHashSet;

public class StringLinkedSet {
	private final LinkedHashSet<String> set = new LinkedHashSet<String>();

	public synchronized void put(String s) {
		set.add(s);
	}

	public synchronized boolean contains(String s) {
		return set.contains(s);
	}
}
