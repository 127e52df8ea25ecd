/*
 * Draws a vertical marker at a reference date on a percentage chart, plus a handle on the root
 * component for the value that percentages are measured from. setDateTime stores the date and
 * decides whether the reference should follow the trend's calculated value. It then passes the
 * date to the panel, fires status event 9 and repaints everything. While the indicator is
 * selected, PercentageMouseHook is hooked into the panel. Dragging the value handle (id 2)
 * rewrites the trend's hard reference; any other press moves the date through the auto scroller.
 * Painting, range correction and the hook all share referenceValue and adaptReferenceValue.
 */
package com.miratra.chart.gui.components.indicators.panel;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartScale;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.AbstractPaintObjectRenderer;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.DateTimeController;
import com.miratra.chart.gui.core.ProxyMouseHook;
import com.miratra.chart.gui.core.Scheme;
import com.miratra.chart.gui.events.ChartStatusChangeEventImpl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;

import javax.swing.Icon;

public class PercentageReferenceLineIndicator extends AbstractChartPanelIndicator
{
  /**
   * This is -1 until setDateTime is called, and the range and horizontal-scale code act only while
   * it lies inside the visible period.
   */
  long dateTime = -1;

  Icon icon = ChartIconFactory.getIcon("Percents.png");
  static Icon iconLocation = ChartIconFactory.getIcon("PercentsLocation.png");
  static Icon iconAuto = ChartIconFactory.getIcon("PercentsAuto.png");

  PercentageMouseHook mouseHook;
  /**
   * The reference is held in trend value units. A value of 0.0 turns off range widening and the
   * vertical-scale label.
   */
  double referenceValue = 1.0;
  /**
   * setDateTime sets this when the trend has no hard reference. The next root paint then takes the
   * calculated reference and clears the flag, so the update happens only once.
   */
  boolean adaptReferenceValue = false;

  public PercentageReferenceLineIndicator(final ChartPanel chartPanel) throws UnsupportedPaintObjectException
  {
    super(chartPanel, null);
    // paint and the mouse hook both depend on graphicsAdapter, which records shapes with ids and
    // later tests which id lies under a point.
    createGraphicsAdapter();
    mouseHook = new PercentageMouseHook();
  }

  public void correctRangeExtrems(final ChartComponent component, final long startDateTime, final long endDateTime, final double[] extrems)
  {
    super.correctRangeExtrems(component, startDateTime, endDateTime, extrems);
    // The range is widened only on the root percentage component, and only while the reference
    // date is visible.
    if (dateTime >= startDateTime && dateTime <= endDateTime &&  component.isRoot() && component.isPercentage())
    {
      final Trend currentTrend = getCurrentTrend();
      if (currentTrend != null)
      {
        // -Double.MAX_VALUE means the trend has no hard reference, so the value follows the
        // calculated one. This is skipped while selected so that a drag in progress is not
        // overwritten.
        if (currentTrend.getHardReferenceValue() == -Double.MAX_VALUE && !isSelected())
        {
          referenceValue = currentTrend.getCalculatedReferenceValue();
        }
        if (referenceValue != 0.0)
        {
          // The reference is turned into a percent value and then into the component's units, so
          // that it can be merged into the range. For example, extrems [90, 110] with a reference
          // at 120 become [90, 120], which keeps the handle on screen.
          final double referenceScaleValue =
            component.convertScaleValueToValue(currentTrend.convertValueToPercentValue(referenceValue));
          extrems[0] = Math.min(extrems[0], referenceScaleValue);
          extrems[1] = Math.max(extrems[1], referenceScaleValue);
        }
      }
    }
  }

