/*
 * Turns a chart data cache into screen coordinates for drawing and paints value and date labels
 * over the chart. calculateLine builds a polyline in which entries that share a screen column are
 * reduced to a few points. calculateLayerLine builds a step line from horizontal and vertical
 * segments. Both fill the caller's coords arrays while holding the cache's lock and return the
 * point count. paintPoisitionInfoVertcalScale finds the entry at a time and passes its value to
 * the ten-argument paintValue. That method computes the screen y and calls the eleven-argument
 * paintValue, which draws the label and registers a hot area. The two static precision settings
 * are shared by all calls.
 */
package com.miratra.chart.gui.components;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartElementInfo;
import com.cortalconsors.service.gui.ichart.ChartObject;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScale;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.miratra.chart.data.AbstractCache;
import com.miratra.chart.gui.AbstractScale;
import com.miratra.chart.gui.ChartComponentImpl;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;

import java.awt.Color;
import java.awt.Graphics2D;

public abstract class AbstractPaintObjectRenderer implements ChartObject
{
  /**
   * Upper bound on the fraction digits paintValue may give a Trend; it adds at most one digit per
   * call when the formatted label loses precision.
   */
  private static int maxFractionDigits = 5;
  /**
   * Multiplier for rounding to five decimals in paintValue: 1.234567 becomes round(123456.7) =
   * 123457, then 1.23457.
   */
  private static double roundingFactor = 100000;

    /**
     * The reference argument is ignored, so the screen y comes only from the convertor and the
     * line methods' midline has no effect.
     */
    public static int calculateYValue(double value, double reference, ChartScaleConvertor scaleConvertor) {
        return convertValueToScreen(value, scaleConvertor);
    }

    protected static int convertValueToScreen(double value, ChartScaleConvertor scaleConvertor) {
        return scaleConvertor.convertValueToScreen(value);
    }

    /**
     * Empty hook that does nothing here; overriding classes receive the filled coordinate arrays
     * and a length.
     */
    protected void extendedPainting(ChartTrendObject trendObject,
                                    ChartComponent chartComponent,
                                    Graphics2D graphics,
                                    ChartScheme chartScheme,
                                    boolean paintDateTimeScale,
                                    long fromDateTime,
                                    long toDateTime,
                                    int[][] coords,
                                    int length,
                                    boolean extended) {
    }

