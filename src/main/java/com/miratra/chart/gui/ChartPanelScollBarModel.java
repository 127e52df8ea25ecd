package com.miratra.chart.gui;

import javax.swing.DefaultBoundedRangeModel;

/**
 * Range model of the chart scroll bar. Value and extent are the visible start and width, and the
 * maximum is the zebra width, all in index units divided by the scroll bar's corrector. It starts
 * empty (all zero) until the zebra has data.
 */
public class ChartPanelScollBarModel extends DefaultBoundedRangeModel {

	public ChartPanelScollBarModel() {
		super(0, 0, 0, 0);
	}
}
