/*
 * Plots a beta line on top of the regression machinery inherited from AbstractRegressionIndicator.
 * The indicator itself only supplies a cache, and that cache turns the statistics it is handed
 * into one value by dividing cov by varY.
 */
package com.miratra.chart.gui.components.indicators.trend.comparative;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;

public class BetaTrendIndicator extends AbstractRegressionIndicator {

    public static final String OBJECT_ID = "TrendIndicator.Beta";

    public BetaTrendIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent)
            throws UnsupportedPaintObjectException {
        super(chartComponent, parent);
    }

    /**
     * Overrides the base factory, so the regression statistics of this indicator are turned into
     * values by BetaCache rather than by another cache.
     */
    @Override
    protected RegressionCache createCache() {
        return new BetaCache();
    }

    // ------------------------------------------------------------------------------------------------------------------
    // Correlation statistics
    // --------------------------------------------------------------------------------------------------------------------------------------

    protected class BetaCache extends RegressionCache {

        protected BetaCache() {
        }

        /**
         * There is no variance guard here: a varY of 0 yields Infinity, or NaN when cov is also 0,
         * under Java double division.
         */
        @Override
        protected double calculateValue(final double cov, final double varX, final double varY, final double xAvr, final double yAvr) {
            // Covariance over variance of the second source; the divisors cancel. Example: cov 12,
            // varY 6 gives 2.
            return cov / varY;
        }
    }
}
