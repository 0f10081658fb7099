/* Stand-in for the argo library's argo.common.util.Queue, written from Zodiac's callers. */
package argo.common.util;

import java.util.ArrayDeque;

/** a bounded FIFO; at max, enqueue drops the oldest */
public class Queue<V> {
	private final ArrayDeque<V> items = new ArrayDeque<V>();
	private int max;

	public Queue(int max) {
		this.max = max;
	}

	public synchronized void enqueue(V v) {
		while (max > 0 && items.size() >= max)
			items.poll();
		items.add(v);
	}

	public synchronized V dequeue() {
		return items.poll();
	}

	public V pop() {
		return dequeue();
	}

	public synchronized boolean isEmpty() {
		return items.isEmpty();
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized void setMax(int max) {
		this.max = max;
	}
}
