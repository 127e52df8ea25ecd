/*
 * A one-line indicator with a fixed color that only attaches to trend objects that are lines, and
 * follows that parent's live data. On each change of parent it first unregisters as a tick
 * listener from the old parent's instrument (when that parent is a Trend) and as a change listener
 * from its data cache. It then registers the same way with the new parent. Reference values and
 * line-selection painting are empty here, and the cursor over the indicator is always a hand.
 */
package com.miratra.chart.gui.components.indicators.line;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataTickListener;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.DataChangeListener;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.gui.utils.GraphicsAdapter;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

/**
 * Single line indicator attached to a trend line, listening to its data ticks and data changes.
 */
public abstract class AbstractTrailingLineIndicator extends AbstractHorizontalMultiLineIndicator 
    implements ChartDataTickListener, DataChangeListener {

    public AbstractTrailingLineIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent, String objectId, Color color) throws UnsupportedPaintObjectException {
        // Passing 1 makes the base constructor build exactly one line through
        // createLineParameters; the color is assigned only after that construction returns.
        super(chartComponent, parent, objectId, 1);
        this.color = color;
    }

    /* (non-Javadoc)
     * @see com.miratra.chart.gui.components.indicators.line.AbstractLineIndicator#setReferenceValues(long, long, double, double)
     */
    public void setReferenceValues(long startDateTime, 
            long endDateTime, double startValue, double endValue) {
    }
    
    /* (non-Javadoc)
     * @see com.miratra.chart.gui.components.indicators.line.AbstractLineIndicator#isObjectSupported(com.cortalconsors.service.gui.ichart.ChartMultiPaintObject)
     */
    public boolean isObjectSupported(ChartMultiPaintObject parent) {
   		// Accepts only trend objects that report isLine(); any other parent, including null,
   		// yields false.
   		return (parent instanceof ChartTrendObject && ((ChartTrendObject)parent).isLine());
    }
    
    /* (non-Javadoc)
     * @see com.cortalconsors.service.gui.ichart.common.AbstractMultiPaintObject#setParent(com.cortalconsors.service.gui.ichart.common.AbstractMultiPaintObject)
     */
    public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        // Listeners are removed from the old parent before the base setParent replaces it, so
        // ticks and data changes from that parent stop reaching this indicator.
        if (getParent() != null) {
            if (getParent() instanceof Trend)
                ((Trend)getParent()).getInstrument().removeChartDataTickListener(this);
        	((ChartTrendObject)getParent()).getDataCache().removeDataChangeListener(this);
        }
        // The value returned by the base setParent, not the argument, is used for the signals
        // update and the listener registration below.
        parent = super.setParent(parent);
        if (signals != null)
            signals.setTrendObject((ChartTrendObject)parent);
        // With a null result the indicator stays registered with no instrument or data cache.
        if (parent != null) {
            if (getParent() instanceof Trend)
                ((Trend)parent).getInstrument().addChartDataTickListener(this);
        	((ChartTrendObject)parent).getDataCache().addDataChangeListener(this);
        }
        // Activity type is reset to 0 on every change of parent, including to null.
        setActivityType(0);
        return parent;
    }
    
    /* (non-Javadoc)
     * @see com.miratra.chart.gui.components.indicators.line.AbstractLineIndicator#paintLineSelection(int, com.cortalconsors.service.gui.ichart.ChartComponent, com.miratra.gui.utils.GraphicsAdapter, com.cortalconsors.service.gui.ichart.ChartScheme, long, long, int, int, int, int, int, int)
     */
    protected void paintLineSelection(int lineIndex, ChartComponent chartComponent, GraphicsAdapter g, ChartScheme scheme,
            long firstDateTime, long lastDateTime, int x, int y, int width, int height, int offset, int fontsize) {
    }
    
    /* (non-Javadoc)
     * @see com.cortalconsors.service.gui.ichart.ChartCustomObjectComponent#getCursorOver(java.awt.event.MouseEvent)
     */
    public Cursor getCursorOver(MouseEvent e) {
    	// The hand cursor is returned whatever the mouse position in the event.
    	return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	}
}
