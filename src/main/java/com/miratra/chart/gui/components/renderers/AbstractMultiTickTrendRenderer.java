/*
 * Base renderer for trends drawn from open/high/low/close ticks. When the trend object is the
 * chart's preferred trend object, it paints through the subclass's Trend-specific paint, puts four
 * OHLC labels with an HTML tooltip on the vertical scale, and widens the value range to the ticks'
 * highs and lows. Any other object falls back to SimpleTrendRenderer behaviour. It also turns each
 * tick into a four-point polyline and six snap points. Subclasses implement paint(Trend, ...) and
 * may override the empty recalculateRenderer hook.
 */
package com.miratra.chart.gui.components.renderers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.miratra.chart.data.AbstractCache;
import com.miratra.chart.gui.AbstractScale;
import com.miratra.chart.gui.components.PaintObjectInfo;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.primitives.CPoint;
import com.miratra.gui.utils.DrawTools;
import com.miratra.gui.utils.NLS;

import java.awt.Graphics2D;

public abstract class AbstractMultiTickTrendRenderer extends SimpleTrendRenderer {

	@Override
	public void paint(ChartTrendObject object, ChartComponent component,
			Graphics2D g2d, ChartScheme scheme, boolean visual,
			long rightFixedPosition, long timeScaleType, boolean overparent) {
		// Only a Trend that is also the preferred object gets the subclass painting. Non-Trend
		// objects, and Trends that are not preferred, are drawn as a simple line.
		if (!(object instanceof Trend) || component.getPreferredTrendObject() != object) {
			paintSimple(object, component, g2d, scheme, visual, rightFixedPosition,
					timeScaleType);
		}
		else {
			paint((Trend)object, component, g2d, scheme, visual, rightFixedPosition,
					timeScaleType, overparent);
		}
	}
	
	/**
	 * The superclass is always called with overparent true, whatever the caller passed to paint.
	 */
	public void paintSimple(ChartTrendObject object, ChartComponent component,
			Graphics2D g2d, ChartScheme scheme, boolean visual,
			long rightFixedPosition, long timeScaleType) {
		super.paint(object, component, g2d, scheme, visual, rightFixedPosition,
				timeScaleType, true);
	};

	public abstract void paint(Trend object, ChartComponent component,
			Graphics2D g2d, ChartScheme scheme, boolean visual,
			long rightFixedPosition, long timeScaleType, boolean overparent);

	public static boolean isObjectSupported(ChartTrendObject object) {
		return (object instanceof Trend);
	}

