/*
 * Alpha indicator: a regression indicator whose cache uses the price value type. Its cache returns
 * the mean of series one minus the slope times the mean of series two, with the slope being the
 * cross-covariance over the variance of series two. That is the intercept of regressing series one
 * on series two.
 */
package com.miratra.chart.gui.components.indicators.trend.comparative;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;

public class AlphaTrendIndicator extends AbstractRegressionIndicator {
    public static final String OBJECT_ID = "TrendIndicator.Alpha";

    public AlphaTrendIndicator(ChartComponent component, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        super(component, parent);
    }

    protected RegressionCache createCache() {
        return new AlphaCache();
    }

    protected class AlphaCache extends RegressionCache {
        private AlphaCache() {
            // Type 2 selects raw prices in transformValue.
            super(2);
        }
        protected double calculateValue(double crossCovar, double var1, double var2, double curAver1, double curAver2) {
            return curAver1 - crossCovar / var2 * curAver2;
        }
    }
}
