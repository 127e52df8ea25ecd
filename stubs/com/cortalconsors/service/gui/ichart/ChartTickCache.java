// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * The price bars of one instrument in the current compression, read through an optional tick
 * filter.
 */
public interface ChartTickCache extends ChartDataCache {

	ChartDataHistoricTick get(int index);

	ChartDataHistoricTick getLastTick();

	ChartInstrument getInstrument();

	boolean isIntraday();

	boolean hasVolumeInfo();

	/**
	 * Sets the requested period and number of trading days.
	 */
	void setWorkData(long startPeriod, long endPeriod, int tradingDays);

	/**
	 * Sets the compression (type 0 Tick .. 9 Year, and its size) and rebuilds the bars.
	 */
	void setCompression(int compressionType, int compressionSize);

	/**
	 * Capacity step of the bar storage.
	 */
	int getExtentionValue();

	boolean isReady();

	void setReady(boolean ready);

	/**
	 * Direction of the last price change: 1 up, -1 down, 0 unchanged.
	 */
	int getDynamic();

	double getLastDayOpen();

	double getLastDayHigh();

	double getLastDayLow();

	/**
	 * The output filter, or null when the bars are read unfiltered.
	 */
	ChartTickFilter getFilter();

	/**
	 * The filter that stores the bars.
	 */
	ChartTickFilter getRootFilter();

	void addTickListener(TickListener listener);

	void removeTickListener(TickListener listener);
}
