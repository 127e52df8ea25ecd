/*
 * Draws a dashed vertical marker across the chart at the panel's current info datetime and a
 * matching date label on the horizontal scale. Each line's value at that datetime is painted on
 * the vertical scale. The datetime lives on the ChartPanel, not on this indicator, so setDateTime
 * and getDateTime only forward to it. Every paint call reads it again through
 * chartPanel.getInfoDateTime(). When lines are selected, only the selected objects paint their
 * value. Otherwise every chart line paints, with the preferred line last.
 */
package com.miratra.chart.gui.components.indicators.panel;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartObjectsList;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScale;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.DateTimeController;
import com.miratra.chart.gui.core.Scheme;
import com.miratra.chart.gui.events.ChartStatusChangeEventImpl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Title: VerticalInfoIndicator</p>
 *
 * <p>Description: Vertical info line/horizontal info scale tool indicator</p>
 *
 */
public class VerticalInfoIndicator extends AbstractChartPanelIndicator
{
  public VerticalInfoIndicator(ChartPanel panel) throws UnsupportedPaintObjectException
  {
    super(panel, null);
  }

  @Override
  public void paint(ChartComponent component, Graphics2D g, ChartScheme scheme, long firstDateTime, long lastDateTime,
      int width, int height)
  {
    long dateTime = super.chartPanel.getInfoDateTime();

    // The marker is drawn only when firstDateTime <= dateTime < lastDateTime; the end is exclusive
    // here but inclusive in paintHorizontalScale.
    if (firstDateTime > dateTime || dateTime >= lastDateTime)
      return;

    int x1 = convertDateTimeToScreen(dateTime);
    int y1 = 0;
    g.setColor(scheme.getColor(Scheme.INFO_TOOLS));
    // Both end points share x1, from y 0 to the full height, so the stroked line is vertical.
    ChartDrawTools.drawHorizontalVerticalStrokedLine(g, x1, y1, x1, height, 10, 10);
  }

  @Override
  public void paintVertcalScale(ChartComponent component, ChartScaleConvertor convertor, Graphics2D g,
      ChartScheme scheme, int leftOffset, int rightOffset)
  {
    List selection = component.getSelection();
    long dateTime = super.chartPanel.getInfoDateTime();

    if (selection.isEmpty())
    {
      ChartTrendObject preferredChartLine = component.getPreferredTrendObject();
      ChartTrendObject chartLine = null;
      // ChartObjectsList is walked by passing the previous element to next(), starting from null;
      // a null result ends the loop.
      for (ChartObjectsList lines = component.getChartLines();
           (chartLine = (ChartTrendObject)lines.next(chartLine)) != null;)
        // paint all lines except of preferred one
        if (chartLine != preferredChartLine)
          chartLine.paintPositionInfoVertcalScale(component, convertor, g, scheme, dateTime, leftOffset, rightOffset);
      // draw preferred line from the last item to override all other lines
      if (preferredChartLine != null)
        preferredChartLine.paintPositionInfoVertcalScale(component, convertor, g, scheme, dateTime, leftOffset, rightOffset);
    }
    else
    {
      // Holds the selection list's monitor while iterating, so other code that locks the same list
      // cannot change it mid-loop.
      synchronized (selection)
      {
        for (Iterator iter = selection.iterator(); iter.hasNext(); )
        {
          ChartPaintObject item = (ChartPaintObject)iter.next();
          item.paintPositionInfoVertcalScale(component, convertor, g, scheme, dateTime, leftOffset, rightOffset);
        }
      }
    }
  }

  @Override
  public void paintHorizontalScale(ChartComponent component, ChartScale defaultScale, Graphics2D g,
      ChartScheme scheme, long firstDateTime, long lastDateTime, int width, int height)
  {
    long dateTime = super.chartPanel.getInfoDateTime();

    if (firstDateTime > dateTime || dateTime > lastDateTime)
      return;

    int x1 = convertDateTimeToScreen(dateTime);
    SimpleDateFormat df =
        ChartControllerManager.getDateFormat(
            component.isIntraday() ?
            0 :
            5);

    String label = null;
    int compressionType = getChartTool().getCompressionType();
    int compressionSize = getChartTool().getCompressionSize();
    // The label covers the whole compression period that contains dateTime. The period starts at
    // the trimmed time and ends at the next period start, or at the panel's existing end datetime
    // if that is earlier.
    long dateTimeFrom = DateTimeController.trim(dateTime, compressionType, compressionSize);
    long dateTimeTo = Math.min(DateTimeController.addPeriod(dateTimeFrom, compressionType, compressionSize),
                               ((ChartPanel) getChartTool()).getExistingEndDateTime());
    // A range "from - to" is used only for a non-empty period with compression size above 1, an
    // intraday chart with type above 2, or type above 5. If from equals to, the single date is
    // shown.
    if (dateTimeFrom < dateTimeTo &&
        (compressionSize > 1 || (component.isIntraday() && compressionType > 2) || compressionType > 5))
      label = df.format(new Long(dateTimeFrom)) + " - " + df.format(new Long(dateTimeTo));
    if (label == null)
      label = df.format(new Long(dateTime));

    // Adds 5 px of padding, then keeps the label inside the scale. With width 400, labelWidth 80
    // and x1 350, x1 becomes 320; a label wider than the scale starts at 0.
    int labelWidth = ChartDrawTools.calculateWidth(label, g.getFontMetrics()) + 5;
    if (labelWidth + x1 > width)
      x1 = Math.max(0, width - labelWidth);

    Color color = scheme.getColor(Scheme.INFO_TOOLS);
    g.setColor(color);
    ChartDrawTools.fillRect(g, x1, 0, labelWidth, height);

    // Text uses a colour chosen against the INFO_TOOLS fill so it stays readable, and sits 3 px
    // above the bottom edge.
    g.setColor(ChartDrawTools.getContrastColor(color));
    g.drawString(label, x1 + 1, height - 3);
  }

  public void setDateTime(long dateTime)
  {
    super.chartPanel.setInfoDateTime(dateTime);
    // After storing the new datetime on the panel, a status-change event is fired through the
    // panel so its listeners learn of the change.
    super.chartPanel.fireStatusChangedEvent(
        new ChartStatusChangeEventImpl(10, null, null));
  }

  public long getDateTime()
  {
    return super.chartPanel.getInfoDateTime();
  }

  /**
   * Intentionally empty: this indicator keeps no component, and each paint method receives one as
   * an argument.
   */
  @Override
  public void setChartComponent(ChartComponent component)
  {
  }
}
