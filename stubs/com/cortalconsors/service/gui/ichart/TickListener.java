// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * Receives the ticks stored by a tick cache. A null tick (or array) means the whole data of the
 * sender was replaced. Returns true when the listener took the data in.
 */
public interface TickListener {

	boolean dataArrived(ChartDataTick tick, ChartDataCache sender);

	boolean dataArrived(ChartDataTick[] ticks, ChartDataCache sender);
}
