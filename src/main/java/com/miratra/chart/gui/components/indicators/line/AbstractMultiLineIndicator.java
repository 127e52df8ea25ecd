package com.miratra.chart.gui.components.indicators.line;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.core.primitives.AbstractCLine;
import com.miratra.gui.utils.GraphicsAdapter;
import com.miratra.gui.utils.NLS;

import java.awt.Graphics2D;

/**
 * Holds a fixed array of lines, each created by createLineParameters(), and paints them from the
 * highest index down to 0.
 */
public abstract class AbstractMultiLineIndicator extends AbstractLineIndicator {
	
	/** The lines. */
    protected AbstractCLine[] lines;
    
    /**
     * Instantiates a new abstract multi line indicator.
     *
     * @param chartComponent the chart component
     * @param parent the parent
     * @param objectId the object id
     * @param linesCount the lines count
     * @throws UnsupportedPaintObjectException the unsupported paint object exception
     */
    public AbstractMultiLineIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent,
			String objectId, int linesCount) throws UnsupportedPaintObjectException {
		// The super constructor runs before lines is assigned, so anything it calls sees lines as
		// null; getLinesCount() then returns 0.
		super(chartComponent, parent, objectId);
		
		// Init lines.
		lines = new AbstractCLine[linesCount];
		// Fills the array from the last slot down to 0, calling createLineParameters() once per
		// slot. A count of 0 leaves an empty array, and a negative count throws
		// NegativeArraySizeException.
		while (linesCount > 0)
			lines[--linesCount] = createLineParameters();
	}

	/**
	 * Creates the line parameters.
	 *
	 * @return the abstract line
	 */
	protected abstract AbstractCLine createLineParameters();
	
	/* (non-Javadoc)
     * @see com.miratra.chart.gui.components.indicators.line.AbstractLineIndicator#paint(com.cortalconsors.service.gui.ichart.ChartComponent, java.awt.Graphics2D, com.cortalconsors.service.gui.ichart.ChartScheme, long, long, int, int)
     */
    public void paint(ChartComponent chartComponent, Graphics2D g, ChartScheme scheme, long firstDateTime, long lastDateTime, int x, int y) {    	
		try {
			graphicsAdapter.startPaint(g);
			super.paint(chartComponent, g, scheme, firstDateTime, lastDateTime, x, y);

	    	// Paint lines.
	        g.setColor(getColor());
	        // Uses getLinesCount() rather than lines.length, so a subclass that reports fewer
	        // lines limits what is painted. Line 0 is painted last and ends up on top.
	        int ilinesCount = getLinesCount();
	        while (--ilinesCount >= 0)
	        	paintLine(ilinesCount, chartComponent, graphicsAdapter, scheme, firstDateTime, lastDateTime, x, y);
		}
		finally {
			// Runs in finally so every startPaint is matched, even when the base paint or a line
			// throws.
			graphicsAdapter.stopPaint();
		}
    }
    
    /**
     * Paint line.
     *
     * @param lineIndex the line index
     * @param chartComponent the chart component
     * @param g the graphics adapter
     * @param scheme the scheme
     * @param firstDateTime the first date time
     * @param lastDateTime the last date time
     * @param x the x
     * @param y the y
     */
    protected abstract void paintLine(int lineIndex, ChartComponent chartComponent, GraphicsAdapter g, ChartScheme scheme, 
     		long firstDateTime, long lastDateTime, int x, int y);
    
    /* (non-Javadoc)
     * @see com.miratra.chart.gui.components.indicators.line.AbstractLineIndicator#getLine(int)
     */
    public AbstractCLine getLine(int lineIndex) {
        // There is no range check, so an index outside 0..length-1 throws
        // ArrayIndexOutOfBoundsException.
        return lines[lineIndex];
    }

    /* (non-Javadoc)
     * @see com.miratra.chart.gui.components.indicators.line.AbstractLineIndicator#getLinesCount()
     */
    public int getLinesCount() {
        // The null guard covers calls made before the constructor has assigned the array.
        return lines == null ? 0 : lines.length;
    }
     
    /* (non-Javadoc)
     * @see com.miratra.chart.gui.components.indicators.line.AbstractLineIndicator#getTooltipAt(com.cortalconsors.service.gui.ichart.ChartComponent, int, int)
     */
    public String getTooltipAt(ChartComponent chartComponent, int x, int y) {
        String tooltip = super.getTooltipAt(chartComponent, x, y);
        
        // Try to find specific tooltip for line.
        String lineTooltip = getAdditionalTooltip(chartComponent, x, y);
        // A line-specific text is appended in parentheses, for example "Base (Upper)".
        if (lineTooltip != null)
            tooltip += (" (" + lineTooltip + ")");
        return tooltip;
    }

    /**
	 * Return line specific tooltip for current position, or <code>null</code> if there is none.
	 * 
	 * @param chartComponent chart component
	 * @param x horizontal mouse position
	 * @param y vertical mouse position
	 * 
	 * @return current tooltip
	 */
	public String getAdditionalTooltip(ChartComponent chartComponent, int x, int y) {
        // Only indicators with more than one line look up a per-line text. The key is built from
        // the line index under the object id, e.g. "Line.1". An empty NLS result counts as no
        // text.
        if (getLinesCount() > 1) {
            // Get line for this indicator.
            int lineIndex = getIndex(graphicsAdapter.getId(x, y));
        	
            // Return specific line tooltip.
            String nls = NLS.getNLS(getObjectId("Line." + lineIndex));
            if (nls.length() > 0)
                return nls;
        }
        return null;
	}
}
