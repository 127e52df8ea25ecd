/*
 * Draws a trend series as a polyline whose color follows the per-point trend direction reported by
 * the data cache: the up color for direction 1, the down color for -1 and the trend object's own
 * color for any other value. The two colors are taken from trend object parameters or the scheme
 * at setup, offered and accepted through configuration parameters, and stored as XML attributes by
 * read and write. paint walks the visible cache indexes while holding the cache's lock; below 400
 * indexes it plots every point, otherwise it reduces each screen column to a few points. Whenever
 * the direction changes, the points gathered so far are painted and a new segment starts from the
 * last point, so colored segments join.
 */
package com.miratra.chart.gui.components.renderers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.miratra.chart.gui.config.fields.ColorField;
import com.miratra.chart.gui.core.primitives.PointsCollection;
import com.miratra.gui.utils.GraphicsAdapter;
import com.miratra.log.ILog;
import com.miratra.xml.DomHelper;

import java.awt.Color;
import java.awt.Graphics2D;

import org.w3c.dom.Element;

public class SuperTrendRenderer extends SimpleTrendRenderer {
    /*
     * ================================================================================================================
     * Internal initializations
     * ================================================================================================================
     */

    public static final String OBJECT_ID = "Renderer.SuperTrend";
    public static final int DRAW_TYPE = 32;

    /**
     * Keys passed through getInternalName to build both the trend object parameter names and the
     * XML attribute names for the two colors.
     */
    private static final String UP_COLOR_NAME = "UpColor";
    private static final String DOWN_COLOR_NAME = "DownColor";

    /*
     * ================================================================================================================
     * Class data members
     * ================================================================================================================
     */

    protected ChartTrendObject trendObject;

    /**
     * A null color makes paint fall back to the scheme's color and keeps the color out of the
     * configuration parameters.
     */
    protected Color upColor;
    protected Color downColor;

    /*
     * ================================================================================================================
     * Constructor
     * ================================================================================================================
     */

    public static ChartTrendRenderer getInstance(ChartTrendObject trendObject, int type) {
        // The constructor alone does not load the colors, so this factory applies
        // setDefaultParameters before handing the renderer out.
        AbstractTrendRenderer tr = new SuperTrendRenderer(trendObject);
        tr.setDefaultParameters();

        return tr;
    }

    public SuperTrendRenderer(ChartTrendObject trendObject) {
        // Must be set before setDefaultParameters runs, because that method reads parameters and
        // the scheme through this object.
        this.trendObject = trendObject;
    }

    @Override
    protected void setDefaultParameters() {
        // Base defaults are applied first; the color lookup below then adds to them.
        super.setDefaultParameters();

        try {
            // The cast throws if the stored parameter is not a Color, which sends control to the
            // catch block below.
            upColor = (Color)trendObject.getParameter(getInternalName(UP_COLOR_NAME, true));
            // A missing parameter falls back to the scheme's up color, so after a normal run
            // neither field is null.
            if (upColor == null) upColor = trendObject.getChartTool().getScheme().getUpDownColor(true, false);

            downColor = (Color)trendObject.getParameter(getInternalName(DOWN_COLOR_NAME, true));
            if (downColor == null) downColor = trendObject.getChartTool().getScheme().getUpDownColor(false, false);
        } catch (Exception ex) {
            try {
                // On any failure the scheme assigns configuration to this renderer instead; errors
                // from that step are ignored so setup still returns.
                trendObject.getChartTool().getScheme().assignConfiguration(this);
            } catch (Exception nex) {
                // no operations
            }
        }
    } // setDefaultParameters()