  public void paint(final ChartComponent component, Graphics2D g2, final ChartScheme scheme, final long startDateTime, final long endDateTime, final int width, final int height)
  {
    // Nothing is drawn unless the root component shows percentages. Components other than the root
    // get only the dashed date line and the top icon, drawn directly with no hit-test ids.
    if (chartPanel.getRootChartComponent().isPercentage())
    {
      int x;
      if (component.isRoot())
      {
        try
        {
          // Every recorded shape is bracketed by startPaint and stopPaint. The finally block makes
          // sure stopPaint still runs if drawing throws.
          graphicsAdapter.startPaint(g2);
          x = convertDateTimeToScreen(dateTime);
          g2.setColor(scheme.getColor(Scheme.INFO_TOOLS));
          // The date line is 10000 long so that it covers any height. It is recorded with id 1,
          // which makes it the grab area for moving the date.
          graphicsAdapter.drawHorizontalVerticalStrokedLine(x, 0, x, 10000, 2, 8).setId(1);
          if (isSelected())
          {
            // Selection is shown by two yellow dashed lines, one pixel to either side of the
            // marker.
            g2.setColor(Color.yellow);
            ChartDrawTools.drawHorizontalVerticalStrokedLine(g2, x - 1, 0, x - 1, height, 2, 8);
            ChartDrawTools.drawHorizontalVerticalStrokedLine(g2, x + 1, 0, x + 1, height, 2, 8);
          }

          if(component.isRoot() )
          {
            final ChartTrendObject preferredTrendObject = component.getPreferredTrendObject();
            if(preferredTrendObject instanceof Trend)
            {
              final Trend trend = (Trend)preferredTrendObject;
              if(adaptReferenceValue)
              {
                adaptReferenceValue = false;
                referenceValue = trend.getCalculatedReferenceValue();
              }
              final int y = trend.convertValueToScreen(referenceValue);
              // While the value handle is being dragged, a guide line is drawn only if the
              // reference differs from the calculated value. The auto icon marks the calculated
              // value, which is the target the drag snaps to.
              if (isSelected() && mouseHook.id == 2)
              {
                if (trend.getCalculatedReferenceValue() != referenceValue)
                {
                  g2.setColor(scheme.getColor(Scheme.INFO_TOOLS));
                  graphicsAdapter.drawHorizontalVerticalStrokedLine(0, y, width, y, 2, 10);
                  // The value text is added only on scale type 1. It is right-aligned 5 pixels
                  // inside the width, just above the guide.
                  if (component.getScaleType() == 1)
                  {
                    final String s = component.formatVertical(referenceValue, false);
                    g2.drawString(s, width - 5 - ChartDrawTools.calculateWidth(s, g2.getFontMetrics()),
                      y - ChartDrawTools.calculateHeight(g2.getFontMetrics()) + 7);
                  }
                }
                final int autoY = trend.convertValueToScreen(trend.getCalculatedReferenceValue());
                iconAuto.paintIcon((Component)component, g2, x - (iconAuto.getIconWidth() >> 1) - 1,
                  autoY - (iconAuto.getIconWidth() >> 1));
              }

              // The value handle is recorded with id 2. It sits to the left of the date line and
              // is centred vertically on the reference y.
              graphicsAdapter.paintIcon(iconLocation, x - iconLocation.getIconWidth(),
                y - (iconLocation.getIconWidth() >> 1) + 3).setId(2);
            }
          }

          // The top icon is also recorded as id 1, so grabbing it moves the date just as the line
          // does.
          graphicsAdapter.paintIcon(icon, x - (icon.getIconWidth() >> 1), 1).setId(1);
        }
        finally
        {
          graphicsAdapter.stopPaint();
        }
      }
      else
      {
        x = convertDateTimeToScreen(dateTime);
        g2.setColor(scheme.getColor(Scheme.INFO_TOOLS));
        ChartDrawTools.drawHorizontalVerticalStrokedLine(g2, x, 0, x, 10000, 2, 8);
        if (isSelected())
        {
          g2.setColor(Color.yellow);
          ChartDrawTools.drawHorizontalVerticalStrokedLine(g2, x - 1, 0, x - 1, height, 2, 8);
          ChartDrawTools.drawHorizontalVerticalStrokedLine(g2, x + 1, 0, x + 1, height, 2, 8);
        }

        icon.paintIcon(null, g2, x - (icon.getIconWidth() >> 1), 1);
      }
    }
  }

  public Cursor getCursorOver(MouseEvent e)
  {
    int id = graphicsAdapter.getId(e.getX(), e.getY());
    // Id 2, the value handle, gets a vertical resize cursor. Anything else, including empty space,
    // gets a hand cursor.
    return Cursor.getPredefinedCursor(id == 2 ? Cursor.S_RESIZE_CURSOR : Cursor.HAND_CURSOR);
  }

  public void paintVertcalScale(final ChartComponent component, final ChartScaleConvertor scaleConverter, final Graphics2D g2, final ChartScheme scheme, final int width, final int height)
  {
    // The reference value is labelled on the vertical scale only while the indicator is selected,
    // that is, during a drag.
    if(component.isRoot() && isSelected())
    {
      final Trend trend = getCurrentTrend();
      if(trend != null && referenceValue != 0.0)
      {
        AbstractPaintObjectRenderer.paintValue(this, referenceValue, trend, scheme.getColor(Scheme.INFO_TOOLS), component, scaleConverter, g2, width, height, null);
      }
    }
  }

