package com.miratra.chart.gui.menu;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Mouse listener that shows a popup menu on the platform's popup trigger, unless the mouse was
 * dragged more than 2 pixels after the press.
 */
public abstract class PopupMenuActivator extends MouseAdapter {
	private boolean isPopupActive;

	private boolean hasPopupTriggerBeenTrue;

	private int startX, startY;

	/**
	 * The menu to show for the event, or null for none.
	 */
	protected abstract JPopupMenu getPopupMenu(MouseEvent e);

	/**
	 * True from a press until the mouse is dragged away from the press point.
	 */
	public boolean isPopupActive() {
		return isPopupActive;
	}

	public void mousePressed(MouseEvent e) {
		startX = e.getX();
		startY = e.getY();
		// The popup trigger comes with the press on some platforms and with the release on
		// others; the press case is remembered for the release.
		hasPopupTriggerBeenTrue = e.isPopupTrigger();
		isPopupActive = true;
	}

	public void mouseDragged(MouseEvent e) {
		if (Math.abs(e.getX() - startX) > 2 || Math.abs(e.getY() - startY) > 2) {
			isPopupActive = false;
		}
	}

	public void mouseReleased(MouseEvent e) {
		if (isPopupActive) {
			checkPopup(e);
		}
	}

	protected void checkPopup(MouseEvent e) {
		if (e.isPopupTrigger() || hasPopupTriggerBeenTrue) {
			hasPopupTriggerBeenTrue = false;
			JPopupMenu menu = getPopupMenu(e);
			if (menu != null) {
				menu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}
}
