/*
 * Computes the Commodity Channel Index from a parent tick cache. maTypical is a simple moving
 * average of each bar's typical price, CommoditiChannelIndexCache turns it into index values,
 * MASmoothCache smooths them, and signalLine draws the smoothed series. doubleLine draws
 * horizontal lines at -100 and +100, and its signal container watches signalLine. Only a
 * tick-cache parent is attached, since the typical price needs close, high and low. Settings are
 * taken by the line and the range lines, followed by one recalculation event.
 */
package com.miratra.chart.gui.components.indicators.trend.flow;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.SimpleDependenceCache;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.data.indicators.MASmoothCache;
import com.miratra.chart.data.indicators.calculators.SMACalculator;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.indicators.line.DoubleHorizontalLineIndicator;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.signals.LinesAndTrendSignalContainer;
import com.miratra.chart.gui.core.ChartControllerManager;

import java.awt.Color;

import org.w3c.dom.Element;

/**
 * Commodity Channel Index (CCI) Indicator draws the following formula:
 *   (typicalPrice - Average(n)) / (0.015 * MeanDeviation(n)),
 * where typicalPrice = (closePrice + highPrice + lowPrice) / 3.
 * Commonly, n = 20
 */
public class CommodityChannelIndexIndicator extends AbstractChartTrendIndicator {
  public static final String OBJECT_ID = "TrendIndicator.CommodityChannelIndex";
  public static final int ASSIGN_TYPE = 1;
  SimpleTrendIndicator signalLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), new Color(255, 100, 0));
  DoubleHorizontalLineIndicator doubleLine = new DoubleHorizontalLineIndicator(chartComponent, this, getObjectId("Range"), Color.blue, -100, 100);
  CommoditiChannelIndexCache signalLineCache = new CommoditiChannelIndexCache();
  /**
   * Smooths the raw index values; signalLine reads from here, not from signalLineCache directly.
   */
  MASmoothCache smoothCache = new MASmoothCache(signalLineCache);


  public CommodityChannelIndexIndicator(final ChartComponent chart, final ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
    super(chart);
    setParent(parent);
    signalLine.setParentCache(smoothCache);
    // Default period of 20 bars, set on the typical-price average.
    signalLineCache.setPeriod(20);
    chart.addTrendObject(this);

    chart.setCenterPoint(0);
    LinesAndTrendSignalContainer container = doubleLine.getSignals();
    // The range lines' signals are judged against the signal line.
    container.setTrendObject(signalLine);
    container.setInverse(true);
    container.setVisible(true);
    container.setOneSignalVisible(false);
    container.setHeaderPainted(true);

    ChartObjectDescriptor[] descriptors = ChartControllerManager.getTrendRenderers(5);
    signalLine.setSupportedRenderers(descriptors);

    doubleLine.setParentProtected(true);
    signalLine.setParentProtected(true);
    container.setParentProtected(true);
  }


  public ChartMultiPaintObject setParent(final ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
    ChartMultiPaintObject result = super.setParent(parent);
    ChartDataCache cache = null;
    if (result != null) {
      // maTypical casts its source to ChartTickCache, so a parent with other data is ignored and
      // the previous source stays; a null result detaches it.
      if ((cache = ((ChartTrendObject)result).getDataCache()) instanceof ChartTickCache) {
        setParentCache(cache);
      }
    } else {
      setParentCache(null);
    }

    return result;
  }


  protected AbstractSignalContainer getSignals() {
    return doubleLine.getSignals();
  }


  public void setParentCache(ChartDataCache parent) {
    signalLineCache.setParentCache(parent);
  }


  public String getName(final boolean shortName) {
    // The name lists the typical-price average's parameters and the smoothing's name.
    return super.getName(shortName) + parametersAsString(new String[] {signalLineCache.maTypical.getParametersString(shortName, true), smoothCache.getName(true, true)});
  }


  public boolean updateConfigurationParameters(final ConfigurationParameters configurationParameters) {
    signalLine.updateConfigurationParameters(configurationParameters);
    doubleLine.updateConfigurationParameters(configurationParameters);
    // Only the signal line and the range lines are offered; the result is always true.
    return true;
  }


  public boolean acceptConfigurationParameters(final ConfigurationParameters configurationParameters) {
    // The non-short-circuit | makes both take their settings; any change then triggers one
    // recalculation.
    boolean result = signalLine.acceptConfigurationParameters(configurationParameters) | doubleLine.acceptConfigurationParameters(configurationParameters);
    if (result) signalLineCache.fireDependenceEvent();

    return result;
  }





  protected static class CommoditiChannelIndexCache extends SimpleDependenceCache implements Configurator {
    MADependenceCache maTypical = new MADependenceCache(SMACalculator.class) {
      // Averages the typical price instead of a single price field: close 10, high 12, low 8 give
      // 10.
      public double getParentValue(final int index) {
        ChartDataHistoricTick tick = ((ChartTickCache)parentCache).get(index);
        return (tick.getClosePrice() + tick.getHighPrice() + tick.getLowPrice()) / 3;
      }
    };



    protected CommoditiChannelIndexCache() {
      // super.setParentCache makes maTypical this cache's source; the override below instead sends
      // the tick cache to maTypical.
      super.setParentCache(maTypical);
    }


    public int calculate(final long timestamp) {
      // Recalculates from the first index changed since timestamp up to maTypical's size.
      int update = getUpdateSinceIndex(timestamp), period = maTypical.getPeriod(), offset = maTypical.getOffset();
      double avg, sum;
      for (int index = update; index < parentSize(); index++) {
        avg = maTypical.getValue(index);
        sum = 0;
        // Absolute distances of period typical prices, from parent index onward, to the average at
        // index.
        for (int i = index; i < index + period; i++) {
          sum += Math.abs(avg - maTypical.getParentValue(i));
        }

        // period times the deviation over 0.015 times the sum divides by 0.015 times the mean
        // absolute deviation. With period 3, prices 9, 10, 11, average 10 and price 11: sum 2, 3 ×
        // 1 / 0.03 = 100. A zero sum yields 0, not a division by zero.
        calculatedValues[index] = sum == 0 ? 0 : period * (maTypical.getParentValue(index + offset) - maTypical.getValue(index)) / (.015 * sum);
      }
      // The whole length is returned as valid, however few entries were recalculated.
      return parentSize();
    }


    public synchronized void setParentCache(ChartDataCache parent) {
      // The tick cache feeds the typical-price average, not this cache.
      maTypical.setParentCache(parent);
    }


    public int getPeriod() {
      return maTypical.getPeriod();
    }


    public boolean setPeriod(int period) {
      return maTypical.setPeriod(period);
    }


    public boolean updateConfigurationParameters(final ConfigurationParameters configurationParameters) {
      boolean result = super.updateConfigurationParameters(configurationParameters);
      // The average's settings are offered too, but its result does not change the returned value.
      maTypical.updateConfigurationParameters(configurationParameters);
      return result;
    }


    public boolean acceptConfigurationParameters(final ConfigurationParameters configurationParameters) {
      boolean result = super.acceptConfigurationParameters(configurationParameters);
      result |= maTypical.acceptConfigurationParameters(configurationParameters);
      return result;
    }


    public void read(final Element parent, final int flags) {
      super.read(parent, flags);
      // The average's state is kept in the same element as this cache's own.
      maTypical.read(parent, flags);
    }


    public Element write(final Element parent, final int flags) {
      Element result = super.write(parent, flags);
      maTypical.write(result, flags);
      return result;
    }
  }
}
