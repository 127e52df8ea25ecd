/*
 * Scheme submenu rebuilt on each open: one radio item per scheme from Scheme.getSchemes, then a
 * configure entry. The panel's current scheme is marked by identity, and choosing a scheme calls
 * setScheme on the panel. The configure entry opens a templates dialog owned by the panel's window
 * and, when the dialog's result is 1, tells the chart manager that the configuration changed.
 */
package com.miratra.chart.gui.menu;

import com.cortalconsors.service.gui.ichart.ChartController;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.config.TemplatesConfigDialog;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.Scheme;
import com.miratra.gui.utils.NLS;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

public class SchemeMenu extends AbstractChartSubMenu
{
	private static Icon schemeIcon = ChartIconFactory.getIcon("Scheme.png");
	
	/**
	 * contains relative chart panel
	 */
	ChartPanel chartPanel;

	public SchemeMenu(ChartPanel chartPanel)
	{
		super(NLS.getNLS("Menu.Scheme"), null);
		this.chartPanel = chartPanel;
	}

	protected void validateMenu()
	{
		removeAll();
		for (Scheme scheme : (ArrayList<Scheme>)Scheme.getSchemes())
			add(createSchemeItem(scheme));
		addSeparator();
		add(new JMenuItem(new ConfigureSchemeAction()));
	}

	private JRadioButtonMenuItem createSchemeItem(Scheme scheme)
	{
		JRadioButtonMenuItem item = new JRadioButtonMenuItem(new SchemeAction(scheme));
		// Compared by reference, so only the exact Scheme instance the panel holds is marked.
		if (chartPanel.getScheme() == scheme)
			item.setSelected(true);
		return item;
	}

	private class ConfigureSchemeAction extends AbstractAction
	{
		private ConfigureSchemeAction()
		{
			putValue(Action.NAME, NLS.getNLS("Scheme.Configurate"));
			putValue(Action.SMALL_ICON, schemeIcon);
		}

		/**
		 * Enabled state is read from Scheme.isConfigurable on each query instead of being stored;
		 * because setEnabled is never called, no enabled property change is fired.
		 */
		public boolean isEnabled()
		{
			return Scheme.isConfigurable();
		}

		public void actionPerformed(ActionEvent e)
		{
			TemplatesConfigDialog tcd = null;
			Window win = SwingUtilities.getWindowAncestor(chartPanel);
			// The dialog needs a Frame or Dialog owner; with any other window type or no window
			// ancestor, no dialog is shown and nothing happens.
			if (win instanceof Frame)
				tcd =  new TemplatesConfigDialog((Frame)win, chartPanel);
			else if (win instanceof Dialog)
				tcd =  new TemplatesConfigDialog((Dialog)win, chartPanel);

			if (tcd != null)
			{
				tcd.setVisible(true);
				// 1: dialog confirmed
				if (tcd.getModalResult() == 1)
					ChartController.getInstance().getChartManager().configurationChanged();
			}
		}
	}

	private class SchemeAction extends AbstractAction
	{
		Scheme scheme;

		public SchemeAction(Scheme scheme)
		{
			this.scheme = scheme;
			String name = scheme.getName();
			// The default scheme gets a localized suffix after its name.
			if (Scheme.getDefaultScheme() == scheme)
				name += " " + NLS.getNLS("Scheme.Default");
			putValue(Action.NAME, name);
		}

		public void actionPerformed(ActionEvent e)
		{
			chartPanel.setScheme(scheme);
		}
	}
}
