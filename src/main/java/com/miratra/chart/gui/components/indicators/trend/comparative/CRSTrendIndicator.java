/*
 * Charts the row-by-row ratio of a first data source to a second, with a red signal line that
 * reads from the same CRSCache. The constructor builds the signal line, creates the cache,
 * attaches the parent, points the signal line at the cache, registers this object as a trend
 * object and centres the chart at 0. setParentsCache hands both source caches to crsCache, whose
 * calculate fills one ratio per data row. Configuration updates reach both the base and the signal
 * line, while acceptance is decided by the signal line alone.
 */
package com.miratra.chart.gui.components.indicators.trend.comparative;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.DataHolder;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.core.ChartControllerManager;

import java.awt.Color;

public class CRSTrendIndicator extends AbstractCompareChartTrendIndicator {
    public static final String OBJECT_ID = "TrendIndicator.CRS";

    public static final int ASSIGN_TYPE = 1;

    public static final String GROUP = "Compare";

    // sources parameters
    SimpleTrendIndicator signalLine;
    // calculated data
    CRSCache crsCache;

    public CRSTrendIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent)
            throws UnsupportedPaintObjectException {
        // Uses the base constructor without a parent; setParent is called further down, once the
        // signal line and the cache exist.
        super(chartComponent);
        signalLine = new SimpleTrendIndicator(
                chartComponent,
                this,
                getObjectId("Signal"),
                Color.red);

        crsCache = new CRSCache();

        this.setParent(parent);

        signalLine.setParentCache(crsCache);

        chartComponent.addTrendObject(this);

        chartComponent.setCenterPoint(0.0d);

        // The signal line may only use the renderers that ChartControllerManager returns for code
        // 23.
        ChartObjectDescriptor[] renderers = ChartControllerManager.getTrendRenderers(23);
        signalLine.setSupportedRenderers(renderers);

        signalLine.setParentProtected(true);
    }

    /**
     * Only delegates; unlike the correlation indicator, it does not force 0 into the range.
     */
    public void correctRangeExtrems(final ChartComponent cc, final long visibleStartX, final long visibleEndX, final double[] extrems) {
        super.correctRangeExtrems(cc, visibleStartX, visibleEndX, extrems);
    }

    public void setParentsCache(final ChartDataCache parentACache, final ChartDataCache parentBCache) {
        crsCache.setParentsCache(parentACache, parentBCache);
    }

    /**
     * Returns the base result only; the result of the signal line's update is discarded.
     */
    public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
        boolean updated = super.updateConfigurationParameters(parameters);
        signalLine.updateConfigurationParameters(parameters);
        return updated;
    }

    /**
     * The base class's accept method is not called, so the signal line's parameters alone decide
     * the result.
     */
    public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
        return signalLine.acceptConfigurationParameters(parameters);
    }

    public String getName(boolean withParameters) {
        String name = super.getName(withParameters);
        // Both parents are needed; if either is null, the name carries no source names. Otherwise
        // the two parent names are appended through parametersAsString.
        if (parent != null && parentTwo != null) {
            Object params[] = {
                              parent.getName(withParameters),
                              parentTwo.getName(withParameters)
            };
            name = name + parametersAsString(params);
        }
        return name;
    }

    protected class CRSCache extends AbstractCompareCache {

        protected CRSCache() {
            super();
        }

        protected int calculate(final DataHolder dataHolder, final int fromOffset, final long first) {
            // Number of parent entries at or after fromOffset; a value of 0 or less skips the
            // calculation and is returned as is.
            int lastOffset = parentCache.size() - fromOffset;

            if (lastOffset > 0) {
                check(lastOffset, false);
                setOffset(fromOffset);
                // The loop covers every dataHolder row rather than lastOffset rows, so
                // calculatedValues must have room for dataHolder.size() values. Example: 50 and 25
                // in columns 0 and 1 store 2.0.
                for (int i = 0; i < dataHolder.size(); i++) {
                    // ratio of the first to the second source, 1 when the second is zero
                    calculatedValues[i] = dataHolder.getData(i, 1) == 0 ?
                                          1 :
                                          dataHolder.getData(i, 0) / dataHolder.getData(i, 1);
                }
            }
            return lastOffset;
        }
    }
}