	/**
	 * For the preferred object, draws High, Close, Open and Low labels for the tick at or just
	 * before rightFixedPosition. Any other object gets the superclass scale.
	 */
	public void paintIndicatorVertcalScale(ChartTrendObject object,
			final ChartComponent chart, ChartScaleConvertor convertor,
			Graphics2D g2DResults, ChartScheme scheme,
			long rightFixedPosition, int paintStartY, int paintEndY) {
		if (chart.getPreferredTrendObject() != object) {
			super.paintIndicatorVertcalScale(object, chart, convertor, g2DResults,
					scheme, rightFixedPosition, paintStartY, paintEndY);
			return;
		}
		// A null object reaches this check only when the preferred object is also null, since the
		// first test delegates in every other case.
		if (object == null) {
			return;
		}
		ChartTickCache cache = (ChartTickCache)object.getDataCache();
		// get index with exact position or previous
		long longIndex = cache.getFirstIndex(rightFixedPosition);
		// If no tick exists exactly at the position, the index steps back one to take the previous
		// tick. A missing tick ends painting at the null check below.
		int index = AbstractCache.extractPosition(longIndex);
		if (!AbstractCache.isPositionExist(longIndex))
			index--;
		ChartDataHistoricTick tick = cache.get(index);
		if (tick == null)
			return;
		int buttonHeight = ChartDrawTools.calculateHeight(g2DResults.getFontMetrics());
		int defaultMARGIN = chart.getVerticalScale().getCorrection();
		double percentClose = tick.getClosePrice(), percentOpen = tick.getOpenPrice(), percentHigh = tick
				.getHighPrice(), percentLow = tick.getLowPrice();
		double value = percentClose;
		double high = percentHigh;
		double low = percentLow;
		double open = percentOpen;
		ChartScaleConvertor priceConvertor = object.getScaleConverter();
		// label positions: high above close, open and low below it
		int closePosY = calculateYValue(percentClose, object.getReferenceValue(),
				priceConvertor)
				- (buttonHeight >> 1);
		// Each label is buttonHeight tall. They are stacked high, close, open, low, with close
		// centred on the close price. For example, with the close at y 200 and a height of 14:
		// close 193, high 179, open 207, low 221.
		int highPosY = closePosY - buttonHeight;
		int openPosY = closePosY + buttonHeight;
		int lowPosY = openPosY + buttonHeight;
		// When too little room is left below the low label, all four labels move by paintEndY -
		// lowPosY - 2*margin. For example, with low at 240, bottom at 230 and margin 2, diff is
		// -14 and low moves to 226.
		if (paintEndY - lowPosY - defaultMARGIN < buttonHeight) {
			int diff = paintEndY - lowPosY - (defaultMARGIN << 1);
			highPosY += diff;
			openPosY += diff;
			closePosY += diff;
			lowPosY += diff;
		}
		// A high label above the top margin is pinned at -margin, and the other three are pushed
		// down by the same amount. For example, with high at -20 and margin 2, diff is -18, high
		// becomes -2 and the others move 18 down.
		if (highPosY < -defaultMARGIN) {
			int diff = highPosY + defaultMARGIN;
			highPosY = -defaultMARGIN;
			openPosY -= diff;
			closePosY -= diff;
			lowPosY -= diff;
		}
		g2DResults.setColor(object.getColor());
		if (chart.getScaleType() == 2 && object != null) {
			open = object.convertVerticalScaleToValue(open);
			value = object.convertVerticalScaleToValue(value);
			high = object.convertVerticalScaleToValue(high);
			low = object.convertVerticalScaleToValue(low);
		}
		// Percentage scales show each value as a percentage of the reference, so 105 against a
		// reference of 50 reads 210.
		if (priceConvertor.isPercentage()) {
			open = open * 100d / object.getReferenceValue();
			value = value * 100d / object.getReferenceValue();
			high = high * 100d / object.getReferenceValue();
			low = low * 100d / object.getReferenceValue();
		}
		String highString = null;
		String openString = null;
		String closeString = null;
		String lowString = null;

		// Builds the four rows of the tooltip table. Scale type 1 shows the converted value with %
		// next to the raw price, type 2 shows the scale value next to the percentage of the
		// reference, and any other type shows the raw price only.
		switch (chart.getScaleType()) {
		case 1:
			highString = "<table cellpadding='0' cellspacing='0'><tr><td>"
					+ NLS.getNLS("High") + ":</td><td>" + chart.formatVertical(high)
					+ "%</td><td>;&nbsp;" + chart.formatVertical(percentHigh, false)
					+ "</td></tr>";
			openString = "<tr><td>" + NLS.getNLS("Open") + ":</td><td>"
					+ chart.formatVertical(open) + "%</td><td>;&nbsp;"
					+ chart.formatVertical(percentOpen, false) + "</td></tr>";
			closeString = "<tr><td>" + NLS.getNLS("Close") + ":</td><td>"
					+ chart.formatVertical(value) + "%</td><td>;&nbsp;"
					+ chart.formatVertical(percentClose, false) + "</td></tr>";
			lowString = "<tr><td>" + NLS.getNLS("Low") + ":</td><td>"
					+ chart.formatVertical(low) + "%</td><td>;&nbsp;"
					+ chart.formatVertical(percentLow, false) + "</td></tr></table>";
			break;
		case 2: {
			percentOpen = percentOpen * 100d / object.getReferenceValue();
			percentClose = percentClose * 100d / object.getReferenceValue();
			percentHigh = percentHigh * 100d / object.getReferenceValue();
			percentLow = percentLow * 100d / object.getReferenceValue();
			// we need two numbers since we have shift label:
			highString = "<table cellpadding='0' cellspacing='0'><tr><td>"
					+ NLS.getNLS("High") + ":</td><td>" + chart.formatVertical(high)
					+ "</td><td>;&nbsp;" + chart.formatVertical(percentHigh, true)
					+ "%</td></tr>";
			openString = "<tr><td>" + NLS.getNLS("Open") + ":</td><td>"
					+ chart.formatVertical(open) + "</td><td>;&nbsp;"
					+ chart.formatVertical(percentOpen, true) + "%</td></tr>";
			closeString = "<tr><td>" + NLS.getNLS("Close") + ":</td><td>"
					+ chart.formatVertical(value) + "</td><td>;&nbsp;"
					+ chart.formatVertical(percentClose, true) + "%</td></tr>";
			lowString = "<tr><td>" + NLS.getNLS("Low") + ":</td><td>"
					+ chart.formatVertical(low) + "</td><td>;&nbsp;"
					+ chart.formatVertical(percentLow, true) + "%</td></tr></table>";
			break;
		}
		default:
			highString = "<table cellpadding='0' cellspacing='0'><tr><td>"
					+ NLS.getNLS("High") + ":</td><td>"
					+ chart.formatVertical(percentHigh) + "</td></tr>";
			openString = "<tr><td>" + NLS.getNLS("Open") + ":</td><td>"
					+ chart.formatVertical(percentOpen) + "</td></tr>";
			closeString = "<tr><td>" + NLS.getNLS("Close") + ":</td><td>"
					+ chart.formatVertical(percentClose) + "</td></tr>";
			lowString = "<tr><td>" + NLS.getNLS("Low") + ":</td><td>"
					+ chart.formatVertical(percentLow) + "</td></tr></table>";
			break;
		}
		String tooltip = highString;
		// With open above close, the open and close label slots are swapped so the labels follow
		// price order, and the tooltip lists open before close.
		if (percentOpen > percentClose) {
			int pos = closePosY;
			closePosY = openPosY;
			openPosY = pos;
			tooltip += openString + closeString;
		}
		else {
			tooltip += closeString + openString;
		}
		tooltip += lowString;

		ChartDrawTools.fillRect(g2DResults, 0, highPosY, paintStartY, buttonHeight);
		ChartDrawTools.fillRect(g2DResults, 0, lowPosY, paintStartY, buttonHeight);
		ChartDrawTools.fillRect(g2DResults, 0, closePosY, paintStartY, buttonHeight);
		ChartDrawTools.fillRect(g2DResults, 0, openPosY, paintStartY, buttonHeight);
		// we always paint with contrast color:
		g2DResults.setColor(DrawTools.getContrastColor(object.getColor()));
		// The text sits 2 px from the left edge with its baseline 3 px above the bottom of the
		// label.
		g2DResults.drawString(NLS.getNLS("High.short") + ":"
				+ chart.formatVertical(high), 2, highPosY + buttonHeight - 3);
		g2DResults.drawString(NLS.getNLS("Low.short") + ":"
				+ chart.formatVertical(low), 2, lowPosY + buttonHeight - 3);
		g2DResults.drawString(NLS.getNLS("Open.short") + ":"
				+ chart.formatVertical(open), 2, openPosY + buttonHeight - 3);
		String stringToDraw = NLS.getNLS("Close.short") + ":"
				+ chart.formatVertical(value);
		g2DResults.drawString(stringToDraw, 2, closePosY + buttonHeight - 3);
		// draw again shifted by one pixel to make it bold:
		g2DResults.drawString(stringToDraw, 3, closePosY + buttonHeight - 3);

		// One hot area spans all four labels (four label heights from the high label, shifted by
		// the margin) and carries the tooltip table.
		PaintObjectInfo objectInfo = new PaintObjectInfo(object, tooltip);
		((AbstractScale)chart.getVerticalScale()).getHotArea().createRect(0,
				highPosY + defaultMARGIN, paintStartY, buttonHeight << 2, true)
				.setUserObject(objectInfo);
	}
	
