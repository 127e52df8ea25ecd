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
 * Bulls Power Indicator draws the sum of:
 *   Max Price
 *   { - Average(n) }
 * Commonly n is 13
 */
public class BullsPowerIndicator extends AbstractChartTrendIndicator {
  public static final String OBJECT_ID = "TrendIndicator.BullsPower";
  public static final int ASSIGN_TYPE = 1;
  SimpleTrendIndicator bullsLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Source1"), new Color(0, 128, 255));
  ElderCache elderCache = new ElderCache();

  public BullsPowerIndicator(final ChartComponent chart, final ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
    super(chart);
    setParent(parent);
    bullsLine.setParentCache(elderCache.bullsCache);
    elderCache.setPeriod(13);
    chart.addTrendObject(this);

    ChartObjectDescriptor[] descriptors = ChartControllerManager.getTrendRenderers(23);
    bullsLine.setSupportedRenderers(descriptors);
    bullsLine.setParentProtected(true);
    bullsLine.setRenderer(HistogramTrendRenderer.class);

    chart.setCenterPoint(0);
  }


  protected AbstractSignalContainer getSignals() {
    return null;
  }


  public ChartMultiPaintObject setParent(final ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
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
    elderCache.setParentCache(parent);
  }


  public String getName(final boolean shortName) {
    return super.getName(shortName) + parametersAsString(new Object[] {elderCache.getParametersString(shortName, false)});
  }


  public boolean updateConfigurationParameters(final ConfigurationParameters configurationParameters) {
    elderCache.updateConfigurationParameters(configurationParameters);
    bullsLine.updateConfigurationParameters(configurationParameters);
    return true;
  }


  public boolean acceptConfigurationParameters(final ConfigurationParameters configurationParameters) {
    boolean result = bullsLine.acceptConfigurationParameters(configurationParameters) | elderCache.acceptConfigurationParameters(configurationParameters);
    if (result) elderCache.fireDependenceEvent();

    return result;
  }





  protected static class ElderCache extends MADependenceCache {
    protected AbstractDependenceCache bullsCache = new AbstractDependenceCache() {
      public int size() {
        return ElderCache.this.size();
      }


      public double getValue(final int index) {
        return ((ChartTickCache)ElderCache.this.getParentCache()).get(index+ElderCache.this.getOffset()).getHighPrice() - ElderCache.this.getValue(index);
      }
    };



    public ElderCache() {
      setAcceptedValues(AbstractMappedDependenceCache.ALL_COMPLEX_NO_VOLUME);
      bullsCache.setParentCache(this);
    }
  }
}
