/*
 * Lets the user read chart values by pressing the left button on an empty spot of a chart and
 * dragging. While the tool is active, its own mouse hook sits in the panel's hook chain and claims
 * such gestures; each press and drag turns the pointer into a date-time through the panel's
 * auto-scroller and into a value from the vertical position in the chart component under the
 * pointer. Both are pushed into a PointInfoIndicator that activate creates and adds to the panel,
 * and that deactivate removes. The hook state is shared between the hook and deactivate: 1 while a
 * gesture is being tracked, -1 otherwise.
 */
package com.miratra.chart.gui.components.tools;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.indicators.panel.PointInfoIndicator;
import com.miratra.chart.gui.core.ProxyMouseHook;

import java.awt.event.MouseEvent;

public class PointInfoTool extends AbstractButtonTool
{
    private static Logger logger = Logger.getLogger(PointInfoTool.class.getName());

    /**
     * Every event this hook does not claim goes on through getNext(e), so other tools and the
     * panel still get presses on paint objects, other buttons and all unclaimed drags and
     * releases.
     */
    private class PointInfoMouseHook extends ProxyMouseHook
    {
        public void mouseDragged(MouseEvent e)
        {
            // Drags only move the readout after a press claimed the gesture by setting state 1;
            // otherwise they belong to the rest of the chain.
            if (getHookState() == 1)
            {
                PointInfoTool.this.process(e);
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
                    PointInfoTool.this.process(e);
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
                // Resetting to -1 hands later drags back to the chain, and stopping the
                // auto-scroller ends any scrolling that process set off during the drag.
                setHookState(-1);
                PointInfoTool.this.chartPanel.getAutoScroller().stopScroll();
            } else
            {
                getNext(e).mouseReleased(e);
            }
        }
    }

    PointInfoIndicator  indicator;

    PointInfoMouseHook proxyHook = new PointInfoMouseHook();

    public PointInfoTool(ChartTool se)
    {
        super((ChartPanel) se, "PointInfoTool.png", se.getToolbar());
        groupId = "Info";
    }

    public boolean activate()
    {
        if (super.activate())
        {
            try
            {
                // If the constructor throws, hookMouse and addIndicator are skipped and the
                // exception is only logged, yet activate still returns true.
                indicator = new PointInfoIndicator(chartPanel);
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
            // The state is reset before unhooking, so a gesture still in progress is dropped and a
            // later release is forwarded rather than consumed.
            proxyHook.setHookState(-1);
            chartPanel.unhookMouse(proxyHook);
            if (indicator != null)
            {
                chartPanel.removeIndicator(indicator, true);
                // Once removed, the indicator is left at Long.MIN_VALUE with no active component,
                // so it no longer refers to any pointer position or chart pane.
                indicator.setDateTime(Long.MIN_VALUE);
                indicator.setActiveChartComponent(null);
            }
            indicator = null;
            return true;
        }
        return false;
    }

    protected long process(MouseEvent e)
    {
        // The auto-scroller's process call gives the date-time under the pointer; stopScroll on
        // release ends whatever scrolling this call may start.
        long dateTime = chartPanel.getAutoScroller().process(e);
        // The event source must sit directly inside a ChartComponent; the value is read on that
        // component's own vertical scale, so the readout matches the pane under the pointer.
        ChartComponent cc = (ChartComponent) e.getComponent().getParent();
        double value = cc.convertScreenToValue(e.getY());

        indicator.setActiveChartComponent(cc);
        indicator.setDateTime(dateTime);
        indicator.setValue(value);

        return dateTime;
    }

}
