// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

import java.util.List;

/**
 * Notified when the data it depends on changed from the given time on. The notification is
 * passed on through getListeners, the listeners that depend on this one in turn.
 */
public interface DataChangeListener {

	/**
	 * Returns the time from which this listener's own data changed.
	 */
	long dataChanged(long fromDateTime);

	/**
	 * The listeners depending on this one; null when there are none.
	 */
	List getListeners();
}
