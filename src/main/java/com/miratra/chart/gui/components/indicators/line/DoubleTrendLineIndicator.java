/*
 * Defines a chart indicator drawn as a double trend line, plus the toolbar tool that creates it.
 * register() adds the tool class to the shared ChartController, and the tool's createIndicator
 * builds a new indicator for a chart component and trend object. The constructor hands the trend
 * object to the base class as the multi-paint object with a null third argument, loads its dynamic
 * icon and sets bound-less flag 3.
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

public /*non-final*/ class DoubleTrendLineIndicator extends DoubleLineIndicator {
	public static final String OBJECT_ID = "Indicator.DoubleTrendLineIndicator";

	public static void register() {
		ChartController.getInstance().addChartObject(DoubleTrendLineIndicatorTool.class);
	}

	public DoubleTrendLineIndicator(final ChartComponent aChartComponent, final ChartMultiPaintObject aMultiPaintObject) throws UnsupportedPaintObjectException {
		super(aChartComponent, aMultiPaintObject, null);
		dynamicIcon = ChartIconFactory.getDynamicIcon(DynamicIcon.ReferenceIcon.class, "DoubleTrendLineIndicator.png");
		// Flag 3 is the one FibonacciArcsIndicator.paintLineSelection tests with isBoundLess(3)
		// before drawing a dashed extension with part id 3.
		setBoundLess(3);
	}

	public static class DoubleTrendLineIndicatorTool extends AbstractLineIndicatorTool {
		public DoubleTrendLineIndicatorTool(final ChartTool aChartTool) throws UnsupportedPaintObjectException {
			super(aChartTool, "DoubleTrendLineIndicator.png", aChartTool.getToolbar());
		}

		protected AbstractLineIndicator createIndicator(final ChartComponent aChartComponent, final ChartTrendObject aTrendObject) throws UnsupportedPaintObjectException {
			return new DoubleTrendLineIndicator(aChartComponent, aTrendObject);
		}
	}
}
