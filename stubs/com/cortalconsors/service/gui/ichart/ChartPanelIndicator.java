// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

import java.awt.Graphics2D;

/**
 * An indicator of the whole chart tool that reserves its info area on a chart component before
 * the component's lines are painted.
 */
public interface ChartPanelIndicator {
	void checkInfoArea(ChartComponent chartComponent, Graphics2D g, ChartScheme scheme, long startDateTime, long endDateTime, int width,
			int height);
}
