/*
 * Builds a stochastic oscillator in fast and slow variants. The inner cache reads high, low and
 * close prices from the parent tick cache and, for each bar, stores how far the close sits above
 * the window's lowest low and the window's high-low span; its value is their ratio in percent. Two
 * chained simple moving averages follow it, and setType decides which of these caches feed the K
 * and D lines. Signals compare the D and K lines, with reference lines at 20 and 80, while
 * configuration and XML persistence pass from the indicator into the cache.
 */
package com.miratra.chart.gui.components.indicators.trend.oscillator;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractDependenceCache;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.data.indicators.calculators.AbstractMACalculator;
import com.miratra.chart.data.indicators.calculators.SMACalculator;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.indicators.line.DoubleHorizontalLineIndicator;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.signals.TwoTrendsSignalContainer;
import com.miratra.chart.gui.config.fields.ComboBoxField;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ClassBasedChartObjectDescriptor;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

public class StochasticIndicator extends AbstractChartTrendIndicator {
  public static final String OBJECT_ID = "TrendIndicator.Stochastic";
  public static final int    ASSIGN_TYPE = 1;
  public static final String GROUP = "Oscillator";

  private static final String periodKKey = "PeriodK";
  private static final String periodDKey = "PeriodD";

  /**
   * Localized labels for the type combo box: index 0 means fast and index 1 slow, matching how
   * acceptConfigurationParameters decodes the selection.
   */
  private String[] typeNames = new String[] { NLS.getNLS(getObjectId("True")),
                                              NLS.getNLS(getObjectId("False"))};

