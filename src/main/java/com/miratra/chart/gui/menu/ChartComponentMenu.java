/*
 * Context popup for a chart component, rebuilt from scratch every time it is shown. It adds a
 * trend line type submenu for the relevant lines, the indicators submenu, panel-supplied items,
 * the popup of the single relevant chart object, configuration and, in debug mode, a test submenu.
 * Status event 7 is fired once the items are in place, and event 8 is fired when the popup hides,
 * before the items are removed.
 */
package com.miratra.chart.gui.menu;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartObjectsList;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.core.Debug;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.events.ChartStatusChangeEventImpl;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JMenu;

public class ChartComponentMenu extends AbstractChartMenu
{
	private static Logger logger = Logger.getLogger(ChartComponentMenu.class.getName());

	ChartComponent chartComponent;
	IndicatorsMenu indicatorsMenu;
	
	public ChartComponentMenu(ChartComponent chart)
	{
		super("ChartComponentMenu");
		this.chartComponent = chart;
		indicatorsMenu = new IndicatorsMenu(chartComponent);
	}

	@Override
	public void setVisible(boolean visible)
	{
		// The popup only appears when the root chart component reports ready; if the cast or any
		// lookup throws, the exception is swallowed and the requested visibility is used
		// unchanged.
		try {
			visible &= ((ChartPanel)chartComponent.getChartPanel()).getRootChartComponent().isReady();
		} catch (Exception e) {}
		super.setVisible(visible);
	}
	
	protected void validateMenu()
	{
		// validateMenu runs on every show, so old items are cleared first to avoid duplicates.
		removeAll();
		
		LinkedList trendLines = new LinkedList();
		// With no selection, every trend on the chart is collected by walking getChartLines with
		// next(previous), starting from null until null is returned; with a selection, only
		// selected trend objects whose isLine is true count.
		if (chartComponent.getSelection().isEmpty())
		{
			ChartObjectsList lines = chartComponent.getChartLines();
			ChartPaintObject paintObject = null;
			while ((paintObject = lines.next(paintObject)) != null)
				if (paintObject instanceof Trend)
					trendLines.add(paintObject);
		}
		else
		{
			for (ChartPaintObject paintObject : (List<ChartPaintObject>)chartComponent.getSelection())
				if ((paintObject instanceof ChartTrendObject) && ((ChartTrendObject)paintObject).isLine())
					trendLines.add(paintObject);
		}
		if (!trendLines.isEmpty())
		{
			// One line uses the single-object constructor; two or more are copied into an array
			// for the multi-line form.
			if (trendLines.size() == 1)
				add(new TrendLineTypeMenu((ChartTrendObject)trendLines.getFirst(), chartComponent));
			else
			{
				ChartTrendObject[] lineArr = new ChartTrendObject[trendLines.size()];
				trendLines.toArray(lineArr);
				add(new TrendLineTypeMenu(lineArr, chartComponent));
			}
		}
		add(indicatorsMenu);
		((ChartPanel)chartComponent.getChartPanel()).fillMenu(this);
		
		ChartPaintObject mainChartTool = null;
		List sel = chartComponent.getSelection();
		// Exactly one selected object supplies its own popup; with nothing selected the preferred
		// trend object is used; with two or more selected no object popup is added.
		if (sel.size() == 1) // only 1 object selected
			mainChartTool = (ChartPaintObject)sel.get(0);
		if (mainChartTool == null && sel.isEmpty()) // no line selected try to see the closest one
			mainChartTool = chartComponent.getPreferredTrendObject();
		if (mainChartTool != null)
		{
			JMenu chartObjMenu = mainChartTool.getPopupMenu();
			if (chartObjMenu != null)
				add(chartObjMenu);
		}
		add(new ConfigurationMenu(chartComponent));
		if (Debug.isEnabled())
			add(new TestMenu(chartComponent));

		ChartPanel chartPanel = (ChartPanel)chartComponent.getChartPanel();
		// Fired after all items are added, with this menu as the reference object; a failure is
		// only logged, so the popup still opens.
		try {
			// 7: popup menu loaded
			chartPanel.fireStatusChangedEvent(new ChartStatusChangeEventImpl(7, chartPanel, this));
		} catch (Exception e) { logger.log(1, e); }
	}

	@Override
	protected void invalidateMenu()
	{
		ChartPanel chartPanel = (ChartPanel)chartComponent.getChartPanel();
		try {
			// 8: popup menu unloaded
			chartPanel.fireStatusChangedEvent(new ChartStatusChangeEventImpl(8, chartPanel, this));
		} catch (Exception e) {	logger.log(1, e); }
		// Items are cleared on hide after event 8 is fired; the next show rebuilds them in
		// validateMenu.
		removeAll();
	}
	
	protected ChartComponent getChartComponent()
	{
		return chartComponent;
	}
}
