/*
 * Computes the price rate of change, which is the percentage by which the parent's value differs
 * from its value a set number of bars earlier (default 20). The result is smoothed and drawn as a
 * signal line against a horizontal reference line. Data flows from the parent's ChartTickCache
 * through setParent into PriceRateOfChangeIndicatorCache, then into smoothCache, and then into
 * signalLine. The period is stored as the cache's offset, and it can be edited as the "Period"
 * parameter and saved as a "Period" attribute. Any accepted configuration change fires a
 * dependence event so that the values are recalculated.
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
import com.miratra.chart.data.SimpleDependenceCache;
import com.miratra.chart.data.indicators.MASmoothCache;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.indicators.line.HorizontalLineIndicator;
import com.miratra.chart.gui.components.renderers.MountainsTrendRenderer;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.signals.LinesAndTrendSignalContainer;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

public class PriceRateOfChangeIndicator extends AbstractChartTrendIndicator {

    public static final String OBJECT_ID = "TrendIndicator.PriceRateOfChangeIndicator";
    public static final int ASSIGN_TYPE = 1;
    public static final String GROUP = "Oscillator";

    SimpleTrendIndicator signalLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), new Color(0xFF, 0x64, 0x00));
    /**
     * Setting the reference line's value also moves the chart's center point to it.
     */
    HorizontalLineIndicator horizontalLine = new HorizontalLineIndicator(chartComponent, this, getObjectId("Range"), Color.blue, 0) {
        public void setValue(int patternID, double value, boolean unitsChanged) {
            super.setValue(patternID, value, unitsChanged);
            chartComponent.setCenterPoint(getValue(patternID));
        }
    };

    /**
     * signalLineCache computes the raw percentages, and smoothCache smooths them for signalLine.
     */
    PriceRateOfChangeIndicatorCache signalLineCache = new PriceRateOfChangeIndicatorCache();
    MASmoothCache smoothCache = new MASmoothCache(signalLineCache);

    public PriceRateOfChangeIndicator(ChartComponent chartComponent, ChartMultiPaintObject parentObject) throws UnsupportedPaintObjectException {
        super(chartComponent);
        setParent(parentObject);
        signalLine.setParentCache(smoothCache);

        // The reference line's signals are taken against signalLine with inverse set, and they are
        // shown with a header.
        LinesAndTrendSignalContainer signals = horizontalLine.getSignals();
        signals.setTrendObject(signalLine);
        signals.setInverse(true);
        signals.setVisible(true);
        signals.setOneSignalVisible(false);
        signals.setHeaderPainted(true);
        chartComponent.addTrendObject(this);
        chartComponent.setCenterPoint(0.0);

        ChartObjectDescriptor[] trendRenderers = ChartControllerManager.getTrendRenderers(21);
        signalLine.setSupportedRenderers(trendRenderers);
        signalLine.setRenderer(MountainsTrendRenderer.class);

        horizontalLine.setParentProtected(true);
        signalLine.setParentProtected(true);
    }

    /**
     * Exposes the horizontal line's container as this indicator's signals.
     */
    protected AbstractSignalContainer getSignals() {
        return horizontalLine.getSignals();
    }

    /**
     * Only a ChartTickCache parent cache is wired in, so other cache types leave the source
     * unchanged. A null result detaches the cache. A non-null parent that is not a
     * ChartTrendObject fails at the cast.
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

    public void setParentCache(ChartDataCache parentCache) {
        signalLineCache.setParentCache(parentCache);
    }

    public void correctRangeExtrems(ChartComponent chartComponent, long fromTime, long toTime, double[] extrems) {
        super.correctRangeExtrems(chartComponent, fromTime, toTime, extrems);
    }

    /**
     * The name lists the period string from the rate-of-change cache, followed by the smoothing
     * description.
     */
    public String getName(boolean showParameters) {
        return super.getName(showParameters) + parametersAsString(new String[]{
                signalLineCache.getParametersString(showParameters, true),
                smoothCache.getName(true, true)});
    }

    /**
     * Always returns true.
     */
    public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
        signalLine.updateConfigurationParameters(parameters);
        horizontalLine.updateConfigurationParameters(parameters);
        return true;
    }

    public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
        boolean result;
        result = signalLine.acceptConfigurationParameters(parameters);
        // The non-short-circuit |= makes sure both children read their parameters.
        result |= horizontalLine.acceptConfigurationParameters(parameters);
        if (result) {
            signalLineCache.fireDependenceEvent();
        }
        return result;
    }

    protected static class PriceRateOfChangeIndicatorCache extends SimpleDependenceCache implements Configurator {


        protected PriceRateOfChangeIndicatorCache() {
            setAcceptedValues(AbstractMappedDependenceCache.ALL_COMPLEX_NO_VOLUME);
            // Sets the offset, and through it the period, to 20, which also fires a dependence
            // event during construction.
            setPeriod(20);
        }

        public int calculate(long fromTime) {

            // A negative update index is clamped to 0, which recalculates from the start.
            int index = getUpdateSinceIndex(fromTime);
            if (index < 0) {
                index = 0;
            }
            int period = getPeriod();

            // Percentage change against the value one period earlier.
            for (int i = index + offset; i < parentSize(); i++) {
                double parentValue = getParentValue(i - period);
                calculatedValues[i - period] = parentValue == 0 ? 0 : 100 * getParentValue(i) / parentValue - 100;

            }

            // The output has parentSize - period values. For example, 100 parent values with a
            // period of 20 give 80, and fewer parent values than the period give 0.
            return Math.max(0, parentSize() - getOffset());
        }

        /**
         * The period is the offset itself. The method returns true and notifies dependents only
         * when the value actually changes.
         */
        public synchronized boolean setPeriod(int value) {
            if (value != offset) {
                setOffset(value);
                fireDependenceEvent();
                return true;
            }
            return false;
        }

        public synchronized int getPeriod() {
            return offset;
        }

        /**
         * Appends the period after a ";", or returns the period alone when the base string is
         * null.
         */
        public String getParametersString(boolean showParameters, boolean showDescription) {
            String result = super.getParametersString(showParameters, showDescription);
            String value = String.valueOf(getPeriod());
            return result == null ? value : result + ";" + value;
        }

        /**
         * Adds the "Period" field, bounded to at least 1, only when the base accepted the
         * parameters.
         */
        public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
            boolean result = super.updateConfigurationParameters(parameters);
            if (result) {
                parameters.addParameter("Period", new IntegerField(1, Integer.MAX_VALUE, getPeriod(), 0, 100));
            }
            return result;
        }

        /**
         * A missing "Period" field leaves the period unchanged. The result is true if the base
         * accepted the parameters or if the period changed.
         */
        public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
            boolean result = super.acceptConfigurationParameters(parameters);
            IntegerField field = (IntegerField) parameters.getParameter("Period");
            if (field != null) {
                result |= setPeriod(field.getValue());
            }
            return result;
        }

        /**
         * A missing "Period" attribute falls back to the current period, so the stored value is
         * unchanged.
         */
        public void read(Element element, int version) {
            super.read(element, version);
            int value = DomHelper.getAttribute(element, "Period", getPeriod());
            setPeriod(value);
        }

        public Element write(Element toElement, int version) {
            Element result = super.write(toElement, version);
            DomHelper.setAttribute(result, "Period", getPeriod());
            return result;
        }
    }
}
