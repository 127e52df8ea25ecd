package com.miratra.chart.data.core;

import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataTick;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.miratra.chart.data.ZebraCache;

/**
 * Builds the steps of a zebra from the ticks of its caches. The zebra is its own standard
 * calculator; chart types such as Renko or Kagi substitute their own.
 */
public interface StepCalculator {
	void activate(ZebraCache zebra);

	void deactivate();

	/**
	 * Takes in the whole data of the cache; returns true when the steps were built from it.
	 */
	boolean addDataCacheTicks(ChartTickCache cache);

	/**
	 * Takes in one tick of the cache; returns false when the tick was not used.
	 */
	boolean addTick(ChartDataTick tick, ChartDataCache cache);

	/**
	 * Lays the steps out on the index axis.
	 */
	void recalculateIndexes();

	/**
	 * True for the zebra's own time-proportional calculator.
	 */
	boolean isStandart();
}
