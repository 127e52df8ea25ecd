package com.miratra.chart.gui.components.renderers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartLineRendererHook;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.miratra.chart.data.AbstractCache;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.gui.utils.GraphicsAdapter;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Draws <code>ChartDataCache</code> as line chart.
 */
public class SimpleTrendRenderer extends AbstractTrendRenderer {
    /** Id of this renderer. */
    public static final String OBJECT_ID = "Renderer.Simple";

    /** Paint type for this renderer. */
    public static final int DRAW_TYPE = 1;

    // singleton pattern realization
    /* Shared instance for all user and indicators. */
    private static SimpleTrendRenderer sharedInstance = new SimpleTrendRenderer();

    /**
     * This reference looks same for all trends of this type. It is not need.
     * 
     * @param object for which the renderer will be created.
     * @param uniqueId for this renderer. It is used to identify which renderer in use.
     * 
     * @return renderer for specified trend.
     */
    public static ChartTrendRenderer getInstance(ChartTrendObject object, int uniqueId) {
        // Every call returns the same shared instance. Both arguments are ignored.
        return sharedInstance;
    }

    /**
     * Performs drawing of simple chart. This method can be overriden and redefine drawing. The default realization is
     * strait drawing using <code>drawLine(int, int, int,
     * int)</code> method.
     * 
     * @param trend to be drawn.
     * @param cache contains values series which represents as line.
     * @param parent painter to draw on.
     * @param fromDateTime is the first date which should be during temporary boundaries where the trend should be drawn.
     * It can be positive and negative too.
     * @param g graphics to be drawn on.
     */
    @Override
    public void paint(ChartTrendObject trend, ChartDataCache cache, ChartComponent parent, Graphics2D g, ChartScheme scheme, boolean panel, long fromDateTime, long toDateTime, boolean extended) {
        // Two or more values form a line, one value is drawn as a dot, and an empty cache draws
        // nothing.
        if (cache.size() > 1) {
            int beginIndex = Math.max(0, cache.getFirstIndex(fromDateTime) - 1);
            double refValue = trend.getReferenceValue();
            GraphicsAdapter adapter = trend.getGraphicsAdapter();

            // Sized from the whole cache, not from beginIndex, with four spare slots. For example,
            // size 10 gives 24 slots per axis.
            int[][] coords = new int[2][(cache.size() << 1) + 4];

            // strait drawing
            int remained = calculateLine(trend, cache, parent, coords, beginIndex, refValue, fromDateTime, toDateTime, 1);
            // The extended part is painted before the line, so the line lies on top.
            extendedPainting(trend, parent, g, scheme, panel, fromDateTime, toDateTime, coords, remained, extended);
            boolean painted = false;
            if (trend instanceof ChartLineRendererHook) {
                // A hook may draw the line itself. Returning true suppresses the default polyline.
                painted = ((ChartLineRendererHook) trend).paint(trend, parent, g, scheme, panel, fromDateTime, toDateTime, coords, remained, extended);
            }

            if (!painted) {
                g.setColor(trend.getColor());
                adapter.drawPolyline(coords[0], coords[1], remained);

                // Two shifted copies, one pixel left and one pixel down, thicken the line. The
                // translations sum to zero.
                if (panel) {
                    g.translate(-1, 0);
                    ChartDrawTools.drawPolyline(g, coords[0], coords[1], remained);
                    g.translate(1, 1);
                    ChartDrawTools.drawPolyline(g, coords[0], coords[1], remained);
                    g.translate(0, -1);
                }
            }
        } else if (cache.size() == 1) {
            g.setColor(trend.getColor());
            GraphicsAdapter adapter = trend.getGraphicsAdapter();
            // The dot sits midway between the adapted start and the last tick. For example, 1000
            // and 3000 give 2000.
            long calculatedTime = (cache.getAdaptedStartDateTime(0) + cache.getLastTickDateTime(0)) >> 1;
            double currentValue = cache.getValue(0);
            int x = trend.convertDateTimeToScreen(calculatedTime);
            int y = trend.convertValueToScreen(currentValue);
            // A selected trend gets a 6-pixel circle. Otherwise a 3×3 square is centred on the
            // point.
            if (trend.isSelected()) {
                adapter.fillOval(x - 3, y - 3, 6, 6);
            } else {
                adapter.fillRect(x - 1, y - 1, 3, 3);
            }
        }
    }

