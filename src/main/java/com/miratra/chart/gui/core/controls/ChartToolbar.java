package com.miratra.chart.gui.core.controls;

import javax.swing.BorderFactory;
import javax.swing.JToolBar;

/**
 * Fixed (not floatable) toolbar of the chart that holds the tool buttons, laid out along the
 * given SwingConstants orientation.
 */
public class ChartToolbar extends JToolBar {

	public ChartToolbar(int orientation) {
		super(orientation);
		setFloatable(false);
		setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
	}
}
