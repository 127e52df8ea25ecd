/*
 * Base for chart submenus whose items are rebuilt in validateMenu each time their popup opens or
 * getChartPopupMenu is called; checkMenu lets a subclass show a shared disabled placeholder when a
 * rebuild added nothing.
 */
package com.miratra.chart.gui.menu;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.miratra.gui.utils.NLS;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public abstract class AbstractChartSubMenu extends JMenu
{
	protected static final AbstractAction EMPTY_ACTION;
	static
	{
		// One disabled action shared by every subclass instance; being disabled, its empty handler
		// is not reached through the menu.
		EMPTY_ACTION = new AbstractAction(NLS.getNLS("Menu.Empty")) {
			public void actionPerformed(ActionEvent e) {
			}
		};
		EMPTY_ACTION.setEnabled(false);
	}

	/**
	 * contains relative chart component
	 */
	ChartComponent chartComponent;
	
	protected AbstractChartSubMenu(String name, ChartComponent chartComponent)
	{
		super(name);
		this.chartComponent = chartComponent;
	}
	
	public ChartComponent getChartComponent()
	{
		return chartComponent;
	}
	
	@Override
	public void setPopupMenuVisible(boolean visible)
	{
		// Hiding does nothing here, so items remain until the next rebuild clears them.
		if (visible)
			validateMenu();
		super.setPopupMenuVisible(visible);
	}
	
	protected abstract void validateMenu();
	
	protected void checkMenu()
	{
		if (getItemCount() == 0)
			add(EMPTY_ACTION);
	}
	
	public JPopupMenu getChartPopupMenu()
	{
		validateMenu();
		return super.getPopupMenu();
	}
}
