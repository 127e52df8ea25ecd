// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * Marker of everything the chart service creates from a descriptor: paint objects, renderers,
 * calculators and the chart tool itself.
 */
public interface ChartObject {
}
