/*
 * Draws nothing: each paint method and the vertical scale method is empty, so a trend object using
 * this renderer leaves no pixels on the chart. Its only real work is correctRangeExtrems, which
 * never changes the limits array and returns a reference value: 1 unless the chart is in
 * percentage mode, where the value comes from a tick price or from the trend object itself.
 */
package com.miratra.chart.gui.components.renderers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.miratra.chart.data.AbstractCache;
import com.miratra.chart.gui.components.trendlines.Trend;

import java.awt.Graphics2D;

public class InvisibleTrendRenderer extends AbstractTrendRenderer {
	
	public static final String OBJECT_ID = "Renderer.Invisible";

	public static final int DRAW_TYPE = 1;
	
	private static InvisibleTrendRenderer INSTANCE = new InvisibleTrendRenderer();

	/**
	 * Returns the one shared instance; both arguments are ignored.
	 */
	public static ChartTrendRenderer getInstance(ChartTrendObject trendObject, int drawtype) {
		return INSTANCE;
	}
	
	
	@Override
	public void paint(ChartTrendObject trendObject, ChartComponent chart, Graphics2D g, 
			ChartScheme scheme, boolean isHighlighted, long startDateTime, long endDateTime, 
			boolean isExtended) {
		
	}

	@Override
	public void paint(ChartTrendObject trendObject, ChartDataCache cache, 
			ChartComponent chart, Graphics2D g, ChartScheme scheme, boolean isHighlighted, 
			long startDate, long endDate, boolean isExtended) {
		
	}
	
	@Override
	public void paintIndicatorVertcalScale(ChartTrendObject trendObject,
			ChartComponent chart, ChartScaleConvertor cvt, Graphics2D g, 
			ChartScheme scheme, long dateTime, int id, int availHeight) {
	}

	@Override
	public void paint(ChartTrendObject trendObject, ChartDataCache[] caches, 
			ChartComponent chart, Graphics2D g, ChartScheme scheme, 
			boolean isHighlighted, long startDateTime, long endDateTime, 
			boolean isExtended) {
	}
	
	@Override
	public double correctRangeExtrems(ChartTrendObject trendObject, ChartDataCache cache, 
			ChartComponent chart, long startDateTime, long endDateTime, double[] limits) {

		if (cache.isEmpty()) {
			return 1;
		}
		
		long index = cache.getElementIndexForDateTime(startDateTime);
		boolean isExist = AbstractCache.isPositionExist(index);
		int position = AbstractCache.extractPosition(index);
		// When startDateTime has no exact element, step back one so the element before it is used,
		// unless the position is already 0.
		if (!isExist && position > 0) {
			position--;
		}
		
		// Returns 1 when the position lies past the data, or when its element already ends after
		// the shown period.
		if (cache.size() <= position || cache.getEndDateTime(position) > endDateTime) {
			return 1;
		}
	
		double prevValue = 1;
		long refDateTime = chart.getChartPanel().getReferenceDateTime();
		
		// Outside percentage mode prevValue stays at 1.
		if (chart.isPercentage()) {
			if (trendObject instanceof Trend) {
				// A Trend's cache is read as a tick cache: the tick at the found position when the
				// reference time equals the period start, otherwise the tick at the reference
				// time's existing index.
				ChartTickCache tickCache = (ChartTickCache)cache;
				ChartDataHistoricTick tick = null;
				if (refDateTime == startDateTime) {
					tick = tickCache.get(position);
				} else {
					tick = tickCache.get(tickCache.getExistingIndex(refDateTime));
				}
				if (tick == null) {
					prevValue = 1;
				} else {
					// A reference time before the tick's midpoint gives its open price; otherwise
					// its close price is used.
					prevValue = refDateTime < tick.getMiddleDateTime() ? tick.getOpenPrice() : tick.getClosePrice();
				}
			} else {
				prevValue = trendObject.getReferenceValue();
			}
		}
				
		
		return prevValue;
	}
}