  SimpleTrendIndicator kLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), new Color(0,150,0)); // NLS
  SimpleTrendIndicator dLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Info"), Color.red); // NLS
  /**
   * Draws only the 20 and 80 reference lines; it creates no signal container of its own, since the
   * signals field below compares the K and D lines.
   */
  DoubleHorizontalLineIndicator doubleLine = new DoubleHorizontalLineIndicator(chartComponent, this, getObjectId("Range"), Color.blue, 20, 80) { // NLS

    @Override
    protected void createSignalsContainer() throws UnsupportedPaintObjectException {
      // don't create !!!
    }


  };
  TwoTrendsSignalContainer signals = new TwoTrendsSignalContainer(chartComponent, this, "BuySell");


  StochasticIndicatorCache signalLineCache = new StochasticIndicatorCache();

  /**
   * Registers a fast and a slow descriptor; both build this class and then set the type.
   */
  static public void register() {
    ChartController.getInstance().addChartObject(new StochasticChartObjectDescriptor(true));
    ChartController.getInstance().addChartObject(new StochasticChartObjectDescriptor(false));
  }

  public StochasticIndicator(ChartComponent chartComponent,
                              ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
    super(chartComponent);

    setParent(parent);

    signals.setInverse(true);

    // Defaults are a K period of 14, a D period of 3 and the slow wiring; a descriptor may switch
    // to fast after construction.
    signalLineCache.setPeriod(14);
    signalLineCache.setPeriodD(3);
    signalLineCache.setType(false);

    // Both ranges are fixed to the 0..100 percent scale.
    doubleLine.setRanges(new double[][]{{0, 100}, {0, 100}});

    // The container compares the D line, as first trend, with the K line, as second.
    signals.setFirstTrendObject(dLine);
    signals.setSecondTrendObject(kLine);

    chartComponent.addTrendObject(this);
    chartComponent.setCenterPoint(50);

    // Descriptor
    ChartObjectDescriptor[] trendRenderers = ChartControllerManager.getTrendRenderers(1);
    kLine.setSupportedRenderers(trendRenderers);
    dLine.setSupportedRenderers(trendRenderers);

    // The lines' caches are not saved, because reading the cache's Type attribute calls setType,
    // which wires them again.
    kLine.setSaveDataCache(false);
    dLine.setSaveDataCache(false);

    doubleLine.setParentProtected(true);
    kLine.setParentProtected(true);
    dLine.setParentProtected(true);
    signals.setParentProtected(true);
  }

  @Override
  protected AbstractSignalContainer getSignals() {
    return doubleLine.getSignals();
  }
  @Override
  public ChartMultiPaintObject setParent(ChartMultiPaintObject newParent)
                                                              throws UnsupportedPaintObjectException {
    ChartMultiPaintObject parent = super.setParent(newParent);
    // Only a tick cache from the parent is forwarded to the stochastic cache; a null parent
    // detaches it.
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
    // All input goes to the raw stochastic cache; the two averages are chained behind it through
    // their own parent links.
    signalLineCache.setParentCache(parentCache);
  }


  @Override
  public void correctRangeExtrems(ChartComponent chartComponent,
                                  long firstIndex,
                                  long lastIndex,
                                  double[] range) {
    // Keeps the percent scale visible: a data range of [30, 70] widens to [0, 100].
    range[0] = Math.min(range[0], 0);
    range[1] = Math.max(range[1], 100);

    super.correctRangeExtrems(chartComponent, firstIndex, lastIndex, range);
  }

  @Override
  public String getName(boolean shortName) {
    // Appends the localized type, the K period and the D period, the last read from the fast
    // average since both averages share it.
    return super.getName(shortName) + parametersAsString(signalLineCache.isFast ? typeNames[0] : typeNames[1],
                                                         signalLineCache.getPeriod(),
                                                         signalLineCache.maDFast.getPeriod());
  }

  /**
   * Called before configuration
   *
   * @param parameters ConfigurationParameters
   * @return boolean
   */
  @Override
  public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
    // The three indicator-level fields are added only when the superclass allows configuration;
    // the child lines add their fields in any case.
    if (super.updateConfigurationParameters(parameters)) {
      String selValue = signalLineCache.isFast ? typeNames[0] : typeNames[1];
      parameters.addParameter("Type", new ComboBoxField(typeNames, selValue)); // NLS
      parameters.addParameter(periodKKey, new IntegerField(1, Integer.MAX_VALUE, signalLineCache.getPeriod(), 0, 100));
      parameters.addParameter(periodDKey, new IntegerField(1, Integer.MAX_VALUE, signalLineCache.maDFast.getPeriod(), 0, 100));
    }

    kLine.updateConfigurationParameters(parameters);
    dLine.updateConfigurationParameters(parameters);
    doubleLine.updateConfigurationParameters(parameters);
    signals.updateConfigurationParameters(parameters);

    // Removes the calculator and period fields that the K and D lines' caches contributed, so
    // their averaging is set only through PeriodD and the type.
    parameters.removeParameter(kLine.getDataCache(), "Calculator"); // NLS
    parameters.removeParameter(kLine.getDataCache(), AbstractMACalculator.getObjectBasedId(kLine.getDataCache(), "Period")); // NLS
    parameters.removeParameter(dLine.getDataCache(), "Calculator"); // NLS
    parameters.removeParameter(dLine.getDataCache(), AbstractMACalculator.getObjectBasedId(dLine.getDataCache(), "Period")); // NLS
    // Always reports true.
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
    // Starts from the superclass result; each later step only ORs in more changes.
    boolean changed = super.acceptConfigurationParameters(parameters);

    /*  Stochastic-chart */
    boolean isFast = ((ComboBoxField)parameters.getParameter("Type")).getSelectedIndex() == 0; // NLS
    if (isFast != signalLineCache.isFast) {
      signalLineCache.setType(isFast);
      changed = true;
    }

    int period = ((IntegerField)parameters.getParameter(periodKKey)).getValue();
    if (period != signalLineCache.getPeriod()) {
      signalLineCache.setPeriod(period);
      changed = true;
    }
    // Applied to both averages on every call.
    period = ((IntegerField)parameters.getParameter(periodDKey)).getValue();
    signalLineCache.setPeriodD(period);

    /*  trend lines*/
    changed |= kLine.acceptConfigurationParameters(parameters);
    changed |= dLine.acceptConfigurationParameters(parameters);
    changed |= doubleLine.acceptConfigurationParameters(parameters);
    changed |= signals.acceptConfigurationParameters(parameters);

    // A change in any setting or child line fires a single dependence event on the raw cache.
    if (changed) {
      signalLineCache.fireDependenceEvent();
    }

    return changed;
  }

  @Override
  public void read(Element element, int version) {
    // The cache is read first, so setType has wired the K and D lines before super.read runs.
    signalLineCache.read(element, version);
    super.read(element, version);
  }

  @Override
  public Element write(Element parent, int version) {
    // The cache writes its attributes onto the indicator's own element, which is where read looks
    // for them.
    Element element = super.write(parent, version);
    signalLineCache.write(element, version);
    return element;
  }

  public static class StochasticChartObjectDescriptor extends ClassBasedChartObjectDescriptor {

    boolean isFast;
    public StochasticChartObjectDescriptor(boolean isFast) {
      super(StochasticIndicator.class);
      this.isFast = isFast;
    }

    @Override
    public void register() {
      // do nothing, static method used
    }


    @Override
    public String getName(boolean shortName) {
      // The localization key ends in .Fast or .Slow, with .short added for the short name.
      String name = OBJECT_ID + (isFast ? ".Fast" : ".Slow");
      if (shortName) {
        name += ".short"; // NLS
      }

      return NLS.getNLS(name);
    }

    @Override
    public ChartObject createObject(Object[] em) throws Exception {
      // Setting the type after the superclass builds the object overrides the slow default from
      // the constructor.
      StochasticIndicator indicator = (StochasticIndicator)super.createObject(em);
      indicator.signalLineCache.setType(isFast);
      return indicator;
    }

    @Override
    public boolean isConfigurable() {
      return false;
    }

  }


  /**
   * StochasticIndicatorCache
   */
  protected class StochasticIndicatorCache extends AbstractDependenceCache implements Configurator {
    /**
     * Mirrors the wiring last set by setType; change it only through setType so the lines follow.
     */
    boolean isFast = false;
    /**
     * One row per output bar: column 0 holds the close minus the lowest low, column 1 the highest
     * high minus the lowest low. It starts empty and grows in dataChanged.
     */
    private double[][] values = new double[0][];
    /**
     * maDFast is a simple moving average of this cache's percent values, and maDSlow a simple
     * moving average of maDFast, chained in the constructor.
     */
    MADependenceCache maDFast = new MADependenceCache(SMACalculator.class);
    MADependenceCache maDSlow = new MADependenceCache(SMACalculator.class);

    protected StochasticIndicatorCache() {
      maDFast.setParentCache(this);
      maDSlow.setParentCache(maDFast);
      setSelfUpdated(true);
    }

    @Override
    public synchronized long dataChanged(long startTime) {
      // When the parent outgrows the buffer, it is reallocated with 100 spare rows and only the
      // size() rows filled so far are copied, so small appends do not reallocate each time.
      if (values.length < parentSize() - offset) {
        double[][] temp = new double[parentSize() - offset + 100][2];
        System.arraycopy(values, 0, temp, 0, size());
        values = temp;
      }

      // Indices below offset lack a full window, so recalculation starts no earlier.
      int updateIndex = getUpdateSinceIndex(startTime);
      if (updateIndex < offset) {
        updateIndex = offset;
      }

      ChartDataHistoricTick parentTick;
      // Assumes a tick cache, which the indicator's setParent is the only one to pass in.
      ChartTickCache parent = (ChartTickCache)parentCache;
      double minPrice;
      double maxPrice;
      // Each window covers the period bars from i - offset to i. Example with period 3 (offset 2)
      // at i=2: lows 9, 8, 10 and highs 12, 11, 13 give a min of 8 and a max of 13; a close of 12
      // stores 4 and 5, which getValue turns into 80.
      for (int i = updateIndex; i < parentSize(); i++) {
        minPrice = Double.MAX_VALUE;
        maxPrice = -Double.MAX_VALUE;

        parentTick = null;
        for (int l = i - offset; l <= i; l++) {
          parentTick = parent.get(l);
          minPrice = Math.min(minPrice, parentTick.getLowPrice());
          maxPrice = Math.max(maxPrice, parentTick.getHighPrice());
        }

        // After the loop parentTick is bar i, so this is the current close.
        values[i - offset][0] = parentTick.getClosePrice() - minPrice;
        values[i - offset][1] = maxPrice - minPrice;
      }

      // Counts complete windows, never dropping below zero for a short parent.
      size = Math.max(0, parentSize() - offset);

      return super.dataChanged(startTime);
    }

    public synchronized void setType(boolean isFast) {
      // Fast: K is the raw percent and D its average. Slow: K is that average and D the average of
      // the average.
      if (isFast) {
        dLine.setParentCache(maDFast);
        kLine.setParentCache(this);
      }
      else {
        dLine.setParentCache(maDSlow);
        kLine.setParentCache(maDFast);
      }

      this.isFast = isFast;
    }

    public synchronized boolean setPeriod(int period) {
      // The window length is stored as offset = period - 1, so a period of 14 gives offset 13; a
      // change fires a dependence event and returns true.
      if (getOffset() + 1 != period) {
        setOffset(period - 1);
        fireDependenceEvent();
        return true;
      }
      return false;
    }

    public synchronized void setPeriodD(int period) {
      // Both averages always share the D period, which is why only maDFast is read back.
      maDFast.setPeriod(period);
      maDSlow.setPeriod(period);
    }

    public synchronized int getPeriod() {
      return offset + 1;
    }

    public double getUpValue(int index) {
      return values[index][0];
    }

    public double getDownValue(int index) {
      return values[index][1];
    }

    @Override
    public double getValue(int index) {
      // Returns 0 for a negative index or for a flat window whose high equals its low, avoiding
      // division by zero.
      if(index >= 0 && values[index][1] != 0) {
        return 100 * values[index][0] / values[index][1];
      }
      return 0;
    }

    @Override
    public void read(Element element, int version) {
      // Missing attributes keep the current settings; setType runs first so the lines are wired
      // before the periods change.
      setType(DomHelper.getAttribute(element, "Type", isFast)); // NLS
      setPeriod(DomHelper.getAttribute(element, periodKKey, getPeriod())); // NLS
      setPeriodD(DomHelper.getAttribute(element, periodDKey, maDFast.getPeriod())); // NLS


      super.read(element, version);
    }

    @Override
    public Element write(Element parent, int version) {
      Element element = super.write(parent, version);

      DomHelper.setAttribute(element, "Type", isFast); // NLS
      DomHelper.setAttribute(element, periodKKey, getPeriod()); // NLS
      DomHelper.setAttribute(element, periodDKey, maDFast.getPeriod()); // NLS

      return element;
    }
  }
}
