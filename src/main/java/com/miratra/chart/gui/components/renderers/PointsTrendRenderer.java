package com.miratra.chart.gui.components.renderers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.miratra.gui.utils.GraphicsAdapter;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Draws <code>ChartDataCache</code> as points chart.
 */
public class PointsTrendRenderer extends SimpleTrendRenderer {
    /** Id of this object. */
    public static final String OBJECT_ID = "Renderer.Points";

    /** Paint type which the trend should be drawn with. */
    public static final int DRAW_TYPE = 16;

    // singleton pattern realization
    /* Shared instance for all user and indicators. */
    private static SimpleTrendRenderer sharedInstance = new PointsTrendRenderer();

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

    // drawing

    /**
     * Paints the points chart.
     * 
     * @param trendObject to be drawn.
     * @param dataCache contains values series which represents as line.
     * @param parent painter to draw on.
     * @param fromDateTime is the first date time which should be during temporary boundaries where the trend should be
     * drawn. It can be positive and negative too.
     * @param toDateTime is the last date time which should be during temporary boundaries.
     * @param g graphics to be drawn on.
     * @param extended present wetever the trend should be drawn with kind of syashion brush or not.
     */
    @Override
    public void paint(ChartTrendObject trendObject, ChartDataCache dataCache, ChartComponent parent, Graphics2D g, ChartScheme scheme, boolean panel, long fromDateTime, long toDateTime, boolean extended) {
        if (dataCache.isEmpty()) {
            return;
        }

        GraphicsAdapter adapter = trendObject.getGraphicsAdapter();
        // stopPaint is in finally, so every startPaint is matched, even on early return or
        // exception.
        try {
            adapter.startPaint(g);
            if (dataCache.isEmpty()) {
                return;
            }

            Color dynamicUp = scheme.getUpDownColor(true, false);
            Color dynamicDown = scheme.getUpDownColor(false, false);
            Color color = trendObject.getColor();
            double value;
            long time;
            int x;
            int y;
            // Starts one element before the first one at fromDateTime, clamped at 0.
            int i = Math.max(0, dataCache.getFirstIndex(fromDateTime) - 1);
            // Integer.MIN_VALUE marks that no point has been drawn yet.
            int x0 = Integer.MIN_VALUE;
            int y0 = Integer.MIN_VALUE;
            do {
                // The last element is plotted at its last tick time, the others at their middle
                // time.
                time = dataCache.size() - 1 == i ? dataCache.getLastTickDateTime(i) : dataCache.getMiddleDateTime(i);

                // The first point after toDateTime ends the loop and is not drawn.
                if (time > toDateTime) {
                    break;
                }

                value = dataCache.getValue(i);
                x = trendObject.convertDateTimeToScreen(time);
                y = trendObject.convertValueToScreen(value);

                // points closer than 2 pixels to the previous one are skipped
                if ((Math.abs(x0 - x) > 2) || (Math.abs(y0 - y) > 2)) {
                    // Direction 1 uses the up colour, -1 the down colour, and anything else the
                    // trend colour.
                    switch (dataCache.getTrendDirection(i)) {
                        case 1:
                            g.setColor(dynamicUp);
                            break;
                        case -1:
                            g.setColor(dynamicDown);
                            break;
                        default:
                            g.setColor(color);
                    }

                    // A selected trend gets a 4-pixel circle. Otherwise a 2×2 square is drawn,
                    // shifted one pixel up-left. The shifted x and y are what the next spacing
                    // test compares against.
                    if (trendObject.isSelected()) {
                        adapter.fillOval(x - 2, y - 2, 4, 4);
                    } else {
                        x--;
                        y--;
                        adapter.fillRect(x, y, 2, 2);
                    }
                    x0 = x;
                    y0 = y;
                }
                i++;
            } while (i < dataCache.size());
        } finally {
            adapter.stopPaint();
        }
    }
}
