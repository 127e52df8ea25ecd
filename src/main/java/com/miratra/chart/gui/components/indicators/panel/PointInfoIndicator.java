/*
 * Adds a dashed horizontal value line to the vertical info indicator, for one active chart
 * component only, and labels that line on the vertical scale. Other components use the inherited
 * behaviour. setValue rounds incoming values with adaptForVerticalResolution, which reads the
 * active component. That component must therefore be set before any value.
 */
package com.miratra.chart.gui.components.indicators.panel;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.AbstractPaintObjectRenderer;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.Scheme;

import java.awt.Graphics2D;

public class PointInfoIndicator extends VerticalInfoIndicator
{
  private ChartComponent activeChartComponent = null;
  private double value = 0.0;

  public PointInfoIndicator(final ChartPanel chartPanel) throws UnsupportedPaintObjectException
  {
    super(chartPanel);
  }

  public void paint(final ChartComponent cc, final Graphics2D g2, final ChartScheme scheme, final long startDateTime, final long endDateTime, final int width, final int height)
  {
    // Only the active component gets the value line, but super.paint runs for every component.
    if (cc == activeChartComponent)
    {
      g2.setColor(scheme.getColor(Scheme.INFO_TOOLS));
      int yPos = cc.convertValueToScreen(value);
      ChartDrawTools.drawHorizontalVerticalStrokedLine(g2, 0,  yPos, width, yPos, 10, 10);
    }
    super.paint(cc, g2, scheme, startDateTime, endDateTime, width, height);
  }

  public void paintVertcalScale(final ChartComponent cc, final ChartScaleConvertor scaleConverter, final Graphics2D g2, final ChartScheme scheme, final int width, final int height)
  {
    if (cc == activeChartComponent)
    {
      ChartTrendObject trend = cc.getPreferredTrendObject();
      double underlyingValue = value;

      if (trend != null)
      {
        int yPos = cc.convertValueToScreen(value);
        // Scale type 2 converts from scale units twice and type 1 converts once; other types use
        // value unchanged. In every case yPos stays at the screen position of the unconverted
        // value.
        if (cc.getScaleType() == 2)
        {
          underlyingValue = trend.convertVerticalScaleToValue(trend.convertVerticalScaleToValue(underlyingValue));
        }
        else if (cc.getScaleType() == 1)
        {
          underlyingValue = trend.convertVerticalScaleToValue(underlyingValue);
        }
        AbstractPaintObjectRenderer.paintValue(this, underlyingValue, yPos, trend, scheme.getColor(Scheme.INFO_TOOLS), cc, scaleConverter, g2, width, height, null);
      }
    }
    else
    {
      super.paintVertcalScale(cc, scaleConverter, g2, scheme, width, height);
    }
  }

  public ChartComponent getActiveChartComponent()
  {
    return activeChartComponent;
  }

  public void setActiveChartComponent(ChartComponent activeChartComponent)
  {
    this.activeChartComponent = activeChartComponent;
  }

  public double getValue()
  {
    return value;
  }

  /**
   * Looks for a round number within one pixel of value. Candidate steps 100, 50, 10, 5, 1, 0.5 …
   * are tried in turn, because x alternates between 2 and 5. Each step rounds value up, and the
   * first result between the two neighbouring pixels wins. For example, 1234.5 with neighbours
   * 1230 and 1240: step 100 gives 1300, 50 gives 1250, and 10 gives 1240, which is accepted.
   */
  public double adaptForVerticalResolution(double value)
  {
    int y = activeChartComponent.convertValueToScreen(value);
    double minValue = activeChartComponent.convertScreenToValue(y + 1);
    double maxValue = activeChartComponent.convertScreenToValue(y - 1);
    // The search stops once the step reaches a tenth of the component's vertical resolution.
    double minResolution = activeChartComponent.getVerticalResolution(false) * 0.1;

    double factor = 100.0;
    // When no candidate fits, the result falls back to value rounded up to that finest step.
    double defaultResult = (int)Math.ceil(value / minResolution) * minResolution;
    int x = 2;
    while (factor > minResolution)
    {
      double result = (int)Math.ceil(value / factor) * factor;
      // Both orders of comparison are tested because minValue may be above or below maxValue,
      // depending on how the axis maps screen y to value.
      if ((result >= minValue && result <= maxValue) || (result <= minValue && result >= maxValue))
      {
        return result;
      }
      factor /= x;
      x = 7 - x;
    }
    return defaultResult;
  }

  public void setValue(double value)
  {
    this.value = adaptForVerticalResolution(value);
  }
}
