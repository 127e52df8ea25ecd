/*
 * Read access to a line segment: the values and date-times at both ends, and its points.
 */
package com.miratra.chart.gui.core.primitives;

import com.cortalconsors.service.gui.ichart.ChartPoint;

public interface AbstractCLine extends AbstractControlLine {

	public double getStartValue();

	public double getEndValue();

	public long getStartDateTime();

	public long getEndDateTime();

	public ChartPoint[] getPoints();

}
