/*
 * Draws volume candlesticks for tick data by reusing the equivolume renderer and drawing the
 * high/low part as a filled bar in the border colour instead of a line.
 */
package com.miratra.chart.gui.components.renderers;

import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.miratra.chart.gui.core.Scheme;
import com.miratra.gui.utils.GraphicsAdapter;

/** 
 * Volume Candlesticks Trend Renderer for the Ticks
 *
 */
public class VolumeCandlesTicksTrendRenderer
    extends EquiVolumeTrendRenderer
{
    /** Constant to define renderer object Id. */
    public static final String OBJECT_ID = "Renderer.VolumeCandelsticks";


    public static ChartTrendRenderer getInstance(ChartTrendObject chartTrend, int scaleId)
    {
        // Unlike the three line break factory, this one applies no default parameters after
        // construction.
        return new VolumeCandlesTicksTrendRenderer(chartTrend, scaleId);
    }

    private VolumeCandlesTicksTrendRenderer(ChartTrendObject chartTrend, int scaleId)
    {
        super(chartTrend, scaleId);
    }

    protected void paintHiLowLine(GraphicsAdapter ga, ChartScheme colorScheme, int xCenter, int iWinWidth, int yMin, int yMax, boolean isActive, int id)
    {
        ga.getGraphics().
        setColor(isActive ? colorScheme.getColor(Scheme.SELECTED_BORDER) : colorScheme.getColor(Scheme.NORMAL_BORDER));
        // The bar is centred on xCenter; for example, a centre of 100 and a width of 9 give a left
        // edge of 96. The height yMin - yMax means yMin is the lower price at the larger screen y.
        // The drawn shape is tagged with id.
        ga.fillRect(xCenter - (iWinWidth >> 1), yMax, iWinWidth, yMin - yMax).setId(id);
    }
}
