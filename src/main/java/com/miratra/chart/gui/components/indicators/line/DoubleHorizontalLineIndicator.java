package com.miratra.chart.gui.components.indicators.line;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.tools.AbstractLineIndicatorTool;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.DynamicIcon;
import com.miratra.chart.gui.core.primitives.CLineHorizontal;
import com.miratra.gui.utils.GraphicsAdapter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import org.w3c.dom.Element;

/**
 * Double horizontal reference line in chart area, which allows for
 * any region of the lines upper or lower border to be indicated and displays
 * the difference of the lines with vertical brackets when selected.
 */
public class DoubleHorizontalLineIndicator extends AbstractHorizontalMovedIndicator {  

    private static Logger logger = Logger.getLogger(DoubleHorizontalLineIndicator.class.getName());

    // Object id.
	public static final String OBJECT_ID = "Indicator.DoubleHorizontalLineIndicator";
    
    // Whether second line is activated.
    private boolean secondLineActive = false;
    
    /**
     * When true, checkRange() keeps line 0 at or above line 1. The single-line constructor turns
     * it off.
     */
    private boolean keepLinesOrdered = true;
    
    /** Display difference of the lines in the left chart area by intended figures. */
    protected boolean isDiffDisplayActive = false;
    
	/**
	 * Register all class-specific objects.
	 */
    public static void register() {
        // Registers the tool class, which creates the indicator on demand.
        ChartController.getInstance().addChartObject(DoubleHorizontalLineIndicatorTool.class);		
	}
    
	/**
	 * Creates the indicator with a single line, unordered lines and difference display.
	 *
	 * @param chartComponent Chart object is associated with.
	 * @param parent Parent object in the application.
	 *
	 * @throws UnsupportedPaintObjectException if this type of object is not
	 * supported.
	 */
    public DoubleHorizontalLineIndicator(ChartComponent chartComponent,
			ChartMultiPaintObject parent)  throws UnsupportedPaintObjectException {
		// Two lines are always allocated. Line 1 is neither painted nor counted in the range until
		// secondLineActive is set.
		super(chartComponent, parent, null, 2);

		// Set basic parameters.
		color = DEFAULT_COLOR;

		// Set image for this object.
		dynamicIcon = ChartIconFactory.getDynamicIcon(DynamicIcon.ReferenceIcon.class,
            "DoubleHorizontalLineIndicator.png");

		keepLinesOrdered = false;
		isDiffDisplayActive = true;
	}

