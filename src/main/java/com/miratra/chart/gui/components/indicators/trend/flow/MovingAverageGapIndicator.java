/*
 * Plots the gap between a parent's price series and its 14-period moving average, smoothed and
 * drawn as one line against a horizontal line at 0. The gap cache takes the parent tick data, the
 * smoothing cache wraps it, and the visible line reads the smoothed result. The horizontal line's
 * signal container compares that line with the zero line, and the indicator copies the parent's
 * vertical resolution and scale name. Configuration is passed to both children, and a change that
 * is accepted makes the gap cache fire a dependence event.
 */
package com.miratra.chart.gui.components.indicators.trend.flow;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractMappedDependenceCache;
import com.miratra.chart.data.indicators.MAShiftDependenceCache;
import com.miratra.chart.data.indicators.MASmoothCache;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.indicators.line.HorizontalLineIndicator;
import com.miratra.chart.gui.components.renderers.LayersMountainsTrendRenderer;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.signals.LinesAndTrendSignalContainer;
import com.miratra.chart.gui.core.ChartControllerManager;

import java.awt.Color;

public class MovingAverageGapIndicator extends AbstractChartTrendIndicator {
    public static final String OBJECT_ID = "TrendIndicator.MovingAverageGap";    // $NON-NLS-1$
    public static final int ASSIGN_TYPE = 1;

    SimpleTrendIndicator signalLine;
    HorizontalLineIndicator horizontalLine;
    MAGCache signalLineCache;
    MASmoothCache smoothCache;
    
    public MovingAverageGapIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException{
        super(chartComponent);
        signalLine=new SimpleTrendIndicator(chartComponent, this, getObjectId("Trend"), new Color(128, 128, 128));
        // A horizontal line at level 0 acts as the reference for the gap line and carries the
        // signal container.
        horizontalLine=new HorizontalLineIndicator(chartComponent, this, getObjectId("Range"), Color.blue, 0);
        signalLineCache=new MAGCache();
        // The smoothing cache wraps the gap cache, so the visible line shows a smoothed gap, not
        // the raw one.
        smoothCache=new MASmoothCache(signalLineCache);

        // Must follow creation of signalLineCache, since setParent calls setParentCache on it.
        setParent(parent);
        signalLine.setParentCache(smoothCache);
        LinesAndTrendSignalContainer signals=horizontalLine.getSignals();
        signals.setTrendObject(signalLine);
        // The container is tied to the gap line, made visible and set to inverse mode with its
        // header painted.
        signals.setInverse(true);
        signals.setVisible(true);
        signals.setOneSignalVisible(false);
        signals.setHeaderPainted(true);

        chartComponent.addTrendObject(this);
        ChartObjectDescriptor[] trends=ChartControllerManager.getTrendRenderers(7);
        signalLine.setSupportedRenderers(trends);
        signalLine.setRenderer(LayersMountainsTrendRenderer.class);
        horizontalLine.setParentProtected(true);
        signalLine.setParentProtected(true);
        // The chart is centred on 0, matching the zero reference line.
        chartComponent.setCenterPoint(0);
    }

    protected AbstractSignalContainer getSignals() {
        return horizontalLine.getSignals();
    }
    
    public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        ChartMultiPaintObject res=super.setParent(parent);
        if(res!=null) {
            // Resolution and scale name are copied from the parent's chart so the gap is shown in
            // the parent's units.
            double resolution=res.getChartComponent().getVerticalResolution(true);
            getChartComponent().setVerticalResolution(resolution, resolution);
            getChartComponent().setVerticalScaleName(res.getChartComponent().getVerticalScaleName());
            ChartDataCache parentCache=((ChartTrendObject)res).getDataCache();
            // Only tick caches are taken as input; if the parent's cache is of another type, the
            // gap cache keeps whatever input it had before.
            if(parentCache instanceof ChartTickCache)
                setParentCache(parentCache);
        } else setParentCache(null);
        return res;
    }
    
    public void setParentCache(ChartDataCache parent) {
        signalLineCache.setParentCache(parent);
    }
    
    public void correctRangeExtrems(ChartComponent component, long startTime, long endTime, double[] extremesToBeCorrected) {
        // Widens the range to always include 0, e.g. [3, 8] becomes [0, 8], so the zero line stays
        // in view.
        extremesToBeCorrected[0]=Math.min(extremesToBeCorrected[0], 0);
        extremesToBeCorrected[1]=Math.max(extremesToBeCorrected[1], 0);
        super.correctRangeExtrems(component, startTime, endTime, extremesToBeCorrected);
    }

    public String getName(boolean forListUse) {
        // Name lists the average's calculator name, the gap cache's parameters and the smoothing
        // cache's name.
        return super.getName(forListUse)+parametersAsString(new Object[] {signalLineCache.getCalculator().getName(true),
                signalLineCache.getParametersString(forListUse, false), smoothCache.getName(true, true)});
    }
    
    public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
        signalLine.updateConfigurationParameters(parameters);
        horizontalLine.updateConfigurationParameters(parameters);
        return true;
    }

    public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
        boolean res=false;
        res|=signalLine.acceptConfigurationParameters(parameters);
        res|=horizontalLine.acceptConfigurationParameters(parameters);
        // An accepted change makes the gap cache fire a dependence event so the derived values get
        // updated.
        if(res) signalLineCache.fireDependenceEvent();
        return res;
    }

    /**
     * Moving-average cache whose exposed value is the gap between the parent value and the
     * average.
     */
    protected static class MAGCache extends MAShiftDependenceCache {
        
        public MAGCache() {
            super();
            setPeriod(14);
            // The average uses period 14 and accepts the complex price fields except volume.
            setAcceptedValues(AbstractMappedDependenceCache.ALL_COMPLEX_NO_VOLUME);
        }

        public double getMAValue(int index) {
            // The parent is read at index plus offset to match the average's position, e.g. parent
            // 105 and average 100 give a gap of 5.
            return getParentValue(index+getOffset())-super.getValue(index);
        }

        public void setMAValue(int index, double value) {
            try {
                // Inverse of getMAValue: it stores parent minus the given gap, e.g. parent 105 and
                // gap 5 store 100.
                super.setValue(index, getParentValue(index+getOffset())-value);
            } catch (Exception e) {
                // On any exception the index and offset are printed to standard error, and the
                // parent value is read again outside the try, so a failure of that read is not
                // caught.
                System.err.println(index+", "+getOffset());
                getParentValue(index+getOffset());
            }
        }
        
    }
    
}
