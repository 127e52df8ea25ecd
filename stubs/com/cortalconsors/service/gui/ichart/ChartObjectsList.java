// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * An ordered list of paint objects, walked with first() and next(previous).
 */
public interface ChartObjectsList {

	public ChartPaintObject first();

	/** The object after obj, the first one for null, or null at the end. */
	public ChartPaintObject next(ChartPaintObject obj);

	public int size();

	public boolean isEmpty();

	public void clear();
}
