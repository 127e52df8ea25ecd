/*
 * Computes the DeMarker oscillator from tick highs and lows and shows it as a smoothed line on a
 * fixed 0 to 1 scale. DeMarkerCache averages the per-bar high gains and low drops, then divides
 * the high average by the sum of both. MASmoothCache smooths that ratio and feeds the purple
 * signal line. setParent passes the parent's tick cache into both averages. A pair of horizontal
 * lines at 0.3 and 0.7 holds the signal container that watches the signal line, and the averaging
 * settings are configured and persisted through maxValues alone.
 */
package com.miratra.chart.gui.components.indicators.trend.flow;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractDependenceCache;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.data.indicators.MASmoothCache;
import com.miratra.chart.data.indicators.calculators.AbstractMACalculator;
import com.miratra.chart.data.indicators.calculators.SMACalculator;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.indicators.line.DoubleHorizontalLineIndicator;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.signals.LinesAndTrendSignalContainer;
import com.miratra.chart.gui.core.ChartControllerManager;

import java.awt.Color;

import org.w3c.dom.Element;

/**
 * DeMarker
 */
public class DeMarkerIndicator extends AbstractChartTrendIndicator {
    public static final String OBJECT_ID = "TrendIndicator.DeMarker";
    public static final int ASSIGN_TYPE = 1;

    public DeMarkerIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        super(chartComponent);
        setParent(parent);
        // The signal line draws the smoothed ratio from smoothCache, not the raw DeMarkerCache
        // values.
        signalLine.setParentCache(smoothCache);
        // Gives each of the two horizontal lines the range 0 to 1, matching the bounds of the
        // oscillator.
        doubleLine.setRanges(new double[][]{{0.0D, 1.0D}, {0.0D, 1.0D}});
        chartComponent.addTrendObject(this);
        // 0.5 is the midpoint of the 0 to 1 output.
        chartComponent.setCenterPoint(0.5D);
        LinesAndTrendSignalContainer signals = doubleLine.getSignals();
        signals.setTrendObject(signalLine);
        signals.setInverse(true);
        signals.setVisible(true);
        signals.setOneSignalVisible(false);
        signals.setHeaderPainted(true);

