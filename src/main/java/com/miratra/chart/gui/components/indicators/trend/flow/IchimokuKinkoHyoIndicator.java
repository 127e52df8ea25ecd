/*
 * Computes and draws an Ichimoku-style indicator from a parent series of high/low ticks. A nested
 * IchimokuCache holds one sub-cache for each line, and each sub-cache reads its values from the
 * parent's TrendTickCache. Four child SimpleTrendIndicator objects draw those caches, and a fifth,
 * hidden child carries the second leading span. The leading-span child paints the area between
 * both spans, then paints the second span as a line for the outer indicator. Configuration, naming
 * and XML persistence store the three periods under the keys Period.1 (turning), Period.2
 * (standard) and Period.3 (second leading span).
 */
package com.miratra.chart.gui.components.indicators.trend.flow;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractDependenceCache;
import com.miratra.chart.data.SimpleDependenceCache;
import com.miratra.chart.data.TrendTickCache;
import com.miratra.chart.gui.components.AbstractPaintObjectRenderer;
import com.miratra.chart.gui.components.indicators.AbstractTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.renderers.InvisibleTrendRenderer;
import com.miratra.chart.gui.components.renderers.MountainsTrendRenderer;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.DateTimeController;
import com.miratra.xml.DomHelper;

import java.awt.Color;
import java.awt.Graphics2D;

import org.w3c.dom.Element;

/**
 * <p/>
 * Moving average "Ichimoku Kinko Hyo"<br/>
 * Default periods: 9, 26, 52; they may be changed.
 * <br/>1) Standard line (26);
 * <br/>2) Turning line (9);
 * <br/>3) Leading spans: (standard + turning) / 2 and the midpoint over 52, both shifted forward by the standard period;
 * <br/>4) Delayed line shifted back by the standard period;
 * <p/>
 * Depends on: TrendTickCache
 */
public class IchimokuKinkoHyoIndicator extends AbstractTrendIndicator {
  public final static String OBJECT_ID = "TrendIndicator.IchimokuKinkoHyo";

  public static final int ASSIGN_TYPE = 32769;

