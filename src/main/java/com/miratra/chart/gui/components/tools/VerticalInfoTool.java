/*
 * Shows a vertical marker at the date-time under the pointer while the user presses the left
 * button on an empty spot of a chart and drags. When the tool is active, its mouse hook claims
 * such gestures and each press and drag passes the pointer through the panel's auto-scroller to
 * get a date-time for a VerticalInfoIndicator that activate adds to the panel. deactivate resets
 * the hook state, unhooks and removes the indicator; the state is 1 while a gesture is tracked and
 * -1 otherwise.
 */
package com.miratra.chart.gui.components.tools;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.indicators.panel.VerticalInfoIndicator;
import com.miratra.chart.gui.core.ProxyMouseHook;

import java.awt.event.MouseEvent;

public class VerticalInfoTool extends AbstractButtonTool
{
    private static Logger logger = Logger.getLogger(VerticalInfoTool.class.getName());

    /**
     * Unclaimed events, including presses on paint objects and presses of other buttons, are
     * forwarded through getNext(e) so the rest of the chain keeps working.
     */
    private class VerticalInfoMouseHook extends ProxyMouseHook
    {
        public void mouseDragged(MouseEvent e)
        {
            // Only a gesture claimed by a press moves the marker; other drags are forwarded.
            if (getHookState() == 1)
            {
                VerticalInfoTool.this.process(e);
            } else
            {
                getNext(e).mouseDragged(e);
            }
        }

        public void mousePressed(MouseEvent e)
        {
            if (e.getButton() == MouseEvent.BUTTON1)
            {
                ChartComponent cc = getChartComponent(e);

                // only start tracking when no paint object is under the cursor
                if (cc.getPaintObjectAt(e.getX(), e.getY()) == null)
                {
                    setHookState(1);
                    VerticalInfoTool.this.process(e);
                } else
                {
                    getNext(e).mousePressed(e);
                }
            } else
            {
                getNext(e).mousePressed(e);
            }
        }

        public void mouseReleased(MouseEvent e)
        {
            if (getHookState() == 1)
            {
                // Going back to -1 returns later events to the chain; stopScroll ends any
                // scrolling the auto-scroller began during the drag.
                setHookState(-1);
                VerticalInfoTool.this.chartPanel.getAutoScroller().stopScroll();
            } else
            {
                getNext(e).mouseReleased(e);
            }
        }
    }

    VerticalInfoIndicator  indicator;

    VerticalInfoMouseHook proxyHook = new VerticalInfoMouseHook();

    public VerticalInfoTool(ChartTool se)
    {
        super((ChartPanel) se, "VerticalInfoTool.png", se.getToolbar());
        groupId = "Info";
    }

    public boolean activate()
    {
        if (super.activate())
        {
            try
            {
                // If construction throws, the hook and indicator are not installed and the
                // exception is only logged, but activate still returns true.
                indicator = new VerticalInfoIndicator(chartPanel);
                chartPanel.hookMouse(proxyHook);
                chartPanel.addIndicator(indicator);
            } catch (UnsupportedPaintObjectException ex)
            {
                logger.log(1, ex);
            }
            return true;
        }
        return false;
    }

    public boolean deactivate()
    {
        if (super.deactivate())
        {
            // The state is reset first so a drag still in progress is abandoned and its release is
            // forwarded.
            proxyHook.setHookState(-1);
            chartPanel.unhookMouse(proxyHook);
            if (indicator != null)
            {
                chartPanel.removeIndicator(indicator, true);
                // The removed indicator is left at Long.MIN_VALUE so it holds no pointer
                // date-time.
                indicator.setDateTime(Long.MIN_VALUE);
            }
            indicator = null;
            return true;
        }
        return false;
    }

    protected long process(MouseEvent e)
    {
        // Unlike PointInfoTool, only the date-time is used; the vertical position is ignored.
        long dateTime = chartPanel.getAutoScroller().process(e);

        indicator.setDateTime(dateTime);

        return dateTime;
    }

}
