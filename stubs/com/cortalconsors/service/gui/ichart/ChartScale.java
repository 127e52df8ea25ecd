// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * An axis scale of a chart component.
 */
public interface ChartScale {
	/** Offset of the scale's drawing against the paint area, in pixels. */
	int getCorrection();

	int getWidth();
}
