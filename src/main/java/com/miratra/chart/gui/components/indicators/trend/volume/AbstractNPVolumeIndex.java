/*
 * Builds a volume index that starts at the first tick's volume and, on each later tick whose
 * volume passes a subclass test, scales the running value by the percentage change of the close.
 * The indicator owns a VICache that reads the parent's tick cache, and an MADependenceCache fed
 * from that VICache. Two SimpleTrendIndicator lines draw the index and its average. setParent
 * routes the parent trend object's data cache into the VICache, so the parent must supply a
 * ChartTickCache. Subclasses provide only the volume comparison through checkVolume.
 */
package com.miratra.chart.gui.components.indicators.trend.volume;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.SimpleDependenceCache;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.core.ChartControllerManager;

import java.awt.Color;
import java.awt.Graphics2D;

public abstract class AbstractNPVolumeIndex extends AbstractChartTrendIndicator
{
	public static final int ASSIGN_TYPE = 1;

	public static final String GROUP = "Volume";

	protected VICache indicatorCache;
	
	/**
	 * Field initializers run after super(chartComponent) returns and before the constructor body,
	 * so both lines exist when the body wires them to their caches.
	 */
	SimpleTrendIndicator volumeLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Trend"), new Color(0, 140, 70));
	SimpleTrendIndicator maLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), new Color(255, 0, 140));

	public AbstractNPVolumeIndex(ChartComponent chartComponent, VICache indicatorCache) throws UnsupportedPaintObjectException
	{
		super(chartComponent);
		
		this.indicatorCache = indicatorCache;
		
		// Routes the parent's data cache into indicatorCache through the override below; the
		// subclasses shown call setParent again with the parent they receive.
		setParent(parent);
		
		volumeLine.setParentCache(indicatorCache);
		// The index line and the average line share this same renderer array.
		ChartObjectDescriptor[] trendRenderers = ChartControllerManager.getTrendRenderers(23);
		volumeLine.setSupportedRenderers(trendRenderers);
		volumeLine.setParentProtected(true);
		
		maLine.setSupportedRenderers(trendRenderers);
		maLine.setParentProtected(true);
		// The average line reads maCache, which is itself fed by indicatorCache, so it plots an
		// average of the index rather than of raw ticks.
		maLine.setParentCache(indicatorCache.maCache);
		
		chartComponent.addTrendObject(this);
	}

	protected AbstractSignalContainer getSignals()
	{
		return null;
	}

	@Override
	public ChartMultiPaintObject setParent(ChartMultiPaintObject newParent) throws UnsupportedPaintObjectException
	{
		ChartMultiPaintObject result = super.setParent(newParent);

		// A null result clears the VICache's source; otherwise the result is cast to
		// ChartTrendObject and its data cache becomes the VICache's parent.
		if (result != null)
			setParentCache(((ChartTrendObject)result).getDataCache());
		else
			setParentCache(null);
		
		return result;
	}

	@Override
	public void setParentCache(ChartDataCache parentCache)
	{
		// Forwards to the VICache instead of storing the cache here, so the tick source sits
		// beneath both the index and its average.
		indicatorCache.setParentCache(parentCache);
	}

	@Override
	public String getName(boolean editing)
	{
		String name = super.getName(editing);
		
		// Appends the average's parameter text to the base name.
		return name + parametersAsString(new Object[]{indicatorCache.maCache.getParametersString(editing, true)});
	}

	@Override
	public boolean updateConfigurationParameters(ConfigurationParameters configurationParameters)
	{
		volumeLine.updateConfigurationParameters(configurationParameters);
		maLine.updateConfigurationParameters(configurationParameters);
		return true;
	}

	@Override
	public boolean acceptConfigurationParameters(ConfigurationParameters configurationParameters)
	{
		// The non-short-circuit | makes both lines receive the parameters even when the first one
		// accepts them.
		return volumeLine.acceptConfigurationParameters(configurationParameters)
		| maLine.acceptConfigurationParameters(configurationParameters);
	}

	@Override
	public void paint(ChartComponent chartComponent, Graphics2D graphics2D, ChartScheme chartScheme, long viewFrom, long viewTo, int viewFromIndex, int viewCount)
	{
		super.paint(chartComponent, graphics2D, chartScheme, viewFrom, viewTo, viewFromIndex, viewCount);
	}

	protected static abstract class VICache extends SimpleDependenceCache
	{
		/**
		 * Averages this cache's own values; the constructor makes this VICache its parent and sets
		 * a period of 90.
		 */
		MADependenceCache maCache = new MADependenceCache();
		
		protected VICache()
		{
			super();
			maCache.setParentCache(this);
			maCache.setPeriod(90);
		}

		/**
		 * Receives raw previous and current volumes, so the -Double.MAX_VALUE marker reaches it
		 * unchanged; the loop maps that marker to zero only for its own seed value.
		 */
		protected abstract boolean checkVolume(double preVolume, double volume);
		
		@Override
		protected int calculate(long parentUpdateIndex)
		{
			int count = parentSize();
			
			int updateFrom = getUpdateSinceIndex(parentUpdateIndex);

			ChartTickCache parent = (ChartTickCache)parentCache;
			
			// Values are rewritten in ascending order from the index given by getUpdateSinceIndex,
			// because each step starts from getValue(index - 1).
			for(int index = updateFrom; index < count; index++)
			{
				ChartDataHistoricTick parentElement = parent.get(index);
				double closePrice;
				
				double volume = parentElement.getVolume();
				// -Double.MAX_VALUE marks a missing volume; it counts as zero, which matters only
				// for the first tick's seed.
				if(volume == -Double.MAX_VALUE)
					volume = 0;
				
				double result;
				if(index == 0)
				{
					result = volume;
				}
				else
				{
					ChartDataHistoricTick preElement = parent.get(index - 1);

					result = getValue(index -1);
					
					boolean yellow = checkVolume(preElement.getVolume(), parentElement.getVolume());
					if(yellow)
					{
						closePrice = preElement.getClosePrice();
						if(closePrice > 0)
						{
							// Example: previous index 1000, previous close 50 and close 55 give
							// 1000 + 1000 * 5 / 50 = 1100. A previous close of zero or below, or a
							// failed volume test, carries 1000 forward unchanged.
							result +=  result * (parentElement.getClosePrice() - closePrice) / closePrice;
						}
					}
				}
				setValue(index,result);
			}
			// Returns the parent size as the new length of this cache.
			return count;
		}
	}
}