    @Override
    public void paint(
            ChartTrendObject trendObject,
            ChartDataCache cache,
            ChartComponent chart,
            Graphics2D g2,
            ChartScheme scheme,
            boolean selected,
            long chartStartTime,
            long chartEndTime,
            boolean forPainting) {

        // More than one cached value draws a line, exactly one draws a single marker, and an empty
        // cache draws nothing.
        if (cache.size() > 1) {
            int ind = cache.getFirstIndex(chartStartTime);

            // Starts one index before the first visible one so the line enters from the left edge;
            // a first index of 5 gives 4, and 0 stays 0.
            ind = Math.max(0, ind - 1);

            double base = trendObject.getReferenceValue();
            GraphicsAdapter ga = trendObject.getGraphicsAdapter();

            // pixel compression
            PointsCollection points = new PointsCollection();
            // Integer.MIN_VALUE marks that no point or column has been seen yet.
            int lastX = Integer.MIN_VALUE;
            int lastY = Integer.MIN_VALUE;
            // Starting at 1 means leading points with direction 1 cause no color switch and are
            // drawn in the up color.
            int trend = 1; // trend that will produce new color
            Color c = trendObject.getColor();
            // A null field falls back to the scheme's color at paint time.
            Color c1 = upColor == null ? scheme.getUpDownColor(true, false) : upColor;
            Color c2 = downColor == null ? scheme.getUpDownColor(false, false) : downColor;
            ChartScaleConvertor convertor = trendObject.getScaleConverter();

            synchronized (cache) {
                // Size is read again inside the lock so the index bounds match the data being
                // iterated.
                int cacheSize = cache.size();

                // The start index can lie past the data when the chart starts after the last
                // cached value; then only the final paint runs.
                if (ind < cacheSize) {
                    int lastCacheInd = cache.getFirstIndex(chartEndTime);

                    // Extends two indexes past the end-time index so the line reaches the right
                    // edge, capped by the cache size; index 50 with size 100 gives 52, with size
                    // 51 gives 51.
                    int end = Math.min(cacheSize, lastCacheInd + 2);
                    long time; // current time of candle
                    long nextTime; // next time of candle

                    // For example ind 10 and end 409 span 399 indexes, which takes the per-point
                    // path; 400 or more take the per-column path.
                    boolean simplePath = (end - ind) < 400;

                    /*
    	     * Adjusting colors
    	     */

                    if (simplePath) {
                        /*
                         * ################################################## Here are simple path, when we draw real points
                        * ##################################################
                         */
                        do {
                            // The loop runs at least once and stops after the first value whose
                            // start time is past chartEndTime or when the end index is reached.
                            double value = cache.getValue(ind);
                            time = cache.getAdaptedStartDateTime(ind);
                            nextTime = cache.getLastTickDateTime(ind);

                            int y = calculateYValue(value, base, convertor);

                            // Plots each value at the middle of its candle; a start of 1000 and
                            // last tick of 2000 give time 1500.
                            int x = trendObject.convertDateTimeToScreen((nextTime + time) >> 1);
                            points.addPoint(x, y); // visible by scale point

                            if ((x != lastX) || (y != lastY)) {
                                lastX = x;
                                lastY = y;
                            }

                            /*
                             * Adjust color
                             */
                            if (trend != cache.getTrendDirection(ind)) {
                                /*
                                 * Trends are different
                                 */
                                if (points.size() > 0) {
                                    Color cc;

                                    // The segment that just ended takes the color of the direction
                                    // it was drawn under, not the new one.
                                    switch (trend) {
                                        case -1:
                                            cc = c2;
                                            break;
                                        case 1:
                                            cc = c1;
                                            break;
                                        default:
                                            cc = c;
                                    }

                                    paintLine(cc, ga, points, selected);
                                    // Adopting the new direction only after painting keeps the
                                    // color tied to the points already gathered.
                                    trend = cache.getTrendDirection(ind);
                                }

                                /*
                                 * Add last point to start next trend line
                                 */
                                int lx = points.getLastX();
                                // The last point is read before clear so it can seed the next
                                // segment and the two colored lines meet.
                                int ly = points.getLastY();

                                points.clear();

                                // A y of Integer.MIN_VALUE is treated as no point and is not
                                // carried over.
                                if (ly != Integer.MIN_VALUE) {
                                    points.addPoint(lx, ly);
                                }
                            }
                        } while ((time <= chartEndTime) && (++ind < end));
                    } else {
                        /*
                         * ################################################## Here are fast path, when we will draw one line per
                         * pixel ##################################################
                         */
                        int columnFirstY = 0;
                        // Extremes of the current screen column, reset each time x moves to a new
                        // column.
                        int maxY = Integer.MIN_VALUE;
                        int minY = Integer.MAX_VALUE;

                        // True when the latest new extreme was a minimum, so the column is drawn
                        // down to it last; the first sample of a column sets both extremes and
                        // leaves this false.
                        boolean minFirst = true;
                        int y = 0, x;

                        do {
                            double value = cache.getValue(ind);
                            time = cache.getAdaptedStartDateTime(ind);
                            nextTime = cache.getLastTickDateTime(ind);

                            y = calculateYValue(value, base, convertor);
                            x = trendObject.convertDateTimeToScreen((nextTime + time) >> 1);

                            // A new x means the previous column is complete and its points are
                            // flushed before the new column starts.
                            if (x != lastX) {

                                if (lastX != Integer.MIN_VALUE) {
                                    // Adds the column's first y unless the last point is already
                                    // at that x within one pixel; last point (10, 50) with first y
                                    // 51 is skipped.
                                    if ((points.size() > 0) && ((points.getLastX() != lastX) || (Math.abs(points.getLastY() - columnFirstY) > 1))) {
                                        points.addPoint(lastX, columnFirstY);
                                    }

                                    /*
                                     * Draw particular line
                                     */
                                    if (minY < maxY) {
                                        // line
                                        if (minFirst) {
                                            // columnFirstY is the column's first sample and so never
                                            // exceeds maxY. The maximum is skipped when the column
                                            // starts on it, to avoid a duplicate.
                                            if (columnFirstY < maxY) {
                                                points.addPoint(lastX, maxY);
                                            }

                                            // Ends at the minimum because it was reached last; if
                                            // the column's last sample differs and the next column
                                            // is more than one pixel away, the last y is added so
                                            // the slope to the next point starts where the data
                                            // left off, e.g. lastX 10, x 13, lastY 40, minY 30
                                            // adds (10, 40).
                                            points.addPoint(lastX, minY);
                                            if ((lastY != minY) && ((x - lastX) > 1)) {
                                                points.addPoint(lastX, lastY);
                                            }
                                        } else {
                                            // Mirror of the branch above for a column whose
                                            // maximum came last: minimum first unless the column
                                            // started there, then maximum, then the last sample.
                                            if (columnFirstY > minY) {
                                                points.addPoint(lastX, minY);
                                            }

                                            points.addPoint(lastX, maxY);
                                            if ((lastY != maxY) && ((x - lastX) > 1)) {
                                                points.addPoint(lastX, lastY);
                                            }
                                        }
                                    }
                                } else {
                                    // should add first points
                                    points.addPoint(x, y);
                                }

                                // Starts a new column. columnFirstY records its first y, and the
                                // extremes are reset.
                                lastX = x;
                                maxY = Integer.MIN_VALUE;
                                minY = Integer.MAX_VALUE;
                                columnFirstY = y;
                            }

                            // Holds the latest sample of the current column, used when the column
                            // is flushed.
                            lastY = y;

                            // Both checks run for every sample, so the flag reflects whichever
                            // extreme was updated most recently.
                            if (y < minY) {
                                minY = y;
                                minFirst = true;
                            }

                            if (y > maxY) {
                                maxY = y;
                                minFirst = false;
                            }

                            /*
                             * Adjust color
                             */
                            if (trend != cache.getTrendDirection(ind)) {
                                /*
                                 * Trends are different
                                 */
                                if (points.size() > 0) {
                                    Color cc;

                                    // Direction changes are handled as in the per-point path,
                                    // splitting segments at the current point list.
                                    switch (trend) {
                                        case -1:
                                            cc = c2;
                                            break;
                                        case 1:
                                            cc = c1;
                                            break;
                                        default:
                                            cc = c;
                                    }

                                    paintLine(cc, ga, points, selected);
                                    trend = cache.getTrendDirection(ind);
                                }

                                /*
                                 * Add last point to start next trend line
                                 */
                                int lx = points.getLastX();
                                int ly = points.getLastY();

                                points.clear();

                                if (ly != Integer.MIN_VALUE) {
                                    points.addPoint(lx, ly);
                                }
                            }
                        } while ((time <= chartEndTime) && (++ind < end));

                        /*
                         * Add last point. May need to draw with another color
                         */
                        if ((points.size() > 0) && ((points.getLastX() != x) || (points.getLastY() != y))) {
                            // The last column is never flushed by the loop, so the final sample is
                            // appended here unless it is already the last point.
                            points.addPoint(x, y);
                        }
                    }
                }

                // Paints the remaining segment in the current direction's color; with no direction
                // change this is the only paint call.
                if (points.size() > 0) {
                    Color cc;

                    switch (trend) {
                        case -1:
                            cc = c2;
                            break;
                        case 1:
                            cc = c1;
                            break;
                        default:
                            cc = c;
                    }

                    paintLine(cc, ga, points, selected);
                }
            } // synchronized
        } else if (cache.size() == 1) {
            // render this special case
            g2.setColor(trendObject.getColor());

            GraphicsAdapter ga = trendObject.getGraphicsAdapter();
            // A single value is placed at the middle of its candle, as in the line paths.
            long time = (cache.getAdaptedStartDateTime(0) + cache.getLastTickDateTime(0)) >> 1;
            double value = cache.getValue(0);

            int x = trendObject.convertDateTimeToScreen(time);
            int y = trendObject.convertValueToScreen(value);

            if (trendObject.isSelected()) {
                // Selected draws a 6 by 6 oval and unselected a 3 by 3 square, both centred on the
                // point; x 100 fills columns 99 to 101.
                ga.fillOval(x - 3, y - 3, 6, 6);
            } else {
                ga.fillRect(x - 1, y - 1, 3, 3);
            }
        }
    } // void paint(...)

