/*
 * Computes Williams %R from a parent tick cache and draws it as a red line in a band from -100 to
 * 0, with horizontal lines at -80 and -20 that carry the signals. Price ticks flow from the parent
 * object's tick cache into WilliamsRDependenceCache, which fills one value per bar once a full
 * look-back window exists. From there they pass through an MASmoothCache into the drawn signal
 * line. setParent wires the tick cache in, and changes to the period, the line or the band fire a
 * dependence event so the chain recomputes.
 */
package com.miratra.chart.gui.components.indicators.trend.oscillator;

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
import com.miratra.chart.data.indicators.MASmoothCache;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.indicators.line.DoubleHorizontalLineIndicator;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.signals.LinesAndTrendSignalContainer;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

   /**
    * <p>Williams %R, or just %R, is a type of momentum indicator.</p>
    * <p>The indicator compares today's closing price to a per user period high/low range. In short %R reflects the level of the close relative to the highest high for the look-back period. Can be characterised as the inverse of the Fast Stochastic Oscillator.</p>
    * <p>Apart from the multiplication by -1 the calculation comes down to the same as the Fast Stochastic</p>
      % R = (Highest High - Close)/(Highest High - Lowest Low) * -100
    */


public class WilliamsRTrendIndicator extends AbstractChartTrendIndicator
{
    public static final String OBJECT_ID = "TrendIndicator.Williams_R";
	public static final int ASSIGN_TYPE = 1;
  public static final String GROUP = "Oscillator";

