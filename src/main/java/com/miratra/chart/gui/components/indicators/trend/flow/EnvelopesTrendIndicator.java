/*
 * Draws price envelopes: a moving average of the parent object's data, with an upper and a lower
 * band placed a percentage delta above and below it. EnvelopesDependenceCache is the indicator's
 * data cache. Its upCache and downCache read its calculatedValues and scale each value by 1 +
 * delta/100 or 1 - delta/100, and they become the band caches of the base class. The period is
 * held in the calculator when that calculator is period-based; otherwise it is kept as a Period
 * parameter. Configuration, naming and XML reading and writing handle both cases, with a default
 * period of 14 and a default delta of 2.
 */
package com.miratra.chart.gui.components.indicators.trend.flow;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractDependenceCache;
import com.miratra.chart.data.AbstractMappedDependenceCache;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.data.indicators.MAShiftDependenceCache;
import com.miratra.chart.data.indicators.calculators.AbstractMACalculator;
import com.miratra.chart.data.indicators.calculators.PeriodBasedMACalculator;
import com.miratra.chart.gui.components.renderers.MountainsTrendRenderer;
import com.miratra.chart.gui.config.fields.DoubleField;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

/**
 * Trend indicator which implements graphics representation
 * of envelopes indicator. Also it contains a support
 * class for this purpose.
 */
public class EnvelopesTrendIndicator extends AbstractBandTrendIndicator {
    public static final String OBJECT_ID = "TrendIndicator.Envelopes";
    public static final int ASSIGN_TYPE = 3;

