/*
 * Wraps GuardedList so queue changes are reported to the PerfMonitor singleton under one type
 * code: successful puts and every putForce report true, and gets that return an element report
 * false. Call setType before use, since the code starts at -1.
 */
package zodiac.util;

import zodiac.monitor.PerfMonitor;

public class GuardedList4M<V> extends GuardedList<V> {

    private int type = -1;

    public GuardedList4M(int capacity) {
        super(capacity);
    }

    public void setType(int type) {
        this.type = type;
    }

    public synchronized V get() {
        // A null result means nothing was taken, so it is not counted.
        V r = super.get();
        if (r != null) {
            PerfMonitor.getInstance().setQCount(type, false);
        }
        return r;
    }

    public synchronized V get(long timeout) {
        V r = super.get(timeout);
        if (r != null) {
            PerfMonitor.getInstance().setQCount(type, false);
        }
        return r;
    }

    public synchronized boolean putForce(V value) {
        // Reported before the insert, whatever putForce then returns.
        PerfMonitor.getInstance().setQCount(type, true);
        return super.putForce(value);
    }

    public synchronized boolean put(V value) {
        boolean result = super.put(value);
        if (result) {
            PerfMonitor.getInstance().setQCount(type, true);
        }
        return result;
    }
}
