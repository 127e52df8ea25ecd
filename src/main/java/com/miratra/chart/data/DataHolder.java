package com.miratra.chart.data;

/**
 * Rows of values in columns, e.g. two aligned series compared by an indicator.
 */
public interface DataHolder {
	double getData(int row, int column);

	int size();
}
