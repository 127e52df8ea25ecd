/*
 * Paints OHLC bars: each tick is a vertical high-low stroke with an open tick to the left and a
 * close tick to the right, in the scheme's up or down color. getInstance returns one shared
 * instance whatever arguments it gets. The loop holds the data cache's monitor, and widths are
 * recomputed only when tick duration changes or an intraday tick runs past the cache's end.
 */
package com.miratra.chart.gui.components.renderers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.gui.utils.GraphicsAdapter;

import java.awt.Graphics2D;

public class BalkenTicksTrendRenderer extends AbstractMultiTickTrendRenderer {

	public final static String OBJECT_ID = "Renderer.Balken";
	private static BalkenTicksTrendRenderer instance = new BalkenTicksTrendRenderer();

	public static ChartTrendRenderer getInstance(ChartTrendObject trend, int periodID) {
		return instance;
	}

	@Override
	public void paint(Trend trend, ChartComponent iChart, Graphics2D g, ChartScheme chartScheme, boolean selected, long fromDateTime, long toDateTime, boolean replay) {
		ChartTickCache dataCache = (ChartTickCache) trend.getDataCache();
		// Starting one entry early still draws a bar that crosses the left edge.
		int index = Math.max(0, dataCache.getFirstIndex(fromDateTime) - 1);
		GraphicsAdapter ga = trend.getGraphicsAdapter();
		int smallWidth = 0;
		int width = Integer.MIN_VALUE;
		int middle = 0;
		double refValue = trend.getReferenceValue();
		g.setColor(selected ? trend.getColor().darker() : trend.getColor());
		ChartScaleConvertor scaleConverter = trend.getScaleConverter();
		synchronized (dataCache) {
			long endDateTime = dataCache.getEndDateTime();
			// Long.MAX_VALUE makes the first difference exceed 1000, so the widths are always set
			// on the first tick.
			long lastLength = Long.MAX_VALUE;
			for (; index < dataCache.size(); index++) {
				ChartDataHistoricTick item = dataCache.get(index);
				long startDateTime = item.getStartDateTime();
				long tickEndDateTime = dataCache.getEndDateTime(index);
				long length = tickEndDateTime - startDateTime;
				double startX = trend.convertDateTimeToScreenDouble(item.getStartDateTime());
				double endX = trend.convertDateTimeToScreenDouble(item.getEndDateTime());
				int lowY = calculateYValue(item.getLowPrice(), refValue, scaleConverter);
				int highY = calculateYValue(item.getHighPrice(), refValue, scaleConverter);
				int x = (int) (startX + endX) >> 1;
				if (Math.abs(length - lastLength) > 1000 || tickEndDateTime > endDateTime && iChart.isIntraday()) {
					if (tickEndDateTime > endDateTime && iChart.isIntraday()) {
						// A still-running intraday tick is cut at the cache's end time.
						endX = trend.convertDateTimeToScreenDouble(endDateTime);
						x = ((int) (startX + endX)) >> 1;
					}
					lastLength = length;
					// Half the slot is spacing, at least 2 pixels. A 20-pixel slot gives gap 10,
					// width 10 and smallWidth 3|1 = 3. A 3-pixel slot gives width 1, smallWidth 1
					// and middle 1.
					int gap = (int) ((endX - startX) / 2.);
					if (gap < 2)
						gap = 2;
					width = (int) (endX - startX) - gap;
					if (width < 2) {
						if (endX - startX > 0.8) {
							middle = 1;
						}
						smallWidth = 1;
						width = 1;
					} else {
						int w = width / 3;
						if (w > 3) {
							smallWidth = 3;
						} else {
							smallWidth = w | 1;
						}
					}
				}
				g.setColor(chartScheme.getUpDownColor(item.getOpenPrice() <= item.getClosePrice(), selected));
				ga.fillRect(x - (smallWidth >> 1), highY, smallWidth, lowY - highY);
				int openY = calculateYValue(item.getOpenPrice(), refValue, scaleConverter);
				int closeY = calculateYValue(item.getClosePrice(), refValue, scaleConverter);
				// The open tick reaches from half the bar width left of x to the stroke's right
				// edge. The close tick runs from the stroke's left edge to the right.
				ga.fillRect(x - (width >> 1) - middle, openY - (smallWidth >> 1), smallWidth - (smallWidth >> 1) + (width >> 1) + middle, smallWidth);
				ga.fillRect(x - (smallWidth >> 1), closeY - (smallWidth >> 1), width - (width - smallWidth >> 1) + middle, smallWidth);
				// The first tick starting after toDateTime is still painted before the loop stops.
				if (startDateTime > toDateTime) {
					break;
				}
			}
		}
	}
}
