// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * A signal that raised an alarm. It is reported to the ChartAlarmListeners together with its
 * source and instrument.
 */
public interface Alarm extends ChartSignal {

	/**
	 * 0 inactive, 1 active, 2 canceled.
	 */
	byte getAlarmState();

	/**
	 * Cancels an active alarm. Returns true when the alarm is canceled.
	 */
	boolean cancel();

	AlarmSource getAlarmSource();

	double getAlarmValue();

	String getAlarmInfo();

	/**
	 * Scrolls the chart to the alarm. Returns true when it scrolled.
	 */
	boolean scrollToAlarmPosition();

	/**
	 * Compares with the previous signal: 1 when this one improves on it, -1 when not, 0 when they
	 * are not comparable.
	 */
	int getDirection(ChartSignal previousSignal);
}
