/*
 * Builds a relative strength index oscillator for a chart. The parent trend object's tick cache
 * feeds the inner cache, which turns price changes into values on a 0 to 100 scale, using either
 * Wilder's recursive smoothing or Cutler's plain sums. A moving-average smoothing cache wraps
 * those values and drives the visible signal line. Horizontal lines at 30 and 70 supply the
 * signals, which are evaluated against the smoothed line. Two registered descriptors create the
 * same class and differ only in the type they write into the cache after construction.
 */
package com.miratra.chart.gui.components.indicators.trend.oscillator;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractMappedDependenceCache;
import com.miratra.chart.data.SimpleDependenceCache;
import com.miratra.chart.data.indicators.MASmoothCache;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.indicators.line.DoubleHorizontalLineIndicator;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.signals.LinesAndTrendSignalContainer;
import com.miratra.chart.gui.config.fields.ComboBoxField;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ClassBasedChartObjectDescriptor;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

public class RelativeStrengthIndexIndicator extends AbstractChartTrendIndicator {
  public static final String OBJECT_ID = "TrendIndicator.RelativeStrengthIndexIndicator";
  public static final int    ASSIGN_TYPE = 1;
  public static final String GROUP = "Oscillator";

  /**
   * Indexed by the cache's type field: index 0 selects the Wilder branch in calculate and any
   * other index the Cutler sums. The names also form localization keys and appear in the parameter
   * string.
   */
  private static final String[] dataSourceNames = new String[] { "Wilder", // NLS
                                                                 "Cutler" }; // NLS

