// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

import java.awt.Color;

/**
 * A colour scheme of the chart, addressed by colour index.
 */
public interface ChartScheme {
	String getName();

	Color getColor(int index);

	/** Mix of the light and dark background colours. */
	Color getCombineColor();

	/** Colour that stands out against the combined background. */
	Color getContrastColor();

	Color getUpDownColor(boolean up, boolean selected);

	boolean isDarkScheme();

	/** Applies the scheme's stored configuration for the object's kind to the object. */
	void assignConfiguration(ChartConfigurationInterface object);
}
