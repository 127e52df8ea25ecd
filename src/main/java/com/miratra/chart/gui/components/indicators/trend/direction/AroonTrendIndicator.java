/*
 * Draws the Aroon indicator as two lines on a percentage scale, with fixed horizontal guide lines
 * at 20 and 80. The line for the highest price and the line for the lowest price each get their
 * values from their own sub-cache inside AroonDependenceCache. The price cache of the parent chart
 * object reaches both sub-caches through setParent and setParentCache. The user can set the price
 * type (high/low or close) and the period in the configuration dialog, and both are saved to XML.
 * A change to either fires dependence events so that both lines are recalculated.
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
import com.cortalconsors.service.gui.ichart.DataChangeListener;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractDependenceCache;
import com.miratra.chart.data.SimpleDependenceCache;
import com.miratra.chart.data.core.DataChangeDependenceResolver;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.indicators.line.DoubleHorizontalLineIndicator;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.config.fields.ComboBoxField;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

/**
 * Trend Indicator AROON
 *
 */
public class AroonTrendIndicator extends AbstractChartTrendIndicator {

    public static final String OBJECT_ID = "TrendIndicator.Aroon";
    public static final int ASSIGN_TYPE = 1;
    public static final String GROUP = "TrendDirection";

    /**
     * Names written to and read from XML for the type index; index 0 uses high/low prices and
     * index 1 uses close prices. They are not localized, so saved files do not depend on the UI
     * language.
     */
    private static final String[] TYPE_NAMES = {
        "Low/High/Close",
        "Close"
    };

    protected SimpleTrendIndicator aroonUp;
    protected SimpleTrendIndicator aroonDown;
    protected DoubleHorizontalLineIndicator doubleLine;

    /**
     * Created in the field initializer, so it exists before the constructor calls setParent, which
     * passes the parent cache on to it.
     */
    protected AroonDependenceCache aroonCache = new AroonDependenceCache();

