/*
 * Plots the correlation coefficient of two sources. The base regression indicator supplies the
 * statistics, and CorrelationCache turns them into cov divided by the square root of varX times
 * varY. The vertical range is widened so that 0 is always inside it.
 */
package com.miratra.chart.gui.components.indicators.trend.comparative;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;

public class CorrelationTrendIndicator extends AbstractRegressionIndicator {

    public static final String OBJECT_ID = "TrendIndicator.Correlation";

    public CorrelationTrendIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent)
            throws UnsupportedPaintObjectException {
        super(chartComponent, parent);
    }

    @Override
    protected RegressionCache createCache() {
        return new CorrelationCache();
    }

    /**
     * After the base computes the range, a positive minimum is lowered to 0 and a negative maximum
     * is raised to 0; for example, 0.3..0.9 becomes 0..0.9.
     */
    public void correctRangeExtrems(final ChartComponent cc, final long visibleStartX, final long visibleEndX, final double[] extrems) {
        super.correctRangeExtrems(cc, visibleStartX, visibleEndX, extrems);
        extrems[0] = Math.min(extrems[0], 0.0d);
        extrems[1] = Math.max(extrems[1], 0.0d);
    }

    // --------------------------------------------------------------------------------------------------------------------------------------
    // Correlation statistics
    // --------------------------------------------------------------------------------------------------------------------------------------

    protected class CorrelationCache extends RegressionCache {

        private CorrelationCache() {
            super(2);
        }

        @Override
        protected double calculateValue(final double cov, final double varX, final double varY, final double xAvr, final double yAvr) {
            // A zero or negative variance returns 0 rather than dividing by zero or taking the
            // root of a negative product. Example: cov 6, varX 4 and varY 9 give 6 / sqrt(36) = 1.
            if (varX <= 0.0 || varY <= 0.0)
                return 0.0;
            return cov / Math.sqrt(varX * varY);
        }
    }



}
