/*
 * Scale submenu whose items are created once in the constructor: radio items for scale types 0, 1
 * and 2, a separator, then linear and logarithmic. Each open, validateMenu marks the items from
 * the first chart component's current settings. Choosing an item sets the value on the root chart
 * component and fires status event 4 with no reference object.
 */
package com.miratra.chart.gui.menu;

import com.miratra.chart.gui.ChartComponentImpl;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.events.ChartStatusChangeEventImpl;
import com.miratra.gui.utils.NLS;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

public class CourseScaleSubMenu extends AbstractChartSubMenu
{
	/**
	 * contains relative chart panel
	 */
	ChartPanel chartPanel;
	
	public CourseScaleSubMenu(ChartPanel chartPanel)
	{
		super(NLS.getNLS("Menu.Scale"), null);
		this.chartPanel = chartPanel;
		add(new JRadioButtonMenuItem(new ScaleTypeAction(NLS.getNLS("Scale.Absolute"), 0)));
		add(new JRadioButtonMenuItem(new ScaleTypeAction(NLS.getNLS("Scale.Percentage"), 1)));
		add(new JRadioButtonMenuItem(new ScaleTypeAction(NLS.getNLS("Scale.Hybrid"), 2)));
		addSeparator();
		add(new JRadioButtonMenuItem(new LogarithmicAction(NLS.getNLS("Scale.Linear"), false)));
		add(new JRadioButtonMenuItem(new LogarithmicAction(NLS.getNLS("Scale.Logarithmic"), true)));
	}
	
	protected void validateMenu()
	{
		// Indices 0 to 2 are the scale types and 4 to 5 linear and logarithmic because the
		// separator takes index 3; changing the order of the constructor's adds breaks this
		// mapping.
		getItem(0).setSelected(chartPanel.getChartComponent(0).getScaleType() == 0);
		getItem(1).setSelected(chartPanel.getChartComponent(0).getScaleType() == 1);
		getItem(2).setSelected(chartPanel.getChartComponent(0).getScaleType() == 2);
		getItem(4).setSelected(!chartPanel.getChartComponent(0).isLogarithmic());
		getItem(5).setSelected(chartPanel.getChartComponent(0).isLogarithmic());
	}
	
	private class ScaleTypeAction extends AbstractAction
	{
		int scaleType;

		protected ScaleTypeAction(String caption, int scaleType)
		{
			putValue(Action.NAME, caption);
			this.scaleType = scaleType;
		}

		public void actionPerformed(ActionEvent e)
		{
			((ChartComponentImpl)chartPanel.getRootChartComponent()).setScaleType(scaleType);
			// 4: scale changed
			chartPanel.fireStatusChangedEvent(new ChartStatusChangeEventImpl(4, chartPanel, null));
		}
	}
	
	private class LogarithmicAction extends AbstractAction
	{
		boolean logarithmic;

		protected LogarithmicAction(String caption, boolean logarithmic)
		{
			putValue(Action.NAME, caption);
			this.logarithmic = logarithmic;
		}

		public void actionPerformed(ActionEvent e)
		{
			((ChartComponentImpl)chartPanel.getRootChartComponent()).setLogarithmic(logarithmic);
			// 4: scale changed
			chartPanel.fireStatusChangedEvent(new ChartStatusChangeEventImpl(4, chartPanel, null));
		}
	}
}
