// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * Converts between values, vertical scale values (the log of the value on a logarithmic scale)
 * and screen y coordinates.
 */
public interface ChartScaleConvertor {
	int convertValueToScreen(double value);

	double convertValueToScreenDouble(double value);

	double convertScreenToValue(double y);

	double convertScreenToScaleValue(double y);

	double convertValueToScaleValue(double value);

	double convertScaleValueToValue(double scaleValue);

	boolean isLogarithmic();

	/** True for the percentage and the hybrid scale types. */
	boolean isPercentage();
}
