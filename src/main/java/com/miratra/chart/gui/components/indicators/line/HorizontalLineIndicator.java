/*
 * Adds a single horizontal line to a chart. It is created either from the toolbar with the default
 * color and icon, or directly with an id, a color and a fixed value. Positioning and dragging come
 * from the superclass. The tool only arranges for a new line to start out grabbed.
 */
package com.miratra.chart.gui.components.indicators.line;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.tools.AbstractLineIndicatorTool;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.DynamicIcon;
import com.miratra.chart.gui.core.ProxyMouseHook;

import java.awt.Color;

/**
 * Simple horizontal line indicator
 * 
 */
public class HorizontalLineIndicator
	extends AbstractHorizontalMovedIndicator
{

	public static final String OBJECT_ID = "Indicator.HorizontalLineIndicator";

	public static void register()
	{
		ChartController.getInstance().addChartObject(HorizontalLineIndicatorTool.class);
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////

	public HorizontalLineIndicator(ChartComponent chartComponent,
		ChartMultiPaintObject paintObject, String id, Color color, double value)
		throws UnsupportedPaintObjectException
	{
		super(chartComponent, paintObject, id, 1);
		this.color = color;
		setValue(0, value, false);
	}

	public HorizontalLineIndicator(ChartComponent chartComponent,
		ChartMultiPaintObject paintObject)
		throws UnsupportedPaintObjectException
	{
		// Used by the toolbar tool; unlike the other constructor, it sets the default color and
		// the toolbar icon.
		super(chartComponent, paintObject, null, 1);

		color = DEFAULT_COLOR;
		dynamicIcon = ChartIconFactory.getDynamicIcon(DynamicIcon.ReferenceIcon.class, "HorizontalLineIndicator.png");
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////

	public static class HorizontalLineIndicatorTool
		extends AbstractLineIndicatorTool
	{

		public HorizontalLineIndicatorTool(ChartTool chartTool)
		{
			super(chartTool, "HorizontalLineIndicator.png", chartTool
					.getToolbar());
		}

		protected AbstractLineIndicator createIndicator(
				ChartComponent chartComponent, ChartTrendObject trendObject)
			throws UnsupportedPaintObjectException
		{
			return new HorizontalLineIndicator(chartComponent, trendObject);
		}

		protected void setInitialState(AbstractLineIndicator indicator)
		{
			((ProxyMouseHook)indicator.getMouseHook()).setHookState(AbstractLineIndicator.getID(0, 3));
		}
	}

}
