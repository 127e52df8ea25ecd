// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

import org.w3c.dom.Element;

import com.miratra.data.links.AbstractBLink;

/**
 * A tool registered with a chart tool. Tools of one group are active one at a time.
 */
public interface ChartToolObject extends ChartStatusChangeListener, AbstractBLink {
	/** Group id, or null when the tool belongs to no group. */
	String getGroupId();

	boolean isActive();

	/** Returns true when the tool was active and is now deactivated. */
	boolean deactivate();

	void close();

	Element write(Element root, int mode);

	void read(Element root, int mode);
}
