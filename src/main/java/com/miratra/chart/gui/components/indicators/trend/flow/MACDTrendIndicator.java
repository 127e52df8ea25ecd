/*
 * Computes and draws a MACD made of three child lines: a line holding the difference of a fast and
 * a slow exponential moving average, a signal line holding an exponential average of that
 * difference, and a histogram holding the difference minus its signal line. The nested cache
 * builds this as a chain: the parent trend's data feeds the two averages, their aligned difference
 * feeds the signal average, and both feed the histogram cache. The indicator owns the child lines
 * and a buy/sell signal container fed by the MACD and signal lines. It forwards parent changes,
 * names and configuration parameters to the caches and children.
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
import com.miratra.chart.data.SimpleDependenceCache;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.data.indicators.calculators.EMACalculator;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.renderers.MountainsTrendRenderer;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.signals.BuySellSignal;
import com.miratra.chart.gui.components.signals.TwoTrendsSignalContainer;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.core.ChartControllerManager;

import java.awt.Color;

import org.w3c.dom.Element;

public class MACDTrendIndicator extends AbstractChartTrendIndicator {
    public static final String OBJECT_ID = "TrendIndicator.MACD";    // $NON-NLS-1$
    public static final int ASSIGN_TYPE = 1;
    
    SimpleTrendIndicator histogramLine;
    SimpleTrendIndicator signalLine;
    SimpleTrendIndicator infoLine;
    TwoTrendsSignalContainer signals;
    
    MACDDependenceCache macdCache;
    
    public MACDTrendIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException{
        super(chartComponent);
        // The histogram is drawn as a mountain around zero, so its value range is widened to
        // always contain 0, e.g. a range of [2, 5] becomes [0, 5] before the inherited correction
        // runs.
        histogramLine=new SimpleTrendIndicator(chartComponent, this, getObjectId("Histogram"), new Color(128, 128, 255)) {
            public void correctRangeExtrems(ChartComponent comp, long startTime, long endTime, double[] range) {
                range[0]=Math.min(0, range[0]);
                range[1]=Math.max(0, range[1]);
                super.correctRangeExtrems(comp, startTime, endTime, range);
            }
        };
        signalLine=new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), Color.red);
        infoLine=new SimpleTrendIndicator(chartComponent, this, getObjectId("Info"), new Color(0, 150, 0));
        signals=new TwoTrendsSignalContainer(chartComponent, this, "BuySell") { //$NON-NLS-1$
            protected BuySellSignal createBuySellSignal(long time, double price, int signalType) {
                Trend tl=getTrend();
                // With no trend attached, the signal gets the lowest finite double as its line
                // price instead of failing on a null trend.
                double linePrice=tl==null ? -Double.MAX_VALUE : tl.getLastPrice();
                return new BuySellSignal(this, time, price, linePrice, signalType) {
                    public int getY() {
                        // The default position is used only while both lines are visible; if
                        // either is hidden the marker is pinned to the zero level of the scale.
                        if(signalLine.isVisible()&&infoLine.isVisible()) return super.getY();
                        else return convertValueToScreen(0);
                    }
                };
            }
        };
        // The cache must exist before setParent is called, because setParent ends in
        // setParentCache, which dereferences macdCache.
        macdCache=new MACDDependenceCache();
        
        setParent(parent);
        // Each child line reads a different stage of the cache chain: the MACD line the composite
        // difference, the signal line the signal average, the histogram the final difference.
        infoLine.setParentCache(macdCache.composite);
        signalLine.setParentCache(macdCache.maSignal);
        histogramLine.setParentCache(macdCache.histogramComposite);
        histogramLine.setRenderer(MountainsTrendRenderer.class);
        
        chartComponent.addTrendObject(this);
        // Renderer choices are looked up by the codes the controller manager defines; the two MACD
        // lines share one set and the histogram gets its own.
        ChartObjectDescriptor[] trends = ChartControllerManager.getTrendRenderers(19);
        infoLine.setSupportedRenderers(trends);
        signalLine.setSupportedRenderers(trends);
        ChartObjectDescriptor[] histogram = ChartControllerManager.getTrendRenderers(23);
        histogramLine.setSupportedRenderers(histogram);
        
        histogramLine.setParentProtected(true);
        infoLine.setParentProtected(true);
        signalLine.setParentProtected(true);
        signals.setParentProtected(true);
        // The buy/sell signals are derived from the MACD line as first trend and the signal line
        // as second trend.
        signals.setFirstTrendObject(infoLine);
        signals.setSecondTrendObject(signalLine);
    }
    
    protected AbstractSignalContainer getSignals() {
        return signals;
    }

    /**
     * When a parent is accepted, its data cache becomes the source for both moving averages; the
     * cast assumes the returned parent is a ChartTrendObject. A null result detaches the caches.
     */
    public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        ChartMultiPaintObject res=super.setParent(parent);
        if(res!=null) setParentCache(((ChartTrendObject)res).getDataCache());
        else setParentCache(null);
        return res;
    }
    
    /**
     * Only the two input averages take the parent; every later stage reads from them through the
     * cache chain.
     */
    public void setParentCache(ChartDataCache parent) {
        macdCache.setParentCache(parent);
    }
    
    /**
     * The display name gets the parameter strings of the fast, slow and signal averages appended
     * in that order.
     */
    public String getName(boolean forListUse) {
        return super.getName(forListUse)+parametersAsString(new Object[] {macdCache.maFirst.getParametersString(forListUse, true),
                macdCache.maSecond.getParametersString(forListUse, true), macdCache.maSignal.getParametersString(forListUse, true)});
    }
    
    /**
     * Every cache and child receives the parameters, and the method reports true regardless of
     * what they return.
     */
    public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
        macdCache.maFirst.updateConfigurationParameters(parameters);
        macdCache.maSecond.updateConfigurationParameters(parameters);
        macdCache.maSignal.updateConfigurationParameters(parameters);
        histogramLine.updateConfigurationParameters(parameters);
        signalLine.updateConfigurationParameters(parameters);
        infoLine.updateConfigurationParameters(parameters);
        signals.updateConfigurationParameters(parameters);
        return true;
    }

    /**
     * The non-short-circuit |= makes every listed cache and child see the parameters even after
     * one has already accepted them; the result is true if any of them did.
     */
    public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
        boolean res=false;
        res|=macdCache.maFirst.acceptConfigurationParameters(parameters);
        res|=macdCache.maSecond.acceptConfigurationParameters(parameters);
        res|=signalLine.acceptConfigurationParameters(parameters);
        res|=infoLine.acceptConfigurationParameters(parameters);
        res|=histogramLine.acceptConfigurationParameters(parameters);
        res|=signals.acceptConfigurationParameters(parameters);
        return res;
    }


    /**
     * Holds no values itself: it wires the averages and difference caches together and hands the
     * parent data to the two input averages.
     */
    protected static class MACDDependenceCache extends AbstractDependenceCache {
        /**
         * Periods for the fast average, the slow average and the signal average, in that order.
         */
        protected int[] period={12, 26, 9};
        MADependenceCache maFirst;
        MADependenceCache maSecond;
        AbstractDependenceCache composite;
        MADependenceCache maSignal;
        SimpleDependenceCache histogramComposite;
        
        public MACDDependenceCache() {
            super();
            maFirst=new MADependenceCache(EMACalculator.class);
            // The slow average reports the fast average's mapped value, so both averages are
            // always computed from the same price field.
            maSecond=new MADependenceCache(EMACalculator.class) {
                public int getMapValue() {
                    return maFirst.getMapValue();
                }
            };
            // difference of the fast and slow averages, aligned by their offsets
            composite=new AbstractDependenceCache() {
                // The index is in the slow average's positions; shifting by the offset difference
                // finds the matching fast-average entry, e.g. with offsets 11 and 25, index 0
                // reads maFirst at 14.
                public double getValue(int index) {
                    return maFirst.getValue(index-maFirst.getOffset()+maSecond.getOffset())-maSecond.getValue(index);
                }

                public int size() {
                    // The length follows the parent cache, which is the slow average.
                    return parentSize();
                }

                public void read(Element parent, int fileVersion) {
                    // Persistence of this stage is delegated to the slow average, so its settings
                    // are stored with it.
                    maSecond.read(parent, fileVersion);
                }

                public Element write(Element parent, int markersOnly) {
                    return maSecond.write(parent, markersOnly);
                }

            };
            maSignal=new MADependenceCache(EMACalculator.class);
            histogramComposite=new SimpleDependenceCache() {

                public double getParentValue(int index) {
                    // Same alignment as the composite: the composite entry matching signal index i
                    // is read at i minus the composite's offset plus the signal average's offset.
                    return composite.getValue(index-composite.getOffset()+maSignal.getOffset())-maSignal.getValue(index);
                }

                public void read(Element parent, int fileVersion) {
                    // Persistence of the histogram stage is delegated to the fast average.
                    maFirst.read(parent, fileVersion);
                }

                public Element write(Element parent, int markersOnly) {
                    return maFirst.write(parent, markersOnly);
                }

            };
            // Only the fast average exposes its mapping; the slow one hides it and mirrors the
            // fast one's value through getMapValue.
            maFirst.setHiddenMapping(false);
            maSecond.setHiddenMapping(true);
            maFirst.setPeriod(period[0]);
            maSecond.setPeriod(period[1]);
            maSignal.setPeriod(period[2]);
            
            // The composite has the slow average as parent, so it also listens to the fast average
            // to learn of its changes; likewise the histogram has the signal average as parent and
            // also listens to the composite.
            composite.setParentCache(maSecond);
            maFirst.addDataChangeListener(composite);
            maSignal.setParentCache(composite);
            histogramComposite.setParentCache(maSignal);
            composite.addDataChangeListener(histogramComposite);
        }

        public double getValue(int index) {
            // The outer cache has no series of its own; values are read from the inner caches.
            return 0;
        }

        public void setParentCache(ChartDataCache parent) {
            maFirst.setParentCache(parent);
            maSecond.setParentCache(parent);
        }
        
    }
    
}
