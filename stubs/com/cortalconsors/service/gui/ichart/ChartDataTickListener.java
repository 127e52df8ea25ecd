// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * Receives the live ticks of an instrument.
 */
public interface ChartDataTickListener {

	void dataTickArrived(ChartInstrument instrument, ChartDataIntradayTick tick);
}
