/*
 * Debug submenu with one action that writes a trend object's data cache to a CSV file.
 */
package com.miratra.chart.gui.menu;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.miratra.chart.data.AbstractCache;

import java.awt.event.ActionEvent;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class TestMenu extends AbstractChartSubMenu
{
	private static Logger logger = Logger.getLogger(TestMenu.class.getName());

	ChartComponent chartComponent;
	
	public TestMenu(ChartComponent chart)
	{
		super("TestMenu", chart);
		chartComponent = chart;
	}

	protected void validateMenu()
	{
		removeAll();
		Action action = new DumpDataAction();
		// Enabled only when a preferred trend object exists, although the action itself first
		// tries the selected trend objects.
		action.setEnabled(chartComponent.getPreferredTrendObject() != null);
		add(action);
	}
	
	private class DumpDataAction extends AbstractAction
	{
		private DumpDataAction()
		{
			putValue(Action.NAME, "Dump data");
		}
		
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				List sel = chartComponent.getSelection();
				ChartTrendObject cpo = null;
				// The first selected ChartTrendObject wins; the preferred trend object is the
				// fallback when none is selected.
				if (sel != null && !sel.isEmpty())
					for (Iterator it = sel.iterator(); it.hasNext();)
					{
						Object obj = it.next();
						if (obj instanceof ChartTrendObject)
						{
							cpo = (ChartTrendObject)obj;
							break;
						}
					}
				if (cpo == null)
					cpo = chartComponent.getPreferredTrendObject();
				if (cpo != null && cpo.getDataCache() != null)
				{
					// The file goes to the working directory and is named after the object, with
					// '|' replaced by '_'; any exception here is only logged.
					PrintStream out = new PrintStream(new FileOutputStream(cpo.getName(false).replace('|', '_') + ".csv"));
					((AbstractCache)cpo.getDataCache()).dumpData(out);
					out.close();
				}
			} catch (Exception e1) { logger.log(1, e1); }
		}
	}
}