    /**
     * @param chartComponent Chart object is associated with.
     * @param parent Parent object in the application.
     * @param objectId Key of nls to give the object it's visual names.
     * @param color Color of the indicator.
     * @param upperBorder The upper border of the line.
     * @param lowerBorder The lower border of the line.
     *
     * @throws UnsupportedPaintObjectException if parent object is not supported.
     */
    public DoubleHorizontalLineIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent, String objectId,
											  Color color, double upperBorder, double lowerBorder)
            throws UnsupportedPaintObjectException {

    	// Both lines are active at once. Line 0 gets the lower border and line 1 the upper border.
    	super(chartComponent, parent, objectId, 2);
    	this.color = color;

    	// Set values for lines.
    	secondLineActive = true;
    	((CLineHorizontal) getLine(0)).setValue(lowerBorder);
    	((CLineHorizontal) getLine(1)).setValue(upperBorder);
	}

    /**
     * The base range check is applied first; the ordering clamp then works on its result. Example:
     * line 1 ends at 50 and line 0 is moved to 40, so 50 is returned.
     */
    @Override
	protected double checkRange(int index, double value, boolean startVal) {
		double origVal = super.checkRange(index, value, startVal);        
		
        // Keep line 0 not below line 1.
        if (keepLinesOrdered) {
	        if (index == 0 && origVal < getLine(1).getEndValue())
	        	origVal = getLine(1).getEndValue();
	        else if (index == 1 && origVal > getLine(0).getEndValue())
	        	origVal = getLine(0).getEndValue();
        }        

		return origVal;
	}
    
    /*--- Painting -------------------------------------------------------------*/

    @Override
	public void paint(ChartComponent chartComponent, Graphics2D g, ChartScheme scheme, long firstDateTime,
            long lastDateTime, int x, int y) {
		super.paint(chartComponent, g, scheme, firstDateTime, lastDateTime, x, y);
        
		if (isSelected()) {
			if (secondLineActive && isDiffDisplayActive) {
		    	try {
                    // Min/max make the spread non-negative whichever line is higher.
                    double lowerY = Math.min(getLine(0).getEndValue(), getLine(1).getEndValue());
                    double higherY = Math.max(getLine(0).getEndValue(), getLine(1).getEndValue());
                    ChartTrendObject trendObject = getTrendObject();
		            // This returns after the lines are already painted, so only the bracket is
		            // skipped.
		            if (trendObject == null || trendObject.getDataCache() == null)
		                return;

		            int y1 = trendObject.convertValueToScreen(lowerY);
		            int y2 = trendObject.convertValueToScreen(higherY);
		            double dblSpread = higherY - lowerY;
		            String diff = chartComponent.formatVertical(dblSpread, false);
                    String pct = "";

                    // In percentage mode the spread is the difference on the vertical scale.
                    // Otherwise it is relative to the last data value, e.g. a spread of 5 at a
                    // last value of 200 gives 2.5%. A last value of 0 yields Infinity or NaN in
                    // float arithmetic, not an exception.
                    if (chartComponent.isPercentage())
                      pct +=  " (" + chartComponent.formatVertical(getTrendObject().convertValueToVerticalScale(higherY) -
                                                                         getTrendObject().convertValueToVerticalScale(lowerY), true) + "%)";
                    else
                    {
                       final float diffPct = 100.0f * (float) Math.abs(dblSpread / getTrendObject().getDataCache().getLastValue());
                       pct += " (" + chartComponent.formatVertical(diffPct,true) + "%)";
                    }
		            g.setColor(getColor());
		            // The bracket is drawn 10 pixels left of x, with a bracket size of 5.
		            ChartDrawTools.drawVerticalBrackes(g, x-10, y1, y2, 5, true, diff + pct);
		    	}
		    	catch (Exception exp) {
                    // Any failure while drawing the difference is logged and not propagated, so
                    // the painted lines remain.
                    logger.log(1, exp);
                }
			}
	    }
    }	
	
	@Override
	public void correctRangeExtrems(ChartComponent chartComponent, long firstDateTime, long lastDateTime, double[] range) {
		// With one line, the range is only widened to include line 0's start value, converted to
		// the vertical scale.
		if (secondLineActive)
			super.correctRangeExtrems(chartComponent, firstDateTime, lastDateTime, range);
		else {
            double value = convertValueToVerticalScale(getLine(0).getStartValue());
            range[0] = Math.min(range[0], value);
            range[1] = Math.max(range[1], value);
		}
	}

	@Override
    protected void paintLine(int index, ChartComponent chartComponent, GraphicsAdapter g, ChartScheme scheme,
    		long firstDateTime, long lastDateTime, int x, int y) {
	       	// Line 1 is skipped until the second line is active.
	       	if (index == 0 || secondLineActive)
	            super.paintLine(index, chartComponent, g, scheme, firstDateTime, lastDateTime, x, y);
    	 }	
	
	 /**
     * Creates the mouse hook for line moving.
     *
     * @return the mouse hook
     */
    protected MouseHook createMouseHook() {
		return new ExtendedHorizontalLineIndicatorHook();
	}
    
    /** @see com.cortalconsors.service.gui.ichart.ChartCustomObjectComponent_v2#readAdditionalData(org.w3c.dom.Element, int) 
     */
    public void readAdditionalData(Element elem, int version) {
		// Runs after the base read. Only data of version 2 keeps the current state; any other
		// version activates the second line.
		super.readAdditionalData(elem, version);
	
    	// Versions other than 2 have the second line active.
		if (version != 2)
			secondLineActive = true;
    }
    

	/*---- Tool -----------------------------------------------------------------*/



	/**
     * Tool class for JSelectorButton (chart tool).
     */
    public static class DoubleHorizontalLineIndicatorTool extends AbstractLineIndicatorTool{

        /**
         * Instantiates a new indicator tool.
         *
         * @param chartTool the chart tool
         * @throws UnsupportedPaintObjectException the unsupported paint object exception
         */
        public DoubleHorizontalLineIndicatorTool(ChartTool chartTool) throws UnsupportedPaintObjectException {
            super(chartTool, "DoubleHorizontalLineIndicator.png", chartTool.getToolbar());
        }
        @Override
		protected AbstractLineIndicator createIndicator(ChartComponent chartComponent, ChartTrendObject parent) throws UnsupportedPaintObjectException {
            return new DoubleHorizontalLineIndicator(chartComponent, parent);
        }

    }
    
	/**
     * Mouse Adapter for this bracket indicator.
     */
    protected class ExtendedHorizontalLineIndicatorHook extends BaseHorizontalLineIndicatorHook {

    	/**
    	 * The first press on a single-line indicator creates line 1 instead of forwarding the
    	 * press. The hook then targets line 1 with sub-index 3, and line 1 takes the pressed
    	 * value.
    	 */
    	@Override
        public void mousePressed(MouseEvent e) {
        	// Init second line.
			if (secondLineActive)
				super.mousePressed(e);
        	else {
	        	secondLineActive = true;

	        	// Set lower line is active for now, update value.
	        	hookState = getID(1, 3);
	    		setValue(getIndex(hookState), convertScreenToValue(e.getY()), true);
	    		
	        	chartComponent.setCursor(getCursorOver(e));
	        	chartComponent.update(true);
	    	}
        }
    }
}