  public ChartScaleConvertor getScaleConverter()
  {
    // The current trend's converter is preferred so that values map the way the trend draws them.
    // When there is no Trend, the root component's converter is used instead.
    final Trend currentTrend = getCurrentTrend();
    if(currentTrend != null)
    {
      return currentTrend.getScaleConverter();
    }
    return super.getScaleConverter();
  }

  public void paintHorizontalScale(final ChartComponent root, final ChartScale horizontalScale, final Graphics2D g2, final ChartScheme scheme, final long startDateTime, final long endDateTime, final int width, final int height)
  {
    if(chartPanel.getChartComponent(0).isPercentage())
    {
      if(startDateTime <= dateTime && dateTime <= endDateTime)
      {
        if(isSelected())
        {
          int x = convertDateTimeToScreen(dateTime);

          final SimpleDateFormat simpleDateFormat = ChartControllerManager.getDateFormat(getChartTool().isIntraday() ? 0 : 5);
          final int compressionType = getChartTool().getCompressionType();
          final int compressionSize = getChartTool().getCompressionSize();
          // The label covers the compression period that contains dateTime: the date is trimmed to
          // the period start, one period is added, and the end is capped at the panel's last
          // existing date time.
          long startDate = DateTimeController.trim(dateTime, compressionType, compressionSize);
          long endDate = DateTimeController.addPeriod(startDate, compressionType, compressionSize);

          endDate = Math.min(endDate, ((ChartPanel)getChartTool()).getExistingEndDateTime());

          String text = null;

          // A "start - end" range is shown only when compressionSize > 1 or compressionType > 5
          // and the capped range is not empty. Otherwise the single date is shown.
          if (startDate < endDate && (compressionSize > 1 || compressionType > 5))
          {
            text = simpleDateFormat.format(new Long(startDate)) + " - " + simpleDateFormat.format(new Long(endDate));
          }
          if (text == null)
          {
            text = simpleDateFormat.format(new Long(dateTime));
          }
          final int textWidth = ChartDrawTools.calculateWidth(text, g2.getFontMetrics()) + 5;

          // The label is moved left to stay inside the width but never past 0. For example, width
          // 300, textWidth 80 and x 260 give x 220.
          if (textWidth + x > width)
          {
            x = Math.max(0, width - textWidth);
          }
          final Color color = scheme.getColor(Scheme.INFO_TOOLS);
          g2.setColor(color);
          ChartDrawTools.fillRect(g2, x, 0, textWidth, height);
          g2.setColor(ChartDrawTools.getContrastColor(color));
          g2.drawString(text, x + 1, height - 3);
        }
      }
    }
  }

  /**
   * This copies the trend's stored reference value, not the calculated one, and leaves
   * referenceValue unchanged when there is no Trend.
   */
  public void adaptIndicatorReference()
  {
    final Trend trend = getCurrentTrend();
    if(trend != null)
    {
      referenceValue = trend.getReferenceValue();
    }
  }

  /**
   * Returns null when there is no root component or when its preferred trend object is not a
   * Trend. Every caller checks for null.
   */
  private Trend getCurrentTrend()
  {
    final ChartComponent rootChartComponent = chartPanel.getRootChartComponent();
    final ChartTrendObject chartTrendObject = rootChartComponent == null ? null : rootChartComponent.getPreferredTrendObject();
    return chartTrendObject instanceof Trend ? (Trend)chartTrendObject : null;
  }

  /**
   * Configuration updates are not supported, and every call throws.
   */
  public boolean  updateConfigurationParameters(ConfigurationParameters params)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * The order of steps matters. The adapt flag is set before adaptIndicatorReference runs, and the
   * panel gets the new date before event 9 and the repaint, during which paint applies the flag.
   */
  public void setDateTime(long dateTime)
  {
    this.dateTime = dateTime;
    final Trend trend = getCurrentTrend();
    if(trend != null)
    {
      adaptReferenceValue = trend.getHardReferenceValue() == -Double.MAX_VALUE;
    }
    else
    {
      adaptReferenceValue = false;
    }
    adaptIndicatorReference();
    ((ChartPanel)getChartTool()).setReferenceDateTime(dateTime);
    ((ChartPanel)getChartTool()).fireStatusChangedEvent(new ChartStatusChangeEventImpl(9, null, null));
    ((ChartPanel)getChartTool()).updateAll();
  }

