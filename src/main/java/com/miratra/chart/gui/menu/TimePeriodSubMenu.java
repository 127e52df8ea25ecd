/*
 * Builds a menu of chart time periods: an intraday group, a separator, then a historic group. Each
 * entry is a radio item whose action passes its period type and size to the ChartPanel. The menu
 * is rebuilt in validateMenu, which skips sizes above the controller's maximum. The entry that
 * matches the panel's current period is shown as selected.
 */
package com.miratra.chart.gui.menu;

import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.gui.utils.NLS;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

public class TimePeriodSubMenu extends AbstractChartSubMenu
{
	private class TimePeriodAction extends AbstractAction
	{
		int periodType;

		int periodSize;

		boolean intraday;

		public TimePeriodAction(String name, int type, int size, boolean isIntraday)
		{
			String description;
			periodType = type;
			periodSize = size;
			intraday = isIntraday;

			// Integer.MAX_VALUE stands for the largest period and gets a fixed label instead of a
			// formatted size.
			if (periodSize == Integer.MAX_VALUE)
			{
				description = NLS.getNLS("Compression.Maximum");
			}
			else
			{
				// The extra number passed to NLS comes from the size: 1 gives 0, 2 gives 1, 6
				// gives 5, 11 gives 10 % 10 = 0, which becomes 11, and 15 gives 4.
				int nlsSize = size - 1;
				if (nlsSize > 0)
				{
					nlsSize %= 10;
					if (nlsSize == 0)
					{
						nlsSize = 11;
					}
				}
				description = NLS.getNLS("Compression.Name." + type, new Integer(size), nlsSize);
			}
			putValue(Action.NAME, description);
		}

		public void actionPerformed(ActionEvent event)
		{
			// AbstractAction declares no isSelected, so this calls the enclosing menu's method.
			// When that returns true, the period is left unchanged.
			if (!isSelected())
			{
				chartPanel.setPeriod(intraday, periodType, periodSize);
			}
		}
	}

	ChartPanel chartPanel;

	public TimePeriodSubMenu(ChartPanel panel)
	{
		super(NLS.getNLS("Menu.TimePeriod"), null);
		chartPanel = panel;
	}

	public void setVisible(boolean isVisible)
	{
		try
		{
			if (chartPanel != null)
			{
				// The menu is shown only while the root chart component is ready. An exception
				// here is swallowed, so the requested visibility passes through unchanged.
				isVisible &= chartPanel.getRootChartComponent().isReady();
			}
		}
		catch (Exception exc)
		{
		}
		super.setVisible(isVisible);
	}

	protected void validateMenu()
	{
		// Removing all items first keeps repeated validations from piling up duplicate entries.
		removeAll();

		// Intradays:
		addPeriodItem(4, 1, true);
		addPeriodItem(4, 2, true);
		addPeriodItem(4, 6, true);

		addPeriodItem(5, 1, true);
		addPeriodItem(5, 3, true);
		addPeriodItem(5, 5, true);
		addPeriodItem(5, 7, true);
		addPeriodItem(5, 10, true);
		addPeriodItem(5, 15, true);
		addPeriodItem(5, Integer.MAX_VALUE, true);

		// Historic:
		addSeparator();
		addPeriodItem(6, 1, false);
		addPeriodItem(6, 2, false);

		addPeriodItem(7, 1, false);
		addPeriodItem(7, 3, false);
		addPeriodItem(7, 6, false);

		addPeriodItem(9, 1, false);
		addPeriodItem(9, 3, false);
		addPeriodItem(9, 5, false);
		addPeriodItem(9, 10, false);
		addPeriodItem(9, Integer.MAX_VALUE, false);
	}

	private void addPeriodItem(int periodType, int periodSize, boolean intraday)
	{
		// && binds tighter than ||. All types used here are 4 or higher, so for these entries only
		// the last two tests matter. For example, (5, 15) is added only if the maximum is at least
		// 15, while Integer.MAX_VALUE entries are always added.
		if (!intraday && periodType < 5 || periodSize == Integer.MAX_VALUE
				|| ChartControllerManager.getIntradayTimePeriodMaximimSize() >= periodSize)
		{
			add(createPeriodItem(null, periodType, periodSize, intraday));
		}
	}

	private JRadioButtonMenuItem createPeriodItem(String name, int periodType, int periodSize, boolean isIntraday)
	{
		JRadioButtonMenuItem item;
		item = new JRadioButtonMenuItem(new TimePeriodAction(name, periodType, periodSize, isIntraday));

		// In intraday mode, items are compared against the panel's intraday type and size,
		// otherwise against its historic ones. At most the entries that match both values end up
		// selected.
		if (chartPanel.isIntraday())
		{
			if (chartPanel.getIntradayTimePeriodType() == periodType
					&& chartPanel.getIntradayTimePeriodSize() == periodSize)
			{
				item.setSelected(true);
			}
		}
		else
		{
			if (chartPanel.getHistoricTimePeriodType() == periodType
					&& chartPanel.getHistoricTimePeriodSize() == periodSize)
			{
				item.setSelected(true);
			}
		}

		return item;
	}
}
