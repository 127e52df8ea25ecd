package com.miratra.chart.gui.components.renderers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartLineRendererHook;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.primitives.CPoint;

import java.awt.Graphics2D;

/**
 * Draws <code>ChartDataCache</code> as layers chart.
 */
public class LayersTrendRenderer extends SimpleTrendRenderer {
    /** Id of this renderer. */
    public static final String OBJECT_ID = "Renderer.Layers";

    /** Paint type for this renderer. */
    public static final int DRAW_TYPE = 4;

    /** Shared instance for all user and indicators. */
    private static LayersTrendRenderer sharedInstance = new LayersTrendRenderer();

    /**
     * This renderer has not any reference. It is not need.
     * 
     * @param object for which the renderer will be created.
     * @param uniqueId for this renderer. It is used to identify which renderer in use.
     * 
     * @return renderer for specified trend.
     */
    public static ChartTrendRenderer getInstance(ChartTrendObject object, int uniqueId)
    {
        // Every call returns the same shared instance and ignores both arguments, so no per-trend
        // state may be kept in fields.
        return sharedInstance;
    }

    /**
     * Performs drawing of line. This method can be overriden and redefine line drawing. The default realization is
     * strait drawing using <code>drawLine(int, int, int,
     * int)</code> method. Also if object has painter which implements <code>{@link ChartLineRendererHook}</code> than
     * the painter will decide wetever use default drawing or not.
     * 
     * @param trend to be drawn.
     * @param dataCache contains values series which represents as line.
     * @param parent painter to draw on.
     * @param fromDateTime is the first date time which should be during temporary boundaries where the trend should be
     * drawn. It can be positive and negative too.
     * @param g graphics to be drawn on.
     */
    @Override
    public void paint(ChartTrendObject trend, ChartDataCache dataCache, ChartComponent parent, Graphics2D g, ChartScheme scheme, boolean panel, long fromDateTime, long toDateTime, boolean extended) {
        // Two or more values form a line. A single value falls back to the inherited dot drawing,
        // and an empty cache draws nothing.
        if (dataCache.size() > 1) {
            // Starts one element before the first one at fromDateTime, so the line enters from the
            // left edge. It is clamped at 0.
            int beginIndex = Math.max(0, dataCache.getFirstIndex(fromDateTime) - 1);
            // Sized from beginIndex rather than the whole cache, with four spare slots, then
            // doubled. For example, size 10 and beginIndex 3 give (7 + 4) << 1 = 22 slots per
            // axis.
            int[][] coords = new int[2][((dataCache.size() - beginIndex) + 4) << 1];

            // remained is the number of filled points. Only that prefix of coords is drawn below.
            int remained = calculateLayerLine(trend, dataCache, parent, coords, beginIndex, trend.getReferenceValue(), fromDateTime, toDateTime, 1);

            // The extended part is painted before the line, so the line lies on top of any fill.
            extendedPainting(trend, parent, g, scheme, panel, fromDateTime, toDateTime, coords, remained, extended);
            boolean painted = false;
            // A hook may draw the line itself. Returning true suppresses the default polyline.
            if (trend instanceof ChartLineRendererHook) {
                painted = ((ChartLineRendererHook) trend).paint(trend, parent, g, scheme, panel, fromDateTime, toDateTime, coords, remained, extended);
            }

            if (!painted) {
                g.setColor(trend.getColor());
                trend.getGraphicsAdapter().drawPolyline(coords[0], coords[1], remained);

                // In panel mode the line is drawn twice more, shifted one pixel left and one pixel
                // down. The three translations sum to zero, so g ends where it started.
                if (panel) {
                    g.translate(-1, 0);
                    ChartDrawTools.drawPolyline(g, coords[0], coords[1], remained);
                    g.translate(1, 1);
                    ChartDrawTools.drawPolyline(g, coords[0], coords[1], remained);
                    g.translate(0, -1);
                }
            }
        } else if (dataCache.size() == 1) {
            super.paint(trend, dataCache, parent, g, scheme, panel, fromDateTime, toDateTime, extended);
        }
    }

