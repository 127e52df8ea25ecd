package com.miratra.chart.data.core;

import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartDataTick;
import com.miratra.chart.gui.core.DateTimeController;

/**
 * The chart's own mutable bar. A plain tick becomes a bar with open, high and low at its close.
 */
public class InternalTick implements ChartDataHistoricTick {
	private long startDateTime;
	private long endDateTime;
	private double openPrice;
	private double highPrice;
	private double lowPrice;
	private double closePrice;
	private double volume;

	public InternalTick(ChartDataTick tick) {
		startDateTime = tick.getStartDateTime();
		endDateTime = tick.getEndDateTime();
		closePrice = tick.getClosePrice();
		volume = tick.getVolume();
		if (tick instanceof ChartDataHistoricTick) {
			ChartDataHistoricTick bar = (ChartDataHistoricTick) tick;
			openPrice = bar.getOpenPrice();
			highPrice = bar.getHighPrice();
			lowPrice = bar.getLowPrice();
		} else {
			openPrice = highPrice = lowPrice = closePrice;
		}
	}

	public InternalTick(long startDateTime, long endDateTime, double openPrice, double highPrice, double lowPrice,
			double closePrice, double volume) {
		this.startDateTime = startDateTime;
		this.endDateTime = endDateTime;
		this.openPrice = openPrice;
		this.highPrice = highPrice;
		this.lowPrice = lowPrice;
		this.closePrice = closePrice;
		this.volume = volume;
	}

	/**
	 * Merges a later tick of the same period into this bar: the range widens, the close and the
	 * end follow the tick and the volume adds up. Returns true when the bar changed.
	 */
	public boolean adaptDataFrom(ChartDataTick tick) {
		double high = tick.getClosePrice(), low = high;
		if (tick instanceof ChartDataHistoricTick) {
			high = ((ChartDataHistoricTick) tick).getHighPrice();
			low = ((ChartDataHistoricTick) tick).getLowPrice();
		}
		boolean changed = false;
		if (high > highPrice) {
			highPrice = high;
			changed = true;
		}
		if (low < lowPrice) {
			lowPrice = low;
			changed = true;
		}
		if (tick.getClosePrice() != closePrice) {
			closePrice = tick.getClosePrice();
			changed = true;
		}
		if (tick.getVolume() != 0) {
			volume += tick.getVolume();
			changed = true;
		}
		if (tick.getEndDateTime() > endDateTime) {
			endDateTime = tick.getEndDateTime();
			changed = true;
		}
		return changed;
	}

	/**
	 * Wrong-tick filter. lastMiddle is the price level of the previous ticks (-Double.MAX_VALUE
	 * when unknown). A close further than maximumDelta (a fraction of the level) from it is taken
	 * as wrong: the tick is flattened to the level, and the level moves by correctionDelta toward
	 * the price, so that a lasting jump is taken in after a few ticks. Highs and lows further than
	 * maximumDelta from the level are cut back to the bar's body. Returns the new level.
	 */
	public double filterWrongPrices(double lastMiddle, double maximumDelta, double correctionDelta) {
		if (lastMiddle == -Double.MAX_VALUE || Double.isNaN(lastMiddle) || lastMiddle <= 0) {
			return closePrice;
		}
		double limit = lastMiddle * maximumDelta;
		if (Math.abs(closePrice - lastMiddle) > limit) {
			double level = closePrice > lastMiddle ? lastMiddle * (1 + correctionDelta) : lastMiddle * (1 - correctionDelta);
			openPrice = highPrice = lowPrice = closePrice = lastMiddle;
			return level;
		}
		if (Math.abs(openPrice - lastMiddle) > limit) {
			openPrice = closePrice;
		}
		if (highPrice > lastMiddle + limit) {
			highPrice = Math.max(openPrice, closePrice);
		}
		if (lowPrice < lastMiddle - limit) {
			lowPrice = Math.min(openPrice, closePrice);
		}
		return closePrice;
	}

	public long getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(long startDateTime) {
		this.startDateTime = startDateTime;
	}

	public long getEndDateTime() {
		return endDateTime;
	}

	public void setEndDateTime(long endDateTime) {
		this.endDateTime = endDateTime;
	}

	public long getMiddleDateTime() {
		return (startDateTime + endDateTime) >> 1;
	}

	public double getOpenPrice() {
		return openPrice;
	}

	public double getHighPrice() {
		return highPrice;
	}

	public double getLowPrice() {
		return lowPrice;
	}

	public double getClosePrice() {
		return closePrice;
	}

	public double getVolume() {
		return volume;
	}

	public String toString() {
		return DateTimeController.getDateTimeString(startDateTime) + " <-> " + DateTimeController.getDateTimeString(endDateTime)
				+ ": " + openPrice + ", " + highPrice + ", " + lowPrice + ", " + closePrice + ", " + volume;
	}
}
