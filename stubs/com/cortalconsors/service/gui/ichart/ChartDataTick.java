// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * One price point of an instrument: its time span, last price and traded volume.
 */
public interface ChartDataTick {

	long getStartDateTime();

	long getEndDateTime();

	double getClosePrice();

	double getVolume();
}
