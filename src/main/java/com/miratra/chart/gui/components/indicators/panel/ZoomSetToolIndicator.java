/*
 * Shows a zoom selection as a half-transparent greenish band across the chart between a start and
 * an end datetime. It also puts a green date label for each end on the horizontal scale. Callers
 * set both ends through the setters; nothing here repaints, so changes appear on the next paint.
 * The ends may be in either order, because the band uses the smaller x and the absolute width.
 */
package com.miratra.chart.gui.components.indicators.panel;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartScale;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.DateTimeController;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.text.SimpleDateFormat;

/**
 * <p>Title: ZoomSetToolIndicator</p>
 *
 * <p>Description: Zoom Set Tool indicator of rectangle selected zoom </p>
 */
public class ZoomSetToolIndicator extends AbstractChartPanelIndicator
{
  /**
   * Both ends default to 0 and are package-visible; equal ends give a zero-width band.
   */
  long startDateTime = 0;
  long endDateTime = 0;

  public ZoomSetToolIndicator(ChartPanel panel) throws UnsupportedPaintObjectException
  {
    super(panel, null);
  }

  @Override
  public void paint(ChartComponent component, Graphics2D g, ChartScheme scheme, long firstDateTime, long lastDateTime,
      int width, int height)
  {
    int x1 = convertDateTimeToScreen(startDateTime);
    int x2 = convertDateTimeToScreen(endDateTime);

    // Saves the composite so it can be restored after the 50% alpha fill; otherwise later painting
    // on this Graphics would stay translucent.
    Composite origComposite = g.getComposite();
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
    // The fill blends a fixed green with the scheme's combine colour.
    g.setColor(ChartDrawTools.mixColors(new Color(63, 255, 63), scheme.getCombineColor(), 40));
    // Handles a drag in either direction: x1 200 and x2 120 fill from x 120 with width 80.
    ChartDrawTools.fillRect(g, Math.min(x1, x2), 0, Math.abs(x2 - x1), height);
    g.setComposite(origComposite);
  }

  /**
   * Gets end datetime selection for zoom tool
   * @return long
   */
  public long getEndDateTime()
  {
    return endDateTime;
  }

  /**
   * Sets end selection for datetime
   * @param endDateTime long
   */
  public void setEndDateTime(long endDateTime)
  {
    // Only assigns; no validation or repaint happens here.
    this.endDateTime = endDateTime;
  }

  /**
   * Returns datetime of first selection point in zoom tool
   * @return long
   */
  public long getStartDateTime()
  {
    return startDateTime;
  }

  /**
   * Sets selection start datetime for zoom tool
   * @param startDateTime long
   */
  public void setStartDateTime(long startDateTime)
  {
    // Only assigns; start may be later than end.
    this.startDateTime = startDateTime;
  }

  @Override
  public void setChartComponent(ChartComponent component)
  {
  }

  /**
   * Labels one end of the selection with its date, or with its compression period when that period
   * is longer than one unit. The range rule lacks the intraday clause used by the info line. The
   * colours are fixed green and black rather than taken from the scheme.
   */
  private void paintDateLabel(ChartComponent component, ChartScale defaultScale, Graphics2D g,
      ChartScheme scheme, long firstDateTime, long lastDateTime,
      int width, int height, long dateTime)
  {
    // Skips the label when the datetime is outside the visible range, ends included.
    if (firstDateTime > dateTime || dateTime > lastDateTime)
      return;

    int x1 = convertDateTimeToScreen(dateTime);
    SimpleDateFormat df =
        ChartControllerManager.getDateFormat(
            component.isIntraday() ?
            0 :
            5);

    String label  = null;
    int compressionType = getChartTool().getCompressionType();
    int compressionSize = getChartTool().getCompressionSize();
    long dateTimeFrom = DateTimeController.trim(dateTime, compressionType, compressionSize);
    long dateTimeTo = Math.min(DateTimeController.addPeriod(dateTimeFrom, compressionType, compressionSize),
                               ((ChartPanel) getChartTool()).getExistingEndDateTime());
    if (dateTimeFrom < dateTimeTo &&
        (compressionSize > 1 || compressionType > 5))
      label = df.format(new Long(dateTimeFrom)) + " - " + df.format(new Long(dateTimeTo));
    if (label == null)
      label = df.format(new Long(dateTime));

    // Adds 5 px of padding and shifts the label left so it ends at the scale's right edge, but
    // never past x 0.
    int labelWidth = ChartDrawTools.calculateWidth(label, g.getFontMetrics()) + 5;
    if (labelWidth + x1 > width)
      x1 = Math.max(0, width - labelWidth);

    g.setColor(new Color(63, 255, 63));
    ChartDrawTools.fillRect(g, x1, 0, labelWidth, height);
    g.setColor(Color.black);
    g.drawString(label, x1 + 1, height - 3);
  }

  @Override
  public void paintHorizontalScale(ChartComponent component, ChartScale defaultScale, Graphics2D g,
      ChartScheme scheme, long firstDateTime, long lastDateTime, int width, int height)
  {
    paintDateLabel(component, defaultScale, g, scheme, firstDateTime, lastDateTime, width, height, startDateTime);
    // The end label is painted second, so where the two labels overlap it covers the start label.
    paintDateLabel(component, defaultScale, g, scheme, firstDateTime, lastDateTime, width, height, endDateTime);
  }

}
