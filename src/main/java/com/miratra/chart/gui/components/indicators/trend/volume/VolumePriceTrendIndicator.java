package com.miratra.chart.gui.components.indicators.trend.volume;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.SimpleDependenceCache;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.renderers.LayersMountainsTrendRenderer;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.core.ChartControllerManager;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Volume price trend indicator. The value of each element of this indicator's line is calculated
 * cumulatively from the first element up to the current one.
 */
public class VolumePriceTrendIndicator extends AbstractChartTrendIndicator {

    //Indicator's identificator
    public static final String OBJECT_ID = "TrendIndicator.VolumePriceTrend";

    //Type of assigning this indicator
    public final static int ASSIGN_TYPE = 1;

    //Indicator's group
    public static final String GROUP = "Volume";

    //region Members

    //Line showing the indicator values
    SimpleTrendIndicator volumeLine = new SimpleTrendIndicator(super.chartComponent,this,getObjectId("Trend"),new Color(0,140,70));

    /*Indicator's dependence cache*/
    VPTCache indicatorCache = new VPTCache();

    //endregion

    //region Constructors

    /**
     * Class constructor. This constructor create new indicator and attach it to current selected window
     * If parent proovided this indicator become as child and indicator's cache become as dependent from partner's cache
     * @param chrtCmp - current chart component
     * @param prnt - current window's parent
     * @throws UnsupportedPaintObjectException if this object can't become as parent to volumeprice indicator
     */
    public VolumePriceTrendIndicator(ChartComponent chrtCmp, ChartMultiPaintObject prnt) throws UnsupportedPaintObjectException {
        super(chrtCmp);
        // The base class gets the indicator cache as its data cache; the overridden setParentCache
        // instead gives the indicator cache its parent, reached through setParent next.
        super.setParentCache(indicatorCache);
        setParent(prnt);
        // The line reads the computed values, not the parent's ticks.
        volumeLine.setParentCache(indicatorCache);
        ChartObjectDescriptor[] rnds = ChartControllerManager.getTrendRenderers(23);
        volumeLine.setSupportedRenderers(rnds);
        volumeLine.setParentProtected(true);
        volumeLine.setRenderer(LayersMountainsTrendRenderer.class);
        // Registered last, once the caches and renderers are set.
        chrtCmp.addTrendObject(this);
    }
    //endregion

    //region Public accessed methods

    protected AbstractSignalContainer getSignals() {
        return null;
    }

    /**
     * Set window's parent for current window. The parent's data cache becomes the parent of the indicator cache.
     * @param prnt - parent to current volume indicator
     * @return - window's parent as returned by the base class
     * @throws UnsupportedPaintObjectException if given parnt is not valid volume indicator's parent
     */
    public ChartMultiPaintObject setParent(ChartMultiPaintObject prnt) throws UnsupportedPaintObjectException {
        ChartMultiPaintObject parnt = super.setParent(prnt);
        // The parent must be a ChartTrendObject, or the cast throws ClassCastException.
        if(parnt!=null)
            setParentCache(((ChartTrendObject)parnt).getDataCache());
        else
            setParentCache(null);
        return parnt;
    }

    /**
     * Update cache's parent with given one
     * @param parent the new cached data to be used by this indicator
     */
    public void setParentCache(ChartDataCache parent) {  indicatorCache.setParentCache(parent);  }

    /**
    * Update indicator's parameters by passing them to the line.
    * @param cp configuration parameters
    * @return always true
    */
   public boolean updateConfigurationParameters(ConfigurationParameters cp) {
       volumeLine.updateConfigurationParameters(cp);
       return true;
   }

   /**
    * Accept configuration parameters by passing them to the line.
    * @param cp new settings data
    * @return if current settings and new ones are different.
    */
  public boolean acceptConfigurationParameters(ConfigurationParameters cp) {
      boolean wasChanged = false;
      wasChanged|=volumeLine.acceptConfigurationParameters(cp);
      return wasChanged;
  }

    public void paint(ChartComponent chartComponent, Graphics2D gd, ChartScheme ps, long from, long to, int width, int height) {
        super.paint(chartComponent, gd, ps, from, to, width, height);
    }

    //endregion

    //region Helper Class

    /**
     * Indicator cache depending on the parent tick cache. Each value is the previous value plus the volume
     * multiplied by the relative change of the close price against the previous tick. The first value is the
     * volume of the first tick.
     */
    protected static class VPTCache extends SimpleDependenceCache {
        /**
         * Recalculates the values from the update index up to the end of the parent cache.
         * @param from global index from which all elements must be recalculated
         * @return size of the parent cache
         */
        protected int calculate(long from) {
            int sz = parentSize();
            // Elements before this index keep their stored values.
            int cnt = getUpdateSinceIndex(from);
            ChartTickCache parent = (ChartTickCache)parentCache;
            for(int i=cnt; i<sz; i++) {
                ChartDataHistoricTick tick = parent.get(i);
                double curVolume = tick.getVolume();
                // A missing volume counts as 0, so the cumulative value is carried over unchanged.
                if(curVolume==-Double.MAX_VALUE)
                    curVolume = 0;
                // Example: previous value 1000, volume 500, close 10 then 11 gives
                // 1000+500*(11-10)/10=1050.
                double val = 0;
                if(i==0) {
                    val = curVolume;
                } else {
                    // Elements are computed in ascending order, so i-1 is already stored.
                    val = getValue(i-1); //previous cumulative value
                    ChartDataHistoricTick prevItem = parent.get(i-1);
                    if(prevItem.getClosePrice()>0) // relative price change only for a positive previous close
                        val = val+curVolume*(tick.getClosePrice()-prevItem.getClosePrice())/prevItem.getClosePrice();
                }
                setValue(i, val);
            }
            // Returns the parent size, the number of values now present.
            return sz;
        }
    }

    //endregion
}
