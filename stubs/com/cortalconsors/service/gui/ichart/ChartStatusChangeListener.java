// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * Receives the status changes of a chart tool.
 */
public interface ChartStatusChangeListener {
	void chartStatusChanged(ChartStatusChangeEvent event);
}