    public EnvelopesTrendIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        // setParent below casts dataCache, so the cache and its band caches must exist before it
        // runs.
        super(chartComponent, null);
        dataCache = new EnvelopesDependenceCache(14);
        // The base class's band caches are the two inner caches of this data cache.
        upCache = ((EnvelopesDependenceCache) dataCache).upCache;
        downCache = ((EnvelopesDependenceCache) dataCache).downCache;
        color = new Color(200, 100, 0);
        createGraphicsAdapter();
        setSupportedRenderers(ChartControllerManager.getTrendRenderers(21));
        setParent(parent);
        setActivityType(1);
        setRenderer(MountainsTrendRenderer.class);
        if (signals != null)
            signals.setFirstTrendObject(this);
    }

    /**
     * Sets baseline indicator to use as source value for
     * the Envelopes indicator.
     */
    public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        // Any parent data cache becomes the source of the moving average, and a null parent
        // detaches it.
        ChartMultiPaintObject actual = super.setParent(parent);
        if (actual != null)
            ((MADependenceCache) dataCache).setParentCache(((ChartTrendObject) actual).getDataCache());
        else
            ((MADependenceCache) dataCache).setParentCache(null);
        return actual;
    }

    public String getName(boolean full) {
        EnvelopesDependenceCache cache = (EnvelopesDependenceCache) dataCache;
        return super.getName(full) + parametersAsString(cache.getParametersString(full, true), cache.delta);
    }

    /**
     * Inner dependence cache which contains values for the
     * upper and lower envelope bands.
     *
     * @see MountainsTrendRenderer
     */
    protected class EnvelopesDependenceCache extends MAShiftDependenceCache {
        protected EnvelopesDependenceCache(int period) {
            setAcceptedValues(AbstractMappedDependenceCache.ALL_COMPLEX_NO_VOLUME);
            // Both bands use this cache as their parent, so they follow its size and its changes.
            upCache.setParentCache(this);
            downCache.setParentCache(this);
            setPeriod(period);
        }

        /**
         * With a period-based calculator, the period goes into the calculator and the return value
         * tells whether it changed. Otherwise the period is stored as the Period parameter and
         * false is returned even when the value differs.
         */
        public boolean setPeriod(int period) {
            if (getCalculator() instanceof PeriodBasedMACalculator)
                return super.setPeriod(period);
            else {
                setParameter("Period", new Integer(period));
                return false;
            }
        }

        public int getPeriod() {
            // Falls back to the inherited period when the Period parameter is missing or not an
            // Integer; the cast or unboxing exception is caught.
            try {
                return ((Integer) getParameter("Period")).intValue();
            } catch (Exception e) {
                return super.getPeriod();
            }
        }

        /**
         * Band width as a percentage of the average: 2.0 puts the bands 2 percent above and below
         * it.
         */
        protected double delta = 2.0D;

        public boolean updateConfigurationParameters(ConfigurationParameters config) {
            boolean c = super.updateConfigurationParameters(config);
            // The delta field is added only when the superclass added its parameters.
            if (c)
                config.addParameter(EnvelopesTrendIndicator.this.getObjectId("Delta"), new DoubleField(0.001D, 20.0D, delta, 0.01D, 10.0D, 0.001D));
            // The period field is added in every case, under an id derived from this cache, so
            // acceptConfigurationParameters looks it up with the same key.
            config.addParameter(AbstractMACalculator.
                            getObjectBasedId(this, "Period"),
                    EnvelopesTrendIndicator.this.getObjectId("Period"),
                    new IntegerField(1, Integer.MAX_VALUE, getPeriod(), 0, 100),
                    "Calculator",
                    this
            );
            return c;
        }

        public boolean acceptConfigurationParameters(ConfigurationParameters config) {
            // Reports a change when the MA settings, the delta or the period differ, and then
            // fires one dependence event for all of them.
            boolean c = super.acceptConfigurationParameters(config);
            double del = ((DoubleField) config.getParameter(EnvelopesTrendIndicator.this.getObjectId("Delta"))).getValue();
            if (delta != del) {
                delta = del;
                c = true;
            }
            IntegerField pr = (IntegerField) config.getParameter(AbstractMACalculator.getObjectBasedId(this, "Period"));
            if (pr.getValue() != getPeriod()) {
                setPeriod(pr.getValue());
                c = true;
            }
            if (c)
                fireDependenceEvent();
            return c;
        }

        AbstractDependenceCache upCache = new AbstractDependenceCache() {
            public double getValue(int index) {
                // Shifts the index by the offset into calculatedValues; an average of 100 with
                // delta 2 gives 100 * 1.02 = 102.
                index += offset;
                return EnvelopesDependenceCache.this.calculatedValues[index] * (1.0D + (EnvelopesDependenceCache.this.delta * 0.01D));
            }

            public long dataChanged(long stamp) {
                // Band size is the parent's size minus the offset, matching the shift applied in
                // getValue.
                size = parentSize() - offset;
                return super.dataChanged(stamp);
            }
        };

        AbstractDependenceCache downCache = new AbstractDependenceCache() {
            public double getValue(int index) {
                index += offset;
                // With an average of 100 and delta 2, the lower band is 100 * 0.98 = 98.
                return EnvelopesDependenceCache.this.calculatedValues[index] * (1.0D - (EnvelopesDependenceCache.this.delta * 0.01D));
            }

            public long dataChanged(long stamp) {
                size = parentSize() - offset;
                return super.dataChanged(stamp);
            }
        };

        public void read(Element parent, int assignType) {
            super.read(parent, assignType);
            delta = DomHelper.getAttribute(parent, "Delta", delta);
            // The Period attribute is read only for calculators that are not period-based,
            // mirroring write.
            if (!(getCalculator() instanceof PeriodBasedMACalculator))
                setPeriod(DomHelper.getAttribute(parent, "Period", getPeriod()));
            // Recalculates once the delta and period are loaded.
            dataChanged();
        }

        public Element write(Element parent, int assignType) {
            Element ret = super.write(parent, assignType);
            if (!(getCalculator() instanceof PeriodBasedMACalculator))
                DomHelper.setAttribute(ret, "Period", getPeriod());
            DomHelper.setAttribute(ret, "Delta", delta);
            return ret;
        }
    }

    public void read(Element parent, int assignType) {
        super.read(parent, assignType);
        EnvelopesDependenceCache cache = (EnvelopesDependenceCache) dataCache;
        // Loads the cache settings from the element the indicator read, then notifies dependents
        // once.
        dataCache.read(parent, assignType);
        cache.fireDependenceEvent();
    }

    public Element write(Element parent, int assignType) {
        Element ret = super.write(parent, assignType);
        dataCache.write(ret, assignType);
        return ret;
    }
}
