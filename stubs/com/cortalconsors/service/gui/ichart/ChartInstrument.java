// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

import java.util.Collection;

/**
 * An instrument supplied by the application: its data on request, its live ticks and order book
 * to listeners, and its signals (e.g. earnings).
 */
public interface ChartInstrument {

	Object getUniqueId();

	String getInstrumentName(boolean isForShortTitle);

	String getCurrency();

	int getFractionDigits();

	/**
	 * Intraday ticks (ChartDataTick) between the two times, ascending.
	 */
	Collection<?> getIntradayData(long from, long to);

	/**
	 * Up to count intraday ticks, starting at the given position.
	 */
	Collection<?> getIntradayData(int from, int count);

	/**
	 * Historic bars (ChartDataHistoricTick) between the two times, ascending.
	 */
	Collection<?> getHistoricData(long from, long to);

	/**
	 * Up to count historic bars, starting at the given position.
	 */
	Collection<?> getHistoricData(int from, int count);

	/**
	 * The signals (ChartSignal, e.g. ChartEarning) from the given time on, ascending.
	 */
	Collection<?> getSignals(long timeStamp);

	void addChartDataTickListener(ChartDataTickListener listener);

	void removeChartDataTickListener(ChartDataTickListener listener);

	void addChartOrderBookListener(ChartOrderBookListener listener);

	void removeChartOrderBookListener(ChartOrderBookListener listener);

	/**
	 * The errors that occurred while getting the data, or null when there were none.
	 */
	String[] getErrors();

	void resetErrors();
}
