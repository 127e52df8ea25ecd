/*
 * Builds a radio menu of trend-line renderers for either one trend object or an array of them.
 * validateMenu works out the renderer they all share, which becomes the selected item, and lists
 * each renderer from the controller. An item is enabled only if every target object supports it.
 * Choosing an item sets that renderer on the objects that support it and then calls correct() on
 * the chart panel.
 */
package com.miratra.chart.gui.menu;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.gui.utils.NLS;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

public class TrendLineTypeMenu extends AbstractChartSubMenu
{
	private class RendererAction extends AbstractAction
	{
		/**
		 * This is the renderer that the item applies when chosen.
		 */
		ChartObjectDescriptor descriptor;

		public RendererAction(ChartObjectDescriptor renderer)
		{
			descriptor = renderer;
			putValue(Action.NAME, ChartControllerManager.getObjectName(renderer, false));
		}

		public void actionPerformed(ActionEvent event)
		{
			ChartPanel chartPanel = (ChartPanel) getChartComponent().getChartPanel();
			// The panel's current start and end are set again as its visible range before any
			// renderer changes.
			chartPanel.setVisibleRange(chartPanel.getVisibleRangeStartDateTime(), chartPanel.getVisibleRangeEndDateTime());
			if (trendObject != null)
			{
				trendObject.setRenderer(descriptor);
			}
			else
			{
				// In array mode, objects that do not support the renderer's class keep their
				// current renderer.
				for (int i = 0; i < trendObjects.length; i++)
				{
					if (trendObjects[i].isRendererSupported(descriptor.getChartObjectClass()))
					{
						trendObjects[i].setRenderer(descriptor);
					}
				}
			}
			((ChartPanel) getChartComponent().getChartPanel()).correct();
		}
	}

	/**
	 * Only one of these two fields is set, chosen by the constructor that was called. The other
	 * stays null.
	 */
	ChartTrendObject trendObject;
	ChartTrendObject[] trendObjects;

	public TrendLineTypeMenu(ChartTrendObject obj, ChartComponent component)
	{
		super(NLS.getNLS("Menu.TrendLineType"), component);
		trendObject = obj;
	}

	public TrendLineTypeMenu(ChartTrendObject[] objs, ChartComponent component)
	{
		super(NLS.getNLS("Menu.TrendLinesType"), component);
		trendObjects = objs;
	}

	protected void validateMenu()
	{
		removeAll();

		// Checks current selected renderer:
		ChartTrendRenderer currentRenderer = null;
		// If the objects' renderers differ in runtime class, currentRenderer is null and no item
		// is selected. An empty array also leaves it null.
		if (trendObject == null)
		{
			for (int i = 0; i < trendObjects.length; i++)
			{
				if (currentRenderer == null)
				{
					currentRenderer = trendObjects[i].getRenderer();
				}
				else if (currentRenderer.getClass() != trendObjects[i].getRenderer().getClass())
				{
					currentRenderer = null;
					break;
				}
			}
		}
		else
		{
			currentRenderer = trendObject.getRenderer();
		}

		// Fills with all available renderers:
		boolean hasTrends = trendObject instanceof Trend;
		ChartObjectDescriptor[] trendRenderers = ChartControllerManager.getTrendRenderers(63);
		for (int i = 0; i < trendRenderers.length; i++)
		{
			Class objClass = trendRenderers[i].getChartObjectClass();
			boolean isCompatible = true;
			if (trendObject == null)
			{
				// A renderer is compatible only if every object supports it; the loop visits every
				// object so that any Trend among them is noticed.
				for (int j = 0; j < trendObjects.length; j++)
				{
					hasTrends |= trendObjects[j] instanceof Trend;
					isCompatible &= trendObjects[j].isRendererSupported(objClass);
				}
			}
			else
			{
				isCompatible &= trendObject.isRendererSupported(objClass);
			}

			// Selection compares the descriptor's object class with the current renderer's runtime
			// class, not the instances themselves.
			boolean isSelected = (currentRenderer != null
					&& trendRenderers[i].getChartObjectClass() == currentRenderer.getClass());
			if (hasTrends || isCompatible)
			{
				add(createRendererItem(trendRenderers[i], isCompatible, isSelected)).setEnabled(isCompatible);
			}
		}
	}

	private JRadioButtonMenuItem createRendererItem(ChartObjectDescriptor renderer, boolean isEnabled,
			boolean isSelected)
	{
		// The item reads its label from the action's NAME, the controller's name for the
		// descriptor.
		JRadioButtonMenuItem item = new JRadioButtonMenuItem(new RendererAction(renderer));
		item.setSelected(isSelected);
		item.setEnabled(isEnabled);
		return item;
	}
}