  SimpleTrendIndicator standartLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("First"), Color.red);
  SimpleTrendIndicator turningLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Second"), Color.blue);
  SimpleTrendIndicator delayedLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Threed"), Color.green);
  /**
   * Draws both leading spans: the first span is this child's own cache, and the second span is
   * read straight from the shared IchimokuCache, so the two are painted, labelled and scaled
   * together.
   */
  SimpleTrendIndicator leadingLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), new Color(200, 200, 0)) {
    public void paintPositionInfoVertcalScale(ChartComponent chartCOmponent, ChartScaleConvertor scale,
                                              Graphics2D graphics, ChartScheme colorScheme, long date,
                                              int positionX, int positionY) {
      // Labels are painted only when the owning indicator is the chart's preferred trend object;
      // the first span uses this child's colour and the second uses the outer indicator's colour.
      if (getOwner() == chartCOmponent.getPreferredTrendObject() && isPaintable()) {
        AbstractPaintObjectRenderer.paintPoisitionInfoVertcalScale(this,
                ichimokuKinkoHyoCache.leadingSpan1, chartCOmponent, scale, graphics, date, this, this.getColor(),
                positionX, positionY, null);
        AbstractPaintObjectRenderer.paintPoisitionInfoVertcalScale(this,
                ichimokuKinkoHyoCache.leadingSpan2, chartCOmponent, scale, graphics, date, this,
                IchimokuKinkoHyoIndicator.this.getColor(), positionX, positionY, null);
      }
    }

    public void correctRangeExtrems(ChartComponent component, long startRange,
                                    long endRange, double[] extrems) {
      super.correctRangeExtrems(component, startRange, endRange, extrems);
      // Widens the extremes with the second span as well, so the vertical range also fits a second
      // span that lies outside the first one.
      renderer.correctRangeExtrems(this, ichimokuKinkoHyoCache.leadingSpan2, component, startRange, endRange, extrems);
    }

    public void paint(ChartComponent chartComponent, Graphics2D graphics2D, ChartScheme colorScheme, long width, long height, int widthFactor, int heightFactor) {
      try {
        graphicsAdapter.startPaint(graphics2D);
        // Both spans are passed together in one call with the flag true. The second call passes
        // the second span alone with the flag false, and draws it for the outer indicator.
        AbstractDependenceCache[] caches = new AbstractDependenceCache[2];
        caches[0] = ichimokuKinkoHyoCache.leadingSpan1;
        caches[1] = ichimokuKinkoHyoCache.leadingSpan2;
        renderer.paint(this, caches, chartComponent, graphics2D, colorScheme, isSelected(), width, height, true);
        // Lends this child's graphics adapter to the outer indicator so that the second paint call
        // for the outer object uses the adapter started above.
        IchimokuKinkoHyoIndicator.this.graphicsAdapter = graphicsAdapter;
        renderer.paint(IchimokuKinkoHyoIndicator.this, ichimokuKinkoHyoCache.leadingSpan2,
                chartComponent, graphics2D, colorScheme, isSelected(), width, height, false);
      } finally {
        // Runs in finally so every startPaint is paired with stopPaint, even when rendering
        // throws.
        graphicsAdapter.stopPaint();
      }
    }

    public ChartPoint[][] getLineData(int offset, int count) {
      // Each span is queried from its own cache offset plus the requested offset, and over the
      // cache's full size.
      ChartPoint[][] span1Lines = renderer.getLineData(ichimokuKinkoHyoCache.leadingSpan1,
              offset + ichimokuKinkoHyoCache.leadingSpan1.getOffset(), ichimokuKinkoHyoCache.leadingSpan1.size());
      ChartPoint[][] span2Lines = renderer.getLineData(ichimokuKinkoHyoCache.leadingSpan2,
              offset + ichimokuKinkoHyoCache.leadingSpan2.getOffset(), ichimokuKinkoHyoCache.leadingSpan2.size());
      // Only the first segment of each span is kept; when a span has no segments an empty array
      // stands in, so the result always has exactly two rows.
      ChartPoint[] points1 = (span1Lines.length > 0) ? span1Lines[0] : new ChartPoint[0];
      ChartPoint[] points2 = (span2Lines.length > 0) ? span2Lines[0] : new ChartPoint[0];
      return new ChartPoint[][]{points1, points2};
    }
  };

  /**
   * Exists only to attach the second leading span as a child object: it borrows leadingLine's
   * renderer, its paint does nothing, and the constructor makes it invisible.
   */
  SimpleTrendIndicator leadingLine2Hidden = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"),
          new Color(200, 0, 0)) {
    public ChartTrendRenderer getRenderer() {
      return leadingLine.getRenderer();
    }

    public void paint(ChartComponent chartComponent, Graphics2D graphics2D, ChartScheme colorScheme, long width, long height, int widthFactor, int heightFactor) {
    }
  };

  IchimokuCache ichimokuKinkoHyoCache = new IchimokuCache();

  public IchimokuKinkoHyoIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent)
          throws UnsupportedPaintObjectException {
    // The parent is attached only at the end, through setParent, after every child line has been
    // wired to its sub-cache.
    super(chartComponent, null);
    isLine = false;
    color = new Color(255, 0, 255);

    // Each child line draws a sub-cache of the shared IchimokuCache rather than computing values
    // of its own.
    standartLine.setParentCache(ichimokuKinkoHyoCache.standartCache);
    turningLine.setParentCache(ichimokuKinkoHyoCache.turningCache);
    delayedLine.setParentCache(ichimokuKinkoHyoCache.delayedCache);
    leadingLine.setParentCache(ichimokuKinkoHyoCache.leadingSpan1);
    leadingLine2Hidden.setParentCache(ichimokuKinkoHyoCache.leadingSpan2);
    leadingLine2Hidden.setVisible(false);
    leadingLine2Hidden.setParentProtected(true);
    leadingLine2Hidden.setHeaderPainted(false);

    standartLine.setParentProtected(true);
    turningLine.setParentProtected(true);
    delayedLine.setParentProtected(true);
    leadingLine.setParentProtected(true);

    // Hide lines header
    standartLine.setHeaderPainted(false);
    turningLine.setHeaderPainted(false);
    delayedLine.setHeaderPainted(false);
    leadingLine.setHeaderPainted(false);

    // All four visible lines share one array of supported renderer descriptors; the leading line
    // starts with the mountains renderer so the area between the spans is filled.
    final ChartObjectDescriptor[] renderers = ChartControllerManager.getTrendRenderers(21);
    standartLine.setSupportedRenderers(renderers);
    turningLine.setSupportedRenderers(renderers);
    delayedLine.setSupportedRenderers(renderers);
    leadingLine.setSupportedRenderers(renderers);
    leadingLine.setRenderer(MountainsTrendRenderer.class);

    setActivityType(1);
    // The overridden setParent forwards the parent's data cache to every sub-cache, so it must run
    // after the fields and child lines are set up.
    setParent(parent);
  }

  public ChartMultiPaintObject setParent(ChartMultiPaintObject parent)
          throws UnsupportedPaintObjectException {
    ChartMultiPaintObject originalParent = super.setParent(parent);
    // The object returned by super.setParent must be a ChartTrendObject whose data cache is a
    // TrendTickCache; when it is null, the sub-caches receive a null parent.
    TrendTickCache cache = (originalParent == null) ? null : ((TrendTickCache) ((ChartTrendObject) originalParent).getDataCache());
    ichimokuKinkoHyoCache.setParentCache(cache);
    return originalParent;
  }

  public ChartTrendRenderer getRenderer() {
    // The composite renderer is used only while at least one of the four lines is visible and does
    // not use the invisible renderer; otherwise an invisible renderer is returned and nothing is
    // drawn.
    return ((standartLine.isVisible() && (standartLine.getRenderer().getClass() != InvisibleTrendRenderer.class)) ||
            (turningLine.isVisible() && (turningLine.getRenderer().getClass() != InvisibleTrendRenderer.class)) ||
            (leadingLine.isVisible() && (leadingLine.getRenderer().getClass() != InvisibleTrendRenderer.class)) ||
            (delayedLine.isVisible() && (delayedLine.getRenderer().getClass() != InvisibleTrendRenderer.class))) ?
            super.getRenderer() :
            InvisibleTrendRenderer.getInstance(this, 0);
  }

  public String getName(boolean full) {
    // Appends the periods in the order turning, standard, second span, which matches Period.1 to
    // Period.3.
    return super.getName(full) + parametersAsString(ichimokuKinkoHyoCache.turningCache.getPeriod(),
            ichimokuKinkoHyoCache.standartCache.getPeriod(), ichimokuKinkoHyoCache.leadingSpan2.getPeriod());
  }

  public synchronized void setSelected(boolean selected) {
    super.setSelected(selected);

    standartLine.setSelected(selected);
    turningLine.setSelected(selected);
    delayedLine.setSelected(selected);
    leadingLine.setSelected(selected);
  }

  public boolean acceptConfigurationParameters(ConfigurationParameters configurationParameters) {
    boolean changed = super.acceptConfigurationParameters(configurationParameters);

    IntegerField period = (IntegerField) configurationParameters.getParameter("Period.1");
    // An absent field, or one equal to the current period, leaves that period unchanged and does
    // not mark the configuration as changed.
    if ((period != null) && (period.getValue() != ichimokuKinkoHyoCache.turningCache.getPeriod())) {
      changed = true;
      ichimokuKinkoHyoCache.turningCache.setPeriod(period.getValue());
    }
    period = (IntegerField) configurationParameters.getParameter("Period.2");
    if ((period != null) && (period.getValue() != ichimokuKinkoHyoCache.standartCache.getPeriod())) {
      changed = true;
      ichimokuKinkoHyoCache.standartCache.setPeriod(period.getValue());
    }
    period = (IntegerField) configurationParameters.getParameter("Period.3");
    if ((period != null) && (period.getValue() != ichimokuKinkoHyoCache.leadingSpan2.getPeriod())) {
      changed = true;
      ichimokuKinkoHyoCache.leadingSpan2.setPeriod(period.getValue());
    }

    // The child lines take their own settings from the same parameter set, and any change they
    // report is combined into the result.
    changed |= turningLine.acceptConfigurationParameters(configurationParameters);
    changed |= standartLine.acceptConfigurationParameters(configurationParameters);
    changed |= delayedLine.acceptConfigurationParameters(configurationParameters);
    changed |= leadingLine.acceptConfigurationParameters(configurationParameters);

    // Any change, including one to a child line only, recomputes every sub-cache.
    if (changed)
      ichimokuKinkoHyoCache.dataChanged();
    return changed;
  }

  public boolean updateConfigurationParameters(ConfigurationParameters configurationParameters) {
    boolean updated = super.updateConfigurationParameters(configurationParameters);

    // The period fields are added only when the superclass reports an update, but the child lines
    // are always asked to add their own fields.
    if (updated) {
      configurationParameters.addParameter("Period.1", new IntegerField(0, 1000, ichimokuKinkoHyoCache.turningCache.getPeriod(), 0, 100));
      configurationParameters.addParameter("Period.2", new IntegerField(0, 1000, ichimokuKinkoHyoCache.standartCache.getPeriod(), 0, 100));
      configurationParameters.addParameter("Period.3", new IntegerField(0, 1000, ichimokuKinkoHyoCache.leadingSpan2.getPeriod(), 0, 100));
    }

    turningLine.updateConfigurationParameters(configurationParameters);
    standartLine.updateConfigurationParameters(configurationParameters);
    delayedLine.updateConfigurationParameters(configurationParameters);
    leadingLine.updateConfigurationParameters(configurationParameters);

    return updated;
  }

  public Element write(Element parent, int index) {
    Element object = super.write(parent, index);
    DomHelper.setAttribute(object, "Period.1", ichimokuKinkoHyoCache.turningCache.getPeriod());
    DomHelper.setAttribute(object, "Period.2", ichimokuKinkoHyoCache.standartCache.getPeriod());
    DomHelper.setAttribute(object, "Period.3", ichimokuKinkoHyoCache.leadingSpan2.getPeriod());
    return object;
  }

  public void read(Element parent, int index) {
    super.read(parent, index);
    // A missing attribute keeps the current period, so older saved documents fall back to 9, 26
    // and 52 on a new object.
    ichimokuKinkoHyoCache.turningCache.setPeriod(DomHelper.getAttribute(parent, "Period.1", ichimokuKinkoHyoCache.turningCache.getPeriod()));
    ichimokuKinkoHyoCache.standartCache.setPeriod(DomHelper.getAttribute(parent, "Period.2", ichimokuKinkoHyoCache.standartCache.getPeriod()));
    ichimokuKinkoHyoCache.leadingSpan2.setPeriod(DomHelper.getAttribute(parent, "Period.3", ichimokuKinkoHyoCache.leadingSpan2.getPeriod()));
  }


  /**
   * Groups the derived caches that all read the same parent tick series, so they can be attached
   * and invalidated as one unit.
   */
  private class IchimokuCache extends AbstractDependenceCache {
    MidpointPeriodCache turningCache;
    MidpointPeriodCache standartCache;
    AbstractDependenceCache delayedCache;
    ShiftedDependenceCache leadingSpan1;
    MidpointPeriodCache leadingSpan2;

    public IchimokuCache() {
      turningCache = new MidpointPeriodCache(9);
      standartCache = new MidpointPeriodCache(26);
      // The delayed line reads the parent value a standard period later. With 100 parent values
      // and a period of 26, its size is 74 and index 0 returns parent value 26. When the parent
      // has fewer values than the period, the size is clamped to 0.
      delayedCache = new AbstractDependenceCache() {
        public int size() {
          return Math.max(0, parentSize() - standartCache.getPeriod());
        }

        public double getValue(int index) {
          return getParentValue(index + standartCache.getPeriod());
        }
      };
      // The first leading span is the mean of the standard and turning values at the same index,
      // shifted forward by the standard period. Its size follows the standard cache.
      leadingSpan1 = new ShiftedDependenceCache() {
        public int size() {
          return standartCache.size();
        }

        public double getValue(int index) {
          return (standartCache.getValue(index) + turningCache.getValue(index)) * 0.5;
        }

        public int getShift() {
          return standartCache.getPeriod();
        }
      };
      leadingSpan1.setParentCache(standartCache);
      // The first span's parent is the standard cache, so it also listens to the turning cache,
      // whose values it reads as well.
      turningCache.addDataChangeListener(leadingSpan1);

      // The second span is a plain midpoint over its own period, but it uses the standard period
      // as its forward shift instead of 0.
      leadingSpan2 = new MidpointPeriodCache(52) {
        public int getShift() {
          return standartCache.getPeriod();
        }
      };
    }

    /**
     * leadingSpan1 is left out here because its parent is standartCache, not the tick series.
     */
    public synchronized void setParentCache(ChartDataCache parentCache) {
      standartCache.setParentCache(parentCache);
      turningCache.setParentCache(parentCache);
      delayedCache.setParentCache(parentCache);
      leadingSpan2.setParentCache(parentCache);
    }

    public void dataChanged() {
      standartCache.dataChanged();
      turningCache.dataChanged();
      delayedCache.dataChanged();
      leadingSpan2.dataChanged();
    }
  }

  /**
   * Each value is (highest high + lowest low) / 2 over the last period ticks, ending at that
   * index.
   */
  private static class MidpointPeriodCache extends ShiftedDependenceCache {
    int period;

    private MidpointPeriodCache(int period) {
      super();
      setPeriod(period);
    }

    public int getPeriod() {
      return period;
    }

    public void setPeriod(int period) {
      this.period = period;
    }

    protected int calculate(long baseDate) {
      // Recalculation starts at the first index affected since baseDate, so earlier values are
      // kept; the parent must be a TrendTickCache for the cast below.
      int index = parentCache.getUpdateSinceIndex(baseDate);
      TrendTickCache cache = (TrendTickCache) parentCache;
      for (int i = index; i < parentCache.size(); i++) {
        double maxValue = -Double.MAX_VALUE;
        double minValue = Double.MAX_VALUE;
        // The window is cut off at index 0. With period 9 and i = 3, only ticks 0 to 3 are read.
        // With period 0 the loop never runs, so the value becomes (-MAX + MAX) * 0.5 = 0.
        for (int j = Math.max(0, i - getPeriod() + 1); j <= i; j++) {
          ChartDataHistoricTick tick = cache.get(j);
          maxValue = Math.max(maxValue, tick.getHighPrice());
          minValue = Math.min(minValue, tick.getLowPrice());
        }

        setValue(i, (maxValue + minValue) * 0.5);
      }
      // Reports the parent size as the number of values now calculated.
      return parentCache.size();
    }
  }

  /**
   * Lets a derived series be drawn getShift() bars ahead of its parent. Dates for indexes past the
   * parent's last bar are extrapolated from the parent's compression interval.
   */
  private static abstract class ShiftedDependenceCache extends SimpleDependenceCache {

    public int getShift() {
      return 0;
    }

    /**
     * Moves a date forward by a number of bars, each one compression interval of the parent series
     * long.
     */
    protected long calculateDateTime(long startDate, int shift) {
      return startDate + shift * DateTimeController.getCompressionValue(parentCache.getCompressionType(), parentCache.getCompressionSize());
    }

    public long getEndDateTime() {
      int arrayShift = size() + getShift();
      // When the shifted series runs past the parent's end, the end date is extrapolated beyond
      // the parent's last date; otherwise it is read from an index inside the parent.
      if (arrayShift > parentSize() - getOffset())
        return calculateDateTime(super.getEndDateTime(), arrayShift - parentSize() + getOffset());
      else
        return getEndDateTime(parentSize() - arrayShift - 1);
    }

    public long getEndDateTime(int index) {
      // Example: with parent size 100, shift 26, offset 0 and index 90, orig is 116, which is not
      // below 100, so the date is extrapolated 17 bars past the parent's end date.
      int orig = index + getShift();
      int parentSize = parentSize();
      return (orig + getOffset() < parentSize) ? super.getEndDateTime(orig) :
              calculateDateTime(super.getEndDateTime(), orig + getOffset() - parentSize + 1);
    }

    /**
     * Uses the same mapping as getEndDateTime(int), so the last tick date of a shifted index
     * equals its end date.
     */
    public long getLastTickDateTime(int index) {
      int orig = index + getShift();
      int parentSize = parentSize();
      return (orig + getOffset() < parentSize) ? super.getEndDateTime(orig) :
              calculateDateTime(super.getEndDateTime(), orig + getOffset() - parentSize + 1);
    }

    public long getAdaptedStartDateTime(int index) {
      // Start dates are used unchanged; no adaptation is applied to the shifted series.
      return getStartDateTime(index);
    }

    public long getLastTickEndDateTime() {
      // Follows the same two cases as getEndDateTime().
      int arrayShift = size() + getShift();
      if (arrayShift > parentSize() - getOffset())
        return calculateDateTime(super.getEndDateTime(), arrayShift - parentSize() + getOffset());
      else
        return getEndDateTime(parentSize() - arrayShift - 1);
    }

    public long getStartDateTime(int index) {
      int orig = index + getShift();
      int parentSize = parentSize();
      // Beyond the parent's range, the date is extrapolated from the start date of the parent's
      // last bar, not from its end date as the end-date methods do.
      return (orig + getOffset() < parentSize) ? super.getStartDateTime(orig) :
              calculateDateTime(parentCache.getStartDateTime(parentSize - 1), orig - parentSize + 1 + getOffset());
    }
  }
}
