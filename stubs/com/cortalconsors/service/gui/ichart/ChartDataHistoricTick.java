// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * A bar: open, high, low and close over its time span.
 */
public interface ChartDataHistoricTick extends ChartDataTick {

	double getOpenPrice();

	double getHighPrice();

	double getLowPrice();

	/**
	 * The middle of the bar's time span.
	 */
	long getMiddleDateTime();
}
