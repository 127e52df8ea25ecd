/*
 * Computes a price oscillator as the difference between a short (period 7) and a long (period 65)
 * simple moving average of the parent trend object's tick data, smooths it, and draws it as a
 * signal line against a horizontal reference line. Data flows from the parent's ChartTickCache
 * through setParent and setParentCache into both averages, then into PriceOscillatorCache, then
 * into smoothCache, and finally into signalLine. The horizontal line's signal container compares
 * the reference value with signalLine. Accepting configuration changes fires a dependence event on
 * the oscillator cache so that the chain is recalculated.
 */
package com.miratra.chart.gui.components.indicators.trend.oscillator;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractMappedDependenceCache;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.data.indicators.MASmoothCache;
import com.miratra.chart.data.indicators.calculators.SMACalculator;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.indicators.line.HorizontalLineIndicator;
import com.miratra.chart.gui.components.renderers.MountainsTrendRenderer;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.signals.LinesAndTrendSignalContainer;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

public class PriceOscillator extends AbstractChartTrendIndicator {

    public static final String OBJECT_ID = "TrendIndicator.PriceOscillator";
    public static final int ASSIGN_TYPE = 1;
    public static final String GROUP = "Oscillator";

    /**
     * Plots the smoothed oscillator; the constructor sets its parent cache to smoothCache.
     */
    SimpleTrendIndicator signalLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), new Color(0x80, 0x00, 0x80));
    /**
     * Setting the reference line's value also moves the chart's center point to that value, so the
     * scale is centered on the level being compared against.
     */
    HorizontalLineIndicator horizontalLine = new HorizontalLineIndicator(chartComponent, this, getObjectId("Range"), Color.blue, 0) {
        public void setValue(int patternID, double value, boolean unitsChanged) {
            super.setValue(patternID, value, unitsChanged);
            chartComponent.setCenterPoint(getValue(patternID));
        }
    };

    /**
     * Chain order: signalLineCache subtracts the averages, and smoothCache smooths that difference
     * for signalLine.
     */
    PriceOscillatorCache signalLineCache = new PriceOscillatorCache();
    MASmoothCache smoothCache = new MASmoothCache(signalLineCache);

    public PriceOscillator(ChartComponent chartComponent, ChartMultiPaintObject parentObject) throws UnsupportedPaintObjectException {
        super(chartComponent);
        signalLine.setParentCache(smoothCache);

        setParent(parentObject);
        chartComponent.addTrendObject(this);
        // The center point is set again to 0 at the end of the constructor, and that later call is
        // the one that remains in effect.
        chartComponent.setCenterPoint(50);

        ChartObjectDescriptor[] trendRenderers = ChartControllerManager.getTrendRenderers(23);
        signalLine.setSupportedRenderers(trendRenderers);
        signalLine.setRenderer(MountainsTrendRenderer.class);

        // The reference line's signals are taken against signalLine with inverse set, and they are
        // shown with a header.
        LinesAndTrendSignalContainer signals = horizontalLine.getSignals();
        signals.setTrendObject(signalLine);
        signals.setInverse(true);
        signals.setVisible(true);
        signals.setOneSignalVisible(false);
        signals.setHeaderPainted(true);

        horizontalLine.setParentProtected(true);
        signalLine.setParentProtected(true);

        chartComponent.setCenterPoint(0);

    }

    /**
     * Returns null, so the signals exist only in horizontalLine's container, which the constructor
     * configures.
     */
    protected AbstractSignalContainer getSignals() {
        return null;
    }

    /**
     * Only a parent whose data cache is a ChartTickCache is wired in; any other cache type leaves
     * the current source unchanged. A null result detaches the averages. A non-null parent that is
     * not a ChartTrendObject fails at the cast.
     */
    public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        ChartMultiPaintObject result = super.setParent(parent);
        if (result != null) {
            ChartDataCache cache = ((ChartTrendObject) result).getDataCache();
            if (cache instanceof ChartTickCache) {
                setParentCache(cache);
            }
        } else {
            setParentCache(null);
        }
        return result;
    }

    /**
     * Feeds the source to both moving averages through signalLineCache, whose own parent stays the
     * long average.
     */
    public void setParentCache(ChartDataCache parentCache) {
        signalLineCache.setParentCache(parentCache);
    }

    /**
     * The name lists the short average's parameters, then the long average's, then the smoothing
     * description.
     */
    public String getName(boolean showParams) {
        return super.getName(showParams) + parametersAsString(new Object[]{
                    signalLineCache.maShort.getParametersString(showParams, false),
                    signalLineCache.maLong.getParametersString(showParams, false),
                    smoothCache.getName(true, true)});
    }

    /**
     * Always returns true, whether or not the children added parameters.
     */
    public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
        signalLine.updateConfigurationParameters(parameters);
        horizontalLine.updateConfigurationParameters(parameters);
        return true;
    }

    public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
        boolean result;
        result = signalLine.acceptConfigurationParameters(parameters);
        // The non-short-circuit |= makes sure the horizontal line also reads its parameters, even
        // when the signal line has already accepted.
        result |= horizontalLine.acceptConfigurationParameters(parameters);
        if (result) {
            signalLineCache.fireDependenceEvent();
        }
        return result;
    }

    /**
     * Its own parent is the long average, and the short average registers it as a data-change
     * listener, so a change in either average reaches dataChanged.
     */
    protected static class PriceOscillatorCache extends AbstractMappedDependenceCache implements Configurator {

        MADependenceCache maShort = new MADependenceCache(SMACalculator.class);
        MADependenceCache maLong = new MADependenceCache(SMACalculator.class);

        protected PriceOscillatorCache() {
            setAcceptedValues(AbstractMappedDependenceCache.ALL_COMPLEX_NO_VOLUME);
            // Calls super directly because the override below routes a cache to the averages
            // instead of setting this cache's parent.
            super.setParentCache(maLong);
            maShort.addDataChangeListener(this);
            maShort.setPeriod(7);
            maLong.setPeriod(65);
            maShort.setHiddenMapping(true);
            maLong.setHiddenMapping(true);
        }

        /**
         * The output length follows the long average, and getValue indexes within that length.
         */
        public long dataChanged(long fromTime) {
            size = maLong.size();
            return super.dataChanged(fromTime);
        }

        // The two averages may differ in length; align them at their ends before subtracting.
        public double getValue(int index) {
            double result, value;
            // The delta aligns the series at their ends. For example, with a short size of 100 and
            // a long size of 94, delta is 6, so index 0 pairs maShort[6] with maLong[0].
            int delta = maShort.size() - maLong.size();
            if (delta >= 0) {
                value = maLong.getValue(index);
                result = maShort.getValue(index + delta) - value;
            } else {
                value = maShort.getValue(index);
                result = maLong.getValue(index - delta) - value;
            }
            return result;
        }

        public synchronized void setParentCache(ChartDataCache parentCache) {
            maShort.setParentCache(parentCache);
            maLong.setParentCache(parentCache);
        }

        /**
         * Returns only the base result; the averages add their own parameters, but their return
         * values are ignored.
         */
        public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
            boolean result = super.updateConfigurationParameters(parameters);
            maShort.updateConfigurationParameters(parameters);
            maLong.updateConfigurationParameters(parameters);
            return result;
        }

        public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
            boolean result = super.acceptConfigurationParameters(parameters);
            maShort.acceptConfigurationParameters(parameters);
            maLong.acceptConfigurationParameters(parameters);
            return result;
        }

        /**
         * Propagates the mapped value to both averages so that they read the same price field as
         * this cache.
         */
        public void setMapValue(int mapValue) {
            super.setMapValue(mapValue);
            maShort.setMapValue(mapValue);
            maLong.setMapValue(mapValue);
        }

        /**
         * A missing "First" or "Second" element leaves that average at its current setting, which
         * is the constructor's 7 or 65 on a fresh instance.
         */
        public void read(Element element, int version) {
            super.read(element, version);
            Element e;
            e = DomHelper.getElement(element, "First");
            if (e != null) {
                maShort.read(e, version);
            }
            e = DomHelper.getElement(element, "Second");
            if (e != null) {
                maLong.read(e, version);
            }
        }

        /**
         * Writes the elements that read expects: "First" holds the short average and "Second"
         * holds the long average.
         */
        public Element write(Element toElement, int version) {
            Element e = super.write(toElement, version);
            maShort.write(DomHelper.createElement(e, "First", true), version);
            maLong.write(DomHelper.createElement(e, "Second", true), version);
            return e;
        }
    }
}