	/**
	 * For the preferred object, widens bounds with the lowest low and highest high of the ticks
	 * between start and end, converted to percent of the reference in percentage mode. Returns the
	 * reference price. It returns 0 for an empty cache and 1 when no tick starts by end; other
	 * objects delegate to the superclass.
	 */
	public double correctRangeExtrems(ChartTrendObject object,
			ChartDataCache data, ChartComponent component, long start, long end,
			double bounds[]) {
		if (component.getPreferredTrendObject() != object) {
			return super.correctRangeExtrems(object, data, component, start, end,
					bounds);
		}
		ChartTickCache cache = (ChartTickCache)data;
		if (cache.isEmpty())
			return 0;
		// correct by data
		// search first index:
		long longIndex = cache.getElementIndexForDateTime(start);
		int i = AbstractCache.extractPosition(longIndex);
		// Without an exact match the previous tick is used, except at position 0.
		if (!AbstractCache.isPositionExist(longIndex))
			i = i > 0 ? --i : i;
		// The post-increment leaves i on the next tick, so the loop below continues from there.
		ChartDataHistoricTick tick = cache.get(i++);
		if (tick == null || tick.getStartDateTime() > end) {
			return 1d;
		}
		// should be first item in range!
		double cacheReference = Double.MAX_VALUE;
		// The extremes start at the opposite ends of the double range, so the first tick sets
		// both.
		double lowest = cacheReference;
		double highest = -cacheReference;
		Trend trend = (Trend)object;
		// The reference is the open or close of the first tick when the reference time equals
		// start, otherwise of the tick at the reference time, depending on which side of its
		// middle the time falls. Without such a tick it is 1.
		long dateTime = component.getChartPanel().getReferenceDateTime();
		if (dateTime == start) {
			cacheReference = dateTime < tick.getMiddleDateTime() ? tick.getOpenPrice() : tick.getClosePrice();
		}
		else {
			ChartDataHistoricTick referenceTick = cache.get(cache.getExistingIndex(dateTime));
			if (referenceTick == null)
				cacheReference = 1d;
			else {
				if (dateTime < referenceTick.getMiddleDateTime()) {
					cacheReference = referenceTick.getOpenPrice();
				}
				else {
					cacheReference = referenceTick.getClosePrice();
				}
			}
		}
		// The sentinel -Double.MAX_VALUE means the trend has no hard reference, so the computed
		// cache reference scales the percentages. For example, with a low of 95, a high of 110 and
		// a reference of 50, the range becomes [190, 220].
		double preferredReferenceValue = trend.getHardReferenceValue() == -Double.MAX_VALUE ? cacheReference
				: object.getReferenceValue();
		// Stops at the first missing tick or the first tick that starts after end.
		while (tick != null && tick.getStartDateTime() <= end) {
			double val = tick.getLowPrice();
			if (lowest > val)
				lowest = val;
			val = tick.getHighPrice();
			if (highest < val)
				highest = val;
			tick = cache.get(i++);
		}
		// adjust by mode
		if (component.isPercentage()) {
			bounds[0] = Math.min(bounds[0], lowest * 100 / preferredReferenceValue);
			bounds[1] = Math.max(bounds[1], highest * 100 / preferredReferenceValue);
		}
		else {
			bounds[0] = Math.min(bounds[0], lowest);
			bounds[1] = Math.max(bounds[1], highest);
		}
		return cacheReference;
	}