  public long getDateTime()
  {
    return dateTime;
  }

  /**
   * Selecting hooks the mouse hook into the panel and deselecting unhooks it. A call with the
   * current state does nothing, so this method never adds the hook twice.
   */
  public synchronized void setSelected(boolean selected)
  {
    if(selected != isSelected())
    {
      super.setSelected(selected);
      if(getMouseHook() != null)
      {
        if(selected)
        {
          chartPanel.hookMouse(getMouseHook());
        }
        else
        {
          chartPanel.unhookMouse(getMouseHook());
        }
      }
    }
  }

  public MouseHook getMouseHook()
  {
    return mouseHook;
  }

  /**
   * id is the graphics id hit at the moment of the press: 2 is the value handle, and any other
   * value moves the date. correction is the pixel distance between the handle and the press point,
   * which stops the handle from jumping when a drag starts.
   */
  protected class PercentageMouseHook extends ProxyMouseHook
  {
    int id = 0;
    int correction = 0;

    public void mouseDragged(MouseEvent e)
    {
      process(e);
      // While selected, the hook takes the event for itself. Otherwise the event goes on to the
      // next hook.
      if(!isSelected())
      {
        getNext(e).mouseDragged(e);
      }
    }

    public void mousePressed(MouseEvent e)
    {
      id = graphicsAdapter.getId(e.getX(), e.getY());
      final Trend trend = getCurrentTrend();
      if(trend != null)
      {
        // For example, a handle at y 120 pressed at y 117 gives a correction of 3, and each later
        // drag position adds those 3 pixels back.
        correction = trend.convertValueToScreen(referenceValue) - e.getY();
      }
      else
      {
        correction = 0;
      }
      process(e);
      if(!isSelected())
      {
        getNext(e).mousePressed(e);
      }
    }

    public void mouseReleased(MouseEvent e)
    {
      // After a value drag, release commits referenceValue as the hard reference, so range
      // correction stops following the calculated value.
      chartPanel.getAutoScroller().stopScroll();
      if(id == 2)
      {
        final Trend trend = getCurrentTrend();
        if(trend != null)
        {
          adaptReferenceValue = false;
          trend.setHardReferenceValue(referenceValue);
        }
        e.getComponent().setCursor(Cursor.getDefaultCursor());
      }
      id = 0;
      // Deselecting here also unhooks this hook through setSelected, which ends the drag.
      setSelected(false);
      getNext(e).mouseReleased(e);
      chartPanel.fireStatusChangedEvent(new ChartStatusChangeEventImpl(9, null, null));
      chartPanel.update(false);
    }

    protected void process(MouseEvent e)
    {
      if(isSelected())
      {
        switch (id)
        {
          case 2:
            final Trend trend = getCurrentTrend();
            if(trend != null)
            {
              // The mouse y is shifted by the press correction and by half the location icon's
              // height minus 1. It is then converted to a value and rounded to the vertical
              // resolution.
              referenceValue = trend.adaptForVerticalResolution(trend.convertScreenToValue(correction + e.getY() + (iconLocation.getIconHeight() >> 1) - 1), 1.0);
              final double referenceY = trend.convertValueToScreenDouble(referenceValue);
              final double autoReferenceY = trend.convertValueToScreenDouble(trend.getCalculatedReferenceValue());
              // The value snaps to the calculated reference when it is closer than half the auto
              // icon's height. With a 16-pixel icon, a handle 5 pixels away snaps and one 9 pixels
              // away does not.
              if(Math.abs(autoReferenceY - referenceY) < iconAuto.getIconHeight() >> 1)
              {
                referenceValue = trend.getCalculatedReferenceValue();
              }
              // The hard reference is written on every drag step so that the chart rescales while
              // the handle moves.
              trend.setHardReferenceValue(referenceValue);
              chartPanel.fireStatusChangedEvent(new ChartStatusChangeEventImpl(9, null, null));
              chartPanel.update(false);
            }
            break;

          default:
            // For any other id, the auto scroller turns the mouse event into a date time, and
            // setDateTime then moves the marker and repaints.
            setDateTime(chartPanel.getAutoScroller().process(e));
            break;
        }
      }
    }
  }
}
