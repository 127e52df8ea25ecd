// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

import java.awt.Graphics2D;

/**
 * Draws a trend object (or one of its caches) as a chart type: line, candles, bars, Renko...
 * The paint methods draw the elements between two date-times; highlighted asks for a thicker line.
 */
public interface ChartTrendRenderer extends ChartObject, Configurator, ChartConfigurationInterface {

	public String getObjectId();

	public boolean isActive();

	/** Called when a trend object starts using this renderer. */
	public void register(ChartTrendObject object);

	/** Called when a trend object stops using this renderer. */
	public void unregister(ChartTrendObject object);

	/** Paints the trend object's own data cache. */
	public void paint(ChartTrendObject trend, ChartComponent chartComponent, Graphics2D g, ChartScheme scheme, boolean highlighted,
			long fromDateTime, long toDateTime, boolean extended);

	public void paint(ChartTrendObject trend, ChartDataCache cache, ChartComponent chartComponent, Graphics2D g, ChartScheme scheme,
			boolean highlighted, long fromDateTime, long toDateTime, boolean extended);

	/** Paints several caches of one trend object together (bands, layers). */
	public void paint(ChartTrendObject trend, ChartDataCache[] caches, ChartComponent chartComponent, Graphics2D g, ChartScheme scheme,
			boolean highlighted, long fromDateTime, long toDateTime, boolean extended);

	public void paintVertcalScale(ChartTrendObject trend, ChartComponent chartComponent, ChartScaleConvertor convertor, Graphics2D g,
			ChartScheme scheme, int width, int height);

	/** Paints the value at the given date-time on the vertical scale. */
	public void paintIndicatorVertcalScale(ChartTrendObject trend, ChartComponent chartComponent, ChartScaleConvertor convertor, Graphics2D g,
			ChartScheme scheme, long dateTime, int width, int height);

	/**
	 * Widens extremums (minimum, maximum) to the values drawn between the two date-times and
	 * returns the reference value of the range.
	 */
	public double correctRangeExtrems(ChartTrendObject trend, ChartDataCache cache, ChartComponent chartComponent, long fromDateTime,
			long toDateTime, double[] extremums);

	/** The drawn points of the cache elements from fromIndex (inclusive) to toIndex (exclusive), per line. */
	public ChartPoint[][] getLineData(ChartDataCache cache, int fromIndex, int toIndex);

	/** The points of the element at index that the mouse may snap to. */
	public ChartPoint[] getSnapValues(ChartDataCache cache, int index);
}