  SimpleTrendIndicator       signalLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), new Color(255, 100, 0)); // NLS
  DoubleHorizontalLineIndicator doubleLine = new DoubleHorizontalLineIndicator(chartComponent, this, getObjectId("Range"), Color.blue, 30, 70); // NLS
  /**
   * Computes raw RSI values from the parent tick cache; smoothCache reads from it, so the signal
   * line shows a smoothed RSI rather than the raw series.
   */
  RelativeStrengthIndexIndicatorCache signalLineCache = new RelativeStrengthIndexIndicatorCache();
  MASmoothCache              smoothCache = new MASmoothCache(signalLineCache);

  /**
   * Adds one descriptor per entry of dataSourceNames; the descriptors' own register override does
   * nothing, so this static method is the registration path.
   */
  static public void register() {
    ChartController.getInstance().addChartObject(new RSIChartObjectDescriptor(0));
    ChartController.getInstance().addChartObject(new RSIChartObjectDescriptor(1));
  }

  public RelativeStrengthIndexIndicator(ChartComponent chartComponent,
                              ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
    super(chartComponent);

    setParent(parent);

    // The chain is tick cache -> signalLineCache -> smoothCache -> signalLine; setParent above has
    // already attached the tick cache to the start of it.
    signalLine.setParentCache(smoothCache);
    // Both value ranges are fixed to the RSI scale of 0..100, so the 30 and 70 lines sit inside
    // it.
    doubleLine.setRanges(new double[][]{{0, 100}, {0, 100}});

    chartComponent.addTrendObject(this);
    chartComponent.setCenterPoint(50);

    // These signals are evaluated against the smoothed signal line, not the raw RSI cache.
    LinesAndTrendSignalContainer signals = doubleLine.getSignals();

    signals.setTrendObject(signalLine);
    signals.setInverse(true);
    signals.setVisible(true);
    signals.setOneSignalVisible(false);
    signals.setHeaderPainted(true);

    ChartObjectDescriptor[] trendRenderers = ChartControllerManager.getTrendRenderers(21);
    signalLine.setSupportedRenderers(trendRenderers);
    doubleLine.setParentProtected(true);
    signalLine.setParentProtected(true);
  }

  @Override
  protected AbstractSignalContainer getSignals() {
    return doubleLine.getSignals();
  }

  @Override
  public ChartMultiPaintObject setParent(ChartMultiPaintObject newParent)
                                                              throws UnsupportedPaintObjectException {
    // Only a parent whose data cache is a ChartTickCache feeds the calculation, and the cast
    // assumes any non-null parent is a ChartTrendObject. A parent with another cache type leaves
    // the previous parent cache in place, while a null parent detaches it.
    ChartMultiPaintObject parent = super.setParent(newParent);
    if (null != parent) {
      ChartDataCache dataCache = ((ChartTrendObject) parent).getDataCache();
      if (dataCache instanceof ChartTickCache) {
        setParentCache(dataCache);
      }
    }
    else {
      setParentCache(null);
    }

    return parent;
  }

  @Override
  public void setParentCache(ChartDataCache parentCache) {
    signalLineCache.setParentCache(parentCache);
  }


  @Override
  public void correctRangeExtrems(ChartComponent chartComponent,
                                  long firstIndex,
                                  long lastIndex,
                                  double[] range) {
    // Widens the visible range to cover at least 0..100: a data range of [20, 80] becomes [0,
    // 100], while [-5, 120] stays as it is.
    range[0] = Math.min(range[0], 0);
    range[1] = Math.max(range[1], 100);

    super.correctRangeExtrems(chartComponent, firstIndex, lastIndex, range);
  }

  @Override
  public String getName(boolean shortName) {
    // Appends the cache's source and period, such as Wilder;20, followed by the smoothing cache's
    // name.
    return super.getName(shortName) + parametersAsString(new String[] {
        signalLineCache.getParametersString(shortName, true),
        smoothCache.getName(true, true)});
  }


  /**
   * Called before configuration
   *
   * @param parameters ConfigurationParameters
   * @return boolean
   */
  @Override
  public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
    // Only the child lines contribute fields here, and the method always returns true.
    signalLine.updateConfigurationParameters(parameters);
    doubleLine.updateConfigurationParameters(parameters);

    return true;
  }

  /**
   * Called after configuration
   *
   * @param parameters ConfigurationParameters
   * @return boolean
   */
  @Override
  public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
    // The non-short-circuit |= lets both children accept their parameters even after the first
    // reports a change; a change then fires a dependence event on the RSI cache for its
    // dependants.
    boolean changed = false;
    changed |= signalLine.acceptConfigurationParameters(parameters);
    changed |= doubleLine.acceptConfigurationParameters(parameters);

    if (changed) {
      signalLineCache.fireDependenceEvent();
    }

    return changed;
  }


  public static class RSIChartObjectDescriptor extends ClassBasedChartObjectDescriptor {
    int type;
    public RSIChartObjectDescriptor(int type) {
      super(RelativeStrengthIndexIndicator.class);
      this.type = type;
    }

    @Override
    public void register() {
      // do nothing, static method used
    }


    @Override
    public String getName(boolean shortName) {
      // Builds a key such as TrendIndicator.RelativeStrengthIndexIndicator.Cutler.short; type must
      // be 0 or 1 to index dataSourceNames.
      String name = OBJECT_ID + "." + dataSourceNames[type];
      if (shortName) {
        name += ".short"; // NLS
      }

      return NLS.getNLS(name);
    }

    @Override
    public ChartObject createObject(Object[] em) throws Exception {
      // The type is applied after the superclass has built the object, so the cache starts at its
      // default 0 and is then switched.
      RelativeStrengthIndexIndicator rsi = (RelativeStrengthIndexIndicator)super.createObject(em);
      rsi.signalLineCache.type = type;
      return rsi;
    }

    @Override
    public boolean isConfigurable() {
      return false;
    }

  }


  /**
   * RelativeStrengthIndexIndicatorCache
   */
  protected class RelativeStrengthIndexIndicatorCache extends SimpleDependenceCache implements Configurator {
    /**
     * 0 selects Wilder and anything else Cutler in calculate; it also indexes dataSourceNames, so
     * it must stay within 0..1.
     */
    int type = 0;

    protected RelativeStrengthIndexIndicatorCache() {
      setAcceptedValues(AbstractMappedDependenceCache.ALL_COMPLEX_NO_VOLUME);
      // The period is stored as the cache offset. The first RSI value needs period price changes,
      // i.e. period + 1 parent values, so output index 0 lines up with parent index period.
      setPeriod(20);
    }

    @Override
    public int calculate(long startTime) {
      int period = getPeriod();
      // Indices below period have no full set of changes, so recalculation never starts earlier.
      int updateIndex = getUpdateSinceIndex(startTime);
      if (updateIndex < period) {
        updateIndex = period;
      }

      switch (type) {
          case 0: { // Wilder
            // Wilder: the first period changes are summed and averaged, then each later change
            // updates the averages as (old*(period-1)+change)/period. A rise feeds the up average
            // and decays the down one, and the reverse for a fall. Example with period 2 and
            // prices 10, 12, 11: i=1 gives up 2, i=2 gives down 1; averaging gives 1 and 0.5, and
            // RSI = 100 - 100/(1+2) = 66.7 at index 0.
            double upGain = 0, downGain = 0;
            double alpha = 1.0 / period;
            // the smoothing is recursive, so it always runs from the start of the series
            for (int i = 1; i < parentSize(); i++) {
              double prev = getParentValue(i - 1);
              double curr = getParentValue(i);

              if (i <= period) {
                // An unchanged price falls into the down branch but adds zero.
                if (curr > prev) {
                  upGain += curr - prev;
                }
                else {
                  downGain += prev - curr;
                }
                if (i == period) {
                  upGain /= period;
                  downGain /= period;
                  // With no losses the ratio is undefined, so the result is pinned at 100; this
                  // also covers a completely flat window.
                  calculatedValues[i - period] = (downGain == 0) ? 100 : 100 - 100 / (1 + upGain / downGain);
                }
              }
              else {
                if (curr > prev) {
                  upGain = (upGain * (period - 1) + (curr - prev)) * alpha;
                  downGain = downGain * (period - 1) * alpha;
                }
                else {
                  downGain = (downGain * (period - 1) + (prev - curr)) * alpha;
                  upGain = upGain * (period - 1) * alpha;
                }
                calculatedValues[i - period] = (downGain == 0) ? 100 : 100 - 100 / (1 + upGain / downGain);
              }
            }
            break;
          }
        default:
          // Cutler: each output is rebuilt from the plain sums of the last period changes ending
          // at i, with nothing carried between bars, so only indices from updateIndex on are
          // redone. For period 3, i=3 sums the changes 0→1, 1→2 and 2→3 and writes index 0.
          // Unchanged prices count in neither sum.
          for (int i = updateIndex; i < parentSize(); i++) {
            double up = 0, down = 0;
            for (int j = i - period; j < i; j++) {
              double prev = getParentValue(j);
              double curr = getParentValue(j + 1);
              if (curr > prev) {
                up += curr - prev;
              }
              else if (curr < prev) {
                down += prev - curr;
              }
            }
            calculatedValues[i - period] = (down == 0) ? 100 : 100 - 100 / (1 + up / down);
          }
          break;
      }

      // Reports parentSize() - period values, which is zero or below when the parent has no more
      // than period entries.
      return parentSize() - period;
    }


    public synchronized boolean setPeriod(int period) {
      // Returns whether the period changed, which acceptConfigurationParameters ORs into its
      // result.
      if (this.offset != period) {
        setOffset(period);
        return true;
      }
      else {
        return false;
      }
    }

    public synchronized int getPeriod() {
      return offset;
    }

    @Override
    public String getParametersString(boolean shortName, boolean skipPriceType) {
      // Appends the source name and period, e.g. Cutler;14, after any parameter text from the
      // superclass.
      String ret = super.getParametersString(shortName, skipPriceType);
      String value = dataSourceNames[type];
      value += ";" + getPeriod(); // NLS
      return ret == null ? value : ret + ";" + value; // NLS
    }


    /**
     * Called before configuration
     *
     * @param parameters ConfigurationParameters
     * @return boolean
     */
    @Override
    public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
      // The fields are added only when the superclass accepts configuration. The combo lists
      // localized names in dataSourceNames order, so its selected index maps straight back to
      // type.
      boolean ret = super.updateConfigurationParameters(parameters);

      if (ret) {
        String[] values = new String[dataSourceNames.length];
        String value = "";
        for (int i = 0; i < dataSourceNames.length; i++) {
          values[i] = NLS.getNLS(RelativeStrengthIndexIndicator.this.getObjectId("DataSource." + dataSourceNames[i]));
          if (i == type) {
            value = values[i];
          }
        }
        parameters.addParameter("DataSource", new ComboBoxField(values, value));
        parameters.addParameter("Period", new IntegerField(1, Integer.MAX_VALUE, getPeriod(), 0, 100));
      }

      return ret;
    }

    @Override
    public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
      boolean ret = super.acceptConfigurationParameters(parameters);

      // Each field is optional and a missing one keeps the current setting; the result reports
      // whether the period or the data source changed.
      IntegerField intF = (IntegerField)parameters.getParameter("Period"); // NLS
      if (intF != null) {
        ret |= setPeriod(intF.getValue());
      }

      ComboBoxField comboBoxF = (ComboBoxField)parameters.getParameter("DataSource"); // NLS
      if (comboBoxF != null && comboBoxF.getSelectedIndex() != type) {
        type = comboBoxF.getSelectedIndex();
        ret = true;
      }

      return ret;
    }


    @Override
    public void read(Element element, int version) {
      super.read(element, version);
      // Missing attributes fall back to the current values; DataSource is stored as the numeric
      // type index.
      type = DomHelper.getAttribute(element, "DataSource", type); // NLS
      setPeriod(DomHelper.getAttribute(element, "Period", getPeriod())); // NLS
    }

    @Override
    public Element write(Element parent, int version) {
      Element element = super.write(parent, version);
      DomHelper.setAttribute(element, "DataSource", type); // NLS
      DomHelper.setAttribute(element, "Period", getPeriod()); // NLS
      return element;
    }
  }

}
