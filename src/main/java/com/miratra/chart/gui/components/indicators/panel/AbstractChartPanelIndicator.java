/*
 * Base for indicators that belong to a whole chart panel rather than to one chart component. It
 * keeps the panel and uses it as the chart tool and as the source of the default scale converter.
 * The superclass gets null as its first argument, and only the master paint object is passed on.
 * Range correction, naming and the three painting callbacks are empty defaults for subclasses to
 * override.
 */
package com.miratra.chart.gui.components.indicators.panel;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.AbstractPaintObject;

import java.awt.Graphics2D;

public abstract class AbstractChartPanelIndicator extends AbstractPaintObject
{
  protected ChartPanel chartPanel;

  protected AbstractChartPanelIndicator(final ChartPanel chartPanel, final ChartMultiPaintObject masterPaintObject) throws UnsupportedPaintObjectException
  {
    super(null, masterPaintObject);
    this.chartPanel = chartPanel;
  }

  /**
   * The default leaves extrems unchanged, so an indicator that does not override this never widens
   * the vertical range.
   */
  public void correctRangeExtrems(final ChartComponent component, final long startDateTime, final long endDateTime, final double[] extrems) {}

  /**
   * The default name is null for both the short and the long form.
   */
  public String getName(final boolean shortName) { return null; }

  public ChartTool getChartTool()
  {
    return chartPanel;
  }

  /**
   * This default goes through the panel's root chart component, so that component must exist
   * whenever the converter is asked for.
   */
  public ChartScaleConvertor getScaleConverter()
  {
    return chartPanel.getRootChartComponent().getScaleConverter();
  }

  public void paintPositionInfoVertcalScale(final ChartComponent component, final ChartScaleConvertor scaleConverter, final Graphics2D g2, final ChartScheme scheme, final long currentDateTime, final int width, final int height) {}

  public void paint(final ChartComponent component, final Graphics2D g2, final ChartScheme scheme, final long startDateTime, final long endDateTime, final int width, final int height) {}

  public void paintVertcalScale(final ChartComponent component, final ChartScaleConvertor scaleConverter, final Graphics2D g2, final ChartScheme scheme, final int width, final int height) {}

  public double convertDateTimeToScreenDouble(final long dateTime)
  {
    // The result is the panel's screen position for the date plus half a unit, so position 40
    // becomes 40.5, the middle of that pixel column.
    return ((ChartPanel)getChartTool()).convertDateTimeToScreen(dateTime) + 0.5;
  }
}
