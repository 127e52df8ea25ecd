/*
 * Lets the user pick a time range by dragging on the chart and then zooms the panel to it. The
 * tool wraps a button passed in from outside and is itself the mouse hook: activate clears the
 * range in its ZoomSetToolIndicator and hooks the mouse, a press sets both ends at the pointer,
 * drags move the end, and the release applies the zoom and deactivates the tool, so each
 * activation covers one selection. A separate synchronized flag lets callers block and unblock.
 */
package com.miratra.chart.gui.components.tools;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.indicators.panel.ZoomSetToolIndicator;

import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;

/**
 * Sets the visible part of the chart
 */
public class ZoomSetTool extends AbstractButtonTool
{
    private static Logger logger = Logger.getLogger(ZoomSetTool.class.getName());

    boolean isBlocked = false;

    ZoomSetToolIndicator       indicator;

    public ZoomSetTool(ChartTool se, AbstractButton bt)
    {
        super((ChartPanel)se, bt, null);
        try
        {
            // The indicator is created once and reused on every activation; if this fails it stays
            // null and activate always returns false.
            indicator = new ZoomSetToolIndicator(chartPanel);
        } catch (UnsupportedPaintObjectException ex)
        {
            logger.log(1, ex);
        }
        bt.setAction(this);
        groupId = "Zoom";
    }

    public boolean activate()
    {
        if (indicator == null)
        {
            return false;
        }
        if (super.activate())
        {
            // Both ends go back to 0 so a range left from an earlier use is not shown.
            indicator.setStartDateTime(0L);
            indicator.setEndDateTime(0L);
            chartPanel.hookMouse(this);
            chartPanel.addIndicator(indicator);
            return true;
        }
        return false;
    }

    public boolean deactivate()
    {
        if (super.deactivate())
        {
            chartPanel.removeIndicator(indicator, false);
            chartPanel.unhookMouse(this);
            // Deactivation usually comes from mouseReleased rather than a click, so the button is
            // unselected here to match the tool state.
            button.setSelected(false);
            return true;
        }
        return false;
    }

    public void mouseDragged(MouseEvent e)
    {
        // The auto-scroller can scroll while dragging, so the end date-time may lie outside the
        // range visible when the press happened.
        indicator.setEndDateTime(chartPanel.getAutoScroller().process(e));
    }

    public void mousePressed(MouseEvent e)
    {
        // Any mouse button starts a selection; start and end begin at the same date-time, so a
        // press and release without a drag passes an empty range to setZoom.
        indicator.setStartDateTime(chartPanel.convertScreenToDateTime(e.getX()));
        indicator.setEndDateTime(chartPanel.convertScreenToDateTime(e.getX()));
    }

    public void mouseReleased(MouseEvent e)
    {
        chartPanel.getAutoScroller().stopScroll();
        chartPanel.setZoom(indicator.getStartDateTime(), indicator.getEndDateTime());
        deactivate();
    }

    /**
     * Test-and-set under the object lock: on an unblocked tool the first block() returns true and
     * a second returns false until unblock() is called.
     */
    public synchronized boolean block()
    {
        if (isBlocked)
        {
            return false;
        } else
        {
            isBlocked = true;
            return true;
        }
    }

    /**
     * Returns true only when the flag was actually cleared, so a second unblock() in a row returns
     * false.
     */
    public synchronized boolean unblock()
    {
        if (isBlocked)
        {
            isBlocked = false;
            return true;
        } else
        {
            return false;
        }
    }
}
