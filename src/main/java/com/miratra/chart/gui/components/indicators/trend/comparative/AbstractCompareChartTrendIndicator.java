/*
 * Base for indicators that compare two chart series: the primary parent and a second trend held in
 * parentTwo. setParent picks the second trend when none is given, then passes both data caches to
 * the subclass through setParentsCache. The inner AbstractCompareCache listens to both caches and
 * aligns them from their common start time. It fills a two-column array, with column 0 for the
 * first series and column 1 for the second, and hands it through a DoubleArrayDataHolder to the
 * subclass calculate. Its configuration shows the first source as a fixed combo box and lets the
 * user choose the second, which re-runs setParent.
 */
package com.miratra.chart.gui.components.indicators.trend.comparative;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectsList;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.DataHolder;
import com.miratra.chart.data.SimpleDependenceCache;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.config.fields.ComboBoxField;
import com.miratra.xml.DomHelper;

import java.util.ArrayList;

import org.w3c.dom.Element;

public abstract class AbstractCompareChartTrendIndicator extends AbstractChartTrendIndicator {
    protected ChartTrendObject parentTwo;

    public AbstractCompareChartTrendIndicator(ChartComponent component) throws UnsupportedPaintObjectException {
        super(component);
    }

    public ChartMultiPaintObject setParent(ChartMultiPaintObject newParent) throws UnsupportedPaintObjectException {
        return setParent(newParent, null);
    }

    /**
     * The one-argument setParent lands here with no second parent, so the second series is then
     * chosen automatically.
     */
    public ChartMultiPaintObject setParent(ChartMultiPaintObject newParent, ChartTrendObject newParentTwo) throws UnsupportedPaintObjectException {
        ChartMultiPaintObject oldParent = getParent();
        ChartMultiPaintObject res = super.setParent(newParent);
        if (res != null) {
            ChartComponent chartComponent = res.getChartComponent();
            // Scans the chart lines for a Trend other than res. If the current parentTwo is found
            // it is kept and the scan stops. Otherwise the first Trend wins unless the old parent
            // appears later. For example, lines [res, A, B] with B the old parent give A, then B.
            if (newParentTwo == null) {
                ChartObjectsList trends = chartComponent.getChartLines();
                ChartPaintObject trend = null;
                while ((trend = trends.next(trend)) != null) {
                    if (trend != res && trend instanceof Trend) {
                        if (trend == parentTwo && parentTwo != res) {
                            newParentTwo = parentTwo;
                            break;
                        } else if (newParentTwo == null || trend == oldParent) newParentTwo = (ChartTrendObject) trend;
                    }
                }
            }
            // setParentTwo falls back to the parent field when no Trend was found, so parentTwo is
            // non-null for the cache lookup that follows.
            setParentTwo(newParentTwo);
            setParentsCache(((ChartTrendObject) res).getDataCache(), parentTwo.getDataCache());
        } else {
            // A null result from the superclass detaches both caches.
            setParentsCache(null, null);
        }
        return res;
    }

    protected AbstractSignalContainer getSignals() {
        return null;
    }

    /**
     * The holder keeps a reference to the array, so rows written by calculate are read as they
     * stand.
     */
    protected DataHolder getDataHolder(double[][] data) {
        return new DoubleArrayDataHolder(data);
    }

    protected void setParentTwo(ChartTrendObject two) {
        // Null is replaced by the parent field, so parentTwo is null only when parent is.
        if (two == null) two = (ChartTrendObject) parent;
        parentTwo = two;
    }

    public void read(final org.w3c.dom.Element el, final int version) {
        super.read(el, version);
        // The stored index defaults to 0; a lookup that is not a Trend falls back to the parent
        // through setParentTwo.
        ChartPaintObject two = ((ChartPanel) getChartTool()).getTrendLineByIndex(DomHelper.getAttribute(el, "ReferenceId", 0));
        setParentTwo(two instanceof Trend ? (Trend) two : null);
    }

    public org.w3c.dom.Element write(final org.w3c.dom.Element el, final int version) {
        Element res = super.write(el, version);
        // Stores the chart-line index of parentTwo, which read resolves back through the
        // ChartPanel.
        DomHelper.setAttribute(res, "ReferenceId", ((ChartPanel) getChartTool()).getTrendLineIndex(parentTwo));
        return res;
    }


    /**
     * Receives the first and second series caches; either may be null.
     */
    public abstract void setParentsCache(ChartDataCache dataCache, ChartDataCache dataCacheTwo);

    /**
     * Rows are time points and columns are series, so size counts rows.
     */
    protected static class DoubleArrayDataHolder implements DataHolder {
        double[][] values;

        public DoubleArrayDataHolder(double[][] values) {
            this.values = values;
        }

        public double getData(int row, int col) {
            return values[row][col];
        }

        public int size() {
            return values.length;
        }
    }

    /**
     * Caches fed by two reference caches; the inner calculate aligns them into one array for the
     * abstract calculate.
     */
    protected abstract class AbstractCompareCache extends SimpleDependenceCache implements Configurator {
        ChartDataCache referenceDataCacheOne, referenceDataCacheTwo;

        /**
         * Replaces only the first reference cache and moves the listener with it; it neither
         * touches the parent cache nor fires an event.
         */
        public void setReferenceDataCache(ChartDataCache data) {
            if (referenceDataCacheOne != null) referenceDataCacheOne.removeDataChangeListener(this);
            referenceDataCacheOne = data;
            if (referenceDataCacheOne != null) referenceDataCacheOne.addDataChangeListener(this);
        }

        public AbstractCompareCache() {
            super();
            setSelfUpdated(true);
        }

