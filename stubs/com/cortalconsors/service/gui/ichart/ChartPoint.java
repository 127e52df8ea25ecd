// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * A point of a chart: a date-time and a value.
 */
public interface ChartPoint {
	long getDateTime();

	double getValue();

	void setDateTime(long dateTime);

	void setValue(double value);
}
