// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * A data cache that derives its values from a parent cache.
 */
public interface ChartDataParentCacheKeeper {

	/**
	 * Sets the parent, moves the change listening over to it and notifies the dependants.
	 */
	void setParentCache(ChartDataCache parentCache);

	/**
	 * Sets the parent without listening or notification.
	 */
	void setParentCacheDirect(ChartDataCache parentCache);

	ChartDataCache getParentCache();
}
