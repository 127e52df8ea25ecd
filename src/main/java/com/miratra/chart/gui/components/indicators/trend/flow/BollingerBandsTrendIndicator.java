/*
 * Computes Bollinger bands: a moving average of the parent trend's data plus and minus k times the
 * population standard deviation of each window. BollingerDependenceCache calculates the average
 * through its calculator into calculatedValues, then fills its own deviations array; upCache and
 * downCache add or subtract the two arrays and serve as the upper and lower band caches. The
 * indicator wires these caches into its band base class, feeds the average from the parent's data
 * cache, and persists and configures the multiplier and the period.
 */
package com.miratra.chart.gui.components.indicators.trend.flow;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractDependenceCache;
import com.miratra.chart.data.AbstractMappedDependenceCache;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.data.indicators.MAShiftDependenceCache;
import com.miratra.chart.data.indicators.calculators.AbstractMACalculator;
import com.miratra.chart.data.indicators.calculators.PeriodBasedMACalculator;
import com.miratra.chart.gui.components.renderers.MountainsTrendRenderer;
import com.miratra.chart.gui.config.fields.DoubleField;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

/**
 * BollingerBands Trend Indicator draws the Average +- k * Standard Deviation
 * of the parent trend's data.
 */
public class BollingerBandsTrendIndicator extends AbstractBandTrendIndicator {
  public static final String OBJECT_ID = "TrendIndicator.BollingerBands";
  public static final int ASSIGN_TYPE = 3;


  public BollingerBandsTrendIndicator(final ChartComponent chart, final ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
    super(chart, null);
    // The band cache replaces the one given to super before the band caches are taken from it, the
    // graphics are created and setParent runs; setParent casts dataCache to MADependenceCache and
    // would fail on another type. The default period is 14.
    super.dataCache = new BollingerDependenceCache(14);
    upCache = ((BollingerDependenceCache)super.dataCache).upCache;
    downCache = ((BollingerDependenceCache)super.dataCache).downCache;
    color = new Color(255, 255, 0);
    createGraphicsAdapter();
    setSupportedRenderers(ChartControllerManager.getTrendRenderers(21));
    setParent(parent);
    setActivityType(1);
    setRenderer(MountainsTrendRenderer.class);
    // signals may be absent; it is linked only when present.
    if (signals != null) signals.setFirstTrendObject(this);
  }


  public ChartMultiPaintObject setParent(final ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
    ChartMultiPaintObject result = super.setParent(parent);
    // Unlike the power indicators, any parent data cache is accepted, not only tick caches; a null
    // result detaches the source.
    if (result != null) {
      ((MADependenceCache)dataCache).setParentCache(((ChartTrendObject)result).getDataCache());
    } else {
      ((MADependenceCache)dataCache).setParentCache(null);
    }

    return result;
  }


  public String getName(final boolean shortName) {
    BollingerDependenceCache cache = (BollingerDependenceCache)dataCache;
    // The name shows the average's parameters followed by the multiplier k.
    return super.getName(shortName) + parametersAsString(cache.getParametersString(shortName, true), cache.k);
  }


  public void read(final Element parent, final int flags) {
    super.read(parent, flags);

    BollingerDependenceCache cache = (BollingerDependenceCache)dataCache;
    cache.read(parent, flags);
    // Fired after k and the period are restored, so the bands are recalculated with them.
    cache.fireDependenceEvent();
  }


  public Element write(final Element parent, final int flags) {
    Element result = super.write(parent, flags);
    // The cache's attributes go into the element the superclass wrote, which read later receives.
    dataCache.write(result, flags);
    return result;
  }





  protected class BollingerDependenceCache extends MAShiftDependenceCache {
    /**
     * Standard deviation times k for each window; check grows it along with calculatedValues.
     */
    private double[] deviations = new double[0];
    /**
     * Band width multiplier, 2 by default; configuration allows 0.01 to 10.
     */
    protected double k = 2d;
    AbstractDependenceCache upCache = new AbstractDependenceCache() {
      public double getValue(final int index) {
        // offset is this band cache's own inherited offset, which setPeriod sets to period-1.
        return BollingerDependenceCache.this.calculatedValues[index+offset] + BollingerDependenceCache.this.deviations[index+offset];
      }


      public long dataChanged(final long timestamp) {
        // The band is period-1 entries shorter than the average; for example 100 values with
        // period 14 give 87.
        size = parentSize() - offset;
        return super.dataChanged(timestamp);
      }
    };

    AbstractDependenceCache downCache = new AbstractDependenceCache() {
      public double getValue(final int index) {
        return BollingerDependenceCache.this.calculatedValues[index+offset] - BollingerDependenceCache.this.deviations[index+offset];
      }


      public long dataChanged(final long timestamp) {
        size = parentSize() - offset;
        return super.dataChanged(timestamp);
      }
    };



    protected BollingerDependenceCache(final int period) {
      setAcceptedValues(AbstractMappedDependenceCache.ALL_COMPLEX_NO_VOLUME);
      upCache.setParentCache(this);
      downCache.setParentCache(this);
      // Called after both band caches have their parent so setPeriod can give them their offsets.
      setPeriod(period);
    }


