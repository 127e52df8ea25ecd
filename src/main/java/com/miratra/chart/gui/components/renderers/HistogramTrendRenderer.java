package com.miratra.chart.gui.components.renderers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.miratra.chart.data.AbstractCache;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.Scheme;
import com.miratra.gui.utils.GraphicsAdapter;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 *	Renderer trend object. Allows to draw trend as a set of histogram rectangles.
 *	The type of painting: 2. 
 *	
 */
public class HistogramTrendRenderer extends LayersTrendRenderer {

	/** identifier of renderer.*/
	public static final String OBJECT_ID = "Renderer.Histogram";	
	/** type of renderer.*/
	public static final int DRAW_TYPE = 2;
	/** instance of renderer.*/
	private static final HistogramTrendRenderer INSTANCE = new HistogramTrendRenderer();


	
	
	/**
	 *	Returns instance of {@link HistogramTrendRenderer}.
	 *	@param trendObject trend object.
	 *	@param drawtype the draw type (not used).
	 *	@return instance of {@link HistogramTrendRenderer}.
	 */
	public static ChartTrendRenderer getInstance(ChartTrendObject trendObject, int drawtype) {
		// Always the one shared instance; both arguments are ignored, so the renderer must not
		// hold per-trend state.
		return INSTANCE;
	}
	
	
	
	
	
	
	/**
	 *	Paints trend object.
	 *	
	 *	@param trendObject a trend object to paint in the chart.
	 *	@param cache a cache of input data of the trend object.
	 *	@param chart an object {@link ChartComponent} to paint.
	 *	@param g an object to paint a shape in.
	 *	@param scheme a chart theme. 
	 *	@param isHighlighted true - the variable painted directly by a mouse cursor.
	 *	@param startDateTime a time (date) an initial time of the painted period.
	 *	@param endDateTime a time (date) an end time of the painted period.
	 *	@param isExtended whether extended painting is enabled.
	 */
	@Override
	public void paint(final ChartTrendObject trendObject, ChartDataCache cache, 
		final ChartComponent chart, Graphics2D g, ChartScheme scheme, boolean isHighlighted, 
		long startDateTime, long endDateTime, boolean isExtended) {
		
		// A Trend that is not the chart's preferred trend object is painted by the layered
		// superclass. Only the preferred trend, or an object that is not a Trend, gets histogram
		// bars.
		if (chart.getPreferredTrendObject() != trendObject && trendObject instanceof Trend) {
			super.paint(trendObject, cache, chart, g, scheme, isHighlighted, startDateTime, endDateTime, isExtended);
			return;
		}
		
		final ChartScaleConvertor scaleConverter = trendObject.getScaleConverter();
		
		// The whole pass holds the cache's monitor, so code that synchronizes on the same cache
		// cannot change sizes or values while bars are drawn.
		synchronized (cache) {
			int index = cache.getFirstIndex(startDateTime);
			// Starts one element before the first visible one so a bar crossing the left edge is
			// still drawn. It is clamped to 0 at the start of the cache.
			index = Math.max(0, index - 1);

			int lastY = Integer.MIN_VALUE;
			int count = 0;

			final GraphicsAdapter gAdapter = trendObject.getGraphicsAdapter();
		
			// Get rendering color
			Color basePaintColor = isHighlighted ? scheme.getColor(Scheme.SELECTED_BORDER) : scheme.getColor(Scheme.NORMAL_BORDER);
			
			// Get trend object paint color
			Color rgbPaintColor = trendObject.getColor();
			Color histPaintColor = rgbPaintColor.darker();
			// Mixed paint color used for complex paint.
			Color mixedPaintColor = ChartDrawTools.mixColors(rgbPaintColor, scheme.getCombineColor(), 40);
			
			double reference = trendObject.getReferenceValue();
			// The baseline is the reference value on a percentage scale, otherwise the chart's
			// center point.
			double zeroY = scaleConverter.isPercentage() ? reference : chart.getCenterPoint();
			final int beginY = calculateYValue(zeroY, reference, scaleConverter);
			
			g.setColor(histPaintColor);
			ChartDrawTools.drawLine(g, 0, beginY, chart.getWidth(), beginY);

			long lastDateTime = cache.getEndDateTime();

			for ( ; index < cache.size(); index++) {
				final double value = cache.getValue(index);
				final long firstDateTime = cache.getStartDateTime(index);
				// A value equal to the baseline gives a zero-height bar and is skipped. The
				// end-of-window check still applies so the loop stops.
				if (zeroY == value) {
					if (firstDateTime > endDateTime) break;
					continue;
				}

				final long secondDateTime = cache.getEndDateTime(index);
				
				// calculates horizontal positionings
				final double tempX = trendObject.convertDateTimeToScreenDouble(firstDateTime);
				double rightX = trendObject.convertDateTimeToScreenDouble(secondDateTime);				
				// Bar center is the slot midpoint; the sum is truncated before the shift, e.g.
				// 10.4 and 20.9 give 31, so x = 15.
				int x =  (int)(tempX + rightX) >> 1;
				final int startY = calculateYValue(value, reference, scaleConverter);
				final int zeroHy =  beginY;

				// Sometimes rightX could be greater then current time.
				if ((secondDateTime > lastDateTime) && chart.isIntraday()) {
					rightX = trendObject.convertDateTimeToScreenDouble(lastDateTime);
					x = (int)(tempX + rightX) >> 1;
				}


				// A third of the slot width is left as a gap, at least 1 px. A 12 px slot gives
				// gap 4, deltaX 8, drawWidth 7 and rectPenSize 3.
				int corr = (int)((rightX - tempX) / 3.0d);
				if (corr < 1) {
					corr = 1;
				}
				
				// The width available for the histogram bar.
				final int deltaX = (int)(rightX - tempX) - corr;
															
				int rectPenSize = 0;
				// Forces drawWidth odd (an even deltaX loses 1) so the bar centers exactly on x.
				int drawWidth = deltaX - ((deltaX + 1) & 1);
				// Bars narrower than 3 px are drawn as a single 1 px line.
				if (drawWidth < 3) {
					drawWidth = 1;
					rectPenSize = 1;
					rgbPaintColor = trendObject.getColor();
					histPaintColor = rgbPaintColor.darker();
				} else {
					rectPenSize = drawWidth / 3;
					if (rectPenSize > 5) {
						rectPenSize = 5;
					} else {
						rectPenSize |= 1;
					}
				}
													
				// Determine of paing color.
				int trendPainting = cache.getTrendDirection(index);
				// For MIN_VALUE, -2 and 2, a null color from the trend object falls through to the
				// down color.
				switch(trendPainting) {
					case Integer.MIN_VALUE :
					case -2 :
					case 2 :
						// Color provided by the trend object, falls back to the down color.
						Color paintColor = trendObject.getPaintColor(scheme, index, isHighlighted, trendPainting);
						if (paintColor != null) {
							g.setColor(paintColor);
							break;
						}
					case -1 :		// Down.
						g.setColor(scheme.getUpDownColor(false, isHighlighted));
						break;
					case 0 :			// Base paint.
						// In line mode (drawWidth 1) or when highlighted the plain trend color is
						// used. Full bars use the mix with the scheme's combine color.
						if (isHighlighted || (drawWidth < 2)) {
							g.setColor(rgbPaintColor); 
						} else {
							g.setColor(mixedPaintColor);
						}
						break;
					case 1 :		// Up.
						g.setColor(scheme.getUpDownColor(true, isHighlighted));
						break;
					default :
						break;
				}

				// If the width less the 3 pixel draw by lines.
				if (drawWidth > 1) {
					// Centered at x.
					gAdapter.fillRect(x - (drawWidth >> 1), Math.min(startY, zeroHy), drawWidth, Math.abs(startY - zeroHy));

					// Border color: the darker trend color for base paint, otherwise the up/down
					// color mixed half with the scheme base color.
					switch(trendPainting) {
						case Integer.MIN_VALUE :
						case 0 :			// Base paint.
							g.setColor(histPaintColor);
							break;
						case -2 :
						case -1 :		// Down.
							g.setColor(ChartDrawTools.mixColors(basePaintColor, scheme.getUpDownColor(false, true), 50));
							break;
						case 1 :		// Up.
						case 2 :
							g.setColor(ChartDrawTools.mixColors(basePaintColor, scheme.getUpDownColor(true, true), 50));
							break;
						default :
							break;
					}
					
					// Draw the border of histogram. Centered at x.
					ChartDrawTools.drawRect(g, x - (drawWidth >> 1), Math.min(startY, zeroHy), drawWidth - 1, Math.abs(startY - zeroHy));
				} else {
					// Line mode: a vertical line from the value down to the baseline.
					gAdapter.drawLine(x - (drawWidth >> 1), startY, x - (drawWidth >> 1), zeroHy);
				}

				// Tested after drawing, so the first element starting after endDateTime is still
				// painted and closes the right edge.
				if (firstDateTime > endDateTime) break;

			}
		}
	}
	

