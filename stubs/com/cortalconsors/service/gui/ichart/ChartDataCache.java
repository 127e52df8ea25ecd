// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * A time-ordered series of values (prices or calculated indicator values). Element i covers
 * getStartDateTime(i) to getEndDateTime(i); index lookups by time and change notification to
 * dependent listeners are part of it. It is configured through the parameters panel and stored in
 * XML.
 */
public interface ChartDataCache extends Configurator, ChartConfigurationInterface {

	int size();

	boolean isEmpty();

	void clear();

	double getValue(int index);

	/**
	 * The value of the last element.
	 */
	double getLastValue();

	long getStartDateTime(int index);

	long getEndDateTime(int index);

	long getMiddleDateTime(int index);

	/**
	 * The start of the element, or the end of the last tick for the last element.
	 */
	long getAdaptedStartDateTime(int index);

	/**
	 * The end of the element, or the end of the last tick for the last element.
	 */
	long getLastTickDateTime(int index);

	long getStartDateTime();

	long getEndDateTime();

	long getLastTickEndDateTime();

	/**
	 * The requested period of the data.
	 */
	long getStartPeriod();

	long getEndPeriod();

	/**
	 * Index of the element holding the given time, or of the first element after it.
	 */
	int getFirstIndex(long dateTime);

	/**
	 * Index of the element holding the given time, clamped to an existing element.
	 */
	int getExistingIndex(long dateTime);

	/**
	 * Index of the element holding the given time; when none holds it, the insertion index with
	 * bit 32 set.
	 */
	long getElementIndexForDateTime(long dateTime);

	/**
	 * Index from which the data has to be recalculated after a change from the given time.
	 */
	int getUpdateSinceIndex(long fromDateTime);

	int getCompressionType();

	int getCompressionSize();

	/**
	 * Direction of the series at the element: 1 up, -1 down, 0 none.
	 */
	int getTrendDirection(int index);

	void addDataChangeListener(DataChangeListener listener);

	void removeDataChangeListener(DataChangeListener listener);

	/**
	 * Notifies the dependants that all data changed.
	 */
	void fireDependenceEvent();

	/**
	 * Changes on every data change.
	 */
	long getStateId();

	String getSourceName(boolean shortSource);

	/**
	 * True when a dependant's configuration includes this cache's parameters.
	 */
	boolean isCascadedConfiguration();
}
