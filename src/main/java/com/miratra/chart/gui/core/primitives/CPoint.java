/*
 * Mutable pair of a date-time and a value used as a chart point; the no-argument constructor
 * leaves both at zero. Its text form ends in CRLF so points can be listed one per line.
 */
package com.miratra.chart.gui.core.primitives;

import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.miratra.chart.gui.core.DateTimeController;

public class CPoint implements ChartPoint {

	private long dateTime;
	private double value;

	public CPoint() {
		;
	}

	public long getDateTime() {
		return dateTime;
	}

	public double getValue() {
		return value;
	}

	public void setDateTime(long dateTime) {
		this.dateTime = dateTime;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public CPoint(long dateTime, double value) {
		this.dateTime = dateTime;
		this.value = value;
	}

	public String toString() {
		return DateTimeController.getDateTimeString(dateTime) + ", " + value + "\r\n";
	}

}
