/* Stand-in for the argo library's argo.common.util.StringEnumer, written from Zodiac's callers. */
package argo.common.util;

import java.util.Iterator;

public class StringEnumer {
	private final Iterator<String> it;

	public StringEnumer(Iterator<String> it) {
		this.it = it;
	}

	public boolean hasMoreElements() {
		return it.hasNext();
	}

	public String nextString() {
		return it.next();
	}
}
