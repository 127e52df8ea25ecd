// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * Receives the order book of an instrument whenever it changes. Each row of the book holds bid,
 * bid volume, ask and ask volume.
 */
public interface ChartOrderBookListener {

	void orderBookArrived(ChartInstrument instrument, double[][] book);
}