    public AroonTrendIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        super(chartComponent);
        setParent(parent);
        chartComponent.addTrendObject(this);
        chartComponent.setVerticalScaleName("%");
        init();
    }

    protected void init() throws UnsupportedPaintObjectException {
        // Centers the vertical scale on the middle of the 0..100 Aroon range.
        chartComponent.setCenterPoint(50.0);
        aroonUp = new SimpleTrendIndicator(chartComponent, this, getObjectId("Info"), new Color(0, 150, 0));
        aroonDown = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), Color.red);

        // The anonymous subclass has an empty createSignalsContainer, so the 20/80 guide lines get
        // no signals container of their own.
        doubleLine = new DoubleHorizontalLineIndicator(chartComponent, this, getObjectId("Range"), Color.blue, 20.0, 80.0) {
            @Override
            protected void createSignalsContainer() throws UnsupportedPaintObjectException {
            }
        };

        ChartObjectDescriptor[] trendRenderers = ChartControllerManager.getTrendRenderers(1);
        // Each visible line reads from its matching sub-cache, not from the combined
        // AroonDependenceCache.
        aroonUp.setParentCache(aroonCache.aroonUp);
        aroonDown.setParentCache(aroonCache.aroonDown);
        aroonUp.setSupportedRenderers(trendRenderers);
        aroonDown.setSupportedRenderers(trendRenderers);

        // Parent protection is set on all three children.
        aroonUp.setParentProtected(true);
        aroonDown.setParentProtected(true);
        doubleLine.setParentProtected(true);

        // Both guide lines are limited to the 0..100 percentage range.
        doubleLine.setRanges(new double[][]{{0, 100}, {0, 100}});
    }

    @Override
    protected AbstractSignalContainer getSignals() {
        return null;
    }

    @Override
    public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        // Only a parent whose data cache is a ChartTickCache is wired in, because the sub-caches
        // cast their parent to ChartTickCache to read high, low and close prices. A non-tick
        // parent leaves the current cache in place. A null result clears it.
        ChartMultiPaintObject result = super.setParent(parent);
        if (result != null) {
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
        // Delegates to aroonCache, which passes the cache on to both sub-caches.
        aroonCache.setParentCache(cache);
    }

    @Override
    public void correctRangeExtrems(ChartComponent chartComponent, long firstTime, long lastTime, double[] extrems) {
        // Widens the visible range so that 0 and 100 always stay on screen, whatever the values
        // are.
        extrems[0] = Math.min(extrems[0], 0.0);
        extrems[1] = Math.max(extrems[1], 100.0);
    }

    @Override
    public String getName(boolean isShort) {
        return super.getName(isShort) + getParametersString(isShort);
    }

    protected String getParametersString(boolean isShort) {
        // The format key ends in the type index ("0" or "1"), the same keys used for the combo box
        // labels, and gets ".short" appended for the short name.
        String format = getObjectId(String.valueOf(aroonCache.type));
        if (isShort) {
            format += ".short";
        }
        return parametersAsString(NLS.getNLS(format), aroonCache.getPeriod());
    }

    @Override
    public boolean updateConfigurationParameters(ConfigurationParameters params) {
        aroonCache.updateConfigurationParameters(params);
        aroonUp.updateConfigurationParameters(params);
        aroonDown.updateConfigurationParameters(params);
        doubleLine.updateConfigurationParameters(params);
        return true;
    }

    @Override
    public boolean acceptConfigurationParameters(ConfigurationParameters params) {
        // The non-short-circuit | makes every component apply its parameters, even after an
        // earlier one has already reported a change.
        return aroonCache.acceptConfigurationParameters(params)
                | aroonUp.acceptConfigurationParameters(params)
                | aroonDown.acceptConfigurationParameters(params)
                | doubleLine.acceptConfigurationParameters(params);
    }

    @Override
    public void read(Element element, int version) {
        // The period and type are read before the base state, and the event fires afterwards, so
        // the recalculation uses the restored settings.
        aroonCache.read(element, version);
        super.read(element, version);
        aroonCache.fireDependenceEvent();
    }

    @Override
    public Element write(Element element, int version) {
        element = super.write(element, version);
        aroonCache.write(element, version);
        return element;
    }

    /**
     * Holds the period and type for both sub-caches. Its own value is the Aroon oscillator, up
     * minus down. Its parent is set to aroonUp once in the constructor, and later parent caches
     * are routed to the two sub-caches instead.
     */
    protected class AroonDependenceCache extends AbstractDependenceCache {

        protected int period;
        protected int type = 0;

        SimpleDependenceCache aroonUp = new SimpleDependenceCache() {
            @Override
            public int calculate(long start) {
                int period = AroonDependenceCache.this.getPeriod();
                // Recalculation starts one period before the first changed index, clamped at 0, so
                // that every window that covers changed data is rebuilt.
                int pos = getUpdateSinceIndex(start) - period;
                if (pos < 0) {
                    pos = 0;
                }
                ChartTickCache cache = (ChartTickCache) parentCache;
                // With offset = period - 1, the window [pos, pos + period - 1] stays inside the
                // data. For example, 20 bars with period 14 give end 7, and the last window reads
                // bars 6..19.
                int end = parentSize() - getOffset();
                int maxIndex;
                double maxPrice, price;
                while (pos < end) {
                    maxIndex = pos;
                    maxPrice = -Double.MAX_VALUE;
                    for (int i = 0; i < period; i++) {
                        ChartDataHistoricTick tick = cache.get(pos + i);
                        // Type 0 uses high prices; any other type uses close prices.
                        price = (AroonDependenceCache.this.type == 0) ? tick.getHighPrice() : tick.getClosePrice();
                        if (price > maxPrice) {
                            maxPrice = price;
                            maxIndex = i;
                        }
                        // The stored value equals 100 * maxIndex / period, written on every step,
                        // so the last write covers the whole window. For example, a maximum at i =
                        // 13 with period 14 gives 100 - 100 * 1 / 14 ≈ 92.86. A maximum at i = 0
                        // gives 0.
                        setValue(pos, 100.0 - 100.0 * (period - maxIndex) / period);
                    }
                    pos++;
                }
                return end;
            }
        };

        SimpleDependenceCache aroonDown = new SimpleDependenceCache() {
            @Override
            public int calculate(long start) {
                int period = AroonDependenceCache.this.getPeriod();
                // Mirrors aroonUp, but looks for the lowest low or close in each window.
                int pos = getUpdateSinceIndex(start) - period;
                if (pos < 0) {
                    pos = 0;
                }
                ChartTickCache cache = (ChartTickCache) parentCache;
                int end = parentSize() - getOffset();
                int minIndex;
                double minPrice, price;
                while (pos < end) {
                    minIndex = pos;
                    minPrice = Double.MAX_VALUE;
                    for (int i = 0; i < period; i++) {
                        ChartDataHistoricTick tick = cache.get(pos + i);
                        // Type 0 uses low prices; any other type uses close prices.
                        price = (AroonDependenceCache.this.type == 0) ? tick.getLowPrice() : tick.getClosePrice();
                        if (price < minPrice) {
                            minPrice = price;
                            minIndex = i;
                        }
                        // For example, a minimum at i = 7 with period 14 gives 100 - 100 * 7 / 14
                        // = 50.
                        setValue(pos, 100.0 - 100.0 * (period - minIndex) / period);
                    }
                    pos++;
                }
                return end;
            }
        };

        protected AroonDependenceCache() {
            // Only aroonDown is registered as a listener here; the aroonUp link is made through
            // super.setParentCache.
            super.setParentCache(aroonUp);
            aroonDown.addDataChangeListener(this);
            setPeriod(14);
        }

        @Override
        public synchronized void setParentCache(ChartDataCache cache) {
            aroonDown.setParentCache(cache);
            aroonUp.setParentCache(cache);
        }

        public void setPeriod(int period) {
            this.period = period;
            // The offset keeps the last period - 1 bars out of the loop range, so pos + i never
            // passes the end of the parent data.
            aroonUp.setOffset(period - 1);
            aroonDown.setOffset(period - 1);
            aroonUp.fireDependenceEvent();
            aroonDown.fireDependenceEvent();
        }

        public int getPeriod() {
            return this.period;
        }

        @Override
        public double getValue(int pos) {
            // The oscillator ranges from -100 to 100. For example, up 92.86 and down 50 give
            // 42.86.
            return aroonUp.getValue(pos) - aroonDown.getValue(pos);
        }

        @Override
        public int size() {
            return parentSize();
        }

        @Override
        public boolean updateConfigurationParameters(ConfigurationParameters params) {
            boolean result = super.updateConfigurationParameters(params);
            if (result) {
                // The labels come from NLS using the type index as the key suffix, so type works
                // directly as the combo box index.
                String[] typeNames = {NLS.getNLS(AroonTrendIndicator.this.getObjectId("0")),
                    NLS.getNLS(AroonTrendIndicator.this.getObjectId("1"))};
                String selected = typeNames[type];
                params.addParameter("Type", new ComboBoxField(typeNames, selected));
                // The lower bound of 1 keeps the period positive, which the offset and the
                // division in the formulas rely on.
                params.addParameter("Period", new IntegerField(1, Integer.MAX_VALUE, period, 0, 100));
            }
            return result;
        }

        @Override
        public boolean acceptConfigurationParameters(ConfigurationParameters params) {
            boolean result = super.acceptConfigurationParameters(params);
            // Expects the "Type" and "Period" fields added by updateConfigurationParameters to be
            // present.
            ComboBoxField typeConfigurator = (ComboBoxField) params.getParameter("Type");
            if (typeConfigurator.getSelectedIndex() != type) {
                type = typeConfigurator.getSelectedIndex();
                result = true;
            }
            IntegerField periodConfigurator = (IntegerField) params.getParameter("Period");
            if (periodConfigurator.getValue() != period) {
                // setPeriod also updates both offsets and fires their dependence events.
                setPeriod(periodConfigurator.getValue());
                result = true;
            }
            if (result) {
                DataChangeDependenceResolver.fireDependenceEvent(new DataChangeListener[]{aroonDown, aroonUp});
            }

            return result;
        }

        @Override
        public void read(Element parent, int version) {
            super.read(parent, version);
            // A missing attribute falls back to the current type name and period, so older files
            // keep the defaults (type 0, period 14).
            type = DomHelper.mapValueToIndex(DomHelper.getAttribute(parent, "Type", TYPE_NAMES[type]), TYPE_NAMES);
            setPeriod(DomHelper.getAttribute(parent, "Period", getPeriod()));
        }

        @Override
        public Element write(Element parent, int version) {
            parent = super.write(parent, version);
            DomHelper.setAttribute(parent, "Type", DomHelper.mapIndexToValue(type, TYPE_NAMES));
            DomHelper.setAttribute(parent, "Period", getPeriod());
            return parent;
        }
    }
}
