// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * A value label of a paint object on a scale. It takes the mouse events over the label; an event
 * it leaves unconsumed goes back to the scale.
 */
public interface ChartElementInfo extends MouseListener, MouseMotionListener {

	ChartPaintObject getPaintObject();

	/**
	 * The text shown on the label; null until it is computed.
	 */
	String getDisplayValue();

	void setDisplayValue(String displayValue);
}
