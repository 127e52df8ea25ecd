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
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.data.indicators.MASmoothCache;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.core.ChartControllerManager;

import java.awt.Color;

/**
 * Ease of Movement — Value uses volume and price data for a security and 
 * shows how much volume is required to move the price.<p> 
 * 
 * Resistance to price movements is reported in the form of an Ease 
 * of Movement Value (EMV) oscillator that gives the indicator the bouncing feel
 * of an oscillator.<p>
 * 
 * The Ease of Movement Value helps identify when the price of a security may be 
 * rising or falling easily. When the oscillator is above centerline the price 
 * of the security is generally rising easily.<p>
 * 
 * When it is below centerline the price is generally falling easily. When the 
 * oscillator is near centerline the price of the security is changing little or 
 * trading in a wide range.
 */
public class EasyOfMovementValueIndicator extends AbstractChartTrendIndicator
{
	public static final String OBJECT_ID = "TrendIndicator.EasyOfMovementValue";

	public static final int ASSIGN_TYPE = 1;

	public static final String GROUP = "Volume";
	
	SimpleTrendIndicator volumeLine = new SimpleTrendIndicator(chartComponent, this,  getObjectId("Trend"), new Color(128, 64, 128));
	/**
	 * Raw Ease of Movement values averaged over 14 bars. smoothCache smooths this series further,
	 * and its output is what volumeLine draws.
	 */
	EOFCache signalLineCache = new EOFCache();
	MASmoothCache smoothCache =  new MASmoothCache(signalLineCache);

	public EasyOfMovementValueIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException
	{
		super(chartComponent);
		
		// smoothCache becomes this indicator's data cache. Tick data, however, goes to
		// signalLineCache through the setParentCache override.
		super.setParentCache(smoothCache);
		setParent(parent);
		
		volumeLine.setParentCache(dataCache);
		ChartObjectDescriptor[] trendRenderers = ChartControllerManager.getTrendRenderers(23);
		volumeLine.setSupportedRenderers(trendRenderers);
		
		chartComponent.addTrendObject(this);
		// EMV values are price moves divided by volume per unit of range, so they are often far
		// below 1.
		chartComponent.setVerticalResolution(0.00001, 0);
		
		volumeLine.setParentProtected(true);
	}

	protected AbstractSignalContainer getSignals()
	{
		return null; 
	}

	protected static class EOFCache extends MADependenceCache
	{
		public EOFCache()
		{
			setPeriod(14);
		}

		/**
		 * Raw EMV of one bar before averaging. It is 0 for the first bar, which has no
		 * predecessor, and for missing or zero volume.
		 */
		public double getParentValue(int index)
		{
			ChartDataHistoricTick element = ((ChartTickCache)getParentCache()).get(index);
			double volume = element.getVolume();
			if ((volume == -Double.MAX_VALUE) || (volume == 0) || (index == 0)) 
				return 0;
			
			ChartDataHistoricTick preElement = ((ChartTickCache)getParentCache()).get(index - 1);

			double distance = element.getHighPrice() - element.getLowPrice();
			// If high equals low, this double division yields an infinite ratio, so the EMV
			// becomes 0 instead of throwing.
			double boxRatio = (volume / distance); 
			// Move of the bar midpoint against the previous bar. Example: high 12, low 10 after
			// high 11, low 9 gives 11 - 10 = 1. With volume 2000 the ratio is 2000 / 2 = 1000, so
			// EMV = 0.001.
			double distanceMoved = ((element.getHighPrice() + element.getLowPrice()) * 0.5) - ((preElement.getHighPrice() + preElement.getLowPrice()) * 0.5); 
			double emv = distanceMoved / boxRatio;

			return emv;
		}
	}

	@Override
	public ChartMultiPaintObject setParent(ChartMultiPaintObject newParent) throws UnsupportedPaintObjectException
	{
		ChartMultiPaintObject result = super.setParent(newParent);

		if (result != null)
			setParentCache(((ChartTrendObject)result).getDataCache());
		else
			setParentCache(null);
		
		return result;
	}

	@Override
	public void setParentCache(ChartDataCache parentCache)
	{
		signalLineCache.setParentCache(parentCache);
	}

	@Override
	public String getName(boolean editing)
	{
		String name = super.getName(editing);
		
		// The name shows both the averaging parameters and the smoothing applied on top.
		return name + parametersAsString(new String[]{signalLineCache.getParametersString(editing, false), smoothCache.getName(true, true)});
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
