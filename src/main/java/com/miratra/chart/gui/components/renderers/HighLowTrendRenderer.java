/*
 * Draws a trend as two polylines, one through the tick highs and one through the tick lows, with
 * the band between them filled in a colour mixed from the trend and scheme colours. paint converts
 * each tick to screen points placed at the midpoint of its time span, skipping points that repeat
 * the previous one. It then closes each line with two points at y 0 to form fill polygons.
 * getLineData returns the same high and low points in time and price units, not in pixels.
 */
package com.miratra.chart.gui.components.renderers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.primitives.CPoint;
import com.miratra.gui.utils.DrawTools;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;

public class HighLowTrendRenderer extends AbstractMultiTickTrendRenderer {
    public static final String OBJECT_ID = "Renderer.HighLowTrend";
    /**
     * One shared renderer is returned for every trend; it holds no per-trend fields and reads
     * everything from the trend passed to paint.
     */
    private static HighLowTrendRenderer INSTANCE = new HighLowTrendRenderer();

    public static ChartTrendRenderer getInstance(ChartTrendObject trendObject, int hashCode) {
        return INSTANCE;
    }

    @Override
    public void paint(Trend trend, ChartComponent chartComponent, Graphics2D g2d, ChartScheme scheme, final boolean isSelected, final long from, final long to, final boolean isDrawForTimeClip) {
        ChartTickCache dataCache = (ChartTickCache) trend.getDataCache();
        if (dataCache == null) {
            return;
        }
        if (dataCache.isEmpty()) {
            return;
        }
        int startIndex = Math.max(0, dataCache.getFirstIndex(from) - 1);

        double refVal = trend.getReferenceValue();

        final ChartScaleConvertor conv = trend.getScaleConverter();

        synchronized (dataCache) {
            // The extra four slots leave room for the two closing points after the last kept
            // point.
            int[][] highData = new int[2][dataCache.size() - startIndex + 4];
            int[][] lowData = new int[2][dataCache.size() - startIndex + 4];
            // The MIN_VALUE starting values ensure the first tick's points are always kept, so
            // each count is at least 1 once the loop runs.
            int highXPrev = Integer.MIN_VALUE;
            int highYPrev = Integer.MIN_VALUE;
            int lowXPrev = Integer.MIN_VALUE;
            int lowYPrev = Integer.MIN_VALUE;

            int lowCount = 0;
            int highCount = 0;
            if (startIndex < dataCache.size()) {
                do {
                    ChartDataHistoricTick tick = dataCache.get(startIndex);
                    long histicalDataStartTime = dataCache.getAdaptedStartDateTime(startIndex);
                    long histicalDataEndTime = dataCache.getLastTickDateTime(startIndex);
                    double height = tick.getHighPrice();
                    double low = tick.getLowPrice();
                    highData[1][highCount] = calculateYValue(height, refVal, conv);
                    int width = trend.convertDateTimeToScreen(((histicalDataStartTime + histicalDataEndTime) >> 1));
                    highData[0][highCount] = width;
                    // A point equal to the previous kept point does not advance the count, so the
                    // next tick overwrites its slot.
                    if ((highData[0][highCount] != highXPrev) || highData[1][highCount] != highYPrev) {
                        highXPrev = highData[0][highCount];
                        highYPrev = highData[1][highCount];
                        highCount++;
                    }
                    lowData[1][lowCount] = calculateYValue(low, refVal, conv);
                    lowData[0][lowCount] = width;
                    if ((lowData[0][lowCount] != lowXPrev) || lowData[1][lowCount] != lowYPrev) {
                        lowXPrev = lowData[0][lowCount];
                        lowYPrev = lowData[1][lowCount];
                        lowCount++;
                    }

                    if (histicalDataStartTime > to) {
                        break;
                    }
                    startIndex++;
                } while (startIndex < dataCache.size());
            }
            // The polygon is closed by running straight from the last point to y 0 and then back
            // to the first point's x at y 0, enclosing the area above the line.
            highData[0][highCount] = highData[0][highCount - 1];
            highData[1][highCount] = 0;
            highData[0][highCount + 1] = highData[0][0];
            highData[1][highCount + 1] = 0;

            lowData[0][lowCount] = lowData[0][lowCount - 1];
            lowData[1][lowCount] = 0;
            lowData[0][lowCount + 1] = lowData[0][0];
            lowData[1][lowCount + 1] = 0;
            // The area above the high line lies inside both closing polygons. With one combined
            // polygon, the even-odd rule leaves that area unfilled. With XOR mode, filling it
            // twice restores it. Either way only the band between high and low stays shaded.
            if (DrawTools.IS_MAC) {
                int[][] data = new int[2][highCount + 2 + lowCount + 2];
                int c = 0;
                for (int j = 0; j < highCount + 2; j++, c++) {
                    data[0][c] = highData[0][j];
                    data[1][c] = highData[1][j];
                }
                for (int j = 0; j < lowCount + 2; j++, c++) {
                    data[0][c] = lowData[0][j];
                    data[1][c] = lowData[1][j];
                }
                Composite prevComposite = g2d.getComposite();
                g2d.setColor(ChartDrawTools.mixColors(trend.getColor(), scheme.getCombineColor(), 40));
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .5f));
                g2d.fillPolygon(data[0], data[1], data[0].length);
                g2d.setComposite(prevComposite);
            } else {
                g2d.setXORMode(scheme.getCombineColor());
                g2d.setColor(ChartDrawTools.mixColors(trend.getColor(), scheme.getCombineColor(), 40));
                g2d.fillPolygon(highData[0], highData[1], highCount + 2);
                g2d.fillPolygon(lowData[0], lowData[1], lowCount + 2);
                g2d.setPaintMode();
            }
            g2d.setColor(trend.getColor());
            trend.getGraphicsAdapter().drawPolyline(highData[0], highData[1], highCount);
            trend.getGraphicsAdapter().drawPolyline(lowData[0], lowData[1], lowCount);
            if (isSelected) {
                // Redraws both lines one pixel left and then one pixel down to thicken them. The
                // translates add up to zero, so the transform is restored afterwards.
                g2d.translate(-1, 0);
                ChartDrawTools.drawPolyline(g2d, highData[0], highData[1], highCount);
                ChartDrawTools.drawPolyline(g2d, lowData[0], lowData[1], lowCount);
                g2d.translate(1, 1);
                ChartDrawTools.drawPolyline(g2d, highData[0], highData[1], highCount);
                ChartDrawTools.drawPolyline(g2d, lowData[0], lowData[1], lowCount);
                g2d.translate(0, -1);
                int x = trend.convertDateTimeToScreen(dataCache.getLastTickEndDateTime());
                int y = calculateYValue(dataCache.getLastValue(), refVal, conv);
                // Marks the last value with a short horizontal line two pixels long at the last
                // tick's end time.
                trend.getGraphicsAdapter().drawLine(x, y, x + 2, y);
            }

        }
    }

    @Override
    public ChartPoint[][] getLineData(ChartDataCache dataCache, int fromIndex, int toIndex) {
        // The range is clamped to the cache. Example: from -3 to 10 on a 5 tick cache gives
        // indexes 0 to 4, and an empty range gives a 0 by 0 array.
        int startIndex = Math.max(0, fromIndex);
        int endIndex = Math.min(toIndex, dataCache.size());
        if (endIndex - startIndex < 1) {
            return new CPoint[0][0];
        }
        ChartTickCache ticksCache = (ChartTickCache) dataCache;
        CPoint[][] result = new CPoint[2][endIndex - startIndex];
        for (int i = startIndex; i < endIndex; i++) {
            // Row 0 holds high points and row 1 low points. Both rows share x, the midpoint
            // between the adapted start time and the last tick time.
            long x = ((dataCache.getAdaptedStartDateTime(i) + dataCache.getLastTickDateTime(i)) >> 1);
            ChartDataHistoricTick tick = ticksCache.get(i);
            result[0][i - startIndex] = new CPoint(x, tick.getHighPrice());
            result[1][i - startIndex] = new CPoint(x, tick.getLowPrice());
        }
        return result;
    }
}
