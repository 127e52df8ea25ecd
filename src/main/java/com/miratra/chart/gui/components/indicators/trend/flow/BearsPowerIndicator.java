/*
 * Draws a histogram of each bar's low price minus a moving average of the parent's tick data.
 * ElderCache computes the average over the parent tick cache, and its nested bearsCache subtracts
 * that average from the matching bar's low. The only drawn line, bearsLine, reads bearsCache.
 * setParent must attach a tick cache before values can be read, and configuration changes are
 * applied to the average and the line together and then announced with one dependence event.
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
import com.miratra.chart.data.AbstractDependenceCache;
import com.miratra.chart.data.AbstractMappedDependenceCache;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.renderers.HistogramTrendRenderer;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.core.ChartControllerManager;

import java.awt.Color;

/**
 * Bears Power Indicator draws the sum of:
 *   Min Price
 *   { - Average(n) }
 * Commonly n is 13
 */
public class BearsPowerIndicator extends AbstractChartTrendIndicator {
  public static final String OBJECT_ID = "TrendIndicator.BearsPower";
  public static final int ASSIGN_TYPE = 1;
  /**
   * The only plotted series; the constructor points it at elderCache.bearsCache, so it shows low
   * minus average rather than raw prices.
   */
  SimpleTrendIndicator bearsLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Source1"), new Color(255, 128, 0));
  /**
   * Holds the moving average of the parent ticks; its nested bearsCache is the series the chart
   * shows.
   */
  ElderCache elderCache = new ElderCache();

  public BearsPowerIndicator(final ChartComponent chart, final ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
    super(chart);
    setParent(parent);
    // setParent has already run, so the average is attached to the parent ticks when the line is
    // linked to the difference cache.
    bearsLine.setParentCache(elderCache.bearsCache);
    // Default averaging period of 13 bars.
    elderCache.setPeriod(13);
    chart.addTrendObject(this);

    ChartObjectDescriptor[] descriptors = ChartControllerManager.getTrendRenderers(23);
    bearsLine.setSupportedRenderers(descriptors);
    bearsLine.setParentProtected(true);
    bearsLine.setRenderer(HistogramTrendRenderer.class);

    // Values are differences from the average and fall on both sides of zero, so the chart is
    // centred on 0.
    chart.setCenterPoint(0);
  }


  protected AbstractSignalContainer getSignals() {
    return null;
  }


  public ChartMultiPaintObject setParent(final ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
    // A parent whose data cache is not a ChartTickCache is accepted but leaves the previous source
    // in place, because bearsCache must cast its source to ChartTickCache to read low prices. A
    // null result detaches the source.
    ChartMultiPaintObject result = super.setParent(parent);
    ChartDataCache cache = null;
    if (result != null) {
      if ((cache = ((ChartTrendObject)result).getDataCache()) instanceof ChartTickCache) {
        setParentCache(cache);
      }
    } else {
      setParentCache(null);
    }

    return result;
  }


  public void setParentCache(ChartDataCache parent) {
    // The indicator itself keeps no data; the source goes straight to the average.
    elderCache.setParentCache(parent);
  }


  public String getName(final boolean shortName) {
    // The name is suffixed with the average's parameter text, such as its period.
    return super.getName(shortName) + parametersAsString(new Object[] {elderCache.getParametersString(shortName, false)});
  }


  /**
   * Both the average's and the line's settings are offered; the result is true whatever they
   * return.
   */
  public boolean updateConfigurationParameters(final ConfigurationParameters configurationParameters) {
    elderCache.updateConfigurationParameters(configurationParameters);
    bearsLine.updateConfigurationParameters(configurationParameters);
    return true;
  }


  public boolean acceptConfigurationParameters(final ConfigurationParameters configurationParameters) {
    // The non-short-circuit | makes both parts take their settings even when the first one reports
    // a change.
    boolean result = bearsLine.acceptConfigurationParameters(configurationParameters) | elderCache.acceptConfigurationParameters(configurationParameters);
    // One event after both updates, so dependants recalculate once with the new settings.
    if (result) elderCache.fireDependenceEvent();

    return result;
  }





  /**
   * Moving average over the parent ticks; ALL_COMPLEX_NO_VOLUME sets which price fields it
   * accepts.
   */
  protected static class ElderCache extends MADependenceCache {
    /**
     * Same length as the average; entry i pairs average value i with tick i plus the average's
     * offset, so both refer to the same bar.
     */
    protected AbstractDependenceCache bearsCache = new AbstractDependenceCache() {
      public int size() {
        return ElderCache.this.size();
      }


      public double getValue(final int index) {
        // Example: low 10.0 and average 10.5 give -0.5, a bar below the centre line.
        return ((ChartTickCache)ElderCache.this.getParentCache()).get(index+ElderCache.this.getOffset()).getLowPrice() - ElderCache.this.getValue(index);
      }
    };



    public ElderCache() {
      setAcceptedValues(AbstractMappedDependenceCache.ALL_COMPLEX_NO_VOLUME);
      // Makes bearsCache depend on this average, so it follows the average's changes.
      bearsCache.setParentCache(this);
    }
  }
}
