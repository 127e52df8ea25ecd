// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

import java.awt.event.MouseEvent;

/**
 * Scrolls the chart while a drag goes past its edge.
 */
public interface ChartAutoScroller {
	/**
	 * Handles a drag event and returns the date-time under the pointer, scrolling when the pointer
	 * is outside the visible range.
	 */
	long process(MouseEvent event);

	void stopScroll();
}
