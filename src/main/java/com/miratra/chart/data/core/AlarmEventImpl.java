package com.miratra.chart.data.core;

import com.cortalconsors.service.gui.ichart.Alarm;
import com.cortalconsors.service.gui.ichart.AlarmSource;
import com.cortalconsors.service.gui.ichart.ChartInstrument;

/**
 * One alarm event as it is handed to the application's ChartAlarmListeners. Types: 0 raised,
 * 1 modified, 2 canceled, 3 and 4 the last signal of the source changed.
 */
public class AlarmEventImpl {
	private final Alarm alarm;
	private final int type;
	private final AlarmSource alarmSource;
	private final ChartInstrument chartInstrument;

	public AlarmEventImpl(Alarm alarm, int type, AlarmSource alarmSource, ChartInstrument chartInstrument) {
		this.alarm = alarm;
		this.type = type;
		this.alarmSource = alarmSource;
		this.chartInstrument = chartInstrument;
	}

	public Alarm getAlarm() {
		return alarm;
	}

	public int getType() {
		return type;
	}

	public AlarmSource getAlarmSource() {
		return alarmSource;
	}

	public ChartInstrument getChartInstrument() {
		return chartInstrument;
	}

	public String toString() {
		return "Alarm event " + type + ": " + alarm;
	}
}
