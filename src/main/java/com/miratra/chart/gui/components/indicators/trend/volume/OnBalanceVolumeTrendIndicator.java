/*
 * Computes on-balance volume from the parent's ticks and draws it as a mountain-style line over a
 * smoothed copy of the running total. OBVCache reads the parent trend object's tick cache and
 * keeps the running sum. A MASmoothCache is built on top of it and becomes this indicator's data
 * cache, which the drawn line reads. setParent and setParentCache feed the parent's data cache
 * into OBVCache, so the tick source sits at the bottom of this chain and must be a ChartTickCache.
 */
package com.miratra.chart.gui.components.indicators.trend.volume;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.SimpleDependenceCache;
import com.miratra.chart.data.indicators.MASmoothCache;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.renderers.LayersMountainsTrendRenderer;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.core.ChartControllerManager;

import java.awt.Color;

/**
 * On Balance Volume - Adds the volume on rising closes and subtracts it on 
 * falling closes.
 */
public class OnBalanceVolumeTrendIndicator  extends AbstractChartTrendIndicator
{
	public static final String OBJECT_ID = "TrendIndicator.OBVolume";

	public static final int ASSIGN_TYPE = 1;

	public static final String GROUP = "Volume";
	
	SimpleTrendIndicator volumeLine = new SimpleTrendIndicator(chartComponent, this,  getObjectId("Trend"), new Color(153, 102, 0));
	/**
	 * Holds the raw running total; smoothCache wraps it, and getName reports the parameters of
	 * both.
	 */
	OBVCache signalLineCache = new OBVCache();
	MASmoothCache smoothCache =  new MASmoothCache(signalLineCache);

	public OnBalanceVolumeTrendIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException
	{
		super(chartComponent);
		
		// Installs the smoothing cache through the superclass version, since the override below
		// would instead route the argument into OBVCache.
		super.setParentCache(smoothCache);
		setParent(parent);
		
		// The line reads dataCache, the smoothing cache installed above, so it draws smoothed
		// values rather than the raw total.
		volumeLine.setParentCache(dataCache);
		ChartObjectDescriptor[] trendRenderers = ChartControllerManager.getTrendRenderers(23);
		volumeLine.setSupportedRenderers(trendRenderers);
		// Picks LayersMountainsTrendRenderer from the supported renderers just set.
		volumeLine.setRenderer(LayersMountainsTrendRenderer.class);
		
		chartComponent.addTrendObject(this);

		volumeLine.setParentProtected(true);
	}

	protected AbstractSignalContainer getSignals()
	{
		return null;
	}

	protected static class OBVCache extends SimpleDependenceCache
	{
		@Override
		protected int calculate(long parentUpdateIndex)
		{
			int count = parentSize();
			
			int updateFrom = getUpdateSinceIndex(parentUpdateIndex);

			ChartTickCache parent = (ChartTickCache)parentCache;
			
			// Values are rewritten in ascending order from getUpdateSinceIndex, because each step
			// starts from getValue(index - 1).
			for(int index = updateFrom; index < count; index++)
			{
				ChartDataHistoricTick parentElement = parent.get(index);
				
				double volume = parentElement.getVolume();
				// -Double.MAX_VALUE marks a missing volume; as zero it leaves the total unchanged.
				if(volume == -Double.MAX_VALUE)
					volume = 0;
				
				double result;
				if(index == 0)
				{
					// The first tick has no previous close, so its volume seeds the total.
					result = volume;
				}
				else
				{
					result = getValue(index -1);
					
					ChartDataHistoricTick preElement = parent.get(index - 1);

					// Example: previous total 5000, close 10 then 11 and volume 300 give 5300; 11
					// then 10 give 4700; an unchanged close keeps 5000.
					if(preElement.getClosePrice() < parentElement.getClosePrice())
						result += volume;
					else if(preElement.getClosePrice() > parentElement.getClosePrice())
						result -= volume;
				}
				setValue(index,result);
			}
			return count;
		}
	}

	@Override
	public ChartMultiPaintObject setParent(ChartMultiPaintObject newParent) throws UnsupportedPaintObjectException
	{
		ChartMultiPaintObject result = super.setParent(newParent);

		// A null result detaches OBVCache; otherwise the new parent's data cache becomes its tick
		// source.
		if (result != null)
			setParentCache(((ChartTrendObject)result).getDataCache());
		else
			setParentCache(null);
		
		return result;
	}

	@Override
	public String getName(boolean editing)
	{
		String name = super.getName(editing);
		
		return name + parametersAsString(new String[]{signalLineCache.getParametersString(editing, false), smoothCache.getName(true, true)});
	}
	
	@Override
	public void setParentCache(ChartDataCache parentCache)
	{
		// Sends the tick source to OBVCache, the bottom of the chain, rather than to the smoothing
		// cache.
		signalLineCache.setParentCache(parentCache);
	}

	@Override
	public boolean updateConfigurationParameters(ConfigurationParameters configurationParameters)
	{
		volumeLine.updateConfigurationParameters(configurationParameters);
		
		return true;
	}

	@Override
	public boolean acceptConfigurationParameters(ConfigurationParameters configurationParameters)
	{		
		return volumeLine.acceptConfigurationParameters(configurationParameters);
	}
}
