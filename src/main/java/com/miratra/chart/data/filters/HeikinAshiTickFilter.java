package com.miratra.chart.data.filters;

import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTickFilter;
import com.miratra.chart.data.core.InternalTick;

/**
 * Heikin-Ashi candles from the source bars: close = (open + high + low + close) / 4, open = the
 * middle of the previous candle's open and close (of the bar's own open and close for the first),
 * high and low widened to take in the candle's open and close. Times and volumes are the
 * source's.
 */
public class HeikinAshiTickFilter extends AbstractTickFilter {
	public static final String OBJECT_ID = "Filter.HeikinAshi";

	public HeikinAshiTickFilter() {
	}

	public void activate(ChartTickCache cache, ChartTickFilter source) {
		super.activate(cache, source);
		clearAndSetInitialSize(0);
	}

	public void deactivate() {
		super.deactivate();
		clearAndSetInitialSize(0);
	}

	/**
	 * Recalculates the candles from the bar before the changed one on (each candle depends on the
	 * previous) and returns the start of the first recalculated candle.
	 */
	public long dataChanged(long fromDateTime) {
		ChartTickFilter input = source;
		if (input == null) {
			return fromDateTime;
		}
		synchronized (this) {
			int count = input.size();
			int start = fromDateTime == Long.MIN_VALUE ? 0 : Math.max(0, getFirstIndex(input, fromDateTime) - 1);
			start = Math.min(start, size);
			setSize(start);
			double open = Double.NaN, close = Double.NaN;
			if (start > 0) {
				ChartDataHistoricTick previous = get(start - 1);
				open = previous.getOpenPrice();
				close = previous.getClosePrice();
			}
			for (int i = start; i < count; i++) {
				ChartDataHistoricTick bar = input.get(i);
				if (bar == null) {
					break;
				}
				double haClose = (bar.getOpenPrice() + bar.getHighPrice() + bar.getLowPrice() + bar.getClosePrice()) * 0.25;
				double haOpen = i == 0 ? (bar.getOpenPrice() + bar.getClosePrice()) * 0.5 : (open + close) * 0.5;
				double haHigh = Math.max(bar.getHighPrice(), Math.max(haOpen, haClose));
				double haLow = Math.min(bar.getLowPrice(), Math.min(haOpen, haClose));
				add(new InternalTick(bar.getStartDateTime(), bar.getEndDateTime(), haOpen, haHigh, haLow, haClose, bar.getVolume()));
				open = haOpen;
				close = haClose;
			}
			return start < size ? get(start).getStartDateTime() : fromDateTime;
		}
	}
}
