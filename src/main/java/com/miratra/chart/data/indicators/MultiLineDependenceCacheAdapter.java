/*
 * Exposes one line of a multi-line cache as an ordinary single-value cache by forwarding getValue
 * with a fixed line index; the parent must be an AbstractMultiLineDependenceCache for that cast.
 */
package com.miratra.chart.data.indicators;

import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.miratra.chart.data.AbstractDependenceCache;

public class MultiLineDependenceCacheAdapter extends AbstractDependenceCache {
    private int lineIndex;

    public MultiLineDependenceCacheAdapter(ChartDataCache parentCache, int lineIndex) {
        this.lineIndex = lineIndex;
        setParentCache(parentCache);
    }

    public double getValue(int i) {
        return ((AbstractMultiLineDependenceCache) parentCache).getValue(lineIndex, i);
    }
}
