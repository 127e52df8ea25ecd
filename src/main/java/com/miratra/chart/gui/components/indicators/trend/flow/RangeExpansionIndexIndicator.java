/*
 * Shows one signal line whose values come from REICache, a cache bound to the parent trend
 * object's data, along with a buy/sell signal container whose first trend is that line. The
 * constructor creates the cache before calling setParent, because the overridden setParent
 * forwards the parent's data cache to it. Configuration goes straight through to the line and the
 * signal container.
 */
package com.miratra.chart.gui.components.indicators.trend.flow;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.SimpleDependenceCache;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.signals.TwoTrendsSignalContainer;
import com.miratra.chart.gui.core.ChartControllerManager;

import java.awt.Color;

public class RangeExpansionIndexIndicator extends AbstractChartTrendIndicator {

    public static final String OBJECT_ID = "TrendIndicator.RelativeVigorIndex";
    public static final int ASSIGN_TYPE = 1;

    SimpleTrendIndicator signalLine;
    TwoTrendsSignalContainer signals;
    REICache signalCache;

    public RangeExpansionIndexIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        super(chartComponent);
        signalLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), Color.red);
        signals = new TwoTrendsSignalContainer(chartComponent, this, "BuySell");
        signalCache = new REICache();

        // Must follow creation of signalCache, because setParent calls setParentCache, which uses
        // it.
        setParent(parent);

        signalLine.setParentCache(signalCache);
        // The buy/sell signals take the signal line as their first trend.
        signals.setFirstTrendObject(signalLine);
        chartComponent.addTrendObject(this);
        ChartObjectDescriptor[] desc = ChartControllerManager.getTrendRenderers(19);
        signalLine.setSupportedRenderers(desc);
        signalLine.setParentProtected(true);

        signals.setParentProtected(true);
    }

    /**
     * Hands the buy/sell container to the base class.
     */
    protected AbstractSignalContainer getSignals() {
        return signals;
    }

    public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        // Any data cache of the parent is forwarded without a type check, and a null parent
        // unbinds the cache.
        ChartMultiPaintObject res = super.setParent(parent);
        if (res != null) {
            ChartDataCache parentCache = ((ChartTrendObject) res).getDataCache();
            setParentCache(parentCache);
        } else
            setParentCache(null);
        return res;
    }


    public void setParentCache(ChartDataCache parentCache) {
        signalCache.setParentCache(parentCache);
    }

    // ============================
    // Configuration
    // ============================

    /**
     Should initialize self configuration parameters
     */
    public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
        signalLine.updateConfigurationParameters(parameters);
        signals.updateConfigurationParameters(parameters);
        // Returns true whatever the parts report.
        return true;
    }

    public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
        boolean result = false;
        // The |= lets both parts read their parameters and reports a change if either one changed.
        result |= signalLine.acceptConfigurationParameters(parameters);
        result |= signals.acceptConfigurationParameters(parameters);
        return result;
    }

    // ==========================================
    // REI - Range Expansion Index
    // ==========================================
    protected static class REICache extends SimpleDependenceCache implements Configurator {

        public REICache() {}

        protected int calculate(long updateIndex) {
            // no values are computed here; the loop body is empty
            for (int i = 0; i < parentSize(); i++) {
            }
            // Leaves size unchanged and returns it as the result.
            return size;
        }

    } // REICache


}
