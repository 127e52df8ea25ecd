/*
 * Base for indicators whose lines are free two-point segments (CLine) set by start/end date and
 * start/end value. Each line is painted either as its own segment or extended to the screen edges,
 * depending on isBoundLess flags. When selected, dashed extensions and end handles are added.
 * Lines never widen the vertical range. The paint status reports a past-time message when a line
 * is not entirely after the chart start.
 */
package com.miratra.chart.gui.components.indicators.line;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.primitives.AbstractCLine;
import com.miratra.chart.gui.core.primitives.CLine;
import com.miratra.gui.utils.GraphicsAdapter;
import com.miratra.gui.utils.NLS;

import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * <p>Title: AbstractInvariantedMultiLineIndicator</p>
 * <p>Description: Abstract invarianted indicator multi-line drawer</p>
 */
public abstract class AbstractInvariantedMultiLineIndicator extends AbstractMultiLineIndicator
{
	public AbstractInvariantedMultiLineIndicator(ChartComponent chartComponent,
									ChartMultiPaintObject parent,
									String id,
									int lineCount) throws UnsupportedPaintObjectException
	{
		super(chartComponent, parent, id, lineCount);
	}

	/**
	 * Lines of this kind never widen the vertical range.
	 */
	public void correctRangeExtrems(ChartComponent component,
									long startTime,
									long endTime,
									double[] range)
	{
		// do nothing
	}

	/**
	 * Extends the line through (x1,y1) and (x2,y2) to x 0 and x screenWidth, storing start in
	 * doubles[0] and end in doubles[1]; (10,100),(20,80) with width 200 gives y 120 at x 0 and
	 * -280 at x 200. When x barely changes, equal y gives a horizontal line at that y, otherwise y
	 * spans 0..screenHeight, and x stays 0 and screenWidth.
	 */
	protected void calculatePaintPoints(double x1, double y1, double x2, double y2, int screenWidth, int screenHeight, double[][] doubles)
	{
		double screenStartX = 0;
		double screenEndX = screenWidth;
		double screenStartY;
		double screenEndY;

        if(Math.abs(x2 - x1)<0.0001)
		{
			//not changed x but status chane wery possible
			if(y2==y1)
			{
				screenStartY = screenEndY = y2;
			}
			else
			{
				screenStartY = 0;
				screenEndY = screenHeight;
			}
		}
		else
		{
			screenEndY = y1 + (y2 - y1) * (screenEndX - x1) / (x2 - x1);
			screenStartY = y1 + (y2 - y1) * (screenStartX - x1) / (x2 - x1);
		}
		doubles[0][0] = screenStartX;
		doubles[0][1] = screenStartY;
		doubles[1][0] = screenWidth;
		doubles[1][1] = screenEndY;
	}

	protected void paintLine(int index,
	                         ChartComponent component,
	                         GraphicsAdapter graphicsAdapter,
	                         ChartScheme scheme,
	                         long fromTime,
	                         long toTime,
	                         int width,
	                         int height)
	{
		AbstractCLine line = getLine(index);
		long startTime = line.getStartDateTime();
		long endTime = line.getEndDateTime();
		double x = convertDateTimeToScreenDouble(startTime);
		double endX = convertDateTimeToScreenDouble(endTime);
		double y = convertValueToScreenDouble(line.getStartValue());
		double endY = convertValueToScreenDouble(line.getEndValue());

		double screenStartX = 0;
		double screenEndX = width;
		double screenStartY;
		double screenEndY;

		// Equal start and end x: identical points give a horizontal line at y across the width,
		// while different y gives a vertical line at endX spanning 0..height.
		if(endX==x)
		{
			if(endY==y)
			{
				screenStartY = screenEndY = endY;
			}
			else
			{
				screenStartY = 0;
				screenEndY = height;
				screenEndX = screenStartX = endX;
			}
		}
		else
		{
			// Same extension to the screen edges as in calculatePaintPoints, using screen
			// coordinates of the line's points.
			screenEndY = y + (endY - y) * (screenEndX - x) / (endX - x);
			screenStartY = y + (endY - y) * (screenStartX - x) / (endX - x);
        }

		// With flag 3 set, each end is taken to the screen edge if its own flag (1 start, 2 end)
		// is set, or else stays at its point.
		if(isBoundLess(3))
		{
			int sx = isBoundLess(1) ? (int)screenStartX : (int)x;
			int sy = isBoundLess(1) ? (int)screenStartY : (int)y;

			int ex = isBoundLess(2) ? (int)screenEndX : (int)endX;
			int ey = isBoundLess(2) ? (int)screenEndY : (int)endY;

			graphicsAdapter.drawLine(sx, sy, ex, ey).setId(getID(index, 3));
		}
		else
		{
			graphicsAdapter.drawLine((int)x, (int)y, (int)endX, (int)endY).setId(getID(index, 3));
		}

		if(isSelected())
		{
			paintLineSelection(index, component, graphicsAdapter, scheme, fromTime, toTime, width, height, x, y, endX, endY, screenStartX, screenStartY, screenEndX, screenEndY);
		}
	}

	protected void paintLineSelection(int index,
	                                  ChartComponent chartComponent,
	                                  GraphicsAdapter graphicsAdapter,
	                                  ChartScheme scheme,
	                                  long fromTime,
	                                  long toTime,
	                                  int width,
	                                  int height,
	                                  double x,
	                                  double y,
	                                  double endX,
	                                  double endY,
	                                  double screenStartX,
	                                  double screenStartY,
	                                  double screenEndX,
	                                  double screenEndY)
	{
		Graphics2D graphics = graphicsAdapter.getGraphics();
		Stroke oldStroke = graphics.getStroke();
		try
		{
			// Ends that are not extended get a dashed continuation to the screen edge; the finally
			// block restores the old stroke even if drawing throws.
			graphics.setStroke(ChartDrawTools.getBreakedSmallStroke());
			if(!isBoundLess(1))
				graphicsAdapter.drawLine((int)screenStartX, (int)screenStartY, (int)x, (int)y).setId(getID(index, 3));
			if(!isBoundLess(2))
				graphicsAdapter.drawLine((int)endX, (int)endY, (int)screenEndX, (int)screenEndY).setId(getID(index, 3));
		}
		finally
		{
			graphicsAdapter.getGraphics().setStroke(oldStroke);
		}
		// Handles use sub-indices 1 and 2 so the start and end points can be picked separately.
		paintLinePoint(graphicsAdapter, scheme, (int)x, (int)y).setId(getID(index, 1));
		paintLinePoint(graphicsAdapter, scheme, (int)endX, (int)endY).setId(getID(index, 2));
	}

	public String getPaintStatus()
	{
		String status = super.getPaintStatus();
		if(status==null)
		{
			boolean isVisible = true;
			long startTime = getChartComponent().getStartDateTime();
			// Checked only when the superclass gave no status; the loop stops at the first line
			// with an end at or before the chart start.
			for(int jj = getLinesCount(); --jj>=0 && isVisible;)
			{
				CLine line = (CLine)getLine(jj);
				isVisible &= line.getEndDateTime()>startTime && line.getStartDateTime()>startTime;
			}
			if(!isVisible)
			{
				status = NLS.getNLS("Status.Past.Time");
			}
		}
		return status;
	}

	protected AbstractCLine createLineParameters()
	{
		return new CLine();
	}

	public void setReferenceValues (long startDateTime, long endDateTime, double startValue, double endValue)
	{
		CLine line = (CLine)getLine(0);
		line.setStartDateTime(startDateTime);
		line.setEndDateTime(endDateTime);
		line.setStartValue(startValue);
		line.setEndValue(endValue);
    }
}
