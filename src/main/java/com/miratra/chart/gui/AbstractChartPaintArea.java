/*
 * Base for a chart's paint area: it takes the base chart font, turns off double buffering and
 * draws its border as a gray frame plus a horizontal line offset by the header height.
 */
package com.miratra.chart.gui;

import com.cortalconsors.service.gui.ichart.ChartPaintObjectsContainer;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

public abstract class AbstractChartPaintArea extends JComponent implements ChartPaintObjectsContainer
{
    //-------------------------------------------------------------------------------------------------------
    protected AbstractChartPaintArea()
    {
        super();
        setFont(ChartControllerManager.getBaseFont());
        setDoubleBuffered(false);
    }

    //-------------------------------------------------------------------------------------------------------
    protected void paintBorder(Graphics g, int x, int y, int width, int height)
    {
        // getChartComponent must return an AbstractChartComponent, or the cast fails. The offset
        // uses the header's actual height and is 0 when there is no header or it is hidden.
        AbstractChartComponentHeader h = ((AbstractChartComponent)getChartComponent()).getHeader();
        int headerHeight = h != null && h.isVisible() ? h.getHeight() : 0;

        // Paint mode is set so that the gray lines overwrite pixels rather than XOR with them.
        g.setPaintMode();
        g.setColor(Color.GRAY);
        ChartDrawTools.drawRect(g, x, y, width, height);
        ChartDrawTools.drawLine(g, x, y + headerHeight, width, y + headerHeight);
    }
}
