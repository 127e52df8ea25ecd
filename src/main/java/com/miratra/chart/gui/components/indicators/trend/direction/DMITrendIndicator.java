/*
 * Draws the Directional Movement Index as three lines, +DI, -DI and ADX, all computed from the
 * parent's high, low and close prices. DmTrDependenceCache compares each bar with the one before
 * it to get +DM, -DM and the true range. Two moving-average caches smooth 100·DM/TR into +DI and
 * -DI. ADXDependenceCache turns these into DX and smooths the result. Only the +DI moving-average
 * settings appear in the configuration dialog and in the saved XML, and they are copied to the -DI
 * average after each change or read.
 */
package com.miratra.chart.gui.components.indicators.trend.direction;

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
import com.miratra.chart.data.indicators.calculators.AbstractMACalculator;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.core.ChartControllerManager;

import java.awt.Color;

import org.w3c.dom.Element;

/**
 * Trend Indicator Direction Index
 *
 */
public class DMITrendIndicator extends AbstractChartTrendIndicator {

    public static final String OBJECT_ID = "TrendIndicator.DMI";
    public static final int ASSIGN_TYPE = 1;
    public static final String GROUP = "TrendDirection";
    private static final String ADX_LABEL = "ADX";

    /**
     * Field initializers run after super(chartComponent), so chartComponent is already set when
     * these lines are built.
     */
    protected SimpleTrendIndicator plusDiLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), new Color(0, 150, 0));
    protected SimpleTrendIndicator minusDiLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Info"), Color.red);
    /**
     * Built through an overridable factory, so subclasses can supply a different line type for
     * ADX.
     */
    protected SimpleTrendIndicator adxLine = createTrendIndicator(getObjectId(ADX_LABEL), Color.orange);

    protected ADXDependenceCache adxCache = new ADXDependenceCache();

    public DMITrendIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        super(chartComponent);
        setParent(parent);
        chartComponent.addTrendObject(this);
        chartComponent.setCenterPoint(0.0);

        ChartObjectDescriptor[] trendRenderers = ChartControllerManager.getTrendRenderers(17);
        plusDiLine.setSupportedRenderers(trendRenderers);
        minusDiLine.setSupportedRenderers(trendRenderers);
        adxLine.setSupportedRenderers(trendRenderers);

        // Each line reads from its own stage: +DI and -DI from their moving averages, and ADX from
        // the combined cache.
        plusDiLine.setParentCache(adxCache.plusDiMA);
        minusDiLine.setParentCache(adxCache.minusDiMA);
        adxLine.setParentCache(adxCache);

        // +DI and -DI do not save their own caches; write stores the shared moving-average
        // settings once, through the +DI line's cache.
        plusDiLine.setSaveDataCache(false);
        minusDiLine.setSaveDataCache(false);

        plusDiLine.setParentProtected(true);
        minusDiLine.setParentProtected(true);
        adxLine.setParentProtected(true);

        chartComponent.setVerticalScaleName("%");
    }

    protected SimpleTrendIndicator createTrendIndicator(String id, Color color) throws UnsupportedPaintObjectException {
        return new SimpleTrendIndicator(chartComponent, this, id, color);
    }

    @Override
    protected AbstractSignalContainer getSignals() {
        return null;
    }

    @Override
    public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        ChartMultiPaintObject result = super.setParent(parent);
        if (result != null) {
            // A parent is only wired in if its cache is a ChartTickCache, which
            // DmTrDependenceCache casts to when reading bars. A null parent clears the cache.
            ChartDataCache parentCache = ((ChartTrendObject) result).getDataCache();
            if (parentCache instanceof ChartTickCache) {
                setParentCache(parentCache);
            }
        } else {
            setParentCache(null);
        }
        return result;
    }

    @Override
    public void setParentCache(ChartDataCache cache) {
        adxCache.setParentCache(cache);
    }

    @Override
    public void correctRangeExtrems(ChartComponent chartComponent, long firstTime, long lastTime, double[] extrems) {
        super.correctRangeExtrems(chartComponent, firstTime, lastTime, extrems);
    }

    @Override
    public String getName(boolean isShort) {
        Object[] postfixes = getParameters(isShort);
        return super.getName(isShort) + parametersAsString(postfixes);
    }

    public Object[] getParameters(boolean isShort) {
        // The -DI average describes the settings of both averages, since its calculator is copied
        // from +DI.
        return new Object[]{adxCache.minusDiMA.getParametersString(isShort, true)};
    }

    @Override
    public boolean updateConfigurationParameters(ConfigurationParameters params) {
        boolean result = super.updateConfigurationParameters(params);
        if (result) {
            // The moving-average fields of the +DI cache are added only when the base class
            // reports that it added its own parameters.
            adxCache.plusDiMA.updateConfigurationParameters(params);
        }
        plusDiLine.updateConfigurationParameters(params);
        minusDiLine.updateConfigurationParameters(params);
        adxLine.updateConfigurationParameters(params);
        // The -DI calculator and period fields are removed, so the user edits a single set of
        // average settings.
        params.removeParameter(adxCache.minusDiMA, "Calculator");
        params.removeParameter(adxCache.minusDiMA, AbstractMACalculator.getObjectBasedId(adxCache.minusDiMA, "Period"));
        return result;
    }

    @Override
    public boolean acceptConfigurationParameters(ConfigurationParameters params) {
        boolean result = super.acceptConfigurationParameters(params)
                | plusDiLine.acceptConfigurationParameters(params)
                | minusDiLine.acceptConfigurationParameters(params);
        // Copies the +DI settings to -DI after they have been applied, so both directional lines
        // stay smoothed the same way.
        adxCache.minusDiMA.copyCalculatorFrom(adxCache.plusDiMA);
        return result | adxLine.acceptConfigurationParameters(params);
    }

    @Override
    public void read(Element element, int version) {
        super.read(element, version);
        // Reads the shared average settings into the +DI cache, copies them to -DI, and fires an
        // event to recalculate everything.
        plusDiLine.getDataCache().read(element, version);
        adxCache.minusDiMA.copyCalculatorFrom(adxCache.plusDiMA);
        adxCache.fireDependenceEvent();
    }

    @Override
    public Element write(Element element, int version) {
        element = super.write(element, version);
        plusDiLine.getDataCache().write(element, version);
        return element;
    }

    /**
     * Chain: price cache → DmTrDependenceCache → +DI and -DI averages → DX (getParentValue) →
     * moving average of DX, which gives the ADX line. Its own period is fixed at 1 unless
     * canChangePeriod is set.
     */
    protected static class ADXDependenceCache extends MADependenceCache {

        DmTrDependenceCache dmTrDataCache = new DmTrDependenceCache();
        protected boolean canChangePeriod = false;

        MADependenceCache plusDiMA = new MADependenceCache() {
            @Override
            public double getParentValue(int pos) {
                double trVal = ADXDependenceCache.this.dmTrDataCache.getValue(pos);
                // For example, +DM 2 with TR 4 gives 50. A true range of 0 gives 0 rather than
                // dividing by zero.
                return (trVal == 0) ? 0 : 100.0 * ADXDependenceCache.this.dmTrDataCache.getPlusDMValue(pos) / trVal;
            };
        };
        MADependenceCache minusDiMA = new MADependenceCache() {
            @Override
            public double getParentValue(int pos) {
                double trVal = ADXDependenceCache.this.dmTrDataCache.getValue(pos);
                return (trVal == 0) ? 0 : 100.0 * ADXDependenceCache.this.dmTrDataCache.getMinusDMValue(pos) / trVal;
            };
        };

        protected ADXDependenceCache() {
            plusDiMA.setParentCache(dmTrDataCache);
            minusDiMA.setParentCache(dmTrDataCache);

            plusDiMA.setPeriod(13);
            minusDiMA.setPeriod(13);

            // Changes in either directional average notify this cache so that ADX is recalculated.
            plusDiMA.addDataChangeListener(this);
            minusDiMA.addDataChangeListener(this);

            // minusDiMA is only the formal parent; getParentValue reads both averages directly.
            super.setParentCache(minusDiMA);

            setPeriod(1);
        }

        @Override
        public boolean acceptConfigurationParameters(ConfigurationParameters params) {
            // While canChangePeriod is false, the ADX average neither adds nor accepts dialog
            // parameters.
            return canChangePeriod ? super.acceptConfigurationParameters(params) : false;
        }

        @Override
        public void read(Element parent, int version) {
            super.read(parent, version);
            minusDiMA.copyCalculatorFrom(plusDiMA);
        }

        @Override
        public boolean updateConfigurationParameters(ConfigurationParameters params) {
            return canChangePeriod ? super.updateConfigurationParameters(params) : false;
        }

        @Override
        public synchronized void setParentCache(ChartDataCache cache) {
            // The price cache goes to the start of the chain, and the event recalculates all the
            // stages that depend on it.
            dmTrDataCache.setParentCache(cache);
            fireDependenceEvent();
        }

        @Override
        public double getParentValue(int pos) {
            double sum = plusDiMA.getValue(pos) + minusDiMA.getValue(pos);
            // DX: for example, +DI 30 and -DI 10 give 100 * 20 / 40 = 50. A sum of 0 gives 0.
            return (sum == 0) ? 0 : 100.0 * Math.abs(plusDiMA.getValue(pos) - minusDiMA.getValue(pos)) / sum;
        }
    }

    /**
     * Works on pairs of bars: index pos is the earlier bar and pos + 1 the later one, so it has
     * one value fewer than the parent.
     */
    protected static class DmTrDependenceCache extends AbstractDependenceCache {

        protected DmTrDependenceCache() {
            setOffset(1);
        }

        @Override
        public int size() {
            return parentSize() - getOffset();
        }

        public double getPlusDMValue(int pos) {
            ChartDataHistoricTick laterBar = ((ChartTickCache) parentCache).get(pos + offset);
            ChartDataHistoricTick earlierBar = ((ChartTickCache) parentCache).get(pos);
            double plusDM = laterBar.getHighPrice() - earlierBar.getHighPrice();
            // +DM is the rise in the high. It stays only if positive and strictly greater than the
            // fall in the low. For example, highs 10 → 12 and lows 9 → 8.5 give +DM 2. A tie
            // between the two moves makes it 0.
            if (plusDM <= 0 || plusDM <= (earlierBar.getLowPrice() - laterBar.getLowPrice())) {
                plusDM = 0;
            }
            return plusDM;
        }

        public double getMinusDMValue(int pos) {
            ChartDataHistoricTick laterBar = ((ChartTickCache) parentCache).get(pos + offset);
            ChartDataHistoricTick earlierBar = ((ChartTickCache) parentCache).get(pos);
            double minusDM = earlierBar.getLowPrice() - laterBar.getLowPrice();
            // -DM is the fall in the low. It is dropped if it is not positive or if the rise in
            // the high is at least as large, so on a tie both DM values are 0.
            if (minusDM <= 0 || (laterBar.getHighPrice() - earlierBar.getHighPrice()) >= minusDM) {
                minusDM = 0;
            }
            return minusDM;
        }

        @Override
        public double getValue(int pos) {
            ChartDataHistoricTick laterBar = ((ChartTickCache) parentCache).get(pos + offset);
            ChartDataHistoricTick earlierBar = ((ChartTickCache) parentCache).get(pos);

            // True range: the largest of the later bar's span and its distances from the earlier
            // close. For example, high 12, low 8.5 and earlier close 9.5 give max(3.5, 2.5, 1) =
            // 3.5.
            return Math.max(laterBar.getHighPrice() - laterBar.getLowPrice(),
                    Math.max(Math.abs(earlierBar.getClosePrice() - laterBar.getHighPrice()),
                    Math.abs(earlierBar.getClosePrice() - laterBar.getLowPrice())));
        }
    }
}