    @Override
    public boolean updateConfigurationParameters(ConfigurationParameters params) {
        // Colors are offered only when the base class reports success, and null colors are left
        // out.
        boolean ret = super.updateConfigurationParameters(params);

        if (ret) {
            if (upColor != null) params.addParameter(getInternalName(UP_COLOR_NAME, true), new ColorField(upColor));
            if (downColor != null) params.addParameter(getInternalName(DOWN_COLOR_NAME, true), new ColorField(downColor));
        }

        return ret;
    } // updateConfigurationParameters()

    @Override
    public boolean acceptConfigurationParameters(ConfigurationParameters params) {
        // Each non-null color is compared with the field under the same key and replaced when it
        // differs, which also makes the method report a change.
        boolean ret = super.acceptConfigurationParameters(params);

        if (upColor != null) {
            // The cast assumes a ColorField stored under this key, as
            // updateConfigurationParameters adds.
            ColorField ss = (ColorField)params.getParameter(getInternalName(UP_COLOR_NAME, true));

            if (!upColor.equals(ss.getFieldColor())) {
                upColor = ss.getFieldColor();
                ret = true;
            }
        }

        if (downColor != null) {
            ColorField ss = (ColorField)params.getParameter(getInternalName(DOWN_COLOR_NAME, true));

            if (!downColor.equals(ss.getFieldColor())) {
                downColor = ss.getFieldColor();
                ret = true;
            }
        }

        return ret;
    } // acceptConfigurationParameters()

