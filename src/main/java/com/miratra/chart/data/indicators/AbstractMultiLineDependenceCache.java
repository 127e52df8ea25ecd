package com.miratra.chart.data.indicators;

import com.miratra.chart.data.AbstractDependenceCache;

/**
 * Base class for caches that hold several lines. Each line is read by index.
 */
public abstract class AbstractMultiLineDependenceCache extends AbstractDependenceCache {
    public AbstractMultiLineDependenceCache() {
    }

    /**
     * When read as a single-line cache, this returns line 0.
     */
    public double getValue(int i) {
        return getValue(0, i);
    }

    public abstract double getValue(int line, int i);
}
