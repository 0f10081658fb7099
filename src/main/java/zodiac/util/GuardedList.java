/*
 * A bounded, synchronized FIFO buffer shared between producer and consumer threads. put and
 * putForce add without blocking and wake waiters, while get blocks until an element arrives, its
 * timeout ends or close is called. A capacity of zero or less turns off the size check.
 */
package zodiac.util;

import argo.common.util.Queue;

import zodiac.Logger;

public class GuardedList<V> {

    private Queue<V> queue;
    private int capacity;
    private boolean ALIVE = true;

    public GuardedList(int capacity) {
        this.capacity = capacity;
        queue = new Queue<V>((capacity + 1));
    }

    // BLOCKING
    public synchronized V get() {
        // An interrupt restores the thread's interrupt flag and leaves the loop instead of waiting
        // again.
        while (queue.size() <= 0 && ALIVE) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return queue.dequeue();
    }

    // BLOCKING
    public synchronized V get(long timeout) {
        if (queue.size() > 0) {
            return queue.dequeue();
        }
        // Waits against a fixed deadline, so early wakeups only shorten the next wait: with
        // timeout 1000 and a wakeup after 400 ms, the next wait is about 600 ms.
        long timeto = System.currentTimeMillis() + timeout;
        long time = timeout;
        while (queue.isEmpty() && ALIVE) {
            try {
                if (time > 0) {
                    wait(time);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            time = timeto - System.currentTimeMillis();
            if (time <= 0) {
                break;
            }
        }
        return queue.pop();
    }

    // NON-BLOCKING
    // capacity 만큼 있을 경우는 가장 오래된 패킷을 지우고 최신 패킷 보존, return false
    public synchronized boolean putForce(V value) {
        // Drops the oldest entries until the queue is below capacity. With capacity 3 and 3
        // queued, it removes one and adds the new value, leaving 3 and returning false.
        if (capacity > 0 && queue.size() >= capacity) {
            while (queue.size() >= capacity) {
                V dqV = queue.dequeue();
                Logger.getInstance().printFile("remove over queue data: " + dqV.getClass().getCanonicalName());
            }
            queue.enqueue(value);
            notifyAll();
            return false;
        }
        queue.enqueue(value);
        notifyAll();
        return true;
    }

    // NON-BLOCKING
    // capacity 만큼 있을 경우는 넣지 않고 return false
    public synchronized boolean put(V value) {
        if (capacity > 0 && queue.size() >= capacity) {
            // The value is rejected; notify wakes one waiting thread so a consumer can drain the
            // full queue.
            notify();
            return false;
        }
        queue.enqueue(value);
        notifyAll();
        return true;
    }

    public int size() {
        return queue.size();
    }

    public GuardedList<V> setMax(int capacity) {
        this.capacity = capacity;
        queue.setMax(capacity + 1);
        return this;
    }

    /**
     * Wakes all blocked getters, which then stop waiting even if the queue is empty.
     */
    public synchronized void close() {
        ALIVE = false;
        notifyAll();
    }
}
