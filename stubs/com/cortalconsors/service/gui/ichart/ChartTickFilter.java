// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * Holds the bars of a tick cache, or derives them from the bars of a source filter (e.g. a
 * Heikin-Ashi conversion).
 */
public interface ChartTickFilter extends ChartConfigurationInterface {

	/**
	 * Attaches the filter to a cache, taking its input from the given source filter.
	 */
	void activate(ChartTickCache cache, ChartTickFilter source);

	void deactivate();

	/**
	 * The source data changed from the given time on. Returns the time from which the filter's own
	 * bars changed.
	 */
	long dataChanged(long fromDateTime);

	int size();

	ChartDataHistoricTick get(int index);

	long getStartDateTime(int index);

	long getEndDateTime(int index);

	/**
	 * The last tick as it arrived, before any filtering.
	 */
	ChartDataHistoricTick getRealLastTick();

	void clearAndSetInitialSize(int count);

	String getName(boolean fullName);

	String getParametersString(boolean shortName);

	/**
	 * An info line for the trend's header: short label, label and value; null for none.
	 */
	String[] getInfo(ChartTrendObject trend);

	boolean acceptConfigurationParameters(ConfigurationParameters parameters);
}
