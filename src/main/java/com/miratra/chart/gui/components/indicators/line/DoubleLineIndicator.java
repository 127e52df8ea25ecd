package com.miratra.chart.gui.components.indicators.line;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartStatusChangeEvent;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.tools.AbstractLineIndicatorTool;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.DynamicIcon;
import com.miratra.chart.gui.core.ProxyMouseHook;
import com.miratra.chart.gui.core.primitives.CLine;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import org.w3c.dom.Element;

/**
 * Can be used for drawing two lines over the same
 * area of the chart and correlating them.
 */
public class DoubleLineIndicator extends AbstractInvariantedUserMultiLineIndicator {
	
	// Object id.
	public static final String OBJECT_ID = "Indicator.DoubleLineIndicator";	
		
	/** Whether second line is enabled. */
    private boolean secondLineEnabled = false;
    
    /** Remaining adaptations of the second line during painting. */
    private int remainingAdaptations = 1000;
	    
	/**
     * Registers class-specific objects.
     */
    public static void register() {
		ChartController.getInstance().addChartObject(DoubleLineIndicatorTool.class);		
    }
	
	/**
	 * Creates the indicator with the default object id.
	 * 
	 * @param chartComponent component which indicator is assosiated with
	 * @param parent parent object for indicator
	 * @throws UnsupportedPaintObjectException if this type of object is not supported
	 */
    public DoubleLineIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		this(chartComponent, parent, null);
	}

	/**
	 * Creates the indicator with the given object id.
	 * 
	 * @param chartComponent component which indicator is assosiated with
	 * @param parent parent object for indicator
	 * @param objectId key of nls to give the object it's visual names
	 * @throws UnsupportedPaintObjectException if parent object isn't supported
	 */
    protected DoubleLineIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent, String objectId)
			throws UnsupportedPaintObjectException {
		super(chartComponent, parent, objectId, 2);
		
		// Set image for this object.
		dynamicIcon = ChartIconFactory.getDynamicIcon(DynamicIcon.ReferenceIcon.class, "DoubleLineIndicator.png");
		
		// Set basic parameters.
		color = DEFAULT_COLOR;
	}

    /**
     * The array always holds two lines, but base loops (paint, tooltip) see only line 0 until the
     * second line is enabled.
     */
    public int getLinesCount() {
    	// Only one line until the second line is enabled.
        return secondLineEnabled ? super.getLinesCount() : 1;
	}

    /*--- Painting -------------------------------------------------------------*/
    
    /* (non-Javadoc)
     * @see com.miratra.chart.gui.components.indicators.line.AbstractInvariantedUserMultiLineIndicator#paint(com.cortalconsors.service.gui.ichart.ChartComponent, java.awt.Graphics2D, com.cortalconsors.service.gui.ichart.ChartScheme, long, long, int, int)
     */
    public void paint(ChartComponent chartComponent, Graphics2D g, ChartScheme scheme, long firstDateTime,
            long lastDateTime, int x, int y) {
    	// Each paint with two lines uses up one of the 1000 adaptations. After that, painting
    	// stops re-adapting until chartStatusChanged() resets the counter.
    	if (secondLineEnabled && remainingAdaptations > 0) {
            --remainingAdaptations;
            
            // Keep the lines adapted to each other.
            adaptSecondLine(1);
            adaptSecondLine(0);
    	}
    	
        // Call base method.
        super.paint(chartComponent, g, scheme, firstDateTime, lastDateTime, x, y);
    }
    
    /**
     * Adds additional invariantes during moving the line.
     * Two line must allways has the same size (values and time).
     *
     * @param id Id of changed component.
     */
    protected void adaptSecondLine(int id) {
        // Only adapt when active, ready and displayable.
        if (!isActive() || !chartComponent.isReady() 
        		|| !secondLineEnabled || !canDisplayed(chartComponent.isIntraday()))
        	return;
    	
    	// Check first or second line index.
        int index = getIndex(id);
        // Only lines 0 and 1 are valid here, because the other line is taken as 1 - index.
        if (index > -1 && index < getLinesCount()) {
        	CLine line = (CLine) getLine(index);
	        // Spans are measured in data indices and scale values, not raw times and values. Equal
	        // size therefore means equal size in those units.
	        long dataIndexSpan = chartComponent.convertDateTimeToIndex(line.getEndDateTime())
	            				- chartComponent.convertDateTimeToIndex(line.getStartDateTime());
	        double valSpan = chartComponent.convertValueToScaleValue(line.getEndValue())
								- chartComponent.convertValueToScaleValue(line.getStartValue());
	        
	        // Get second line.
	        int subIndex = getSubIndex(id);
	        line = (CLine) getLine(1 - getIndex(id));
	        // Sub-index 1 keeps the other line's end and recomputes its start; sub-index 2 keeps
	        // its start and recomputes its end. Other sub-indices change nothing. Example: the
	        // source spans 20 indices and +10 scale units, and the other line ends at index 100,
	        // scale 50, so its start becomes index 80, scale 40.
	        if (subIndex == 1) {
		        line.setStartValue(chartComponent.convertScaleValueToValue(chartComponent.convertValueToScaleValue(line.getEndValue()) - valSpan));
		        line.setStartDateTime(chartComponent.convertIndexToDateTime(chartComponent.convertDateTimeToIndex(line.getEndDateTime()) - dataIndexSpan));
	        }
	        else if (subIndex == 2) {
		        line.setEndValue(chartComponent.convertScaleValueToValue(chartComponent.convertValueToScaleValue(line.getStartValue()) + valSpan));
		        line.setEndDateTime(chartComponent.convertIndexToDateTime(chartComponent.convertDateTimeToIndex(line.getStartDateTime()) + dataIndexSpan));
	        }
        }
    }  

    /**
     * Reads the additional object specific data.
     *
     * @param objElement XML element to read data from
     * @param version version of the readen object
     */
    public void readAdditionalData(Element objElement, int version) {
		// Set before the base read, so getLinesCount() already reports two lines while the base
		// class reads line data.
		if (version != 2)
			secondLineEnabled = true;
		super.readAdditionalData(objElement, version);
    }
    
    /* (non-Javadoc)
     * @see com.miratra.chart.gui.components.indicators.line.AbstractLineIndicator#chartStatusChanged(com.cortalconsors.service.gui.ichart.ChartStatusChangeEvent)
     */
    public void chartStatusChanged(ChartStatusChangeEvent stateChange) {
		if (secondLineEnabled) {
			// Additionally adjust state information about line settings for the secondary line.
			switch (stateChange.getChangeType()) {
				// Change types 3 and 4 re-copy line 0's span onto line 1, anchored at line 1's
				// start.
				case 3:
	        	case 4:
	            	adaptSecondLine(getID(0, 2));
					break;
			}
		}
		
		// Reset remaining adaptations.
        remainingAdaptations = 1000;
		super.chartStatusChanged(stateChange);
    }
    
	/**
     * Creates the mouse hook for line moving.
     *
     * @return the mouse hook
     */
    protected MouseHook createMouseHook() {
		return new DoubleLineIndicatorHook();
	}

    /**
     * Tool class for JSelectorButton (chart tool).
     *
     */
    protected static class DoubleLineIndicatorTool extends AbstractLineIndicatorTool {
        
        /**
         * Instantiates a new DoubleLineIndicator tool.
         *
         * @param chartTool the chart tool
         * @throws UnsupportedPaintObjectException the unsupported paint object exception
         */
        public DoubleLineIndicatorTool(ChartTool chartTool) throws UnsupportedPaintObjectException {
            super(chartTool, "DoubleLineIndicator.png", chartTool.getToolbar());
        }
        
	    protected AbstractLineIndicator createIndicator(ChartComponent chartComponent, ChartTrendObject parent) throws UnsupportedPaintObjectException {
	        return new DoubleLineIndicator(chartComponent, parent);
	    }
    }

    /**
     * Mouse hook for moving and creating the lines of this indicator.
     */
    protected class DoubleLineIndicatorHook extends ProxyMouseHook {
    	/**
    	 * These fields hold the pointer position and endpoint offsets captured in check(). In case
    	 * 3, locals of the same names shadow xPos and yPos.
    	 */
    	long xPos, startDateTimeDelta, endDateTimeDelta; 
    	double yPos, startValueDelta, endValueDelta;
    	
    	/* (non-Javadoc)
    	 * @see com.miratra.chart.gui.core.ProxyMouseHook#mouseDragged(java.awt.event.MouseEvent)
    	 */
    	public void mouseDragged(MouseEvent event) {
    		// check() runs first, so a drag without a prior hit test still picks a hook state.
    		check(event);
    		mouseDraggedImpl(event);
    	}
    	
    	/**
    	 * Performs mouse dragged event.
    	 * 
    	 * @param event mouse event
    	 */
    	protected void mouseDraggedImpl(MouseEvent event) {
            // The auto scroller is fed on every drag. If it reports no scroll, the chart is just
            // repainted.
            long newMarker = getChartTool().getAutoScroller().process(event);
            CLine line = (CLine) getLine(getIndex(hookState));
    		// Sub-index 1 moves the start point, 2 the end point, 3 the whole line, and 4 places
    		// the start of a newly created second line.
    		switch(getSubIndex(hookState)) {
    		case 1:
	        	line.setStartValue(convertScreenToValue(event.getY()));
	        	line.setStartDateTime(convertScreenToDateTime(event.getX()));
	            // When check() reports true, the other line is swapped too and the hook continues
	            // on the opposite endpoint. This keeps both lines' endpoint roles matched.
	            if (line.check()){
	            	((CLine) getLine(1 - getIndex(hookState))).swap();
	                setHookState(getID(getIndex(hookState), 2));
	            }
	            
	            // Perform spec. adaptation.
                adaptSecondLine(hookState);
	            
	            // Base adaptation.
	            adapt();
	            if (!chartComponent.scrollToDateTime(newMarker))
	        		chartComponent.update(true);
    			break;
    			
    		case 2:
                line.setEndValue(convertScreenToValue(event.getY()));
                line.setEndDateTime(convertScreenToDateTime(event.getX()));
	            if (line.check()){
            	((CLine) getLine(1-getIndex(hookState))).swap();
	                setHookState(getID(getIndex(hookState), 1));
	            }

	            // Perform spec. adaptation.
                adaptSecondLine(hookState);
	            
	            // Base adaptation.
	            adapt();
	            if (!chartComponent.scrollToDateTime(newMarker))
	        		chartComponent.update(true);
	            
	        	break;
    			
    		case 3:
	        	// Calculate corner coordinates.
	        	long xPos = chartComponent.convertScreenToIndex(event.getX());
	        	double yPos = chartComponent.convertScreenToScaleValue(event.getY());
	        	// Each corner is the pointer minus its stored offset, so the line keeps its
	        	// position relative to the grab point. Example: grabbed 5 indices after its start
	        	// with the pointer now at 120, the start moves to 115.
	        	line.setStartValue(convertScaleValueToValue(yPos - startValueDelta));
	        	line.setStartDateTime(chartComponent.convertIndexToDateTime(xPos - startDateTimeDelta));
	        	line.setEndValue(convertScaleValueToValue(yPos - endValueDelta));
	        	line.setEndDateTime(chartComponent.convertIndexToDateTime(xPos - endDateTimeDelta));
	            
	        	// Perform spec. adaptation.
                adaptSecondLine(getID(1 - getIndex(hookState), 1));
                
	            adapt();
	            if (!chartComponent.scrollToDateTime(newMarker))
	        		chartComponent.update(true);
	    		break;

    		// Line 1 gets its start at the pointer, and adaptSecondLine(getID(0, 2)) then copies
    		// line 0's span from there, so the new line is a shifted copy of line 0.
    		case 4:
				secondLineEnabled = true;
                line.setStartValue(convertScreenToValue(event.getY()));
                line.setStartDateTime(convertScreenToDateTime(event.getX()));
	            
	            // Perform spec. adaptation.
                adaptSecondLine(getID(0, 2));

	            // Base adaptation.
	        	adapt();
	            if (!chartComponent.scrollToDateTime(newMarker))
	        		chartComponent.update(true);
    			break;
    			
    		default:
        		check(event);
    			super.mouseDragged(event);
    			break;
    		}
    	}
    	
    	/**
    	 * The first press on a single-line indicator creates line 1 instead of forwarding the
    	 * press. That press runs as a sub-index 4 drag, placing line 1's start at the pointer.
    	 */
    	public void mousePressed(MouseEvent event) {
    		// Init second line.
			if (secondLineEnabled) {
				check(event);
				super.mousePressed(event);
			}
        	else {
	        	secondLineEnabled = true;

	        	// Set second line is creating now, update value.
	        	hookState = getID(1, 4);
				mouseDraggedImpl(event);
				
	        	chartComponent.setCursor(getCursorOver(event));
	        	chartComponent.update(true);
	    	}
    	}
    	
    	/* (non-Javadoc)
    	 * @see com.miratra.chart.gui.core.ProxyMouseHook#mouseReleased(java.awt.event.MouseEvent)
    	 */
    	public void mouseReleased(MouseEvent event) {
    		// Auto scrolling is stopped and adaptation finished before the base release, then the
    		// chart is repainted.
    		getChartTool().getAutoScroller().stopScroll();
    		finishAdapt();
    		super.mouseReleased(event);
            chartComponent.update(false);
    	}
    	
    	/**
    	 * Checks a position and determines a start coordinates.
    	 * 
    	 * @param event mouse event
    	 */
    	protected void check(MouseEvent event) {
    		// Hit testing only happens while no hook is active (-1). A miss sets 0, which blocks
    		// further hit tests until the state is reset to -1.
    		if (hookState == -1) {
    			int id = graphicsAdapter.getId(event.getX(), event.getY());
    			int lineIndex = getIndex(id);
    			int subID = getSubIndex(id);
				if (subID == 2)
					hookState = id;
				else if (subID == 1)
					hookState = id;
				else if (subID == 3) {
		        	// Convert all coordinates.
		        	CLine line = (CLine) getLine(lineIndex);
		        	// In index and scale units, store the pointer position and its offsets to both
		        	// endpoints of the grabbed line; case 3 uses them while dragging.
		        	xPos = chartComponent.convertScreenToIndex(event.getX());
		        	yPos = chartComponent.convertScreenToScaleValue(event.getY());
		        	startDateTimeDelta = xPos - chartComponent.convertDateTimeToIndex(line.getStartDateTime());
		        	endDateTimeDelta = xPos - chartComponent.convertDateTimeToIndex(line.getEndDateTime());
		        	startValueDelta = yPos - convertValueToScaleValue(line.getStartValue());
		        	endValueDelta = yPos - convertValueToScaleValue(line.getEndValue());
					hookState = id;
				}
				else hookState = 0;
			}
    	}
    }
}