  SimpleTrendIndicator signalLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), Color.red);
  DoubleHorizontalLineIndicator doubleLine = new DoubleHorizontalLineIndicator(chartComponent, this, getObjectId("Range"), Color.blue, -80.0, -20.0);
  /**
   * Declared after signalLine because its constructor calls signalLine.setParentCache, and before
   * smoothCache, which wraps it; reordering these fields would pass a null along.
   */
  WilliamsRDependenceCache signalLineCache = new WilliamsRDependenceCache();
  MASmoothCache smoothCache = new MASmoothCache(signalLineCache);

  public WilliamsRTrendIndicator(ChartComponent component, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException
  {
    super(component);
  	setParent(parent);

    // Replaces the link the cache constructor set, so the line draws the smoothed values rather
    // than the raw %R.
    signalLine.setParentCache(smoothCache);
    // Both line ranges are set to -100..0, the span every %R value from calculate lies in.
    doubleLine.setRanges(new double[][] {{-100., 0.}, {-100., 0.}});

    component.addTrendObject(this);
    component.setCenterPoint(-50);

    LinesAndTrendSignalContainer signals = doubleLine.getSignals();
    signals.setTrendObject(signalLine);
    signals.setInverse(true);
    signals.setVisible(true);
    signals.setOneSignalVisible(false);
    signals.setHeaderPainted(true);

    ChartObjectDescriptor[] renderers = ChartControllerManager.getTrendRenderers(5);
    signalLine.setSupportedRenderers(renderers);
    doubleLine.setParentProtected(true);
    signalLine.setParentProtected(true);
  }

  protected AbstractSignalContainer getSignals()
  {
    return doubleLine.getSignals();
  }

  public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException
  {
    ChartMultiPaintObject retval = super.setParent(parent);
    // Runs after the field initializers, so signalLineCache exists even when called from the
    // constructor. Only a parent whose data cache is a tick cache supplies prices; any other cache
    // leaves the current link unchanged, and a null result clears it.
    if (retval != null)
    {
      ChartTrendObject trend = (ChartTrendObject)retval;
      ChartDataCache cache = trend.getDataCache();
      if (cache instanceof ChartTickCache)
        setParentCache(cache);
    }
    else
      setParentCache(null);
    return retval;
  }

  public void setParentCache(ChartDataCache parentCache)
  {
    signalLineCache.setParentCache(parentCache);
  }

  public void correctRangeExtrems(ChartComponent chart, long fromDate, long toDate, double[] extrems)
  {
    // Widens the extremes so the whole band stays visible: -60 and -10 become -100 and 0, while
    // -120 and 5 stay as they are.
    extrems[0] = Math.min(extrems[0], -100);
    extrems[1] = Math.max(extrems[1], 0);
    super.correctRangeExtrems(chart, fromDate, toDate, extrems);
  }

  public String getName(boolean shortName)
  {
    // The name carries the period string and the smoothing name as its parameters.
    return super.getName(shortName) + parametersAsString(new String[] { signalLineCache.getParametersString(shortName, true), smoothCache.getName(true, true)});
  }

  public boolean updateConfigurationParameters(ConfigurationParameters parml)
  {
    // Both children add their settings; the result is true whatever they return.
    signalLine.updateConfigurationParameters(parml);
    doubleLine.updateConfigurationParameters(parml);
    return true;
  }

  public boolean acceptConfigurationParameters(ConfigurationParameters parml)
  {
    boolean retval = signalLine.acceptConfigurationParameters(parml);
    // Uses |= rather than || so the band's settings are applied even when the line already
    // reported a change.
    retval |= doubleLine.acceptConfigurationParameters(parml);
    if (retval)
      signalLineCache.fireDependenceEvent();
    return retval;
  }

  /**
   * Holds one %R value per bar that has a full window; the period is kept as offset = period - 1,
   * so output index i belongs to parent bar i + offset.
   */
  protected class WilliamsRDependenceCache extends SimpleDependenceCache implements Configurator
  {
    protected WilliamsRDependenceCache()
    {
      setPeriod(7);
      // The outer constructor later points signalLine at smoothCache instead.
      signalLine.setParentCache(this);
    }

    public int calculate(long cacheDate)
    {
       ChartTickCache parent = (ChartTickCache)parentCache;
       // getUpdateSinceIndex gives the first bar changed since cacheDate, so only that bar and
       // later ones are recomputed.
       int updateIdx = getUpdateSinceIndex(cacheDate);
       // Starting at getOffset() keeps the window start currentIndex - offset at 0 or more, so it
       // never reads below index 0.
       int startNotCalculatedIndex = Math.max(getOffset(), updateIdx);
       int parentSize = parentSize();
       int offset = getOffset();
       for (int currentIndex = startNotCalculatedIndex; currentIndex < parentSize; currentIndex++)
       {
          double close = parent.get(currentIndex).getClosePrice();
          // hh and ll start at the close, then the loop takes the highs and lows of all period
          // bars from currentIndex - offset to currentIndex.
          double hh = close;
          double ll = close;
          for (int j = currentIndex - offset; j <= currentIndex; j++)
          {
             ChartDataHistoricTick iBar = parent.get(j);
             hh = Math.max(hh, iBar.getHighPrice());
             ll = Math.min(ll, iBar.getLowPrice());
          }
          // A flat window (hh == ll) would divide by zero and yields -100. Example: period 7,
          // highest high 110, lowest low 100, close 104 give -100 * 6 / 10 = -60, stored at
          // currentIndex - 6.
          setValue(currentIndex - offset, hh == ll ? -100 : -100 * (hh - close) / (hh - ll));
       }
       // With period 7 and 10 parent bars this is 4 values, for bars 6 to 9.
       return parentSize - offset;
    }

    public void setPeriod(int period)
    {
       // Period 1 gives offset 0, a window of just the current bar; the event makes dependents
       // recompute.
       setOffset(period - 1);
       fireDependenceEvent();
    }

    public int getPeriod()
    {
      return getOffset() + 1;
    }

    public String getParametersString(boolean short_, boolean withValues)
    {
      String parmsStr = super.getParametersString(short_, withValues);
      String currentPeriodStr = String.valueOf(getPeriod());
      // The period goes after the superclass parameters, or stands alone when there are none.
      return parmsStr != null ? (parmsStr + ";" + currentPeriodStr) : currentPeriodStr;
    }

    public boolean updateConfigurationParameters(ConfigurationParameters parml)
    {
      boolean retval = super.updateConfigurationParameters(parml);
      // Period is added only when the superclass accepted the request;
      // acceptConfigurationParameters reads it back under the same key.
      if (retval)
        parml.addParameter("Period", new IntegerField(1, Integer.MAX_VALUE, getPeriod(), 0, 100));
      return retval;
    }

    public boolean acceptConfigurationParameters(ConfigurationParameters parml)
    {
      boolean retval = super.acceptConfigurationParameters(parml);
      IntegerField field = (IntegerField)parml.getParameter("Period");
      // setPeriod runs only on a real change, since it fires a dependence event and forces a
      // recompute.
      if (field.getValue() != getPeriod())
      {
        setPeriod(field.getValue());
        retval = true;
      }
      return retval;
    }

    public void read(Element elem, int version)
    {
      super.read(elem, version);
      // A missing Period attribute keeps the current period.
      setPeriod(DomHelper.getAttribute(elem, "Period", getPeriod()));
    }
    public Element write(Element elem, int version)
    {
      Element retval = super.write(elem, version);
      DomHelper.setAttribute(retval, "Period", getPeriod());
      return retval;
    }
  }
}
