// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

import org.w3c.dom.Element;

/**
 * Anything that stores its settings in, and restores them from, an XML element. The int says what is
 * read or written (the callers use 0 for a full copy and 2 for scheme and template settings).
 */
public interface ChartConfigurationInterface {

	public void read(Element element, int mode);

	/** Writes below the given element and returns the element written, or null if nothing was. */
	public Element write(Element parentElement, int mode);
}