    /**
     * Performs drawing of simple chart. This method can be overriden and redefine drawing. The default realization is
     * strait drawing using <code>drawLine(int, int, int,
     * int)</code> method.
     * 
     * @param indicator to be drawn.
     * @param caches contains interpolation series which represents as line.
     * @param parent painter to draw on.
     * @param fromDateTime is the first date which should be during temporary boundaries where the trend should be drawn.
     * @param toDateTime is the last date which should be before or equals to temporary boundaries.
     * @param g graphics to be drawn on.
     */
    @Override
    public void paint(ChartTrendObject indicator, ChartDataCache[] caches, ChartComponent parent, Graphics2D g, ChartScheme scheme, boolean panel, long fromDateTime, long toDateTime, boolean extended) {
        // Null draws nothing. Each cache goes through the single-cache paint, so a subclass
        // override of that method is used here.
        if (caches == null) {
            return;
        }
        for (int i = 0; i < caches.length; i++) {
            paint(indicator, caches[i], parent, g, scheme, panel, fromDateTime, toDateTime, extended);
        }

    }

    /**
     * Utility method that generates string parameter key.
     * 
     * @param key which specified special parameter.
     * 
     * @return generated parameter key.
     */
    protected String getParameterName(String key) {
        // For example, object id "A" and key "B" yield "A.B".
        return getObjectId() + '.' + key;
    }

    /**
     * Paints the value of current trend (as it was caused by mouse over) on parent vertical scale.
     * 
     * @param trend this value to be drawn.
     * @param parent that performs drawing.
     * @param convertor of displayed values.
     * @param g graphics on which must be drawn.
     * @param dateTime where this trend is nearest (in current boundaries).
     * @param scheme of parent chart.
     */
    @Override
    public void paintIndicatorVertcalScale(ChartTrendObject trend, ChartComponent parent, ChartScaleConvertor convertor, Graphics2D g, ChartScheme scheme, long dateTime, int fromIndex, int toIndex) {
        // Skipped only when the scale type is 2 and the preferred trend object is not this trend's
        // owner.
        if (parent.getScaleType() != 2 || parent.getPreferredTrendObject() == trend.getOwner()) {
            paintPoisitionInfoVertcalScale(trend, trend.getDataCache(), parent, convertor, g, dateTime, trend, trend.getColor(), fromIndex, toIndex, null);
        }
    }

