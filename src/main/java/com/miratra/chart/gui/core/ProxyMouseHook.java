package com.miratra.chart.gui.core;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.miratra.chart.gui.BaseChartComponent;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * Mouse hook that passes every event on to the next hook of the chart component under the
 * mouse. Subclasses take the events they handle and keep their gesture in hookState; -1 means
 * that nothing is latched.
 */
public class ProxyMouseHook implements MouseHook
{
    protected int hookState = -1;

    public int getHookState()
    {
        return hookState;
    }

    public void setHookState(int hookState)
    {
        this.hookState = hookState;
    }

    public int getHookMode()
    {
        return 1;
    }

    /**
     * The chart component of the event: the parent of its paint area.
     */
    protected ChartComponent getChartComponent(MouseEvent event)
    {
        return (ChartComponent) ((Component) event.getSource()).getParent();
    }

    /**
     * The hook after this one for the event's chart component.
     */
    protected MouseHook getNext(MouseEvent event)
    {
        return ((BaseChartComponent) getChartComponent(event)).getNextHook(this);
    }

    public void mouseDragged(MouseEvent e)
    {
        getNext(e).mouseDragged(e);
    }

    public void mouseMoved(MouseEvent e)
    {
        getNext(e).mouseMoved(e);
    }

    public void mouseClicked(MouseEvent e)
    {
        getNext(e).mouseClicked(e);
    }

    public void mouseEntered(MouseEvent e)
    {
        getNext(e).mouseEntered(e);
    }

    public void mouseExited(MouseEvent e)
    {
        getNext(e).mouseExited(e);
    }

    public void mousePressed(MouseEvent e)
    {
        getNext(e).mousePressed(e);
    }

    public void mouseReleased(MouseEvent e)
    {
        getNext(e).mouseReleased(e);
    }

    public void mouseWheelMoved(MouseWheelEvent e)
    {
        getNext(e).mouseWheelMoved(e);
    }

    public void activateHook(ChartTool chartTool, ChartComponent chartComponent)
    {
    }

    public void deactivateHook(ChartTool chartTool, ChartComponent chartComponent)
    {
    }
}
