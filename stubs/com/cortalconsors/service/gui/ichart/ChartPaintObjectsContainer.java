// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

import java.util.List;

/**
 * A component that shows paint objects of a chart component.
 */
public interface ChartPaintObjectsContainer {
	/** The paint object at the point, or null. */
	ChartPaintObject getPaintObjectAt(int x, int y);

	/** The selected paint objects. */
	List getSelection();

	ChartComponent getChartComponent();
}
