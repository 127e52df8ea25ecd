package com.miratra.chart.gui.core;

import com.miratra.chart.gui.ChartPanel;

import java.awt.event.MouseEvent;

/**
 * Auto scroller of a chart panel: a mouse dragged past the left or right edge of a paint area
 * scrolls the chart that way, by the distance past the edge, and the event is re-dispatched
 * so the scrolling goes on while the mouse is held there.
 */
public class HorizontalAutoScroller extends AbstractAutoScroller
{
    private ChartPanel chartPanel;

    public HorizontalAutoScroller(ChartPanel chartPanel)
    {
        this.chartPanel = chartPanel;
    }

    /**
     * Scrolls if the event lies outside the paint area and returns the date/time under the mouse,
     * with x held within the paint area.
     */
    public long process(MouseEvent e)
    {
        int width = e.getComponent().getWidth();
        int x = e.getX();
        int overshoot = x < 0 ? x : x > width ? x - width : 0;
        if (overshoot != 0)
        {
            long oldStart = chartPanel.getVisibleRangeStartDateTime();
            long startIndex = chartPanel.convertScreenToIndex(overshoot);
            long endIndex = chartPanel.convertScreenToIndex(width + overshoot);
            chartPanel.scrollToRange(chartPanel.convertIndexToDateTime(startIndex), chartPanel.convertIndexToDateTime(endIndex));
            if (chartPanel.getVisibleRangeStartDateTime() != oldStart)
            {
                chartPanel.repaint();
                redispatch(e);
            } else
            {
                stopScroll();
            }
        } else
        {
            stopScroll();
        }
        return chartPanel.convertScreenToDateTime(Math.max(0, Math.min(width, x)));
    }
}
