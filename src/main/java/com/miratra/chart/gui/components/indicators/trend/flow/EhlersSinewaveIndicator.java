/*
 * Builds an indicator with two lines, info and signal, each fed by its own SinewaveCache over the
 * parent object's data, plus a two-trend signal container that compares them. Each SinewaveCache
 * chains three EMA caches of equal period: the outside source feeds the first, the first feeds the
 * second and the second feeds the third. The third EMA is the SinewaveCache's own parent. The info
 * chain uses period 15 and the signal chain period 9. setParent hands the parent's data cache to
 * both chains, and settings are read into and written from the first EMA, then copied to the other
 * two.
 */
package com.miratra.chart.gui.components.indicators.trend.flow;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractDependenceCache;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.data.indicators.calculators.EMACalculator;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.signals.TwoTrendsSignalContainer;
import com.miratra.chart.gui.core.ChartControllerManager;

import java.awt.Color;

import org.w3c.dom.Element;

/**
 * Implements Ehlers Sinewave technical indicator.
 */
public class EhlersSinewaveIndicator extends AbstractChartTrendIndicator {

    public EhlersSinewaveIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        super(chartComponent);
        // Calls the inherited version directly, because the override below sends a cache into both
        // EMA chains instead of making it the indicator's own parent.
        super.setParentCache(infoCache);
        setParent(parent);
        infoLine.setParentCache(infoCache);
        signalLine.setParentCache(signalCache);
        // Signal period 9 and info period 15; setPeriod pushes each value into all three EMAs of
        // its chain.
        signalCache.setPeriod(9);
        infoCache.setPeriod(15);
        // The signal line is the first trend of the container and the info line the second.
        signals.setFirstTrendObject(signalLine);
        signals.setSecondTrendObject(infoLine);
        chartComponent.addTrendObject(this);
        ChartObjectDescriptor descriptors[] = ChartControllerManager.getTrendRenderers(3);
        infoLine.setSupportedRenderers(descriptors);
        signalLine.setSupportedRenderers(descriptors);
        infoLine.setParentProtected(true);
        signalLine.setParentProtected(true);
        signals.setParentProtected(true);
    }

    SimpleTrendIndicator infoLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Info"), new Color(0, 150, 0));
    SimpleTrendIndicator signalLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), Color.red);
    TwoTrendsSignalContainer signals = new TwoTrendsSignalContainer(chartComponent, this, "BuySell");
    SinewaveCache signalCache = new SinewaveCache();
    SinewaveCache infoCache = new SinewaveCache();

    public static final String OBJECT_ID = "TrendIndicator.TRIX";
    public static final int ASSIGN_TYPE = 1;

    protected AbstractSignalContainer getSignals() {
        return signals;
    }

    public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        ChartMultiPaintObject actual = super.setParent(parent);
        // Any data cache of the parent is accepted here, and a null parent clears both chains.
        if (actual != null)
            setParentCache(((ChartTrendObject) actual).getDataCache());
        else
            setParentCache(null);
        return actual;
    }

    public void setParentCache(ChartDataCache cache) {
        infoCache.setParentCache(cache);
        signalCache.setParentCache(cache);
    }

    public String getName(boolean full) {
        return super.getName(full) + parametersAsString(new Object[]
                {
                        infoCache.maFirst.getParametersString(full, true), signalCache.maFirst.getParametersString(full, true)
                }

        );
    }

    public boolean updateConfigurationParameters(ConfigurationParameters config) {
        infoLine.updateConfigurationParameters(config);
        signalLine.updateConfigurationParameters(config);
        signals.updateConfigurationParameters(config);
        return true;
    }

    public boolean acceptConfigurationParameters(ConfigurationParameters config) {
        // The | operator keeps every part accepting its parameters even after an earlier part
        // reports a change.
        return infoCache.acceptConfigurationParameters(config) | signalCache.acceptConfigurationParameters(config) | signalLine.acceptConfigurationParameters(config) | infoLine.acceptConfigurationParameters(config) | signals.acceptConfigurationParameters(config);
    }

    protected static class SinewaveCache extends AbstractDependenceCache {
        /**
         * The constructor's setPeriod(period) passes this same value, so it changes nothing. The
         * EMAs get a period only when a different one is set later, as the indicator does with 15
         * and 9.
         */
        int period = 10;

        public SinewaveCache() {
            setPeriod(period);
            maSecond.setParentCache(maFirst);
            maThrid.setParentCache(maSecond);
            super.setParentCache(maThrid);
            setOffset(1);
        }

        public double getValue(int index) {
            return 0.0D;
        }

        public long dataChanged(long stamp) {
            // Six bars fewer than the parent, never below zero: a parent of 4 bars gives size 0,
            // and one of 20 gives 14.
            size = Math.max(0, parentSize() - 6);
            return super.dataChanged(stamp);
        }

        /**
         * Returns true only when the period changes, after applying the new value to all three
         * EMAs.
         */
        public boolean setPeriod(int period) {
            if (this.period != period) {
                this.period = period;
                maFirst.setPeriod(period);
                maSecond.setPeriod(period);
                maThrid.setPeriod(period);
                return true;
            } else {
                return false;
            }
        }

        public int getPeriod() {
            return period;
        }

        MADependenceCache maFirst = new MADependenceCache(EMACalculator.class);
        MADependenceCache maSecond = new MADependenceCache(EMACalculator.class);
        MADependenceCache maThrid = new MADependenceCache(EMACalculator.class);

        /**
         * Only maFirst takes the outside source; maSecond and maThrid stay chained behind it from
         * the constructor.
         */
        public synchronized void setParentCache(ChartDataCache parent) {
            maFirst.setParentCache(parent);
        }

        public boolean updateConfigurationParameters(ConfigurationParameters config) {
            boolean c = super.updateConfigurationParameters(config);
            // maFirst's parameters are added only when the superclass added its own.
            if (c)
                maFirst.updateConfigurationParameters(config);
            return c;
        }

        public boolean acceptConfigurationParameters(ConfigurationParameters config) {
            boolean c = super.acceptConfigurationParameters(config) | maFirst.acceptConfigurationParameters(config);
            // After accepting, the second and third EMAs copy maFirst's calculator so the whole
            // chain stays uniform; read does the same after loading.
            maSecond.copyCalculatorFrom(maFirst);
            maThrid.copyCalculatorFrom(maFirst);
            return c;
        }

        public void read(Element parent, int assignType) {
            super.read(parent, assignType);
            maFirst.read(parent, assignType);
            maSecond.copyCalculatorFrom(maFirst);
            maThrid.copyCalculatorFrom(maFirst);
        }

        public Element write(Element parent, int assignType) {
            Element ret = super.write(parent, assignType);
            // Only maFirst is written, since the other two EMAs take its calculator again on read.
            maFirst.write(ret, assignType);
            return ret;
        }
    }
}