        ChartObjectDescriptor descriptors[] = ChartControllerManager.getTrendRenderers(21);
        signalLine.setSupportedRenderers(descriptors);
        doubleLine.setParentProtected(true);
        signalLine.setParentProtected(true);
        // Default period of 14 bars; minValues reads its period from maxValues, so this one call
        // sets both averages.
        signalLineCache.maxValues.setPeriod(14);
    }

    SimpleTrendIndicator signalLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), new Color(127, 0, 127));
    DoubleHorizontalLineIndicator doubleLine = new DoubleHorizontalLineIndicator(chartComponent, this, getObjectId("Range"), Color.blue, 0.3D, 0.7D);
    DeMarkerCache signalLineCache = new DeMarkerCache();
    MASmoothCache smoothCache = new MASmoothCache(signalLineCache);

    protected AbstractSignalContainer getSignals() {
        return doubleLine.getSignals();
    }

    /**
     * Only a ChartTickCache parent is wired in, because the averages cast their parent to
     * ChartTickCache to read highs and lows. Any other kind of cache leaves the previous source in
     * place, while a null parent detaches it.
     */
    public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        ChartMultiPaintObject actual = super.setParent(parent);
        if (actual != null) {
            ChartDataCache cache = ((ChartTrendObject) actual).getDataCache();
            if (cache instanceof ChartTickCache)
                setParentCache(cache);
        } else
            setParentCache(null);
        return actual;
    }

    public void setParentCache(ChartDataCache cache) {
        signalLineCache.setParentCache(cache);
    }

    public void correctRangeExtrems(ChartComponent chartComponent, long stamp1, long stamp2, double extrems[]) {
        // Widens the value range to include at least 0 to 1, so the whole scale and both level
        // lines stay visible even when the data stays, say, between 0.4 and 0.6.
        extrems[0] = Math.min(extrems[0], 0.0D);
        extrems[1] = Math.max(extrems[1], 1.0D);
        super.correctRangeExtrems(chartComponent, stamp1, stamp2, extrems);
    }

    public String getName(boolean full) {
        return super.getName(full) + parametersAsString(new String[]
                {
                        signalLineCache.maxValues.getParametersString(full, true), smoothCache.getName(true, true)
                }

        );
    }

    /**
     * Only maxValues is configured, since minValues takes its calculator, period, offset and
     * parameters from it.
     */
    public boolean updateConfigurationParameters(ConfigurationParameters config) {
        signalLineCache.maxValues.updateConfigurationParameters(config);
        signalLine.updateConfigurationParameters(config);
        doubleLine.updateConfigurationParameters(config);
        return true;
    }

    public boolean acceptConfigurationParameters(ConfigurationParameters config) {
        // The non-short-circuit | makes every part accept its parameters even after an earlier
        // part reports a change.
        return signalLine.acceptConfigurationParameters(config) | signalLineCache.maxValues.acceptConfigurationParameters(config) | doubleLine.acceptConfigurationParameters(config);
    }

    public Element write(Element parent, int assignType) {
        Element ret = super.write(parent, assignType);
        // Persists the shared averaging settings; minValues needs none of its own because it
        // delegates to maxValues.
        signalLineCache.maxValues.write(ret, assignType);
        return ret;
    }

    public void read(Element parent, int assignType) {
        super.read(parent, assignType);
        signalLineCache.maxValues.read(parent, assignType);
    }

    /**
     * Ratio cache whose value at an index is avg(high gains) / (avg(high gains) + avg(low drops)).
     * Its inherited parent is maxValues, and the constructor also registers it as a listener on
     * minValues, so it reacts to changes in both.
     */
    protected static class DeMarkerCache extends AbstractDependenceCache {
        public DeMarkerCache() {
            super.setParentCache(maxValues);
            minValues.addDataChangeListener(this);
        }

        /**
         * Overridden so the tick source goes to both averages, rather than replacing maxValues as
         * this cache's own parent.
         */
        public synchronized void setParentCache(ChartDataCache parent) {
            maxValues.setParentCache(parent);
            minValues.setParentCache(parent);
        }

        public double getValue(int index) {
            double val = maxValues.getValue(index) + minValues.getValue(index);
            // Example: averages of 0.6 and 0.2 give 0.6 / 0.8 = 0.75. When both are 0 (no higher
            // highs or lower lows in the period), the result is 1.0 instead of a division by zero.
            return val != 0.0D ? maxValues.getValue(index) / val : 1.0D;
        }

        public int size() {
            // Both averages share the same parent and period, so the size of maxValues stands for
            // both.
            return maxValues.size();
        }

        MADependenceCache maxValues = new MADependenceCache(SMACalculator.class) {
            public double getParentValue(int index) {
                // Index 0 has no previous tick, so it contributes 0.
                if (index > 0) {
                    ChartDataHistoricTick tick = ((ChartTickCache) getParentCache()).get(index);
                    ChartDataHistoricTick prevTick = ((ChartTickCache) getParentCache()).get(index - 1);
                    // A high of 105 after 102 contributes 3; a high equal to or below the previous
                    // one contributes 0.
                    if (tick.getHighPrice() > prevTick.getHighPrice())
                        return tick.getHighPrice() - prevTick.getHighPrice();
                }
                return 0.0D;
            }

            public void setValue(int index, double value) {
                // Stored averages are kept non-negative.
                super.setValue(index, Math.abs(value));
            }
        };
        MADependenceCache minValues = new MADependenceCache() {
            public double getParentValue(int index) {
                if (index > 0) {
                    ChartDataHistoricTick tick = ((ChartTickCache) getParentCache()).get(index);
                    ChartDataHistoricTick prevTick = ((ChartTickCache) getParentCache()).get(index - 1);
                    // A low of 98 after 100 contributes 2; a low equal to or above the previous
                    // one contributes 0.
                    if (prevTick.getLowPrice() > tick.getLowPrice())
                        return prevTick.getLowPrice() - tick.getLowPrice();
                }
                return 0.0D;
            }

            public void setValue(int index, double value) {
                super.setValue(index, Math.abs(value));
            }

            // Delegating the calculator, offset, period and parameters to maxValues keeps both
            // averages on identical settings, so the ratio compares like with like.
            public AbstractMACalculator getCalculator() {
                return ((DeMarkerIndicator.DeMarkerCache.this.maxValues).getCalculator());
            }

            public int getOffset() {
                return DeMarkerIndicator.DeMarkerCache.this.maxValues.getOffset();
            }

            public int getPeriod() {
                return (DeMarkerIndicator.DeMarkerCache.this == null) ? 1 : (DeMarkerIndicator.DeMarkerCache.this.maxValues.getPeriod());
            }

            public synchronized Object getParameter(Object key) {
                return (DeMarkerIndicator.DeMarkerCache.this == null) ? null : DeMarkerIndicator.DeMarkerCache.this.maxValues.getParameter(key);
            }
        };
    }
}
