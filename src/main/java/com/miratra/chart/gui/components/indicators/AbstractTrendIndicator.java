/*
 * Provides the base for trend indicators that draw through a ChartTrendRenderer and attach to a
 * parent trend line. The renderer field starts with the instance from
 * SimpleTrendRenderer.getInstance. The setRenderer overloads resolve in steps: a class becomes a
 * descriptor, a descriptor becomes a new renderer, and the last overload swaps it in,
 * unregistering the old renderer, registering the new one and notifying the data cache. The class
 * also chooses which trend to attach to and formats indicator parameters for display names.
 */
package com.miratra.chart.gui.components.indicators;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.AbstractTrendObject;
import com.miratra.chart.gui.components.renderers.SimpleTrendRenderer;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;

import java.util.Iterator;

public abstract class AbstractTrendIndicator extends AbstractTrendObject
{
	public final static String		GROUP		= "Trend";
	/** trend line renderer. */
	protected ChartTrendRenderer	renderer	= SimpleTrendRenderer.getInstance(null, 0);

	/**
	 * Creates trend line indicator instance.
	 * 
	 * @param chartComponent
	 * @param trend
	 * @throws UnsupportedPaintObjectException
	 */
	protected AbstractTrendIndicator(ChartComponent chartComponent, ChartMultiPaintObject trend)
			throws UnsupportedPaintObjectException
	{
		super(chartComponent, trend);
	}

	/**
	 * Returns trend to which indicator will be attached. Selected trend have
	 * preference if there more then one.
	 * 
	 * @return parent trend.
	 */
	protected ChartTrendObject getPreferredTrendObject()
	{
		ChartComponent cc = getChartComponent();
		ChartTrendObject preferedTrend = null;
		// A ChartTrendObject in the current selection wins, and the first one found in iteration
		// order is used. Otherwise, if the chart has lines, the component's own preferred trend is
		// used. If neither applies, the result is null.
		if(!cc.getSelection().isEmpty())
		{
			for(Iterator iter = cc.getSelection().iterator(); iter.hasNext();)
			{
				ChartPaintObject object = (ChartPaintObject) iter.next();
				if(object instanceof ChartTrendObject)
				{
					preferedTrend = (ChartTrendObject) object;
					break;
				}
			}
		}

		if((preferedTrend == null) && !cc.getChartLines().isEmpty())
			preferedTrend = cc.getPreferredTrendObject();

		return preferedTrend;
	}

	public void setParentCache(ChartDataCache dataCache)
	{
		this.dataCache = dataCache;
	}

	protected ChartTrendObject getTrendLine()
	{
		// This requires the parent to be a ChartTrendObject; getReferenceValue depends on it.
		return (ChartTrendObject) parent;
	}

	/**
	 * Reference point of underlyng trend link.
	 * 
	 * @return reference value associated with underlyng trend link.
	 */
	public double getReferenceValue()
	{
		return getTrendLine().getReferenceValue();
	}

	public ChartTrendRenderer getRenderer()
	{
		return renderer;
	}

	/**
	 * Sets renderer to line by renderer class.
	 * 
	 * @param rendererClass
	 *            new renderer class
	 */
	public void setRenderer(Class rendererClass)
	{
		setRenderer(ChartControllerManager.getDescriptorByObject(rendererClass));
	}

	/**
	 * Sets renderer to line created from the descriptor.
	 * 
	 * @param descriptor
	 *            new renderer descriptor
	 */
	public void setRenderer(ChartObjectDescriptor descriptor)
	{
		if(descriptor != null)
		{
			// A new renderer is created only when the class differs, so choosing the current
			// renderer type keeps the existing instance and its registrations.
			if((renderer == null) || (renderer.getClass() != descriptor.getChartObjectClass()))
			{
				if(renderer != null)
					renderer.unregister(this);
				setRenderer(createRenderer(descriptor, 0));

				ChartDataCache cache = getDataCache();
				if(cache != null)
				{
					cache.fireDependenceEvent();
				}
			}
		}
	}

	/**
	 * Sets renderer to line.
	 * 
	 * @param value
	 *            new renderer
	 */
	public void setRenderer(ChartTrendRenderer value)
	{
		// The check is by identity, so passing the current instance does nothing. Passing null
		// unregisters the old renderer and leaves none; SimpleTrendIndicator.remove relies on
		// this.
		if(renderer != value)
		{
			// Cached line data is dropped whenever the renderer actually changes.
			clearLineDataCache();
			if(renderer != null)
				renderer.unregister(this);
			renderer = value;
			if(renderer != null)
				renderer.register(this);
			// Without a data cache, neither the dependence event nor the chart update happens.
			if(getDataCache() != null)
			{
				getDataCache().fireDependenceEvent();
				getChartComponent().update(false);
			}
		}
	}

	/**
	 * The result has the form " (" plus the formatted value plus ")"; the overloads below separate
	 * their values with ";", as in " (a;b)".
	 */
	protected String parametersAsString(double as)
	{
		StringBuffer text = new StringBuffer();
		text.append(" (");
		text.append(ChartDrawTools.doubleToString(as));
		text.append(")");
		return text.toString();
	}

	protected String parametersAsString(double param1, double param2)
	{
		StringBuffer text = new StringBuffer();
		text.append(" (");
		text.append(ChartDrawTools.doubleToString(param1));
		text.append(";");
		text.append(ChartDrawTools.doubleToString(param2));
		text.append(")");
		return text.toString();
	}

	protected String parametersAsString(double param1, double param2, double param3)
	{
		StringBuffer text = new StringBuffer();
		text.append(" (");
		text.append(ChartDrawTools.doubleToString(param1));
		text.append(";");
		text.append(ChartDrawTools.doubleToString(param2));
		text.append(";");
		text.append(ChartDrawTools.doubleToString(param3));
		text.append(")");
		return text.toString();
	}

	protected String parametersAsString(Object as, double param1, double param2)
	{
		StringBuffer text = new StringBuffer();
		text.append(" (");
		// A null first argument is left out together with its separator, giving " (p1;p2)".
		if(as != null)
			text.append(as.toString()).append(";");
		text.append(ChartDrawTools.doubleToString(param1));
		text.append(";");
		text.append(ChartDrawTools.doubleToString(param2));
		text.append(")");
		return text.toString();
	}
}
