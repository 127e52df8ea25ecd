package com.miratra.chart.gui.components.renderers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.gui.utils.GraphicsAdapter;

import java.awt.Graphics2D;

/**
 *	Renderer trend object. Allows to draw trend as a set of horizontal lines.
 *	The type of painting: 4.
 *	
 */
public class HorizontalLinesTrendRenderer extends LayersTrendRenderer {

	/**	identifier of renderer*/
	public static final String OBJECT_ID = "Renderer.HorizontalLines";
	/** type of renderer*/
	public static final int DRAW_TYPE = 4;
	/** instance of renderer*/
	private static LayersTrendRenderer INSTANCE = new HorizontalLinesTrendRenderer();
	
	
	/**
	 *	Returns instance of {@link HorizontalLinesTrendRenderer}.
	 *	@param trendObject a trend object.
	 *	@param drawtype the type of drawed object.
	 *	@return instance of {@link HorizontalLinesTrendRenderer}.
	 */
	public static ChartTrendRenderer getInstance(ChartTrendObject trendObject, int drawtype) {
		// Always the one shared instance; both arguments are ignored.
		return INSTANCE;
	}
	
	
	
	
	/**
	 *	Draws the trend object.
	 *	
	 *	@param trendObject a trend object to paint in the chart.
	 *	@param cache a cache of input data of the trend object.
	 *	@param chart an object {@link ChartComponent} to paint.
	 *	@param g an object to draw a shape in.
	 *	@param scheme a chart theme (color scheme). 
	 *	@param isHighlighted true - the variable will be draw by a mouse cursor.
	 *	@param startDateTime a time (date) an initial time of the drawed area.
	 *	@param endDateTime a time (date) an end time of the drawed area.
	 *	@param isExtended whether extended painting is enabled.
	 */
	@Override
	public void paint(ChartTrendObject trendObject, ChartDataCache cache, ChartComponent chart, Graphics2D g, 
		ChartScheme scheme, boolean isHighlighted, long startDateTime, long endDateTime, boolean isExtended) {

		int index = cache.getFirstIndex(startDateTime);
		// One element before the first visible one, clamped to 0, so a line entering from the left
		// edge is drawn.
		index = Math.max(0, index - 1);

		// Row 0 holds x, row 1 holds y. The capacity is two points per element plus four spare,
		// e.g. size 10 from index 3 gives 22.
		int points[][] = new int[2][(cache.size() - index + 4) << 1];
		
		int count = calculateLayerLine(trendObject, cache, chart, points, index, trendObject.getReferenceValue(), startDateTime, endDateTime, 1);

		// Extended painting comes first so the lines are drawn over it.
		extendedPainting(trendObject, chart, g, scheme, isHighlighted, startDateTime, endDateTime, points, count, isExtended);

		final GraphicsAdapter gAdapter = trendObject.getGraphicsAdapter();
		g.setColor(trendObject.getColor());

		if (count > 0) {
			// Points are taken in pairs from index 2; each pair is one horizontal segment, and i +
			// 1 stays below count.
			for (int i = 2; i < count - 1; i += 2) {
				gAdapter.drawLine(points[0][i], points[1][i], points[0][i + 1], points[1][i + 1]);
				
				if (isHighlighted) {
					// Highlighting thickens the segment by repeating it 1 px lower.
					ChartDrawTools.drawLine(g, points[0][i], points[1][i] + 1, points[0][i + 1], points[1][i + 1] + 1);
				}
			}
			
			// Marks the last point with a pixel and a small square centered on it.
			gAdapter.fillRect(points[0][count - 1], points[1][count - 1], 1, 1);
			gAdapter.drawRect(points[0][count - 1] - 2, points[1][count - 1] - 2, 4, 4);
		}
	}
}
