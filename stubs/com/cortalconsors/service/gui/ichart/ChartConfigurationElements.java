// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * Marker of the parts whose settings belong to a chart configuration (objects, caches, calculators,
 * schemes).
 */
public interface ChartConfigurationElements {
}
