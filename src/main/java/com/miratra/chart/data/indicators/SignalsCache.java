/*
 * Holds chart signals by index and cancels Alarm signals when they are replaced or removed.
 */
package com.miratra.chart.data.indicators;

import com.cortalconsors.service.gui.ichart.Alarm;
import com.cortalconsors.service.gui.ichart.ChartSignal;
import com.miratra.chart.data.ElementsCache;

public class SignalsCache<T extends ChartSignal> extends ElementsCache<T> {
    public SignalsCache() {
    }

    /**
     * Indexes at or past size give null, and set ignores them, so neither method grows the cache.
     */
    public T get(int i) {
        return i < size() ? getElement(i) : null;
    }

    public void set(int i, T signal) {
        if (i < size()) {
            super.setElement(i, signal);
        }
    }

    /**
     * Only an alarm in state 1 is cancelled before being replaced.
     */
    public T replace(int i, T signal) {
        ChartSignal s = get(i);
        if (s instanceof Alarm) {
            Alarm a = (Alarm) s;
            if (a.getAlarmState() == 1) {
                a.cancel();
            }
        }
        set(i, signal);
        return signal;
    }

    /**
     * For an empty cache this asks for index 0 and so returns null.
     */
    public T getLast() {
        return get(Math.max(0, size() - 1));
    }

    /**
     * A count above size is clamped; alarms from count onward are cancelled before removal.
     */
    public synchronized void clearAfterIndex(int count) {
        count = Math.min(size(), count);
        for (int i = count; i < size(); i++) {
            ChartSignal signal = get(i);
            if (signal instanceof Alarm) {
                ((Alarm) signal).cancel();
            }
        }
        super.clearAfterIndex(count);
    }

    /**
     * Cancels alarms below count without removing them; count is clamped to 0..size.
     */
    public synchronized void cancelBeforeIndex(int count) {
        count = Math.max(0, Math.min(size(), count));
        for (int i = 0; i < count; i++) {
            ChartSignal signal = get(i);
            if (signal instanceof Alarm) {
                ((Alarm) signal).cancel();
            }
        }
    }

    /**
     * Counts below 1 do nothing; removing every element goes straight to clear().
     */
    public synchronized void clearBeforeIndex(int count) {
        if (count < 1) {
            return;
        }
        count = Math.max(0, Math.min(size(), count));
        if (size() == count) {
            clear();
        } else {
            cancelBeforeIndex(count);
            super.clearBeforeIndex(count);
        }
    }
}
