/*
 * Computes the accumulation/distribution line from the parent's ticks and draws it as a single
 * line. ADCache adds, for each tick, the volume weighted by where the close sits within the
 * high-low range, and keeps a running sum. The constructor puts the ADCache in place before
 * setParent runs, because setParent reaches setParentCache, which casts dataCache to ADCache and
 * hands it the parent trend object's data cache. That data cache must be a ChartTickCache for the
 * calculation to run.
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
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.core.ChartControllerManager;

import java.awt.Color;
import java.awt.Graphics2D;

public class AccumulationDistributionIndicator  extends AbstractChartTrendIndicator
{
	public static final String OBJECT_ID = "TrendIndicator.ADIndicator";

	public static final int ASSIGN_TYPE = 1;

	public static final String GROUP = "Volume";
	
	/**
	 * Created in a field initializer, after super(chartComponent) returns and before the
	 * constructor body wires it to dataCache.
	 */
	SimpleTrendIndicator volumeLine = new SimpleTrendIndicator(chartComponent, this,  getObjectId("Trend"), new Color(128, 64, 128));

	public AccumulationDistributionIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException
	{
		super(chartComponent);
		
		// Goes to the superclass version directly; the override below forwards to dataCache cast
		// to ADCache, so it needs this ADCache in place before setParent runs.
		super.setParentCache(new ADCache());
		setParent(parent);
		
		volumeLine.setParentCache(dataCache);
		ChartObjectDescriptor[] trendRenderers = ChartControllerManager.getTrendRenderers(23);
		volumeLine.setSupportedRenderers(trendRenderers);
		
		chartComponent.addTrendObject(this);
		
		volumeLine.setParentProtected(true);
	}

	protected AbstractSignalContainer getSignals()
	{
		return null;
	}

	protected static class ADCache extends SimpleDependenceCache
	{
		@Override
		protected int calculate(long parentUpdateIndex)
		{
			int count = parentSize();
			
			int updateFrom = getUpdateSinceIndex(parentUpdateIndex);

			ChartTickCache parent = (ChartTickCache)getParentCache();
			
			// Rewrites values in ascending order from getUpdateSinceIndex up to the parent size,
			// since each value adds to getValue(index - 1).
			for(int index = updateFrom; index < count; index++)
			{
				double closePrice;
				
				ChartDataHistoricTick parentElement = parent.get(index);
				
				double volume = parentElement.getVolume();
				// -Double.MAX_VALUE marks a missing volume; treated as zero, so that tick adds
				// nothing.
				if(volume == -Double.MAX_VALUE)
					volume = 0;
				
				double result;
				if(index == 0)
				{
					closePrice = parentElement.getClosePrice();
					// A zero range would divide by zero, so a flat tick contributes nothing: the
					// first tick seeds 0 and later ticks carry the previous sum forward.
					if(parentElement.getHighPrice() != parentElement.getLowPrice())
					{
						// The multiplier ((C - L) - (H - C)) / (H - L) runs from -1 at the low to
						// +1 at the high; for example high 12, low 8 and close 11 give (3 - 1) / 4
						// = 0.5, times volume 1000 = 500.
						result = (closePrice - parentElement.getLowPrice() - (parentElement.getHighPrice() - closePrice)) / (parentElement.getHighPrice() - parentElement.getLowPrice()) * volume;
					}
					else
					{
						result = 0;
					}
				}
				else
				{
					// Later ticks add the same weighted volume to the previous running value.
					result = getValue(index - 1);
					if(parentElement.getHighPrice() != parentElement.getLowPrice())
					{
						closePrice = parentElement.getClosePrice();
						result +=  (closePrice - parentElement.getLowPrice() - (parentElement.getHighPrice() - closePrice)) / (parentElement.getHighPrice() - parentElement.getLowPrice()) * volume;
					}
				}
				setValue(index, result);
			}
			return count;
		}
	}
	
	@Override
	public ChartMultiPaintObject setParent(ChartMultiPaintObject newParent) throws UnsupportedPaintObjectException
	{
		ChartMultiPaintObject result = super.setParent(newParent);

		// A null result detaches the ADCache; otherwise the new parent's data cache becomes its
		// tick source.
		if (result != null)
			setParentCache(((ChartTrendObject)result).getDataCache());
		else
			setParentCache(null);
		
		return result;
	}

	@Override
	public void setParentCache(ChartDataCache parentCache)
	{
		((ADCache)dataCache).setParentCache(parentCache);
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
		// Only the single line takes part, so its answer is the indicator's answer.
		return volumeLine.acceptConfigurationParameters(configurationParameters);
	}

	@Override
	public void paint(ChartComponent chartComponent, Graphics2D graphics2D, ChartScheme chartScheme, long viewFrom, long viewTo, int viewFromIndex, int viewCount)
	{
		super.paint(chartComponent, graphics2D, chartScheme, viewFrom, viewTo, viewFromIndex, viewCount);
	}
}
