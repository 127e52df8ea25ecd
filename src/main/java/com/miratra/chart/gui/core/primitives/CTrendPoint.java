/*
 * Chart point with an extra integer trend, set only at construction and appended to the text form.
 */
package com.miratra.chart.gui.core.primitives;

import com.miratra.chart.gui.core.DateTimeController;

public class CTrendPoint extends CPoint {

	private int trend;

	public CTrendPoint(long time, double value, int trend) {
		super(time, value);
		this.trend = trend;
	}

	public int getTrend() {
		return trend;
	}

	@Override
	public String toString() {
		return DateTimeController.getDateTimeString(getDateTime()) + ", " + getValue() + ", " + trend + "\r\n";
	}

}
