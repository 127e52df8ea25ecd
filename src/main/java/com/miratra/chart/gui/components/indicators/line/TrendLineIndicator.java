/*
 * A plain line indicator that the user draws as a trend line. It differs from LineIndicator only
 * in its setBoundLess(3) setting and its own dynamic icon. As with the other line indicators,
 * register() gives the nested tool class to the chart controller, and the tool builds an indicator
 * from the chart and trend object.
 */
package com.miratra.chart.gui.components.indicators.line;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.tools.AbstractLineIndicatorTool;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.DynamicIcon;

public class TrendLineIndicator extends LineIndicator {

    public static final String OBJECT_ID = "Indicator.TrendLineIndicator";

    /**
     * The controller gets the tool class, and indicators are created only through its
     * createIndicator.
     */
    public static void register() {
        ChartController.getInstance().addChartObject(TrendLineIndicatorTool.class);
    }

    /**
     * Sets the dynamic icon after delegating, so indicators built with the three-argument
     * constructor have none from this class.
     */
    public TrendLineIndicator(ChartComponent chart, ChartMultiPaintObject render) throws UnsupportedPaintObjectException {
        this(chart, render, (String)null);
        dynamicIcon = ChartIconFactory.getDynamicIcon(DynamicIcon.ReferenceIcon.class, "TrendLineIndicator.png");
    }

    /**
     * This constructor is public, so callers may pass their own cancel type. The setBoundLess call
     * below applies to both constructors.
     */
    public TrendLineIndicator(ChartComponent chart, ChartMultiPaintObject render, String cancelType) throws UnsupportedPaintObjectException {
        super(chart, render, cancelType);
        setBoundLess(3); // both are not bound
    }

    public static class TrendLineIndicatorTool extends AbstractLineIndicatorTool {

        public TrendLineIndicatorTool(ChartTool ichartTool) {
            super(ichartTool, "TrendLineIndicator.png", ichartTool.getToolbar());
        }

        @Override
        protected AbstractLineIndicator createIndicator(ChartComponent chart, ChartTrendObject trendObject) throws UnsupportedPaintObjectException {
            // Uses the two-argument constructor, so tool-made indicators always get the icon.
            return new TrendLineIndicator(chart, trendObject);
        }
    }
}
