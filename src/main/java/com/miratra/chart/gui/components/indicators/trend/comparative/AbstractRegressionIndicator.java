/*
 * Base for indicators that regress one series against another over a rolling window. Construction
 * creates the subclass cache through createCache, attaches the parent, which feeds both series
 * into that cache through setParentsCache, and then makes the signal line read from the cache.
 * RegressionCache turns each column into log yields, yields or prices. For each window it computes
 * the means, the cross-covariance and the variances, and stores calculateValue's result per row.
 * Changing the type or the period fires a dependence event so the values are recomputed.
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
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.config.fields.ComboBoxField;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartMath;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

public abstract class AbstractRegressionIndicator extends AbstractCompareChartTrendIndicator {
    protected SimpleTrendIndicator signalLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), Color.red);
    protected RegressionCache regressionCache;

    public static final String GROUP = "Compare";
    public static final int ASSIGN_TYPE = 1;

    public AbstractRegressionIndicator(ChartComponent component, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        super(component);
        // Must run before setParent, because setParent reaches setParentsCache, which uses
        // regressionCache.
        regressionCache = createCache();
        setParent(parent);
        signalLine.setParentCache(regressionCache);
        component.addTrendObject(this);
        component.setCenterPoint(0);
        ChartObjectDescriptor[] renderers = ChartControllerManager.getTrendRenderers(23);
        signalLine.setSupportedRenderers(renderers);
        signalLine.setParentProtected(true);
    }

    public void setParentsCache(ChartDataCache dataCache, ChartDataCache dataCacheTwo) {
        regressionCache.setParentsCache(dataCache, dataCacheTwo);
    }

    public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
        boolean res = super.updateConfigurationParameters(parameters);
        signalLine.updateConfigurationParameters(parameters);
        return res;
    }

    public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
        return signalLine.acceptConfigurationParameters(parameters);
    }

    public String getName(boolean shortName) {
        // The localized type label key is Type.<type>, with .short appended for short names;
        // parameters are appended only when both parents are known.
        String name = getObjectId("Type." + regressionCache.getType());
        if (shortName) name = name + ".short";
        String res = super.getName(shortName);
        if (parent != null && parentTwo != null) {
            res += parametersAsString(new Object[]{parent.getName(shortName), parentTwo.getName(shortName), NLS.getNLS(name)}, regressionCache.getPeriod());
        }
        return res;
    }

    protected AbstractSignalContainer getSignals() {
        return null;
    }

    protected abstract RegressionCache createCache();

    /**
     * Indices 0, 1 and 2 match the type values handled by transformValue; read and write map these
     * strings to and from the type.
     */
    private static final String[] valueTypes = {"Yield,Ln", "Yield", "Price"};

    protected abstract class RegressionCache extends AbstractCompareCache {
        /**
         * Defaults are a period of 90 and ASSIGN_TYPE, which is index 1, yield.
         */
        int period = 90;
        int type = ASSIGN_TYPE;

        public RegressionCache() {
            super();
            setPeriod(90);
        }

        public RegressionCache(final int type) {
            this();
            this.setType(type);
        }

        /**
         * Reads row jrow - 1, so jrow must be at least 1. A zero previous value yields 0 instead
         * of a division. For yield, 100 then 105 gives 0.05; price returns the row's raw value.
         */
        private double transformValue(DataHolder data, int icol, int jrow) {
            switch (type) {
                case (0)://yield.ln
                    return (data.getData(jrow - 1, icol) == 0 ? 0 : ChartMath.log(data.getData(jrow, icol) / data.getData(jrow - 1, icol)));
                case (1)://yield
                    return (data.getData(jrow - 1, icol) == 0 ? 0 : (data.getData(jrow, icol) - data.getData(jrow - 1, icol)) / data.getData(jrow - 1, icol));
                default://price
                    return (data.getData(jrow, icol));
            }
        }

        // Rolling averages, covariance and variances of both transformed series over the period.
        protected int calculate(DataHolder data, int startPos, long startDate) {
            // Each output needs period + 1 rows and one earlier row for the yield base. For
            // example, size 200, startPos 10 and period 90 give 99 outputs.
            int res = parentCache.size() - startPos - period - 1;
            if (res > 0) {
                // pos is at least 1 because transformValue reads row pos - 1; starting period rows
                // before the update index gives the first recomputed value a full window.
                int pos = Math.max(1, parentCache.getUpdateSinceIndex(startDate) - period - startPos);
                check(res, false);
                // Moves the first output period + 1 rows past startPos, matching the window size.
                setOffset(startPos + period + 1);
                double aver1 = 0;
                double aver2 = 0;
                // Sums rows pos to pos + period - 1 but divides by period + 1, so the average
                // lacks only the newest row, which the next loop adds.
                for (int i = pos; i < period + pos; i++) {
                    aver1 += transformValue(data, 0, i);
                    aver2 += transformValue(data, 1, i);
                }
                aver1 = aver1 / (period + 1);
                aver2 = aver2 / (period + 1);
                for (int i = period + pos; i < data.size(); i++) {
                    // Adding row i completes the mean over rows i - period to i, which is period +
                    // 1 rows.
                    double curAver1 = aver1 + transformValue(data, 0, i) / (period + 1);
                    double curAver2 = aver2 + transformValue(data, 1, i) / (period + 1);

                    double crossCovar = 0;
                    double var1 = 0;
                    double var2 = 0;
                    // Deviations are taken over the same period + 1 rows as the average.
                    for (int j = i - period; j <= i; j++) {
                        double one = transformValue(data, 0, j);
                        double two = transformValue(data, 1, j);

                        double sub1 = one - curAver1;
                        double sub2 = two - curAver2;
                        crossCovar += (sub1 * sub2);
                        var1 += (sub1 * sub1);
                        var2 += (sub2 * sub2);
                    }
                    // With pos 1 the first i is period + 1, which writes index 0.
                    calculatedValues[i - period - 1] = calculateValue(crossCovar, var1, var2, curAver1, curAver2);
                    // Dropping the oldest row leaves rows i - period + 1 to i, ready for the next
                    // i.
                    aver1 = curAver1 - transformValue(data, 0, i - period) / (period + 1);
                    aver2 = curAver2 - transformValue(data, 1, i - period) / (period + 1);

                }
            }
            return res;
        }

        protected abstract double calculateValue(double crossCovar, double var1, double var2, double curAver1, double curAver2);

        public int getPeriod() {
            return period;
        }

        public void setPeriod(int period) {
            this.period = period;
            fireDependenceEvent();
        }

        public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
            boolean res = super.updateConfigurationParameters(parameters);
            if (res) {
                String[] vals = new String[valueTypes.length];
                String selected = null;
                for (int i = 0; i < vals.length; i++) {
                    vals[i] = NLS.getNLS(AbstractRegressionIndicator.this.getObjectId("Type." + i));
                    if (i == type) selected = vals[i];
                }
                parameters.addParameter("Type", new ComboBoxField(vals, selected));
                // Period accepts values from 1 up to Integer.MAX_VALUE.
                parameters.addParameter("Period", new IntegerField(1, Integer.MAX_VALUE, getPeriod(), 0, 100));
            }
            return res;
        }

        public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
            boolean res = super.acceptConfigurationParameters(parameters);
            // Both Type and Period are cast without a null check, so they must be present.
            ComboBoxField cmb = (ComboBoxField) parameters.getParameter("Type");
            if (type != cmb.getSelectedIndex()) {
                res = true;
                setType(cmb.getSelectedIndex());
            }

            IntegerField field = (IntegerField) parameters.getParameter("Period");
            if (field.getValue() != getPeriod()) {
                setPeriod(field.getValue());
                res = true;
            }
            return res;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            // No range check; transformValue treats any value other than 0 and 1 as price.
            this.type = type;
            fireDependenceEvent();
        }


        public void read(final org.w3c.dom.Element el, final int version) {
            super.read(el, version);
            // The type is read as a string and mapped back to its index, with the current type's
            // string as the default; the period defaults to the current one.
            setType(DomHelper.mapValueToIndex(DomHelper.getAttribute(el, "Type", valueTypes[type]), valueTypes));
            setPeriod(DomHelper.getAttribute(el, "Period", getPeriod()));
        }

        public org.w3c.dom.Element write(final org.w3c.dom.Element el, final int version) {
            Element res = super.write(el, version);
            DomHelper.setAttribute(res, "Type", DomHelper.mapIndexToValue(type, valueTypes));
            DomHelper.setAttribute(res, "Period", getPeriod());
            return res;
        }
    }
}
