/*
 * A chart indicator that draws one regression line over the price data and marks the trend's
 * latest tick at the line's start. The indicator is not registered directly: register() hands the
 * nested tool class to the chart controller, and that tool builds an indicator from the chart and
 * the trend object through createIndicator. Painting reuses the superclass selection drawing and
 * adds one snap icon for the first line.
 */
package com.miratra.chart.gui.components.indicators.line;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractMappedDependenceCache;
import com.miratra.chart.gui.components.tools.AbstractLineIndicatorTool;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.DynamicIcon;
import com.miratra.chart.gui.core.primitives.AbstractCLine;
import com.miratra.gui.utils.GraphicsAdapter;

public class LinealRegressionLineIndicator extends AbstractMappedRegressionLineIndicator {

    public static final String OBJECT_ID = "Indicator.LinealRegressionLineIndicator";

    /**
     * Registers the tool class, not the indicator, so the controller reaches this indicator only
     * through the tool's createIndicator.
     */
    public static void register() {
        ChartController.getInstance().addChartObject(LinealRegressionLineIndicatorTool.class);
    }

    /**
     * Delegates with a null cancel type and then sets the toolbar's dynamic icon. Callers of the
     * protected constructor get no dynamic icon from this class.
     */
    public LinealRegressionLineIndicator(ChartComponent chart, ChartMultiPaintObject render) throws UnsupportedPaintObjectException {
        this(chart, render, (String)null);
        dynamicIcon = ChartIconFactory.getDynamicIcon(DynamicIcon.ReferenceIcon.class, "LinealRegressionLineIndicator.png");
    }

    protected LinealRegressionLineIndicator(ChartComponent chart, ChartMultiPaintObject render, String cancelType) throws UnsupportedPaintObjectException {
        super(chart, render, cancelType, 1);
        setActivityType(1);
        color = DEFAULT_COLOR;
        setAcceptedValues(AbstractMappedDependenceCache.ALL_COMPLEX_NO_VOLUME);
    }

    @Override
    protected void paintLineSelection(int index, ChartComponent chart, GraphicsAdapter gl, ChartScheme scheme, long startIndex, long endIndex, int x1, int y1, double x1D, double y1D, double x2D, double y2D, double snapIndexStartD, double snapIndexStartEndD, double snapIndexEndStartD, double snapIndexEndEndD) {
        super.paintLineSelection(index, chart, gl, scheme, startIndex, endIndex, x1, y1, x1D, y1D, x2D, y2D, snapIndexStartD, snapIndexStartEndD, snapIndexEndStartD, snapIndexEndEndD);

        // Only the first line gets the marker. Long.MIN_VALUE works as the "not set" value for
        // both the last tick time and lastTickDelta. The icon is shown only while the last tick
        // does not fall after the line's end.
        if (index == 0) {
            long dateTime = getTrendLastTickDateTime();
            AbstractCLine line = getLine(index);
            if (dateTime != Long.MIN_VALUE && dateTime <= line.getEndDateTime()) {
                // The icon sits 3 px left of and 5 px below the start point, so a start at (100.7,
                // 40.2) puts it at (97, 45). Its id from createID(3000) lets hit tests tell it
                // apart from the line itself.
                gl.paintIcon(SNAP_ICONS[lastTickDelta != Long.MIN_VALUE ? 3 : 4], (int)x1D - 3, (int)y1D + 5).setId(createID(3000));
            }
        }
    }

    public static class LinealRegressionLineIndicatorTool extends AbstractLineIndicatorTool {

        public LinealRegressionLineIndicatorTool(ChartTool ichartTool) {
            super(ichartTool, "LinealRegressionLineIndicator.png", ichartTool.getToolbar());
        }

        @Override
        protected AbstractLineIndicator createIndicator(ChartComponent chart, ChartTrendObject trendObject) throws UnsupportedPaintObjectException {
            return new LinealRegressionLineIndicator(chart, trendObject);
        }
    }
}
