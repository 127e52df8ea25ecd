// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

/**
 * Receives the mouse events of a chart's paint area while it is hooked into a chart tool or a
 * chart component.
 */
public interface MouseHook extends MouseListener, MouseMotionListener, MouseWheelListener {
	/** Called when hooked; chartComponent is null when hooked into the whole chart tool. */
	void activateHook(ChartTool chartTool, ChartComponent chartComponent);

	void deactivateHook(ChartTool chartTool, ChartComponent chartComponent);
}
