/*
 * Plots the covariance of two sources using the base regression indicator. Its cache divides the
 * cov value it is given by period, the same period used for every point.
 */
package com.miratra.chart.gui.components.indicators.trend.comparative;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;

public class CovarianceTrendIndicator extends AbstractRegressionIndicator {

    public static final String OBJECT_ID = "TrendIndicator.Covariance";

    public CovarianceTrendIndicator(final ChartComponent chartComponent, final ChartMultiPaintObject parent)
            throws UnsupportedPaintObjectException {
        super(chartComponent, parent);
    }

    @Override
    protected RegressionCache createCache() {
        return new CovarianceCache();
    }

    // --------------------------------------------------------------------------------------------------------------------------------------
    // Correlation statistics
    // --------------------------------------------------------------------------------------------------------------------------------------

    protected class CovarianceCache extends RegressionCache {

        private CovarianceCache() {
            super(2);
        }

        @Override
        protected double calculateValue(final double cov, final double varX, final double varY, final double xAvr, final double yAvr) {
            // Example: cov 30 with period 10 gives 3. A zero period gives Infinity, or NaN when
            // cov is also 0, under Java double division.
            return cov / period;
        }
    }
}
