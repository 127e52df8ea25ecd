/*
 * Supplies the moving-average machinery of MADependenceCache with a per-tick price range instead
 * of a plain value, so the configured calculator averages these ranges.
 */
package com.miratra.chart.data.indicators;

import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.miratra.chart.gui.core.ChartMath;

public class ATRCache extends MADependenceCache {
    public ATRCache() {
        super();
    }

    public double getParentValue(int i) {
        ChartTickCache ticks = (ChartTickCache) parentCache;
        ChartDataHistoricTick tick = ticks.get(i);
        double a = tick.getHighPrice() - tick.getLowPrice();
        // The first tick has no predecessor, so its range stays high minus low.
        if (i > 0) {
            // Later ticks pass high minus low and the gaps from the previous tick's value to this
            // high and low to ChartMath.max.
            a = ChartMath.max(a, Math.abs(tick.getHighPrice() - ticks.getValue(i - 1)), Math.abs(ticks.getValue(i - 1) - tick.getLowPrice()));
        }
        return a;
    }
}