    /**
     * Fills coords[0] with x and [1] with y screen positions from index on and returns
     * how many points were written. Returns 0 when index is at or past the cache size. The arrays
     * must hold every point emitted.
     */
    public int calculateLine(ChartPaintObject chartPaintObject, ChartDataCache chartDataCache, ChartComponent chartComponent, int[][] coords,
                             int index, double midline, long start, long end, int chartWidth) {
        // Integer.MIN_VALUE marks that no point exists yet, which the many-point branch tests
        // before emitting the very first point.
        int prevX = Integer.MIN_VALUE;
        int prevY = Integer.MIN_VALUE;
        int count = 0;
        ChartScaleConvertor chartScaleConvertor = chartPaintObject.getScaleConverter();
        // Holding the cache lock means no other code synchronizing on the same cache changes it
        // between the size check and the per-index reads.
        synchronized (chartDataCache) {
            final int size = chartDataCache.size();
            if (index < size) {
                // Going up to two entries past the index found for end lets the line run past the
                // right edge, and the min with size keeps reads in range.
                int endIndex = Math.min(size, chartDataCache.getFirstIndex(end) + 2);
                // Below 400 entries every distinct point is kept; from 400 on, entries that fall
                // into the same screen column are reduced.
                int fewPoints = (endIndex - index < 400) ? 1 : 0;
                if (fewPoints != 0) {
                    do {
                        final double value = chartDataCache.getValue(index);
                        final long startDateTime = chartDataCache.getAdaptedStartDateTime(index);
                        final long lastTickDateTime = chartDataCache.getLastTickDateTime(index);
                        coords[1][count] = calculateYValue(value, midline, chartScaleConvertor);
                        // Because + binds before >>, x is the midpoint of the entry's adapted
                        // start and last tick: 1000 and 2000 give 1500.
                        coords[0][count] = chartPaintObject.convertDateTimeToScreen(startDateTime + lastTickDateTime >> 1);
                        // A point equal to the previous one is written but not counted, so the
                        // next entry overwrites it.
                        if (coords[0][count] != prevX || coords[1][count] != prevY) {
                            prevX = coords[0][count];
                            prevY = coords[1][count];
                            ++count;
                        }
                        // The check comes after storing, so the first entry starting after end is
                        // still included and closes the line beyond the visible range.
                        if (startDateTime > end) {
                            break;
                        }
                        ++index;
                    } while (index < endIndex);
                }
                else {
                    // reduce each screen column to its first, extreme and last values
                    int firstY = 0;
                    int min = Integer.MAX_VALUE;
                    int max = Integer.MIN_VALUE;
                    int lastY = 0;
                    // Set to 1 when the newest extreme is the minimum and 0 when it is the
                    // maximum; it decides which extreme is emitted last in a column.
                    int minIsLatest = 1;
                    do {
                        final double value = chartDataCache.getValue(index);
                        final long startDateTime = chartDataCache.getAdaptedStartDateTime(index);
                        final long lastTickDateTime = chartDataCache.getLastTickDateTime(index);
                        final int yValue = calculateYValue(value, midline, chartScaleConvertor);
                        final int xValue = chartPaintObject.convertDateTimeToScreen(startDateTime + lastTickDateTime >> 1);
                        // Reaching a new screen column flushes the previous one: its first y, then
                        // its extremes in the order they occurred, then its last y.
                        if (xValue != prevX) {
                            if (prevX != Integer.MIN_VALUE) {
                                // firstY is skipped when the last stored point already sits in
                                // this column within one pixel of it.
                                if (count > 0 && (coords[0][count - 1] != prevX || Math.abs(coords[1][count - 1] - firstY) > 1)) {
                                    coords[0][count] = prevX;
                                    coords[1][count] = firstY;
                                    ++count;
                                }
                                // min < max holds only when the column had two different y values,
                                // so a flat column adds no extremes. For column ys 10, 14, 6, 9,
                                // max 14 is set before min 6, so minIsLatest is 1. The points are
                                // then 10, 14, 6 and, if the next column is more than one pixel
                                // away, 9.
                                if (min < max) {
                                    if (minIsLatest != 0) {
                                        if (firstY < max) {
                                            coords[0][count] = prevX;
                                            coords[1][count] = max;
                                            ++count;
                                        }
                                        coords[0][count] = prevX;
                                        coords[1][count] = min;
                                        ++count;
                                        // lastY is added only when the next column is not
                                        // adjacent; with adjacent columns the next column's first
                                        // y continues the line.
                                        if (lastY != min && xValue - prevX > 1) {
                                            coords[0][count] = prevX;
                                            coords[1][count] = lastY;
                                            ++count;
                                        }
                                    }
                                    else {
                                        if (firstY > min) {
                                            coords[0][count] = prevX;
                                            coords[1][count] = min;
                                            ++count;
                                        }
                                        coords[0][count] = prevX;
                                        coords[1][count] = max;
                                        ++count;
                                        if (lastY != max && xValue - prevX > 1) {
                                            coords[0][count] = prevX;
                                            coords[1][count] = lastY;
                                            ++count;
                                        }
                                    }
                                }
                            }
                            else {
                                // The very first entry is stored directly, since there is no
                                // earlier column to flush.
                                coords[0][count] = xValue;
                                coords[1][count] = yValue;
                                ++count;
                            }
                            // Resetting to the opposite limits makes the next entry's y become
                            // both min and max of the new column.
                            max = Integer.MIN_VALUE;
                            min = Integer.MAX_VALUE;
                            prevX = xValue;
                            firstY = yValue;
                        }
                        lastY = yValue;
                        // For the first entry of a column both branches fire, leaving minIsLatest
                        // at 0.
                        if (yValue < min) {
                            min = yValue;
                            minIsLatest = 1;
                        }
                        if (yValue > max) {
                            max = yValue;
                            minIsLatest = 0;
                        }
                        if (startDateTime > end) {
                            break;
                        }
                        ++index;
                    } while (index < endIndex);
                    // The final column is closed only with its last y; its extremes are not
                    // emitted here.
                    if (count > 0 && (coords[0][count - 1] != prevX || coords[1][count - 1] != lastY)) {
                        coords[0][count] = prevX;
                        coords[1][count] = lastY;
                        ++count;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Builds a step line in which each entry adds a horizontal segment at the previous y and a
     * vertical segment to its own y, and returns the point count. Returns 0 when index is at or
     * past the cache size. Otherwise coords needs room for one point plus two for each entry
     * processed.
     */
    protected int calculateLayerLine(ChartPaintObject chartPaintObject, ChartDataCache chartDataCache, ChartComponent chartComponent, int[][] coords,
                                     int index, double midline, long start, long end, int chartWidth) {
        int count = 0;
        // A horizontal jump of more than chartWidth - 1 pixels (at least 1) forces a step pair
        // even when y is unchanged.
        int max = Math.max(chartWidth - 1, 1);
        ChartScaleConvertor chartScaleConvertor = chartPaintObject.getScaleConverter();
        synchronized (chartDataCache) {
            final int size = chartDataCache.size();
            final int lastIndex = size - 1;
            if (index < size) {
                // The first point is at the entry's start time, so the first horizontal segment
                // runs from its start to its middle.
                coords[0][count] = chartPaintObject.convertDateTimeToScreen(chartDataCache.getStartDateTime(index));
                coords[1][count] = calculateYValue(chartDataCache.getValue(index), midline, chartScaleConvertor);
                ++count;
                final int endIndex = Math.min(size, chartDataCache.getFirstIndex(end) + 2);
                // Below 250 entries every y change makes a step; from 250 on, small changes are
                // skipped by the tolerance below.
                final int fewPoints = (endIndex - index < 250) ? 1 : 0;
                if (fewPoints != 0) {
                    do {
                        // Steps sit at the middle time of each entry, except the cache's last
                        // entry, which extends to its last tick time.
                        final long dateTime = (lastIndex == index) ? chartDataCache.getLastTickDateTime(index) : chartDataCache.getMiddleDateTime(index);
                        final int xValue = chartPaintObject.convertDateTimeToScreen(dateTime);
                        final int yValue = calculateYValue(chartDataCache.getValue(index), midline, chartScaleConvertor);
                        // The pair is (x, previous y) then (x, new y); an equal y with a short
                        // jump adds nothing.
                        if (xValue - coords[0][count - 1] > max || coords[1][count - 1] != yValue) {
                            coords[0][count] = xValue;
                            coords[1][count] = coords[1][count - 1];
                            ++count;
                            coords[0][count] = xValue;
                            coords[1][count] = yValue;
                            ++count;
                        }
                        if (dateTime > end) {
                            break;
                        }
                        ++index;
                    } while (index < chartDataCache.size());
                }
                else {
                    // skip small vertical steps when there are many values
                    final int yTolerance = Math.max(1, endIndex - index >> 10);
                    do {
                        final long dateTime = (lastIndex == index) ? chartDataCache.getLastTickDateTime(index) : chartDataCache.getMiddleDateTime(index);
                        final int xValue = chartPaintObject.convertDateTimeToScreen(dateTime);
                        final int yValue = calculateYValue(chartDataCache.getValue(index), midline, chartScaleConvertor);
                        // count == 1 forces a pair for the first entry, so a step always follows
                        // the start point.
                        if (count == 1 || xValue - coords[0][count - 1] > max || Math.abs(coords[1][count - 1] - yValue) > yTolerance) {
                            coords[0][count] = xValue;
                            coords[1][count] = coords[1][count - 1];
                            ++count;
                            coords[0][count] = xValue;
                            coords[1][count] = yValue;
                            ++count;
                        }
                        if (dateTime > end) {
                            break;
                        }
                        ++index;
                    } while (index < endIndex);
                }
            }
        }
        return count;
    }

    /**
     * Picks the entry shown at dateTime and paints its value on the vertical scale. Nothing is
     * painted when the chosen index falls outside the cache.
     */
    public static void paintPoisitionInfoVertcalScale(ChartPaintObject chartPaintObject, ChartDataCache chartDataCache, ChartComponent chartComponent, ChartScaleConvertor chartScaleConvertor, Graphics2D graphics2D, long dateTime, ChartTrendObject trendObject, Color color, int chartWidth, int chartHeight, ChartElementInfo chartElementInfo) {
        long position = chartDataCache.getFirstIndex(dateTime);
        int index = AbstractCache.extractPosition(position);
        // When the position does not mark an existing entry, the preceding index is used.
        if (!AbstractCache.isPositionExist(position)) {
            --index;
        }
        else if (dateTime < chartDataCache.getMiddleDateTime(index) || index == chartDataCache.size()) {
            --index;
        }
        if (chartDataCache.size() > index && index >= 0) {
            paintValue(chartPaintObject, chartDataCache.getValue(index), trendObject, color, chartComponent, chartScaleConvertor, graphics2D, chartWidth, chartHeight, chartElementInfo);
        }
    }

    /**
     * Draws a filled label centred on yValue showing the formatted value, then registers a
     * hot-area rectangle that carries chartElementInfo, whose display text depends on the scale
     * type. chartComponent must be a ChartComponentImpl and its vertical scale an AbstractScale,
     * because both are cast.
     */
    public static void paintValue(ChartPaintObject chartPaintObject, double value, int yValue, ChartTrendObject trendObject, Color color, ChartComponent chartComponent, ChartScaleConvertor chartScaleConvertor, Graphics2D graphics2D, int chartWidth, int chartHeight, ChartElementInfo chartElementInfo) {
        graphics2D.setColor(color);
        final int calculateHeight = ChartDrawTools.calculateHeight(graphics2D.getFontMetrics());
        int labelTop = yValue - (calculateHeight >> 1);
        final int correction = chartComponent.getVerticalScale().getCorrection();
        // The clamp keeps labelTop within [-correction, chartHeight - height - correction]; with
        // height 14, correction 0 and yValue 3, labelTop -4 becomes 0.
        if (labelTop < -correction) {
            labelTop = -correction;
        }
        else if (labelTop > chartHeight - calculateHeight - correction) {
            labelTop = chartHeight - calculateHeight - correction;
        }
        ChartDrawTools.fillRect(graphics2D, 0, labelTop, chartWidth, calculateHeight);
        graphics2D.setColor(ChartDrawTools.getContrastColor(color));
        final double originalValue = value;
        ChartScaleConvertor scaleConverter;
        // The paint object's own convertor wins; the trend's convertor is used only when it has
        // none.
        if ((scaleConverter = chartPaintObject.getScaleConverter()) == null && trendObject != null) {
            scaleConverter = trendObject.getScaleConverter();
        }
        if (scaleConverter != null && scaleConverter.isPercentage()) {
            // A percentage convertor shows the value as a percent of the trend's reference: 110
            // over 100 gives 110; without a trend the divisor is 1, so 1.1 gives 110.
            value = value * 100.0 / ((trendObject == null) ? 1.0 : trendObject.getReferenceValue());
        }
        String label;
        String valueText;
        final int scaleType = chartComponent.getScaleType();
        // Only the root component's preferred trend, on a scale type other than 1, gets the
        // round-trip precision check below.
        if (!chartComponent.isRoot() || chartPaintObject != chartComponent.getPreferredTrendObject() || scaleType == 1) {
            label = chartComponent.formatVertical(trendObject, value);
        }
        else {
            value = Math.round(roundingFactor * value) / roundingFactor;
            label = chartComponent.formatVertical(trendObject, value);
            final double parsed = ((ChartComponentImpl)chartComponent).parseVertical(trendObject, label, false);
            if (Math.abs(parsed - value) > 1.0E-7 && chartPaintObject instanceof Trend) {
                Trend trend;
                // the formatted value loses precision: show one more fraction digit and repaint
                if (((ChartTickCache)(trend = (Trend)chartPaintObject).getDataCache()).getFilter() == null && trend.getFractionDigits() < maxFractionDigits) {
                    trend.setFractionDigits(trend.getFractionDigits() + 1);
                    chartComponent.update(true);
                    chartComponent.formatVertical(trendObject, value);
                    return;
                }
            }
        }
        // Without a trend, the value text uses a resolution of 0.01.
        double resolution = (trendObject == null) ? 0.01 : trendObject.getVerticalResolution();
        // When the label does not parse back to the value within 1e-8, it gets a trailing middle
        // dot. The value text is then formatted at a tenth of the resolution and also marked if it
        // still differs.
        if (scaleType != 1 && Math.abs(((ChartComponentImpl)chartComponent).parseVertical(label) - value) > 1.0E-8) {
            label += " \u00b7";
            valueText = ChartDrawTools.doubleToString(value, resolution * 0.1, chartComponent.isRoot(), false);
            if (Math.abs(ChartDrawTools.stringToDouble(valueText) - value) > 1.0E-8) {
                valueText += " \u00b7";
            }
        }
        else {
            valueText = ChartDrawTools.doubleToString(value, resolution, chartComponent.isRoot(), false);
        }
        // The text starts at x 2, with its baseline 3 pixels above the label's bottom.
        graphics2D.drawString(label, 2, labelTop + calculateHeight - 3);
        String scaleName = chartComponent.getVerticalScaleName();
        if (scaleName == null) {
            scaleName = "";
        }
        else {
            scaleName = " " + scaleName;
        }
        // A new info object gets scale-type-specific text; for type 1 the label gets a percent
        // sign and is followed by the original, unconverted value.
        if (chartElementInfo == null) {
            switch (chartComponent.getScaleType()) {
                case 1: {
                    String formatted = chartComponent.formatVertical(trendObject, originalValue);
                    chartElementInfo = new PaintObjectInfo(chartPaintObject, label + "%; " + formatted + scaleName);
                    break;
                }
                case 2: {
                    double referenceValue = ((trendObject == null) ? 1.0 : trendObject.getReferenceValue());
                    String formatted = chartComponent.formatVertical(value * 100.0 / referenceValue, false);
                    // Type 2 shows the value text, then the value as a percent of the trend's
                    // reference.
                    chartElementInfo = new PaintObjectInfo(chartPaintObject, valueText + scaleName + "; " + formatted + "%");
                    break;
                }
                default: {
                    double percent = value * 100.0 / ((trendObject == null) ? 1.0 : trendObject.getReferenceValue());
                    // The default text is only the value text and scale name.
                    chartElementInfo = new PaintObjectInfo(chartPaintObject, valueText + scaleName);
                    break;
                }
            }
        }
        else if (chartElementInfo.getDisplayValue() == null) {
            String displayValue;
            switch (chartComponent.getScaleType()) {
                case 1: {
                    String formatted = chartComponent.formatVertical(trendObject, originalValue);
                    displayValue = label + "%; " + formatted + scaleName;
                    break;
                }
                case 2: {
                    double referenceValue = ((trendObject == null) ? 1.0 : trendObject.getReferenceValue());
                    displayValue = valueText + scaleName + "; " + chartComponent.formatVertical(value * 100.0 / referenceValue, false) + "%";
                    break;
                }
                default: {
                    double referenceValue = ((trendObject == null) ? 1.0 : trendObject.getReferenceValue());
                    displayValue = valueText + scaleName + "; " + chartComponent.formatVertical(value * 100.0 / referenceValue, false) + "%";
                    break;
                }
            }
            chartElementInfo.setDisplayValue(displayValue);
        }
        AbstractScale abstractScale = (AbstractScale)chartComponent.getVerticalScale();
        // The hot area is shifted down by correction, so given the clamp above its top lies
        // between 0 and chartHeight - height: correction 5 and labelTop -5 give 0.
        abstractScale.getHotArea().createRect(0, labelTop + correction, chartWidth, calculateHeight, true).setUserObject(chartElementInfo);
    }

    /**
     * The screen y is taken from the value before any conversion, so the label sits at the scale
     * value while scale type 2 shows the trend's converted value. When the paint object has no
     * scale convertor, trendObject must be non-null.
     */
    public static void paintValue(ChartPaintObject chartPaintObject, double value, ChartTrendObject trendObject, Color color, ChartComponent chartComponent, ChartScaleConvertor chartScaleConvertor, Graphics2D graphics2D, int chartWidth, int chartHeight, ChartElementInfo chartElementInfo) {
        final double referenceValue = (trendObject == null) ? 1.0 : trendObject.getReferenceValue();
        ChartScaleConvertor scaleConverter = chartPaintObject.getScaleConverter();
        if (scaleConverter == null) {
            scaleConverter = trendObject.getScaleConverter();
        }
        final int yValue = calculateYValue(value, referenceValue, scaleConverter);
        if (chartComponent.getScaleType() == 2 && trendObject != null) {
            value = trendObject.convertVerticalScaleToValue(value);
        }
        paintValue(chartPaintObject, value, yValue, trendObject, color, chartComponent, chartScaleConvertor, graphics2D, chartWidth, chartHeight, chartElementInfo);
    }

    /**
     * Draws a full-height date label at dateTime's x, only when dateTime lies within startDateTime
     * and endDateTime inclusive.
     */
    public static void paintDateTime(long dateTime, ChartComponent chartComponent, ChartScale chartScale, Graphics2D graphics2D, Color color, long startDateTime, long endDateTime, int chartWidth, int chartHeight) {
        if (startDateTime <= dateTime && dateTime <= endDateTime) {
            // Adding 0.5 before the int cast rounds a non-negative screen position to the nearest
            // pixel.
            int x = (int)(chartComponent.convertDateTimeToScreen(dateTime) + 0.5);
            // Date format 0 is used for intraday charts and format 5 otherwise.
            final String s = ChartControllerManager.getDateFormat(chartComponent.isIntraday() ? 0 : 5).format(new Long(dateTime));
            final int calculateWidth = ChartDrawTools.calculateWidth(s, graphics2D.getFontMetrics()) + 3;
            // The label moves left to fit the right edge but not below 0: width 80 at x 450 on a
            // 500-pixel chart moves to 420.
            if (calculateWidth + x > chartWidth) {
                x = Math.max(0, chartWidth - calculateWidth);
            }
            graphics2D.setColor(color);
            ChartDrawTools.fillRect(graphics2D, x, 0, calculateWidth, chartHeight);
            graphics2D.setColor(ChartDrawTools.getContrastColor(color));
            graphics2D.drawString(s, x + 1, chartHeight - 3);
        }
    }
}
