/*
 * Popup menu base that fills itself through validateMenu just before it is shown and calls
 * invalidateMenu when hidden, each time before Swing changes visibility.
 */
package com.miratra.chart.gui.menu;

import javax.swing.JPopupMenu;

public abstract class AbstractChartMenu extends JPopupMenu
{
	public AbstractChartMenu(String name)
	{
		super(name);
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (visible)
			validateMenu();
		else
			invalidateMenu();
		super.setVisible(visible);
	}
	
	protected abstract void validateMenu();
	protected abstract void invalidateMenu();
}
