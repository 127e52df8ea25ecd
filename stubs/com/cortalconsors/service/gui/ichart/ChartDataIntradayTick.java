// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * A live tick, carrying the current best bid and ask with their volumes besides the last price.
 */
public interface ChartDataIntradayTick extends ChartDataTick {

	double getBid();

	double getAsk();

	double getBidVolume();

	double getAskVolume();
}