    /**
     * Paints the last close value on vertical scale. This method calls by parent when scale should be painted.
     * 
     * @param trend of which the value must be painted
     * @param parent what performs drawing
     * @param convertor of displayed values.
     * @param g graphics what must be draw on
     * @param scheme of parent chart.
     */
    @Override
    public void paintVertcalScale(ChartTrendObject trend, ChartComponent parent, ChartScaleConvertor convertor, Graphics2D g, ChartScheme scheme, int fromIndex, int toIndex) {
        // The trend's cache must be a ChartTickCache. Null or empty draws nothing.
        ChartTickCache cache = (ChartTickCache) trend.getDataCache();
        if (cache == null || cache.isEmpty()) {
            return;
        }
        ChartDataHistoricTick lastTick;
        Color color;
        double value;

        lastTick = cache.get(cache.size() - 1);
        if (lastTick == null) {
            return;
        }

        try {
            // When the last tick is not always shown, nothing is painted if the visible range ends
            // before it starts.
            if (!ChartControllerManager.isDisplayLastTickAlways()) { // if the last tick isn't displayed
                if (parent.getVisibleRangeEndPoint() < lastTick.getStartDateTime()) {
                    return;
                }
            }

            // Dynamic 1 uses the up colour, -1 the down colour, and 0 gray. Any other value passes
            // a null colour on.
            switch (cache.getDynamic()) {
                case 1:
                    color = scheme.getUpDownColor(true, true);
                    break;
                case -1:
                    color = scheme.getUpDownColor(false, true);
                    break;
                case 0:
                    color = ChartControllerManager.GRAY;
                    break;
                default:
                    color = null;
            }
            value = lastTick.getClosePrice();
            paintValue(trend, value, trend, color, parent, convertor, g, fromIndex, toIndex, null);
        } catch (Exception e) {
            // the value is not painted if anything fails
            return;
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
        if (dataCache == null || dataCache.isEmpty()) {
            return 1;
        }

        // When isPositionExist is false for the position found, the index steps back one, unless
        // it is already 0.
        long id = dataCache.getElementIndexForDateTime(fromDateTime);
        boolean flag = AbstractCache.isPositionExist(id);
        int index = AbstractCache.extractPosition(id);
        if (!flag && index > 0) {
            index--;
        }

        // Returns 1 and leaves extremums unchanged when the index is past the end or the first
        // element ends after toDateTime.
        if (dataCache.size() <= index || dataCache.getEndDateTime(index) > toDateTime) {
            return 1;
        }

        double multiplyer = 1;
        double referenceVal = multiplyer;
        // in percentage scale the values are related to the reference value
        long center = parent.getChartPanel().getReferenceDateTime();
        if (parent.isPercentage()) {
            if (trend instanceof Trend) {
                ChartDataHistoricTick historicTick;

                ChartTickCache tickCache = (ChartTickCache) dataCache;
                if (center == fromDateTime) {
                    historicTick = tickCache.get(index);
                } else {
                    // The tick at the reference time is used directly, without stepping back.
                    historicTick = tickCache.get(tickCache.getExistingIndex(center));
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
        double currentValue;
        long currentTime;
        long currentCalculatedTime;
        do {
            currentValue = dataCache.getValue(index);
            currentTime = dataCache.getEndDateTime(index);
            // values outside the boundaries are interpolated to the boundary
            if (currentTime < fromDateTime) {
                // Interpolates linearly on the index scale. For example, 10 at index 4, 20 at
                // index 6 and fromDateTime at index 5 give 15. Without a following element the
                // value is used as is.
                if (index < dataCache.size() - 1) {
                    double nextVal = dataCache.getValue(index + 1);
                    long nextTime = parent.convertDateTimeToIndex(dataCache.getEndDateTime(index + 1));
                    currentCalculatedTime = parent.convertDateTimeToIndex(currentTime);
                    currentValue = currentValue + ((nextVal - currentValue) * (parent.convertDateTimeToIndex(fromDateTime) - currentCalculatedTime)) / (nextTime - currentCalculatedTime);
                }
            } else if ((currentTime > toDateTime) && (index > 0)) {
                currentCalculatedTime = parent.convertDateTimeToIndex(currentTime);
                double prevVal = dataCache.getValue(index - 1);
                long prevTime = parent.convertDateTimeToIndex(dataCache.getEndDateTime(index - 1));
                currentValue = prevVal + ((currentValue - prevVal) * (parent.convertDateTimeToIndex(toDateTime) - prevTime)) / (currentCalculatedTime - prevTime);
            }

            if (minVal > currentValue) {
                minVal = currentValue;
            }
            if (maxVal < currentValue) {
                maxVal = currentValue;
            }

            // The first element ending after toDateTime is measured, then the loop stops.
            if (currentTime > toDateTime) {
                break;
            }

            index++;
        } while (index < dataCache.size());

        if (parent.isPercentage()) {
            // Percentage values are relative to multiplyer. For example, minVal 95 with multiplyer
            // 100 gives 95.
            extremums[0] = Math.min(extremums[0], minVal * 100 / multiplyer);
            extremums[1] = Math.max(extremums[1], maxVal * 100 / multiplyer);
        } else {
            extremums[0] = Math.min(extremums[0], minVal);
            extremums[1] = Math.max(extremums[1], maxVal);
        }

        // Returns referenceVal, which differs from multiplyer when a hard reference value is set.
        return referenceVal;
    }
}
