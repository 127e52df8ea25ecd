/*
 * Base for chart headers: a Swing component holding paint objects, with an empty recalculate hook
 * for subclasses.
 */
package com.miratra.chart.gui;

import com.cortalconsors.service.gui.ichart.ChartPaintObjectsContainer;

import javax.swing.JComponent;

public abstract class AbstractChartComponentHeader extends JComponent implements ChartPaintObjectsContainer
{
    //-------------------------------------------------------------------------------------------------------
    protected void recalculate()
    {
    }
}
