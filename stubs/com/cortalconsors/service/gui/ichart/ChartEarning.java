// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * An earning of the instrument, delivered among its signals.
 */
public interface ChartEarning extends ChartSignal {

	/**
	 * 1 for an earning (dividend), 2 for a split.
	 */
	int getType();

	double getPrice();
}
