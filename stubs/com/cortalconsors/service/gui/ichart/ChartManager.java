// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

import org.w3c.dom.Element;

/**
 * The application's side of the chart: it stores and restores instruments and schemes.
 */
public interface ChartManager {

	/**
	 * Restores an instrument from the element written by writeInstrument; null when unknown.
	 */
	ChartInstrument readInstrument(Element element);

	/**
	 * Writes the identity of the instrument into the element. Returns the element, or null when
	 * the instrument cannot be written.
	 */
	Element writeInstrument(Element element, ChartInstrument instrument);

	/**
	 * The element holding the schemes to read at start; may be null.
	 */
	Element getSchemesRoot();

	/**
	 * The element the user schemes are saved into; null when schemes cannot be saved.
	 */
	Element getUserSchemesRoot();

	/**
	 * Tells the application that the stored configuration (e.g. the user schemes) changed.
	 */
	void configurationChanged();

	int getMaximalInstrumentsInChartTool();
}
