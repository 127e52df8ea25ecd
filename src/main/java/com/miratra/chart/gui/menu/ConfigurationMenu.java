/*
 * Configuration submenu rebuilt on each open: a configure entry for one chosen paint object when
 * one can be found, a delete entry when anything is selected, and a scale lock entry every time.
 */
package com.miratra.chart.gui.menu;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.miratra.chart.gui.actions.ConfigurateScaleLockAction;
import com.miratra.chart.gui.actions.DeleteAction;
import com.miratra.gui.utils.NLS;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ConfigurationMenu extends AbstractChartSubMenu
{
	public ConfigurationMenu(ChartComponent chartComponent)
	{
		super(NLS.getNLS("Menu.Configuration"), chartComponent);
	}

	protected void validateMenu()
	{
		removeAll();
		List sel = chartComponent.getSelection();
		ChartPaintObject cpo = null;
		// One selection is used directly; with several, the first object is kept only if each
		// other selected object has it as its parent, otherwise none is chosen.
		if (sel.size() == 1)
			cpo = (ChartPaintObject)sel.get(0);
		else if (sel.size() > 0)
		{
			cpo = (ChartPaintObject)sel.get(0);
			for (int i = 1; i < sel.size(); i++)
				if (((ChartPaintObject)sel.get(i)).getParent() != cpo)
				{
					cpo = null;
					break;
				}
		}
		
		// When nothing was chosen, including an empty selection, the chart's preferred trend
		// object is tried; if that is null as well, no configure entry appears.
		if (cpo == null)
			cpo = chartComponent.getPreferredTrendObject();
		if (cpo != null)
			add(new ConfigurationAction(cpo));
		if (!sel.isEmpty())
			add(new DeleteAction(chartComponent));
		add(new ConfigurateScaleLockAction(chartComponent));
	}

	private class ConfigurationAction extends AbstractAction
	{
		ChartPaintObject cpo;

		private ConfigurationAction(ChartPaintObject cpo)
		{
			this.cpo = cpo;
			// The label shows the object's name; clicking passes that same object to configurate
			// on the chart component.
			putValue(Action.NAME, NLS.getNLS("Menu.Configuration.Selected", cpo.getName(false)));
		}

		public void actionPerformed(ActionEvent e)
		{
			chartComponent.configurate(cpo);
		}
	}
}