	public int getType() {
		return 8;
	}

	/**
	 * Emits four points per tick: open at the start time, both extremes at the middle time, then
	 * close at the end time. A rising tick visits low before high, otherwise high comes first.
	 * Indices are clamped to the cache, so from -3 to 5 on a cache of size 4 gives 16 points, and
	 * an empty range gives an empty array.
	 */
	public ChartPoint[][] getLineData(ChartDataCache dataCache, int fromIndex,
			int toIndex) {
		int startIndex = Math.max(fromIndex, 0);
		toIndex = Math.min(toIndex, dataCache.size());
		if (toIndex - startIndex < 1)
			return new CPoint[0][0];
		CPoint[][] line = new CPoint[1][(toIndex - startIndex) << 2];
		int lastIndex = 0;
		ChartTickCache cache = (ChartTickCache)dataCache;
		// The close point's time is clamped to the end of the last tick, so the final tick is not
		// drawn past the data.
		long lastDateTime = dataCache.getLastTickEndDateTime();
		for (int i = startIndex; i < toIndex; i++) {
			ChartDataHistoricTick tick = cache.get(i);
			long middleDateTime = dataCache.getMiddleDateTime(i);
			line[0][lastIndex++] = new CPoint(tick.getStartDateTime(),
					tick.getOpenPrice());
			if (tick.getOpenPrice() < tick.getClosePrice()) {
				line[0][lastIndex++] = new CPoint(middleDateTime, tick.getLowPrice());
				line[0][lastIndex++] = new CPoint(middleDateTime, tick.getHighPrice());
			} else {
				line[0][lastIndex++] = new CPoint(middleDateTime,
						tick.getHighPrice());
				line[0][lastIndex++] = new CPoint(middleDateTime, tick.getLowPrice());
			}
			line[0][lastIndex++] = new CPoint(Math
					.min(lastDateTime, tick.getEndDateTime()), tick.getClosePrice());
		}
		return line;
	}

	/**
	 * Six snap points at the tick's middle time: the high/low midpoint, the open/close midpoint,
	 * open, close, high and low. With high 12, low 8, open 9 and close 11, both midpoints are 10.
	 * Any exception yields an empty array.
	 */
	public ChartPoint[] getSnapValues(ChartDataCache dataCache, int index) {
		try {
			final ChartDataHistoricTick t = ((ChartTickCache)dataCache)
					.get(index);
			long middleDateTime = dataCache.getMiddleDateTime(index);
			return new CPoint[] {
					new CPoint(middleDateTime, (t.getHighPrice() + t
							.getLowPrice()) * 0.5),
					new CPoint(middleDateTime, (t.getOpenPrice() + t
							.getClosePrice()) * 0.5),
					new CPoint(middleDateTime, t.getOpenPrice()),
					new CPoint(middleDateTime, t.getClosePrice()),
					new CPoint(middleDateTime, t.getHighPrice()),
					new CPoint(middleDateTime, t.getLowPrice()) };
		}
		catch (Exception exc) {
			return new CPoint[] {};
		}
	}

	public void recalculateRenderer(Trend object, long startPosition) {
	}

	/**
	 * These index values match the order of the DataSource choices used by subclasses.
	 */
	public static final int SOURCE_CLOSE = 0;
	public static final int SOURCE_HIGH_LOW = 1;
}
