/*
 * Computes a percentage spread between a short and a long simple moving average of the parent
 * chart's price data and shows it in its own sub-chart. Price data flows from the parent's tick
 * cache into RaviCache, which feeds two MADependenceCache instances (periods 7 and 65) and
 * combines them index by index. An MASmoothCache wraps that result and is the data source of
 * signalLine. A DoubleHorizontalLineIndicator draws lines at -1.0 and 1.0 and takes its signals
 * from signalLine against those lines. Configuration goes to both child indicators, and any
 * accepted change triggers a recalculation through the RaviCache dependence event.
 */
package com.miratra.chart.gui.components.indicators.trend.direction;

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
import com.miratra.chart.gui.components.indicators.line.DoubleHorizontalLineIndicator;
import com.miratra.chart.gui.components.renderers.MountainsTrendRenderer;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.signals.LinesAndTrendSignalContainer;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

public class RaviTrendIndicator extends AbstractChartTrendIndicator{

    public static final String OBJECT_ID = "TrendIndicator.RAVI";

    public static final int ASSIGN_TYPE = 1;

    public static final String GROUP = "Oscillator";


    /**
     * Instance initializers run after the superclass constructor returns, so chartComponent is
     * already available to these child indicators.
     */
    SimpleTrendIndicator signalLine  = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), new Color(0,255,128));

    DoubleHorizontalLineIndicator doubleLine = new DoubleHorizontalLineIndicator(chartComponent, this, getObjectId("Range"), Color.blue, -1.0, 1.0);

    /**
     * Holds the raw spread series; smoothCache wraps it, so signalLine never reads it directly.
     */
    RaviCache signalLineCache = new RaviCache();


    MASmoothCache smoothCache = new MASmoothCache(signalLineCache);


    public RaviTrendIndicator(ChartComponent component,ChartMultiPaintObject parent)throws UnsupportedPaintObjectException{
        super(component);
        
        // Completes the chain signalLineCache -> smoothCache -> signalLine; the setParent call
        // below then connects the price input at the start of the chain.
        signalLine.setParentCache(smoothCache);

		setParent(parent);

		component.addTrendObject(this);

        component.setCenterPoint(50);

        ChartObjectDescriptor[] rendrerers = ChartControllerManager.getTrendRenderers(23);

        signalLine.setSupportedRenderers(rendrerers);

        signalLine.setRenderer(MountainsTrendRenderer.class);


        LinesAndTrendSignalContainer signals = doubleLine.getSignals();
        signals.setTrendObject(signalLine);
        
        signals.setInverse(true);
        signals.setVisible(true);
        signals.setOneSignalVisible(false);
        signals.setHeaderPainted(true);
        doubleLine.getLine(0).setSellActive(false);
        doubleLine.getLine(1).setBuyActive(false);

        doubleLine.setParentProtected(true);

        signalLine.setParentProtected(true);

        // This is the centre point in effect once construction ends, and the scale is labelled in
        // percent to match the values getValue produces.
        component.setCenterPoint(0.0);
        component.setVerticalScaleName("%");

    }

    protected AbstractSignalContainer getSignals(){
        return null;
    }

    /**
     * Only a ChartTickCache parent feeds the averages; a parent with any other cache type leaves
     * the previous input in place, while a null parent detaches it.
     */
    public ChartMultiPaintObject setParent(ChartMultiPaintObject parent)throws UnsupportedPaintObjectException{
        ChartMultiPaintObject parentObject = super.setParent(parent);
        if (parentObject != null){
		    ChartDataCache dataCache = ((ChartTrendObject)parentObject).getDataCache();
		    if (dataCache instanceof ChartTickCache){
                setParentCache(dataCache);
            }
		}
        else{
            setParentCache(null);
        }
        return parentObject;
    }

    /**
     * Routed to RaviCache, whose own override passes the cache on to both averages.
     */
    public void setParentCache(ChartDataCache parentCache){
        signalLineCache.setParentCache(parentCache);
    }

    /**
     * Appends the parameter strings of the short average, the long average and the smoothing, in
     * that order.
     */
    public String getName(boolean shortName){
        return super.getName(shortName) + parametersAsString(new Object[]{signalLineCache.maShort.getParametersString(shortName, false),
                                                                          signalLineCache.maLong.getParametersString(shortName, false),
                                                                          smoothCache.getName(true, true)});
    }

    /**
     * Always reports true, whatever the child indicators return.
     */
    public boolean updateConfigurationParameters(ConfigurationParameters parameters){
        signalLine.updateConfigurationParameters(parameters);
        doubleLine.updateConfigurationParameters(parameters);
        return true;
    }

    public boolean acceptConfigurationParameters(ConfigurationParameters parameters){
        // The non-short-circuit | makes sure doubleLine still receives the parameters when
        // signalLine already reported a change; any change fires the cache's dependence event so
        // the series is recomputed.
        boolean changed = signalLine.acceptConfigurationParameters(parameters) | doubleLine.acceptConfigurationParameters(parameters);
        if (changed)
            signalLineCache.fireDependenceEvent();
        return changed;
    }





    protected static class RaviCache extends AbstractMappedDependenceCache implements Configurator{

        MADependenceCache maShort = new MADependenceCache(SMACalculator.class);

        MADependenceCache maLong = new MADependenceCache(SMACalculator.class);

        protected RaviCache(){
            super();
            setAcceptedValues(AbstractMappedDependenceCache.ALL_COMPLEX_NO_VOLUME);
            // Calls the superclass method directly because this class overrides setParentCache to
            // forward to the averages; the inherited parent therefore stays maLong, while maShort
            // is wired below as a data-change listener.
            super.setParentCache(maLong);


            maShort.addDataChangeListener(this);
            maShort.setPeriod(7);
            maLong.setPeriod(65);
            maShort.setHiddenMapping(true);
            maLong.setHiddenMapping(true);
        }

        public long dataChanged(long changeId){
            // The length of the spread series follows the long average, e.g. 42 when maLong holds
            // 42 values.
            this.size = maLong.size();
            return super.dataChanged(changeId);
        }

        public double getValue(int index){
            double trendValue;

            // The averages can differ in length, and shift aligns their last entries. Example:
            // maShort with 100 values and maLong with 42 give shift 58, so index 0 compares
            // maShort[58] with maLong[0]; with values 11 and 10 the result is 100*(11-10)/10 = 10.
            // A zero denominator gives an infinite or NaN value under double arithmetic.
            int shift = maShort.size() - maLong.size();
            if (shift >= 0){
                double value = maLong.getValue(index);
                trendValue = 100d*(maShort.getValue(index + shift) - value)/value;
            }
            else{
                double value = maShort.getValue(index);
                trendValue = 100d*(maLong.getValue(index - shift) - value)/value;
            }

            return trendValue;

        }

        /**
         * Replaces the inherited behaviour: the price input goes to both averages and not to this
         * cache, whose own parent stays maLong.
         */
        public synchronized void setParentCache(ChartDataCache parentCache){
            maShort.setParentCache(parentCache);
            maLong.setParentCache(parentCache);
        }

        public boolean updateConfigurationParameters(ConfigurationParameters parameters){
            // Only the superclass's mapping result is returned; the averages are updated just for
            // their own settings.
            boolean mappingchanged = super.updateConfigurationParameters(parameters) ;
            maShort.updateConfigurationParameters(parameters);
            maLong.updateConfigurationParameters(parameters);
            return mappingchanged;
        }

        public boolean acceptConfigurationParameters(ConfigurationParameters parameters){
            boolean mappingchanged = super.acceptConfigurationParameters(parameters) ;
            maShort.acceptConfigurationParameters(parameters);
            maLong.acceptConfigurationParameters(parameters);
            return mappingchanged;
        }

        public void setMapValue(int mapValue){
            // Keeps both averages reading the same price field as the spread cache.
            super.setMapValue(mapValue);
            maShort.setMapValue(mapValue);
            maLong.setMapValue(mapValue);
        }

        public void read(Element element, int version){
            super.read(element, version);

            // Each average has its own nested element, First for the short one and Second for the
            // long one; a missing element leaves that average's current settings unchanged.
            Element parent = DomHelper.getElement(element, "First");
            if (parent != null)
                maShort.read(parent, version);

            parent = DomHelper.getElement(element, "Second");
            if (parent != null)
                maLong.read(parent, version);

        }

        public Element write(Element parent, int version){
            Element element = super.write(parent, version);

            // Writes the nested structure that read expects.
            maShort.write(DomHelper.createElement(element, "First", true), version );
            maLong.write(DomHelper.createElement(element, "Second", true), version );
            return element;
        }
    }


}