    public boolean setPeriod(final int period) {
      // Both bands skip the first period-1 positions, where no full window exists.
      upCache.setOffset(period-1);
      downCache.setOffset(period-1);

      // A period-based calculator keeps the period itself; any other calculator gets it stored as
      // the "Period" parameter, and the method returns false.
      if (getCalculator() instanceof PeriodBasedMACalculator)
        return super.setPeriod(period);


      setParameter("Period", new Integer(period));
      return false;
    }


    public int getPeriod() {
      try {
        // A missing or wrongly typed "Period" parameter raises an exception and falls back to the
        // superclass period.
        return ((Integer)getParameter("Period"));
      } catch (Exception e) {
        return super.getPeriod();
      }
    }


    public int check(final int period, final boolean safe) {
      // The array is grown only when shorter than period, with 100 spare slots: length 0 and
      // period 50 give 150. With safe set the first size() values are kept.
      if (deviations.length < period) {
        double[] result = new double[period + 100];
        if (safe) System.arraycopy(deviations, 0, result, 0, size());
        deviations = result;
      }

      return super.check(period, safe);
    }


    protected int calculate(final long date) {
      final int result = getCalculator().calculate(date, this);
      long changeDateTime = getCalculator().getUpdateSinceDateTime(date);

      int size = parentSize();
      // The average is calculated first; a non-positive result returns at once and leaves the
      // deviations as they were.
      if (result <= 0) return result;

      int period = getPeriod(), lower, upper;
      double sum, mean, variance, accuracy;
      int counter = 0;

      // Long.MIN_VALUE means a full recalculation from 0; otherwise it starts period+1 places
      // before the first changed parent index, and a start below period restarts at 0.
      lower = changeDateTime == Long.MIN_VALUE ? 0 : getParentFirstIndex(changeDateTime) - 1 - period;
      if (lower < period) lower = 0;
      upper = period-1;
      sum = 0;
      // Starting at period-1 or later gives every window period values.
      for (int index = Math.max(lower, upper); index < size; index++) {
        // Mean of the window ending at index, read period-1 places back.
        mean = calculatedValues[index - upper];
        variance = 0;
        // Squared distances of the window's period values from the mean.
        for (int offset = index - upper; offset <= index; offset++) {
          accuracy = getParentValue(offset) - mean;
          variance += accuracy * accuracy;
        }

        counter++;
        // The first period-1 windows of each pass are skipped and get no new deviation.
        if (counter < period) continue;
        // Population deviation: values 1, 2, 3 with mean 2 give squares summing to 2, 2/3 ≈ 0.667,
        // square root ≈ 0.816, times k = 2 ≈ 1.63.
        accuracy = k * Math.sqrt(variance / period); //if k == 1 then Deviation == StandardDeviation
        // NaN, from a NaN price or mean, is stored as 0.
        deviations[index-getOffset()] = Double.isNaN(accuracy) ? 0 : accuracy;
      }

      return result;
    }


    public boolean updateConfigurationParameters(final ConfigurationParameters configurationParameters) {
      boolean result = super.updateConfigurationParameters(configurationParameters);
      // The multiplier field is added only when the superclass reported success; the period field
      // below is always added.
      if (result) configurationParameters.addParameter(BollingerBandsTrendIndicator.this.getObjectId("Multiplier"), new DoubleField(0.01, 10, k, 0.01, 3, 0.01));

      configurationParameters.addParameter(AbstractMACalculator.getObjectBasedId(this, "Period"), BollingerBandsTrendIndicator.this.getObjectId("Period"), new IntegerField(1, Integer.MAX_VALUE, getPeriod(), 0, 100), "Calculator", this);
      return result;
    }


    public boolean acceptConfigurationParameters(final ConfigurationParameters configurationParameters) {
      boolean result = super.acceptConfigurationParameters(configurationParameters), change;
      DoubleField multiplier = (DoubleField)configurationParameters.getParameter(BollingerBandsTrendIndicator.this.getObjectId("Multiplier"));
      // Any change to k or the period fires one dependence event at the end.
      change = (k != multiplier.getValue());
      if (change) {
        k = multiplier.getValue();
        result = true;
      }

      IntegerField period = (IntegerField)configurationParameters.getParameter(AbstractMACalculator.getObjectBasedId(this, "Period"));
      if (period.getValue() != getPeriod()) {
        setPeriod(period.getValue());
        result = true;
      }
      if (result) fireDependenceEvent();

      return result;
    }


    public void read(final Element parent, final int flags) {
      super.read(parent, flags);
      // The attribute is optional; the current k is kept when it is missing.
      k = DomHelper.getAttribute(parent, "Multiplier", k);
      // The period is read only for calculators that do not keep it themselves, matching what
      // write stores.
      if (!(getCalculator() instanceof PeriodBasedMACalculator)) setPeriod(DomHelper.getAttribute(parent, "Period", getPeriod()));
      dataChanged();
    }


    public Element write(final Element parent, final int flags) {
      Element result = super.write(parent, flags);
      // A period-based calculator saves its period through super.write.
      if (!(getCalculator() instanceof PeriodBasedMACalculator)) DomHelper.setAttribute(result, "Period", getPeriod());
      DomHelper.setAttribute(result, "Multiplier", k);
      return result;
    }
  }
}
