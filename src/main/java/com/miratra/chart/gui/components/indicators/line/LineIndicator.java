/*
 * Draws one freely placed straight line and lets the user drag either end or the whole line. check
 * runs on press and at the start of each drag and stores the grabbed id in hookState.
 * mouseDraggedImpl then moves the start point, the end point or the whole line according to that
 * id's sub-index, and it adapts and scrolls or repaints. Releasing stops auto-scrolling, finishes
 * the adaptation and repaints.
 */
package com.miratra.chart.gui.components.indicators.line;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.tools.AbstractLineIndicatorTool;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.DynamicIcon;
import com.miratra.chart.gui.core.ProxyMouseHook;
import com.miratra.chart.gui.core.primitives.CLine;

import java.awt.event.MouseEvent;

public class LineIndicator
	extends AbstractInvariantedUserMultiLineIndicator
{

	public static final String OBJECT_ID = "Indicator.LineIndicator";

	public static void register()
	{
		ChartController.getInstance().addChartObject(
				LineIndicatorTool.class);
	}

	// ////////////////////////////////////////////////////////////

	public LineIndicator(ChartComponent chartComponent,
			ChartMultiPaintObject paintObject)
		throws UnsupportedPaintObjectException
	{
		this(chartComponent, paintObject, null);
		// Only the public constructor sets the toolbar icon; subclasses going through the
		// protected one get none.
		this.dynamicIcon = ChartIconFactory.getDynamicIcon(
				DynamicIcon.ReferenceIcon.class, "LineIndicator.png");
	}

	protected LineIndicator(ChartComponent chartComponent,
			ChartMultiPaintObject paintObject, String id)
		throws UnsupportedPaintObjectException
	{
		super(chartComponent, paintObject, id, 1);
		setActivityType(1);

		color = DEFAULT_COLOR;
	}

	protected MouseHook createMouseHook()
	{
		return new LineIndicatorHook();
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected class LineIndicatorHook
		extends ProxyMouseHook
	{

		/**
		 * Offsets from the grab point to each end, in scale-value and index space. check sets them
		 * for a whole-line move so that the line keeps its position relative to the mouse.
		 */
		double startValueDelta, endValueDelta, yPos;

		long startDateTimeDelta, endDateTimeDelta, xPos;

		@Override
		public void mouseDragged(MouseEvent mouseEvent)
		{
			// check runs first, so a drag without a recorded press still picks a target.
			check(mouseEvent);
			mouseDraggedImpl(mouseEvent);
		}

		protected void mouseDraggedImpl(MouseEvent mouseEvent)
		{
			// The result goes to scrollToDateTime after each move; the chart is updated directly
			// only when that call returns false.
			long millisecond = getChartTool().getAutoScroller().process(mouseEvent);

			CLine line = (CLine) getLine(0);
			switch (AbstractLineIndicator.getSubIndex(hookState))
			{
				case 1:
				{
					line.setStartValue(convertScreenToValue(mouseEvent
							.getY()));
					line.setStartDateTime(
							convertScreenToDateTime(mouseEvent.getX()));

					// When check() on the line returns true, the hook state switches to the end
					// point of the same line, so further drag events move that end instead.
					if (line.check())
					{
						setHookState(AbstractLineIndicator.getID(
								AbstractLineIndicator.getIndex(hookState),
								2));
					}
					adapt();
					if (!chartComponent.scrollToDateTime(millisecond))
					{
						chartComponent.update(true);
					}
					break;
				}
				case 2:
				{
					line.setEndValue(convertScreenToValue(mouseEvent
							.getY()));
					line.setEndDateTime(
							convertScreenToDateTime(mouseEvent.getX()));

					// The mirror of the start-point case: a true check() switches the hook state
					// to the start point of the same line.
					if (line.check())
					{
						setHookState(AbstractLineIndicator.getID(
								AbstractLineIndicator.getIndex(hookState),
								1));
					}
					adapt();
					if (!chartComponent.scrollToDateTime(millisecond))
					{
						chartComponent.update(true);
					}
					break;
				}
				case 3:
				{
					// Example: grabbed at index 50 with the start at 40 and the end at 60, the
					// deltas are 10 and -10; with the mouse at 55, the start goes to 45 and the
					// end to 65. Values shift the same way in scale-value space.
					long lIndex = chartComponent.convertScreenToIndex(mouseEvent.getX());
					double lAbove = chartComponent.convertScreenToScaleValue(mouseEvent.getY());

					line.setStartValue(convertScaleValueToValue(lAbove
							- startValueDelta));
					line.setEndValue(convertScaleValueToValue(lAbove - endValueDelta));

					line.setStartDateTime(
							chartComponent.convertIndexToDateTime(lIndex - startDateTimeDelta));
					line.setEndDateTime(
							chartComponent.convertIndexToDateTime(lIndex - endDateTimeDelta));

					adapt();
					if (!chartComponent.scrollToDateTime(millisecond))
					{
						chartComponent.update(true);
					}
					break;
				}
				default:
				{
					// Nothing grabbed: the hit test is retried and the base hook handles the drag.
					check(mouseEvent);
					super.mouseDragged(mouseEvent);
					break;
				}
			}
		}

		public void mousePressed(MouseEvent mouseEvent)
		{
			// The base press handling runs before the hit test.
			super.mousePressed(mouseEvent);
			check(mouseEvent);
		}

		public void mouseReleased(MouseEvent mouseEvent)
		{
			// Auto-scrolling stops and the adaptation is finished before the base release handling
			// runs; after it, the chart is repainted once more.
			getChartTool().getAutoScroller().stopScroll();
			finishAdapt();

			super.mouseReleased(mouseEvent);
			chartComponent.update(false);
		}

		/**
		 * Does nothing once hookState differs from -1, so the first hit test decides the target.
		 * Sub-indices 1 and 2 are endpoints and 3 is the body; anything else sets hookState to 0,
		 * which mouseDraggedImpl routes to its default branch.
		 */
		protected void check(MouseEvent mouseEvent)
		{
			if (hookState != -1)
			{
				// already moved
				return;
			}
			int id = graphicsAdapter.getId(mouseEvent.getX(), mouseEvent
					.getY());

			int index = AbstractLineIndicator.getIndex(id);
			int subIndex = AbstractLineIndicator.getSubIndex(id);

			if (subIndex == 2
					|| subIndex == 1)
			{
				hookState = id;
				return;
			}

			if (subIndex == 3)
			{
				// Offsets are taken in index and scale-value space, the same spaces that the
				// whole-line drag converts back from.
				CLine line = (CLine) getLine(index);
				this.xPos = chartComponent.convertScreenToIndex(mouseEvent.getX());
				this.yPos = chartComponent.convertScreenToScaleValue(
						mouseEvent.getY());

				this.startDateTimeDelta = xPos
						- chartComponent.convertDateTimeToIndex(
								line.getStartDateTime());
				this.endDateTimeDelta = xPos
						- chartComponent.convertDateTimeToIndex(
								line.getEndDateTime());

				this.startValueDelta = yPos
						- convertValueToScaleValue(line.getStartValue());
				this.endValueDelta = yPos
						- convertValueToScaleValue(line.getEndValue());

				hookState = id;
				return;
			}

			hookState = 0;
		}

	}

	// //////////////////////////////////////////////////////////////////////////////////////////////

	protected static class LineIndicatorTool
			extends AbstractLineIndicatorTool
	{
		public LineIndicatorTool(ChartTool chartTool)
		{
			super(chartTool, "LineIndicator.png", chartTool
					.getToolbar());
		}

		protected AbstractLineIndicator createIndicator(
				ChartComponent chartComponent, ChartTrendObject trendObject)
			throws UnsupportedPaintObjectException
		{
			return new LineIndicator(chartComponent, trendObject);
		}

	}

}
