// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * An event on the time axis of a chart (a trading signal, an earning, a step of a chart type).
 */
public interface ChartSignal {

	long getStartDateTime();

	long getEndDateTime();
}