        public void setParentsCache(ChartDataCache data, ChartDataCache dataTwo) {
            // The parent cache is cleared first and set again only after both listeners are
            // updated. A listener is moved only when the cache object changes, so passing the same
            // cache again does not register it twice.
            setParentCacheDirect(null);
            if (data != referenceDataCacheOne) {
                if (referenceDataCacheOne != null) referenceDataCacheOne.removeDataChangeListener(this);
                referenceDataCacheOne = data;
                if (referenceDataCacheOne != null) referenceDataCacheOne.addDataChangeListener(this);
            }
            if (dataTwo != referenceDataCacheTwo) {
                if (referenceDataCacheTwo != null) referenceDataCacheTwo.removeDataChangeListener(this);
                referenceDataCacheTwo = dataTwo;
                if (referenceDataCacheTwo != null) referenceDataCacheTwo.addDataChangeListener(this);
            }
            // The first cache becomes the parent, or the second when the first is null;
            // fireDependenceEvent then triggers a recompute.
            setParentCacheDirect(data == null ? dataTwo : data);
            fireDependenceEvent();
        }


        // Walks the series with more points from the common start and pairs each point
        // with the last value of the other series that ended at or before it.
        protected int calculate(long startDate) {
            int res = 0;
            // If either cache is missing or empty, nothing is computed and size becomes 0.
            if (referenceDataCacheOne != null && referenceDataCacheTwo != null && !referenceDataCacheOne.isEmpty() && !referenceDataCacheTwo.isEmpty()) {
                ChartDataCache dataDynamic, dataStatic;
                // The common start is the later of the two start times, and each cache gives its
                // own index for that time.
                final long startTime = Math.max(referenceDataCacheOne.getStartDateTime(), referenceDataCacheTwo.getStartDateTime());
                int indexOne = referenceDataCacheOne.getExistingIndex(startTime);
                int indexTwo = referenceDataCacheTwo.getExistingIndex(startTime);
                int col;
                int offset;
                // The series with more points left after its start index drives the rows, and col
                // records which column it fills. For example, 90 points left in cache one against
                // 80 in cache two gives cache one with col 0; ties also go to cache one.
                if (referenceDataCacheTwo.size() - indexTwo > referenceDataCacheOne.size() - indexOne) {
                    dataDynamic = referenceDataCacheTwo;
                    dataStatic = referenceDataCacheOne;
                    col = 1;
                    offset = indexTwo;
                } else {
                    dataDynamic = referenceDataCacheOne;
                    dataStatic = referenceDataCacheTwo;
                    col = 0;
                    offset = indexOne;
                }
                // From here on parentCache and getParentValue read the driving series.
                setParentCacheDirect(dataDynamic);
                if (parentCache.size() - offset > 0) {
                    double[][] data = new double[parentCache.size() - offset][2];
                    // The other series starts at its update-since index for the first driving
                    // point, and that point's value seeds staticValue.
                    int i = dataStatic.getUpdateSinceIndex(dataDynamic.getStartDateTime(offset));
                    double staticValue = dataStatic.getValue(i);
                    for (int j = offset; j < parentCache.size(); j++) {
                        data[j - offset][col] = getParentValue(j);
                        long time = parentCache.getEndDateTime(j);
                        // i only moves forward, so one pass carries the last value of the other
                        // series whose end time is at or before each driving point.
                        for (; i < dataStatic.size() && dataStatic.getEndDateTime(i) <= time; i++) {
                            staticValue = dataStatic.getValue(i);
                        }
                        data[j - offset][1 - col] = staticValue;
                    }
                    // Negative results from the subclass are clamped to 0, and offset is passed on
                    // as startPos.
                    res = Math.max(0, calculate(getDataHolder(data), offset, startDate));
                }
            }
            size = res;
            return size;
        }

        protected abstract int calculate(DataHolder data, int startPos, long startDate);

        public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
            boolean res = super.updateConfigurationParameters(parameters);
            // Skipped in scheme mode. Both boxes list every ChartTrendObject on the chart, and
            // Source1 is disabled so it only shows the current parent.
            if (res && !parameters.isSchemeMode()) {
                ChartObjectsList trends = parentTwo.getChartComponent().getChartLines();
                ChartPaintObject trend = null;
                ArrayList objs = new ArrayList();
                while ((trend = trends.next(trend)) != null) {
                    if (trend instanceof ChartTrendObject)
                        objs.add(trend);
                }
                Object[] list = objs.toArray();
                ComboBoxField one = new ComboBoxField(list, AbstractCompareChartTrendIndicator.this.getParent());
                one.setEnabled(false);
                parameters.addParameter("Source1", one);
                parameters.addParameter("Source2", new ComboBoxField(list, parentTwo));
            }
            return res;
        }

        public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
            boolean res = super.acceptConfigurationParameters(parameters);
            ComboBoxField box = (ComboBoxField) parameters.getParameter("Source1");
            if (box != null) {
                ChartTrendObject one = (ChartTrendObject) box.getSelectedObject();
                box = (ComboBoxField) parameters.getParameter("Source2");
                if (box != null) {
                    ChartTrendObject two = (ChartTrendObject) box.getSelectedObject();
                    // setParent is re-run only when a selection differs from the current pair; an
                    // exception leaves res as the superclass returned it.
                    if (AbstractCompareChartTrendIndicator.this.getParent() != one || two != parentTwo) {
                        try {
                            AbstractCompareChartTrendIndicator.this.setParent(one, two);
                            res = true;
                        } catch (Exception e) {
                        }
                    }
                }
            }
            return res;
        }
    }
}
