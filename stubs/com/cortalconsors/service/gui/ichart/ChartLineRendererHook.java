// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

import java.awt.Graphics2D;

/**
 * Implemented by a trend object that draws its own line. The renderer hands over the screen points
 * (points[0] x, points[1] y, count of them used); a true result means the line is drawn.
 */
public interface ChartLineRendererHook {

	public boolean paint(ChartPaintObject object, ChartComponent chartComponent, Graphics2D g, ChartScheme scheme, boolean highlighted,
			long fromDateTime, long toDateTime, int[][] points, int count, boolean extended);

	public boolean paintExtended(ChartPaintObject object, ChartComponent chartComponent, Graphics2D g, ChartScheme scheme, boolean highlighted,
			long fromDateTime, long toDateTime, int[][] points, int count, boolean extended);
}
