/*
 * Paints candlesticks: a wick from low to high and a body from open to close, in up or down
 * colors, with a blended outline when the body is wide enough. getInstance always returns one
 * shared instance. Under the data cache's monitor, it walks from one tick before fromDateTime to
 * the first tick starting after toDateTime. Widths are recomputed only when tick duration changes
 * or an intraday tick passes the cache's end. One-pixel candles that share a screen column are
 * folded together.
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
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.Scheme;
import com.miratra.gui.utils.GraphicsAdapter;

import java.awt.Color;
import java.awt.Graphics2D;

public class CandlesTicksTrendRenderer extends AbstractMultiTickTrendRenderer {

	public final static String OBJECT_ID = "Renderer.Candelsticks";
	private static CandlesTicksTrendRenderer instance = new CandlesTicksTrendRenderer();

	public static ChartTrendRenderer getInstance(ChartTrendObject trend, int periodID) {
		return instance;
	}

	@Override
	public void paint(Trend trend, ChartComponent iChart, Graphics2D g, ChartScheme chartScheme, boolean selected, long fromDateTime, long toDateTime, boolean replay) {
		ChartTickCache dataCache = (ChartTickCache) trend.getDataCache();
		int index = Math.max(0, dataCache.getFirstIndex(fromDateTime) - 1);
		GraphicsAdapter ga = trend.getGraphicsAdapter();
		int width = 0;
		int smallWidth = Integer.MIN_VALUE;
		double refValue = trend.getReferenceValue();
		boolean goUp = true;
		int px = Integer.MIN_VALUE;
		// This is the close before the first painted tick; it decides direction when a tick's open
		// equals its close.
		double prevPrice = index > 0 ? dataCache.getValue(index - 1) : 0;
		ChartScaleConvertor scaleConverter = trend.getScaleConverter();
		synchronized (dataCache) {
			long endDateTime = dataCache.getEndDateTime();
			Color color = selected ? chartScheme.getColor(Scheme.SELECTED_BORDER) : chartScheme.getColor(Scheme.NORMAL_BORDER);
			long lastLength = Long.MAX_VALUE;
			for (; index < dataCache.size(); index++) {
				ChartDataHistoricTick item = dataCache.get(index);
				ChartDataHistoricTick tick = item;
				tick.getOpenPrice();
				// A negative diff means close above open, so the candle is up. If both comparisons
				// give zero, the previous direction stays.
				double diff = tick.getOpenPrice() - tick.getClosePrice();
				if (diff == 0)
					diff = prevPrice - tick.getClosePrice();
				if (diff < 0)
					goUp = true;
				else if (diff > 0)
					goUp = false;
				prevPrice = tick.getClosePrice();
				double topPV = tick.getOpenPrice();
				long startDateTime = tick.getStartDateTime();
				long tickEndDateTime = dataCache.getEndDateTime(index);
				long length = tickEndDateTime - startDateTime;
				double x1 = trend.convertDateTimeToScreenDouble(tick.getStartDateTime());
				double x2 = trend.convertDateTimeToScreenDouble(tick.getEndDateTime());
				int x = (int) (x1 + x2) >> 1;
				if (Math.abs(length - lastLength) > 1000 || tickEndDateTime > endDateTime && iChart.isIntraday()) {
					if (tickEndDateTime > endDateTime && iChart.isIntraday()) {
						x2 = trend.convertDateTimeToScreenDouble(endDateTime);
						x = (int) (x1 + x2) >> 1;
					}
					lastLength = length;
					// A third of the slot is spacing, at least 1 pixel, and the body width is made
					// odd. A 30-pixel slot gives body 19 and wick 5. A 9-pixel slot gives body 5
					// and wick 1. Slots under 4 pixels give 1 and 1.
					int w2 = (int) ((x2 - x1) / 3);
					if (w2 < 1)
						w2 = 1;
					int w = (int) (x2 - x1) - w2;
					smallWidth = w - ((w + 1) & 1);
					if (smallWidth < 3) {
						smallWidth = 1;
						width = 1;
					} else {
						int w3 = smallWidth / 3;
						if (w3 > 5) {
							width = 5;
						} else {
							width = w3 | 1;
						}
					}
				}
				g.setColor(color);
				int x0 = x - (smallWidth >> 1);
				// First topPV and prevPrice are swapped so topPV is the larger. Then each folded
				// tick's high and low widen them, and direction compares the starting tick's open
				// with the last folded close.
				if (smallWidth <= 1) {
					// merge ticks that fall on the same screen column
					while (x0 == px) {
						index++;
						if (index >= dataCache.size()) {
							break;
						}
						if (prevPrice > topPV) {
							double s = prevPrice;
							prevPrice = topPV;
							topPV = s;
						}
						tick = dataCache.get(index);
						x1 = trend.convertDateTimeToScreenDouble(tick.getEndDateTime());
						x2 = trend.convertDateTimeToScreenDouble(tick.getStartDateTime());
						x = (int) (x1 + x2) >> 1;
						topPV = Math.max(topPV, tick.getHighPrice());
						prevPrice = Math.min(prevPrice, tick.getLowPrice());
						goUp = item.getOpenPrice() <= tick.getClosePrice();
						x0 = x - (smallWidth >> 1);
						if (startDateTime > toDateTime) {
							break;
						}
					}
				}
				// The wick is drawn only in a new column, from the high and low of tick, which
				// after folding is the last tick passed. setId tags the shape with the tick index.
				if (x0 > px) {
					int y1 = calculateYValue(tick.getLowPrice(), refValue, scaleConverter);
					int y2 = calculateYValue(tick.getHighPrice(), refValue, scaleConverter);
					ga.fillRect(x - (width >> 1), y2, width, y1 - y2).setId(index);
				}
				int y1 = calculateYValue(topPV, refValue, scaleConverter);
				int y2 = calculateYValue(prevPrice, refValue, scaleConverter);
				// A flat body gets one pixel of height, shifted by direction, so its color still
				// shows.
				if (y1 == y2)
					if (goUp) {
						y1++;
					} else {
						y2--;
					}
				// Wider bodies are filled one pixel narrower and outlined in a 50-weight mix of
				// the up/down color and the border color.
				if (smallWidth > 1) {
					g.setColor(chartScheme.getUpDownColor(goUp, selected));
					ga.fillRect(x0, Math.min(y1, y2), smallWidth - 1, Math.abs(y1 - y2)).setId(index);
					g.setColor(ChartDrawTools.mixColors(chartScheme.getUpDownColor(goUp, true), color, 50));
					ChartDrawTools.drawRect(g, x0, Math.min(y1, y2), smallWidth - 1, Math.abs(y1 - y2));
				} else {
					g.setColor(chartScheme.getUpDownColor(goUp, selected));
					ga.fillRect(x0, Math.min(y1, y2), smallWidth, Math.abs(y1 - y2)).setId(index);
				}
				// The next narrow candle compares its column against this value to detect overlap.
				px = x0;
				if (startDateTime > toDateTime) {
					break;
				}
			}
		}
	}
}
