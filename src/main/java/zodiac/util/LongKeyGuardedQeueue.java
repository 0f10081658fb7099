/*
 * A map of values keyed by long with blocking retrieval. Consumers either take the first entry
 * with getFirst or wait for one specific key with get, and producers add with put or putForce,
 * which wake all waiters. The taking and adding methods are synchronized on the instance and use
 * its monitor for wait and notify. It also keeps statistics: how many waits ended, the total
 * milliseconds spent waiting, and the largest size reached through a counted insert, all cleared
 * together by resetCount.
 */
package zodiac.util;

import argo.common.util.LongKeyLinkedMap;

public class LongKeyGuardedQeueue<V> {

    private final LongKeyLinkedMap<V> map = new LongKeyLinkedMap<V>();
    /**
     * Checked by put and putForce; only setLimit also passes the limit to the map itself.
     */
    private int capacity;

    /**
     * Incremented after each wait returns normally, so one call that wakes several times adds
     * several.
     */
    private int waitCnt = 0;
    private long waitTime = 0;
    private int maxPeak = 0;
    private boolean ALIVE = true;

    public LongKeyGuardedQeueue(int limit) {
        this.capacity = limit;
    }

    public int getLimit() {
        return capacity;
    }

    public void setLimit(int limit) {
        this.capacity = limit;
        map.setMax(limit);
    }

    public synchronized V getFirst() {
        // Waits with no time limit; only a new element or an interrupt ends the loop.
        while (map.size() <= 0) {
            try {
                long st = System.currentTimeMillis();
                wait();
                waitCnt++;
                waitTime += System.currentTimeMillis() - st;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return map.removeFirst();
    }

    /**
     * Tries immediately and again after each wait. With a timeout of 0 or less it makes two
     * attempts without waiting and returns null if both find nothing.
     */
    public synchronized V getFirst(long timeout) {
        V value = map.removeFirst();
        long timeto = System.currentTimeMillis() + timeout;
        long time = timeto - System.currentTimeMillis();
        while (value == null) {
            if (time > 0) {
                try {
                    long st = System.currentTimeMillis();
                    wait(time);
                    waitCnt++;
                    waitTime += System.currentTimeMillis() - st;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            time = timeto - System.currentTimeMillis();
            value = map.removeFirst();
            if (time <= 0) {
                break;
            }
        }
        return value;
    }

    /**
     * Waits for this exact key: a put of another key wakes it, it rechecks and waits again, and
     * close ends the wait with null.
     */
    public synchronized V get(long key) {
        V value = map.remove(key);
        while (value == null && ALIVE) {
            try {
                long s = System.currentTimeMillis();
                wait();
                waitTime += System.currentTimeMillis() - s;
                waitCnt++;
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                break;
            }
            value = map.remove(key);
        }
        return value;
    }

    public synchronized V get(long key, long timeout) {
        V value = map.remove(key);
        long timeto = System.currentTimeMillis() + timeout;
        long time = timeout;
        while (value == null) {
            if (time > 0) {
                try {
                    long s = System.currentTimeMillis();
                    // Waits in slices of a tenth of the timeout, at least 10 ms, capped by the
                    // time left. A timeout of 50 gives 10 ms slices and 2000 gives 200 ms slices,
                    // so the key is rechecked even without a notify.
                    wait(Math.min(time, timeout / 10 < 10 ? 10 : timeout / 10));
                    waitTime += System.currentTimeMillis() - s;
                    waitCnt++;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            time = timeto - System.currentTimeMillis();
            value = map.remove(key);
            if (time <= 0) {
                break;
            }
        }
        return value;
    }

    // NON-BLOCKING
    // capacity 만큼 있을 경우에도 넣고 return false
    public synchronized boolean putForce(long key, V value) {
        // Over capacity the value is still stored and false is returned, but maxPeak is not
        // updated on this path.
        if (capacity > 0 && map.size() >= capacity) {
            map.put(key, value);
            notifyAll();
            return false;
        }
        map.put(key, value);
        maxPeak = Math.max(maxPeak, map.size());
        notifyAll();
        return true;
    }

    // NON-BLOCKING
    // capacity 만큼 있을 경우는 넣지 않고 return false
    public synchronized boolean put(long key, V value) {
        if (capacity > 0 && map.size() >= capacity) {
            // The value is rejected; notify wakes one waiting thread so a consumer can take
            // entries.
            notify();
            return false;
        }
        map.put(key, value);
        maxPeak = Math.max(maxPeak, map.size());
        notifyAll();
        return true;
    }

    public int size() {
        return map.size();
    }

    public int getMaxPeak() {
        return maxPeak;
    }

    public int getWaitCnt() {
        return waitCnt;
    }

    public long getWaitTime() {
        return waitTime;
    }

    /**
     * Synchronized so the three counters clear together with respect to waits and puts.
     */
    public synchronized void resetCount() {
        waitTime = 0;
        waitCnt = 0;
        maxPeak = 0;
    }

    public synchronized void close() {
        ALIVE = false;
        notifyAll();
    }
}