    /**
     * Corrects range extremums using rendering object and data as which it draw.
     * 
     * @param trend which is drawn.
     * @param dataCache which is processed.
     * @param parent of this trend.
     * @param fromDateTime is the first date time which should be during temporary boundaries.
     * @param toDateTime is the last date time which should be during temporary boundaries.
     * @param extremums reference to real extremums.
     */
    @Override
    public double correctRangeExtrems(ChartTrendObject trend, ChartDataCache dataCache, ChartComponent parent, long fromDateTime, long toDateTime, double[] extremums) {
        // A null or empty cache leaves extremums unchanged and returns 1 as the reference value.
        if (dataCache == null || dataCache.isEmpty()) {
            return 1;
        }
        // Steps one element back so the value held into the range is measured too.
        int index = Math.max(0, dataCache.getExistingIndex(fromDateTime) - 1);
        // An index one past the end moves back onto the last element.
        if ((index > 0) && dataCache.size() <= index) {
            index--;
        }

        // Nothing is measured when the first considered element already ends after toDateTime.
        if (dataCache.size() <= index || dataCache.getEndDateTime(index) > toDateTime) {
            return 1;
        }

        double currendValue;
        long currentTime;

        double referenceVal = 1;
        double multiplyer = 1;
        boolean isPercentage;
        // The assignment keeps the flag for the scaling after the loop.
        if (isPercentage = trend.getScaleConverter().isPercentage()) {
            if (trend instanceof Trend) {
                long center = parent.getChartPanel().getReferenceDateTime();
                ChartDataHistoricTick historicTick;

                ChartTickCache tickCache = (ChartTickCache) dataCache;
                // If the reference time equals fromDateTime, the tick at index is used. Otherwise
                // the tick at the reference time is used, stepping back one when its middle lies
                // after that time, never below 0.
                if (center == fromDateTime) {
                    historicTick = tickCache.get(index);
                } else {
                    int referenceIndex = tickCache.getExistingIndex(center);
                    if (tickCache.getMiddleDateTime(referenceIndex) > center) {
                        referenceIndex--;
                        if (referenceIndex < 0) {
                            referenceIndex = 0;
                        }
                    }
                    historicTick = tickCache.get(referenceIndex);
                }
                // Before the tick's middle the open price is the reference, and from the middle on
                // the close price. A missing tick gives 1.
                referenceVal = historicTick == null ? 1 : (center < historicTick.getMiddleDateTime() ? historicTick.getOpenPrice() : historicTick.getClosePrice());

                // -Double.MAX_VALUE marks "no hard reference value". Only then does the price
                // found above become the divisor.
                if (((Trend) trend).getHardReferenceValue() == -Double.MAX_VALUE) {
                    multiplyer = referenceVal;
                } else {
                    multiplyer = trend.getReferenceValue();
                }
            } else {
                multiplyer = trend.getReferenceValue();
                referenceVal = multiplyer;
            }
        }

        double minVal = Double.MAX_VALUE;
        double maxVal = -Double.MAX_VALUE;

        // The first element ending after toDateTime is still measured before the loop stops.
        do {
            currendValue = dataCache.getValue(index);
            currentTime = dataCache.getEndDateTime(index);

            if (minVal > currendValue) {
                minVal = currendValue;
            }
            if (maxVal < currendValue) {
                maxVal = currendValue;
            }

            if (currentTime > toDateTime) {
                break;
            }

            index++;
        } while (index < dataCache.size());

        if (isPercentage) {
            // Percentage values are relative to multiplyer. For example, maxVal 110 with
            // multiplyer 50 gives 220.
            extremums[0] = Math.min(extremums[0], minVal * 100 / multiplyer);
            extremums[1] = Math.max(extremums[1], maxVal * 100 / multiplyer);
        } else {
            extremums[0] = Math.min(extremums[0], minVal);
            extremums[1] = Math.max(extremums[1], maxVal);
        }
        // Returns referenceVal, which differs from multiplyer when a hard reference value is set.
        return referenceVal;
    }

    /**
     * Returns data set of trend these data depends on render type.
     * All time series should be represented as set of points.
     * 
     * @param cache which contains the values.
     * @param fromIndex is the first index in the cache.
     * @param toIndex is the index after the last one in the cache.
     * 
     * @return data set of trend these data depends on render type.
     * All time series should be represented as set of points.
     */
    @Override
    public ChartPoint[][] getLineData(ChartDataCache cache, int fromIndex, int toIndex) {
        // Indices are clamped to the cache. An empty range yields an empty array.
        fromIndex = Math.max(0, fromIndex);
        toIndex = Math.min(toIndex, cache.size());
        if (toIndex - fromIndex < 1) {
            return new CPoint[0][0];
        }
        // Holds one start point plus two points per element. For example, fromIndex 2 and toIndex
        // 5 give 7 points.
        CPoint[][] lines = new CPoint[1][((toIndex - fromIndex) << 1) + 1];

        long calculatedTime;
        double currentValue;
        int n = 0;
        long originalCalculatedTime = cache.getMiddleDateTime(fromIndex);
        int size = cache.size() - 1;
        currentValue = cache.getValue(fromIndex);
        // Because the first step repeats this point's time and value, the first three points
        // coincide.
        lines[0][n++] = new CPoint(originalCalculatedTime, currentValue); // fisrt point

        for (int i = fromIndex; i < toIndex; i++) {
            // The last element ends at its last tick time, so the line reaches the latest tick
            // instead of the element's middle.
            if (i == size) { //last tick
                calculatedTime = cache.getLastTickDateTime(i);
            } else {
                calculatedTime = cache.getMiddleDateTime(i);
            }

            // Each element adds a point at its time with the previous value, then one with its own
            // value. This gives a flat step followed by a vertical jump.
            lines[0][n++] = new CPoint(calculatedTime, currentValue);
            currentValue = cache.getValue(i);
            lines[0][n++] = new CPoint(calculatedTime, currentValue);
        }
        return lines;
    }
}