	/**
	 *	Corrects maximal and minimal values of Y-axis
	 */	
	@Override
	public double correctRangeExtrems(final ChartTrendObject trendObject, ChartDataCache cache, ChartComponent chart, 
			long startDateTime, long endDateTime, double[] limits) {
		
		// On a null or empty cache, limits are left unchanged and 1 is returned.
		if (cache == null || cache.isEmpty()) {
			return 1;
		}
		
		// The result carries an existence flag and a position. Without an exact match, the
		// position steps back one so the element before the start is included.
		long index = cache.getElementIndexForDateTime(startDateTime);
		boolean isExist = AbstractCache.isPositionExist(index);
		int position = AbstractCache.extractPosition(index);
		if (!isExist && position > 0) {
			position--;
		}
		
		// Nothing is measured if the position is past the cache or that element already ends after
		// the window.
		if (cache.size() <= position || cache.getEndDateTime(position) > endDateTime) {
			return 1;
		}

		
		double prevValue = trendObject.getReferenceValue();
		
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		// For objects that are not a Trend the baseline is part of the range, so bars from the
		// baseline stay inside the axis.
		if (!(trendObject instanceof Trend)) {
			ChartScaleConvertor cvt = trendObject.getScaleConverter();
			double center = (cvt.isPercentage() ? prevValue : chart.getCenterPoint());
			min = max = center;
		}
		
		for (; ;) {
			double data = cache.getValue(position);
			long currPointTime = cache.getEndDateTime(position);
			// An element ending before the window is moved along the line to the next point at
			// startDateTime. For example, 10 at index 2 and 20 at index 6, start at index 3: 10 +
			// 10*1/4 = 12.5.
			if (currPointTime < startDateTime) {
				if (position < cache.size() - 1) {
					double nextData = cache.getValue(position + 1);
					long nextTime = cache.getEndDateTime(position + 1);
					double fakeData = (nextData - data) * (chart.convertDateTimeToIndex(startDateTime) - chart.convertDateTimeToIndex(currPointTime)) 
						/ (chart.convertDateTimeToIndex(nextTime) - chart.convertDateTimeToIndex(currPointTime));
					data += fakeData;
				}
			} else if (currPointTime > endDateTime && position > 0) {
				double prevData = cache.getValue(position - 1);
				long prevTime = cache.getEndDateTime(position - 1);
				double fakeData = (data - prevData) * (chart.convertDateTimeToIndex(endDateTime) - chart.convertDateTimeToIndex(prevTime)) 
					/ (chart.convertDateTimeToIndex(currPointTime) - chart.convertDateTimeToIndex(prevTime));
				data = prevData + fakeData;
			}
			min = (min > data) ? data : min;
			max = (max < data) ? data : max;
			
			// The element past endDateTime is counted (interpolated) and then ends the scan.
			if (currPointTime > endDateTime) {
				break;
			}
			
			position++;
			
			if (position >= cache.size()) {
				break;
			}
		}

		// Percentage charts express extremes relative to the reference, e.g. reference 50 and min
		// 45 give 90.
		if (chart.isPercentage()) {
			double percentPrev = prevValue;
			min = min * 100d / percentPrev;
			max = max * 100d / percentPrev;
			
			limits[0] = Math.min(limits[0], min);
			limits[1] = Math.max(limits[1], max);
		} else {
			limits[0] = Math.min(limits[0], min);				// Correct minimum.
			limits[1] = Math.max(limits[1], max);				// Correct maximum.
		}
		
		// Returns the reference value as the percentage base for the caller.
		return prevValue;
		
	}
}
