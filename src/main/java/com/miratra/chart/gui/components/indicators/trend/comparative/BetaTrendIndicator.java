package com.miratra.chart.gui.components.indicators.trend.comparative;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;

/**
 * Beta of the two sources over the regression window, built on the statistics RegressionCache
 * supplies.
 */
public class BetaTrendIndicator extends AbstractRegressionIndicator {

    public static final String OBJECT_ID = "TrendIndicator.Beta";

    public BetaTrendIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent)
            throws UnsupportedPaintObjectException {
        super(chartComponent, parent);
    }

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

        @Override
        protected double calculateValue(final double cov, final double varX, final double varY, final double xAvr, final double yAvr) {
            // Only the covariance term is divided by period; varY is used as passed in. Example:
            // cov 12, period 4, varY 1.5 gives 12 / 4 / 1.5 = 2.
            return cov / period / varY;
        }
    }
}
