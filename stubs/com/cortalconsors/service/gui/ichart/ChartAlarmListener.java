// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * The application's receiver of chart alarms.
 */
public interface ChartAlarmListener {

	/**
	 * An alarm event. Types: 0 raised, 1 modified, 2 canceled, 3 and 4 the last signal of the source
	 * changed (4 when the new one is later than the previous). The alarm is null when the source has
	 * no last signal any more.
	 */
	void alarmArrived(Alarm alarm, int type, AlarmSource source, ChartInstrument instrument);
}
