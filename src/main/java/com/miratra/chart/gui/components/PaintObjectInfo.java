package com.miratra.chart.gui.components;

import com.cortalconsors.service.gui.ichart.ChartElementInfo;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;

import java.awt.event.MouseEvent;

/**
 * Hot-area user object naming the paint object under the mouse and the text to show for it (the
 * tooltip). It leaves the mouse events unconsumed, so the scale or chart handles them; subclasses
 * take the events they act on.
 */
public class PaintObjectInfo implements ChartElementInfo {
	protected ChartPaintObject paintObject;

	protected String displayValue;

	public PaintObjectInfo(ChartPaintObject paintObject) {
		this(paintObject, null);
	}

	public PaintObjectInfo(ChartPaintObject paintObject, String displayValue) {
		this.paintObject = paintObject;
		this.displayValue = displayValue;
	}

	public ChartPaintObject getPaintObject() {
		return paintObject;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	public String toString() {
		return displayValue;
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}
}
