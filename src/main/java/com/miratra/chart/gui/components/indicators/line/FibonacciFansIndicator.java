package com.miratra.chart.gui.components.indicators.line;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.tools.AbstractRootLineIndicatorTool;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.DynamicIcon;
import com.miratra.chart.gui.core.primitives.AbstractCLine;
import com.miratra.chart.gui.core.primitives.CLine;
import com.miratra.gui.utils.GraphicsAdapter;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;

import org.w3c.dom.Element;

public class FibonacciFansIndicator
	extends AbstractLinealRegressionLineIndicator
{

	public static final String OBJECT_ID = "Indicator.FibonacciFans";

	public static void register()
	{
		ChartController.getInstance().addChartObject(
				FibonacciFansIndicatorTool.class);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////

	private static final double[] fibonacciLevels = new double[] {
			38.2, 50, 61.8
	};

	// ////////////////////////////////////////////////////////////////////////////////////////////////

	private static final int SNAP_TO_EXTREMES = 0;
	private static final int SNAP_TO_POINTS = 1;

	/**
	 * Cycled through 0, 1 and 2 by the snap icon; the value 2 has no constant and makes
	 * recalculate use rStartValue and rEndValue as they are.
	 */
	int snapMode = SNAP_TO_EXTREMES;

	boolean isDirect = true;

	// snap to points - points of origin line
	// snap to extremes - max and min of the snap values at both ends

	public FibonacciFansIndicator(ChartComponent chartComponent,
			ChartMultiPaintObject paintObject)
		throws UnsupportedPaintObjectException
	{
		// The fan loop in recalculate expects each sub-line from 1 to getLinesCount()-1 to have a
		// matching entry in fibonacciLevels.
		super(chartComponent, paintObject, null, 4);

		this.dynamicIcon = ChartIconFactory.getDynamicIcon(
				DynamicIcon.ReferenceIcon.class, "FibonacciFans.png");

		color = DEFAULT_COLOR;

		setBoundLess(2);
	}

	/**
	 * Does nothing while inactive or before a data cache is set. The cache is read into a local so
	 * that the null check and the later lock use the same object.
	 */
	protected void recalculate(long lastUpdateTime)
	{
		ChartDataCache dataCache = this.dataCache;
		if (!isActive() || dataCache == null)
		{
			return;
		}
		CLine ownerLine = (CLine) getLine(0);
		if (snapMode == SNAP_TO_EXTREMES)
		{
			ChartTrendObject trendObject = getTrendObject();
			// Holding the cache's lock keeps the index lookups and value reads for both ends
			// consistent with each other.
			synchronized (dataCache)
			{
				if (!dataCache.isEmpty())
				{
					// The end may have been placed before the start, so the earlier time is always
					// treated as the start.
					long minimum = Math.min(startDateTime, endDateTime);
					long maximum = Math.max(startDateTime, endDateTime);

					// normalize indicator min and max
					int index = Math.max(0, dataCache
							.getExistingIndex(minimum - 1));
					// getExistingIndex is asked for one millisecond before the time, and a
					// negative result is clamped to the first bar; the owner line's time is moved
					// to that bar's middle.
					rStartValue = dataCache.getValue(index);
					ChartPoint[] startValues = trendObject.getSnapValues(index);
					ownerLine.setStartDateTime(dataCache
							.getMiddleDateTime(index));

					index = Math.max(0, dataCache.getExistingIndex(maximum - 1));
					rEndValue = dataCache.getValue(index);
					ChartPoint[] endValues = trendObject.getSnapValues(index);
					ownerLine.setEndDateTime(dataCache.getMiddleDateTime(index));

					// find current boundaries
					double startMax = getMaxSnap(rStartValue, startValues);
					double startMin = getMinSnap(rStartValue, startValues);

					double endMax = getMaxSnap(rEndValue, endValues);
					double endMin = getMinSnap(rEndValue, endValues);

					// compare the two vectors and take the one with the larger span
					if (Math.abs(startMax - endMin) > Math
							.abs(endMax - startMin))
					{
						// Example: start snaps span 10 to 12 and end snaps span 20 to 25; |12-20|
						// = 8 is not greater than |25-10| = 15, so the else branch runs and the
						// line rises from 10 to 25. When the first span is larger, the line falls
						// from startMax to endMin.
						rStartValue = startMax;
						rEndValue = endMin;
					}
					else
					{
						rStartValue = startMin;
						rEndValue = endMax;
					}

					ownerLine.setEndValue(rEndValue);
					ownerLine.setStartValue(rStartValue);
				}
			}
		}
		else if (snapMode == SNAP_TO_POINTS)
		{
			// Both the value and the time of each end are replaced by the snap point found for the
			// stored value at the current end time.
			ChartPoint startPoint = getSnapPoint(rStartValue, ownerLine
					.getStartDateTime());
			ownerLine.setStartValue(startPoint.getValue());
			ownerLine.setStartDateTime(startPoint.getDateTime());

			ChartPoint endPoint = getSnapPoint(rEndValue, ownerLine.getEndDateTime());
			ownerLine.setEndValue(endPoint.getValue());
			ownerLine.setEndDateTime(endPoint.getDateTime());
		}
		else
		{
			// Mode 2: the stored values are used unchanged, and the times are left as they are.
			ownerLine.setStartValue(rStartValue);
			ownerLine.setEndValue(rEndValue);
		}

        // Example: with start 100, end 200 and level 38.2, the fan end is 200 - 100*0.382 = 161.8;
        // level 50 gives 150 and level 61.8 gives 138.2.
        for(int i=1; i < getLinesCount(); i++) {
            CLine line = (CLine) getLine(i);
            line.setEndDateTime(ownerLine.getEndDateTime());
            line.setStartDateTime(ownerLine.getStartDateTime());
            line.setStartValue(ownerLine.getStartValue());
            line.setEndValue(ownerLine.getEndValue() - (ownerLine.getEndValue() - ownerLine.getStartValue())*fibonacciLevels[i-1]*0.01);
        }
	}

    /**
     * Computes an extension (_x1,_y1)-(_x2,_y2) running from x = 0 to x = zeroPosition. Only the
     * segment between the two points is drawn here; the extension is drawn only when selected.
     * Sub-index 3 in the id tags the line body for hit tests.
     */
    protected void paintLine(int subLineIndex, ChartComponent chartComponent, GraphicsAdapter graphics,
                             ChartScheme chartColor, long startIndex, long endIndex, int zeroPosition, int maxValueHeight)
    {
        AbstractCLine line = getLine(subLineIndex);

        double x1 = convertDateTimeToScreenDouble(line.getStartDateTime());
        double x2 = convertDateTimeToScreenDouble(line.getEndDateTime());
        double y1 = convertValueToScreenDouble(line.getStartValue());
        double y2 = convertValueToScreenDouble(line.getEndValue());

        double _x1 = 0;
        double _x2 = zeroPosition;
        double _y1;
        double _y2;

        // extend the line across the visible area and clip its end vertically
        if (x2 == x1)
        {
            // Both points coincide on screen, so the extension becomes a horizontal line at that y
            // across the area.
            if (y2 == y1)
            {
                _y2 = y2;
                _y1 = y2;
                _x1 = 0;
                _x2 = zeroPosition;
            }
            else
            {
                // A vertical line: the extension spans the full height at that x.
                _x2 = x2;
                _x1 = x2;
                _y1 = 0;
                _y2 = maxValueHeight;
            }
        }
        else
        {
            // Extrapolates the line to x = zeroPosition and x = 0. Example: (10,100) to (20,80)
            // with zeroPosition 110 gives _y2 = 100 + (-20)*100/10 = -100.
            _y2 = y1 + (y2 - y1) * (_x2 - x1) / (x2 - x1);
            _y1 = y1 + (y2 - y1) * (_x1 - x1) / (x2 - x1);

            // A right end outside 0..maxValueHeight is clamped to that edge, and _x2 moves to
            // where the line meets it. In the example above, _y2 becomes 0 and _x2 = 10 +
            // 10*(0-100)/(-20) = 60.
            if (_y2 < 0 || _y2 > maxValueHeight)
            {
                _y2 = _y2 < 0 ? 0 : maxValueHeight;
                _x2 = x1 + (x2 - x1) * (_y2 - y1) / (y2 - y1);
            }
        }

        // draw line
        graphics.drawLine((int) x1, (int) y1, (int) x2, (int) y2).setId(
                getID(subLineIndex, 3));

        if (isSelected())
        {
            paintLineSelection(subLineIndex, chartComponent, graphics,
                    chartColor, startIndex, endIndex, zeroPosition,
                    maxValueHeight, x1, y1, x2, y2, _x1, _y1, _x2, _y2);

            if (subLineIndex == 1)
            {
                graphics.paintIcon(SNAP_ICONS[snapMode], (int) x1,
                        (int) y1 + 4).setId(
                        createID(2));
            }
        }
    }

	/**
	 * Screen y of the previously painted sub-line's extension end, kept between calls so that a
	 * label within one text height of the one before is skipped.
	 */
	int lastY;

	protected void paintLineSelection(int subLineIndex,
			ChartComponent chartComponent, GraphicsAdapter graphics,
			ChartScheme chartColor, long startIndex, long endIndex,
			int zeroPosition, int maxValueHeight, double x1, double y1,
			double x2, double y2, double _x1, double _y1, double _x2, double _y2)
	{
		Graphics2D g2d = graphics.getGraphics();
		// The current stroke is saved so the dashed stroke used for the extension does not stay
		// set; the finally block restores it even if drawing throws.
		Stroke s = g2d.getStroke();

		try
		{
			g2d.setStroke(ChartDrawTools.getBreakedSmallStroke());
			graphics.drawLine((int) x2, (int) y2, (int) _x2, (int) _y2).setId(
					getID(subLineIndex, 3));

			if (subLineIndex > 0 && isSelected() && (Math.abs(lastY-_y2) > ChartDrawTools.calculateHeight(g2d.getFontMetrics())))

			{
				String string = ChartDrawTools
						.doubleToString(fibonacciLevels[subLineIndex - 1])
						+ "%";

				int textWidth = ChartDrawTools.calculateWidth(string, g2d
						.getFontMetrics());
				int textHeight = ChartDrawTools.calculateHeight(g2d
						.getFontMetrics());

				// The label is right-aligned at the extension's end and drawn only if its width
				// fits between x2 and zeroPosition.
				if (zeroPosition-textWidth > x2)
				{
					// Near the top, the label moves further left by one text height, and its
					// baseline is kept at or below textHeight-3 so that it stays inside the area.
					if (_y2 < textHeight-3)
					{
						textWidth += textHeight;
					}
					g2d.drawString(string, (int) (_x2) - textWidth,
							Math.max(textHeight-3, (int) _y2));
				}
			}
			// Updated for every sub-line, whether or not it got a label.
			lastY = (int) _y2;

			// The owner line gets the solid stroke back before its start and end handles are drawn
			// with sub-indices 1 and 2.
			if (subLineIndex == 0)
			{
				graphics.getGraphics().setStroke(s);
				paintLinePoint(graphics, chartColor, (int) x1, (int) y1).setId(
						getID(subLineIndex, 1));

				paintLinePoint(graphics, chartColor, (int) x2, (int) y2).setId(
						getID(subLineIndex, 2));
			}
		}
		finally
		{
			graphics.getGraphics().setStroke(s);
		}
	}

	public String getTooltipAt(ChartComponent chartComponent, int x, int y)
	{
		// Over the snap icon, the tooltip names the current mode, looked up under "Snap." followed
		// by the mode number.
		if (extractID(graphicsAdapter.getId(x, y)) == 2)
		{
			return NLS.getNLS(getObjectId("Snap." + snapMode));
		}
		return super.getTooltipAt(chartComponent, x, y);
	}

	/**
	 * Missing attributes keep the current values as defaults. As in writeAdditionalData, the
	 * stored points are read only outside extremes mode, because in that mode recalculate derives
	 * rStartValue and rEndValue from the data cache.
	 */
	public void readAdditionalData(Element element, int version)
	{
		super.readAdditionalData(element, version);
		snapMode = DomHelper.getAttribute(element, "Snap", snapMode);
		if (snapMode != SNAP_TO_EXTREMES)
		{
			rStartDateTime = DomHelper.getAttribute(element, "Start.Time", rStartDateTime);
			rEndDateTime = DomHelper.getAttribute(element, "End.Time", rEndDateTime);
			rStartValue = DomHelper.getAttribute(element, "Start.Value", rStartValue);
			rEndValue = DomHelper.getAttribute(element, "End.Value", rEndValue);
		}
	}

	public void writeAdditionalData(Element element, int version)
	{
		super.writeAdditionalData(element, version);
		DomHelper.setAttribute(element, "Snap", snapMode);
		if (snapMode != SNAP_TO_EXTREMES)
		{
			DomHelper.setAttribute(element, "Start.Time", rStartDateTime);
			DomHelper.setAttribute(element, "End.Time", rEndDateTime);
			DomHelper.setAttribute(element, "Start.Value", rStartValue);
			DomHelper.setAttribute(element, "End.Value", rEndValue);
		}
	}

	protected MouseHook createMouseHook()
	{
		return new FibonacciFansIndicatorHook();
	}

	protected class FibonacciFansIndicatorHook
		extends LinealRegressionLineIndicatorHook
	{
		protected FibonacciFansIndicatorHook()
		{
		}

		/**
		 * With no drag in progress, a click on the snap icon is swallowed so that the base hook
		 * does not start moving the line; the mode changes in checkReleased.
		 */
		protected void checkClicked(MouseEvent mouseEvent)
		{
			// clicks on the snap icon are consumed; the snap mode flips on release
			if (hookState != -1)
			{
				super.checkClicked(mouseEvent);
			}
			else
			{
				int id = graphicsAdapter.getId(mouseEvent.getX(), mouseEvent
						.getY());
				int subIndex = AbstractLineIndicator.extractID(id);
				if (subIndex == 2)
				{
					mouseEvent.consume();
				}
				else
				{
					super.checkClicked(mouseEvent);
				}
			}
		}

		protected void checkReleased(MouseEvent mouseEvent)
		{
			int id = graphicsAdapter.getId(mouseEvent.getX(), mouseEvent
					.getY());

			int subIndex = AbstractLineIndicator.extractID(id);
			if (subIndex == 2)
			{
				// Cycles 0 to 1 to 2 and back to 0; adapt and a repaint apply the new mode, and
				// the base release handling is skipped.
				snapMode = (snapMode + 1) % 3;
				adapt();
				chartComponent.update(true);
				mouseEvent.consume();
			}
			else
			{
				super.checkReleased(mouseEvent);
			}

		}
	}

	/**
	 * Toolbar entry that creates a fan on the chosen trend object; register() adds it to the
	 * controller.
	 */
	public static class FibonacciFansIndicatorTool
		extends AbstractRootLineIndicatorTool
	{

		public FibonacciFansIndicatorTool(ChartTool chartTool)
		{
			super(chartTool, "FibonacciFans.png", chartTool.getToolbar());
		}

		protected AbstractLineIndicator createIndicator(
				ChartComponent chartComponent, ChartTrendObject trendObject)
			throws UnsupportedPaintObjectException
		{
			return new FibonacciFansIndicator(chartComponent, trendObject);
		}

	}
}
