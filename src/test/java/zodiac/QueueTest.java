/*
 * Checks GuardedList's fixed capacity and timed get, LongKeyGuardedQeueue's waiting per key, and
 * that every untimed get returns when its thread is interrupted. later runs an action 200 ms later
 * on a new thread, so a get is already waiting when it fires.
 */
package zodiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import zodiac.util.GuardedList;
import zodiac.util.LongKeyGuardedQeueue;

public class QueueTest {
	static void later(Runnable r) {
		new Thread(() -> {
			try {
				Thread.sleep(200);
			} catch (InterruptedException ignore) {
			}
			r.run();
		}).start();
	}

	@Test
	public void guardedListKeepsItsCapacity() {
		GuardedList<String> q = new GuardedList<String>(2);
		assertTrue(q.put("a"));
		assertTrue(q.put("b"));
		assertFalse(q.put("c"));
		// Once the list is full, put refuses; putForce still adds d but drops the oldest item, a,
		// and returns false, so the size stays 2 and b comes out first.
		assertFalse(q.putForce("d"));
		assertEquals(2, q.size());
		assertEquals("b", q.get(10));
		assertEquals("d", q.get(10));
		// On an empty list, get returns null after its timeout.
		assertNull(q.get(50));
		later(() -> q.put("e"));
		assertEquals("e", q.get(5000));
	}

	@Test
	public void longKeyQueueWaitsForItsKey() {
		LongKeyGuardedQeueue<String> q = new LongKeyGuardedQeueue<String>(10);
		q.put(1, "one");
		later(() -> q.put(2, "two"));
		assertEquals("two", q.get(2, 5000));
		assertEquals("one", q.get(1, 10));
		assertNull(q.get(3, 50));
	}

	@Test
	public void interruptedWaitersReturn() throws InterruptedException {
		GuardedList<String> list = new GuardedList<String>(2);
		LongKeyGuardedQeueue<String> q = new LongKeyGuardedQeueue<String>(10);
		// Each untimed get blocks on an empty queue, and the interrupt must make it return within
		// the join.
		for (Runnable waiter : new Runnable[] { list::get, q::getFirst, () -> q.get(1) }) {
			Thread t = new Thread(waiter);
			t.setDaemon(true);
			t.start();
			Thread.sleep(100);
			t.interrupt();
			t.join(2000);
			assertFalse(t.isAlive());
		}
	}
}
