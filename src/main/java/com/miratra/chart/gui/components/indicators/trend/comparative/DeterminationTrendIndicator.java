/*
 * Plots the square of the correlation coefficient of two sources, using the base regression
 * indicator for the statistics. The sign of the correlation is therefore dropped from the plotted
 * value.
 */
package com.miratra.chart.gui.components.indicators.trend.comparative;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;

public class DeterminationTrendIndicator extends AbstractRegressionIndicator {

    public static final String OBJECT_ID = "TrendIndicator.Determination";

    public DeterminationTrendIndicator(final ChartComponent chartComponent, final ChartMultiPaintObject parent)
            throws UnsupportedPaintObjectException {
        super(chartComponent, parent);
    }

    @Override
    protected RegressionCache createCache() {
        return new DeterminationCache();
    }

    // --------------------------------------------------------------------------------------------------------------------------------------
    // Correlation statistics
    // --------------------------------------------------------------------------------------------------------------------------------------

    protected class DeterminationCache extends RegressionCache {

        protected DeterminationCache() {
        }

        @Override
        protected double calculateValue(final double cov, final double varX, final double varY, final double xAvr, final double yAvr) {
            double corr;
            // Same guard as the correlation cache: a non-positive variance yields 0. Squaring
            // drops the sign; for example, cov -3, varX 4 and varY 9 give corr -0.5 and a result
            // of 0.25.
            if (varX <= 0.0 || varY <= 0.0) {
                corr = 0.0;
            } else {
                corr = cov / Math.sqrt(varX * varY);
            }
            return corr * corr;
        }
    }

}