    @Override
    public void read(org.w3c.dom.Element root, int offset) {
        super.read(root, offset);

        try {
            // An absent attribute yields the null default, which leaves the trend object parameter
            // untouched.
            upColor = DomHelper.getAttribute(root, getInternalName(UP_COLOR_NAME, true), (Color)null);
            // The attribute is read under the name built with true but stored on the trend object
            // under the name built with false.
            if (upColor != null) trendObject.setParameter(getInternalName(UP_COLOR_NAME, false), upColor);

            downColor = DomHelper.getAttribute(root, getInternalName(DOWN_COLOR_NAME, true), (Color)null);
            if (downColor != null) trendObject.setParameter(getInternalName(DOWN_COLOR_NAME, false), downColor);

        } catch (Exception ex) {
            // Errors are logged and leave whichever colors were already read in place.
            ILog.log(4, ex);
        }
    } // read()

    @Override
    public org.w3c.dom.Element write(org.w3c.dom.Element doc, int offset) {
        org.w3c.dom.Element elt = super.write(doc, offset);

        // Colors are written as attributes on the element returned by the base class, under the
        // same names read uses.
        DomHelper.setAttribute(elt, getInternalName(UP_COLOR_NAME, true), upColor);
        DomHelper.setAttribute(elt, getInternalName(DOWN_COLOR_NAME, true), downColor);

        return elt;
    } // write()
}
