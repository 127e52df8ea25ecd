// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * A chart object that raises alarms.
 */
public interface AlarmSource {

	String getName(boolean fullName);
}
