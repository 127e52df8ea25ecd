/*
 * Indicators submenu rebuilt on each open from descriptors of the TrendIndicator. and Indicator.
 * types, fetched once when the menu is created. A type mask derived from the preferred parent
 * filters the descriptors; grouped ones go into per-group submenus, with items sorted by name. A
 * quick-indicator entry follows when any grouped action exists, then the last-used indicators from
 * the shared IndicatorAction.LAST_USED array, and checkMenu adds the placeholder if nothing was
 * added.
 */
package com.miratra.chart.gui.menu;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.miratra.chart.gui.actions.IndicatorAction;
import com.miratra.chart.gui.actions.QuickIndicatorAction;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.gui.utils.NLS;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

public class IndicatorsMenu extends AbstractChartSubMenu
{
	private static Icon containerIcon = ChartIconFactory.getIcon("IndicatorContainer.png");
	public static final String[] INDICATORS_TYPES = {"TrendIndicator.", "Indicator."};
	
	ChartObjectDescriptor[] descriptors = ChartControllerManager.getDescriptorsByTypes(INDICATORS_TYPES);

	public IndicatorsMenu(ChartComponent chartComponent)
	{
		super(NLS.getNLS("Menu.Indicators"), chartComponent);
	}

	protected void validateMenu()
	{
		removeAll();
		ChartMultiPaintObject parent = IndicatorAction.getPreferredParent(chartComponent);
		Map groupMenus = new HashMap();
		List actions = new ArrayList();
		// Bit 0x0002 is set for a ChartTrendObject parent and 0x0001 for a Trend; a descriptor is
		// kept only if its type shares a bit, so a null parent gives mask 0 and only the
		// placeholder appears.
		int neededType = 0;
		if (parent instanceof ChartTrendObject)
			neededType |= 0x0002;
		if (parent instanceof Trend)
			neededType |= 0x0001;
		for (int i = 0; i < descriptors.length; i++)
		{
			int type = descriptors[i].getType();
			// Descriptors with bit 0x8000 are also skipped unless this chart component is the
			// root.
			if ((type & neededType) == 0 || !chartComponent.isRoot() && (type & 0x8000) != 0)
				continue;
			String group = descriptors[i].getGroup();
			// Descriptors with no group or the group Tools get no action and no entry here; group
			// submenus are added in order of first appearance, not sorted.
			if (group != null && !group.equals("Tools"))
			{
				if ((IndicatorGroupMenu)groupMenus.get(group) == null)
				{
					IndicatorGroupMenu groupMenu = new IndicatorGroupMenu(group);
					groupMenu.setIcon(containerIcon);
					groupMenus.put(group, groupMenu);
					add(groupMenu);
				}
				actions.add(new IndicatorAction(descriptors[i], group, chartComponent));
			}
		}
		Object actionsArr[] = actions.toArray();
		// Actions are sorted by display name with String.compareTo, which is case sensitive,
		// before being placed in their group submenus.
		Arrays.sort(actionsArr, new Comparator(){
			public int compare(Object o1, Object o2)
			{
				return ((IndicatorAction)o1).getValue(Action.NAME).toString().compareTo(((IndicatorAction)o2).getValue(Action.NAME).toString());
			}
		});
		for (int i = 0; i < actionsArr.length; i++)
		{
			String group = ((IndicatorAction)actionsArr[i]).getGroup();
			if (group == null || group.equals("Tools"))
				continue;
			IndicatorGroupMenu groupMenu = (IndicatorGroupMenu)groupMenus.get(group);
			groupMenu.add(new IndicatorMenuItem((IndicatorAction)actionsArr[i]));
		}

		if (actionsArr.length > 0)
		{
			addSeparator();
		    add(new QuickIndicatorAction(chartComponent));
		}

		// The static array is shared, so it is locked while being read; reading stops at the first
		// null, and a null first entry means no history.
		synchronized (IndicatorAction.LAST_USED)
		{
			boolean separatorAdded = false;
			if (IndicatorAction.LAST_USED[0] != null)
				for (int i = 0; i < IndicatorAction.LAST_USED.length; i++)
					if (IndicatorAction.LAST_USED[i] == null)
						break;
					else
					{
						int type = IndicatorAction.LAST_USED[i].getType();
						if ((type & neededType) == 0 || !chartComponent.isRoot() && (type & 0x8000) != 0)
							continue;
						// The separator is added lazily, only before the first last-used entry
						// that passes the same type filter.
						if (!separatorAdded)
						{
							addSeparator();
							separatorAdded = true;
						}
						add(new IndicatorMenuItem(new IndicatorAction(IndicatorAction.LAST_USED[i], null, chartComponent)));
					}
		}
		checkMenu();
	}
	
	private class IndicatorGroupMenu extends AbstractChartSubMenu
	{
		public IndicatorGroupMenu(String groupName)
		{
			super(NLS.getNLS("Group." + groupName), null);
		}
	
		/**
		 * Group submenus are built with a null component, so this delegates to the enclosing
		 * indicators menu.
		 */
		@Override
		public ChartComponent getChartComponent()
		{
			return IndicatorsMenu.this.getChartComponent();
		}
	
		@Override
		protected void validateMenu(){}
	}

	private static class IndicatorMenuItem extends JMenuItem
	{
		public IndicatorMenuItem(IndicatorAction action)
		{
			super((String)action.getValue(Action.NAME), (Icon)action.getValue(Action.SMALL_ICON));
			setAction(action);
		}

		public void paint(Graphics g)
		{
			super.paint(g);
		}
	}
}
