/*
 * Merges a stream of mouse events for auto-scrolling, keeping only the newest. The first event
 * schedules run after a delay of 20 and later events just replace it. Off the event thread, run
 * re-posts itself to that thread if an event is still pending. On the event thread it takes the
 * event, clears it and dispatches it to its component.
 */
package com.miratra.chart.gui.core;

import com.cortalconsors.service.gui.ichart.ChartAutoScroller;
import com.miratra.processors.DelayedTasks;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public abstract class AbstractAutoScroller implements Runnable,ChartAutoScroller
{

    protected MouseEvent lastEvent;

    protected synchronized void redispatch(MouseEvent event)
    {
        // A non-null lastEvent means a run is already scheduled, so only the event is swapped.
        if (lastEvent==null)
        {
            this.lastEvent=event;
            DelayedTasks.rescheduleTask(this, 20);
        } else
        {
            this.lastEvent=event;
        }
    }

    /**
     * Clears the pending event so the next run dispatches nothing.
     */
    public synchronized void stopScroll()
    {
        lastEvent = null;
    }

    public void run()
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            MouseEvent event;
            synchronized (this)
            {
                event = lastEvent;
                lastEvent = null;
            }
            if (event!=null)
                event.getComponent().dispatchEvent(event);
        } else
        {
            synchronized (this)
            {
                if (lastEvent!=null)
                {
                    SwingUtilities.invokeLater(this);
                }
            }
        }
    }
}
