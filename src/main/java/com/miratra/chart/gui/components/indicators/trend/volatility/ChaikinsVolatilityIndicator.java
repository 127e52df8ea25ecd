/*
 * Computes Chaikin's Volatility, an EMA of each bar's high-low spread compared as a percentage
 * with the same average a set number of bars away, and draws it as a mountains line around a
 * center of 0. Ticks flow from the parent tick cache into the anonymous MADependenceCache inside
 * ChaikinCache. They then pass through ChaikinCache's percentage step and an MASmoothCache into
 * the signal line. The EMA period and the reference distance are configured on ChaikinCache, whose
 * dependence events make the chain recompute.
 */
package com.miratra.chart.gui.components.indicators.trend.volatility;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractDependenceCache;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.data.indicators.MASmoothCache;
import com.miratra.chart.data.indicators.calculators.EMACalculator;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.renderers.MountainsTrendRenderer;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

   /**
    * <p>Chaikin's Volatility (or Volatility Study as no absolute values are calculated) compares the moving average of the trading range with its value a number of periods ago.</p>
    * <p>The formula for Chaikin's Volatility</p>
    * <p>Chaikin Volatility = ((HLV - HLVy)/HLVy)) * 100, where</p>
    *   <li>HLV - high/low value (as output by the standard EMA calculator)</li>
    *   <li>HLVy - is HLV n number of periods ago</li>
    */

public class ChaikinsVolatilityIndicator extends AbstractChartTrendIndicator
{
    public static final String OBJECT_ID = "TrendIndicator.ChaikinsVolatility";
	public static final int ASSIGN_TYPE = 1;
	public static final String GROUP = "Volatility";

	SimpleTrendIndicator signalLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), new Color(128, 64, 128));
	/**
	 * The chain runs tick cache, then maCache, then this cache, then smoothCache, then signalLine.
	 */
	ChaikinCache signalLineCache = new ChaikinCache();
	MASmoothCache smoothCache = new MASmoothCache(signalLineCache);

	public ChaikinsVolatilityIndicator(ChartComponent component, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException
	{
		super(component);
		setParent(parent);

		signalLine.setParentCache(smoothCache);
		// Overrides the 10 set in ChaikinCache's constructor, so a new indicator compares averages
		// 20 bars apart.
		signalLineCache.setReference(20);
		component.addTrendObject(this);

		ChartObjectDescriptor[] renderers = ChartControllerManager.getTrendRenderers(19);
		signalLine.setSupportedRenderers(renderers);
		signalLine.setRenderer(MountainsTrendRenderer.class);
		signalLine.setParentProtected(true);
		component.setCenterPoint(0);
	}

	public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException
	{
		// Only a tick cache is wired in, because maCache reads high and low prices from it; a null
		// result clears the link.
		ChartMultiPaintObject retval = super.setParent(parent);
		if (retval != null)
		{
			ChartTrendObject trend = (ChartTrendObject)retval;
			ChartDataCache cache = trend.getDataCache();
			if (cache instanceof ChartTickCache)
				setParentCache(cache);
		}
		else
			setParentCache(null);
		return retval;
	}

	public void setParentCache(ChartDataCache parentCache)
	{
		signalLineCache.setParentCache(parentCache);
	}

	protected AbstractSignalContainer getSignals()
	{
		return null;
	}

	public String getName(boolean shortName)
	{
		// The name lists the MA parameters, the reference distance and the smoothing name.
		return super.getName(shortName) + parametersAsString(new Object[] { signalLineCache.maCache.getParametersString(shortName, false), String.valueOf(signalLineCache.getReference()), smoothCache.getName(true, true)});
	}

	public boolean updateConfigurationParameters(ConfigurationParameters parml)
	{
		signalLine.updateConfigurationParameters(parml);
		return true;
	}

	public boolean acceptConfigurationParameters(ConfigurationParameters parml)
	{
		boolean retval = signalLine.acceptConfigurationParameters(parml);
		// Any line change makes the cache chain recompute.
		if (retval)
			signalLineCache.fireDependenceEvent();
		return retval;
	}

	/**
	 * Static, so it uses nothing of the outer instance. Its own parent is always maCache, and
	 * setParentCache is overridden to hand outside caches on to maCache instead.
	 */
	protected static class ChaikinCache extends AbstractDependenceCache implements Configurator
	{
		int reference = 10;

		/**
		 * Feeds the EMA with each bar's spread: a bar with high 12 and low 10 contributes 2.
		 */
		MADependenceCache maCache = new MADependenceCache(EMACalculator.class)
		{
			public double getParentValue(int index)
			{
				ChartDataHistoricTick tick = ((ChartTickCache)parentCache).get(index);
				return tick.getHighPrice() - tick.getLowPrice();
			}
		};

		protected ChaikinCache()
		{
			maCache.setPeriod(10);
			// super.setParentCache is needed because the overridden setParentCache would give
			// maCache itself as its parent.
			super.setParentCache(maCache);
			setReference(10);
		}

		public synchronized long dataChanged(long date)
		{
			// Kept in step with size(): value i needs MA values i and i + reference, so there are
			// reference fewer results than MA values.
			size = parentSize() - reference;
			return super.dataChanged(date);
		}

		public int size()
		{
			return parentSize() - reference;
		}

		public int getReference()
		{
			return reference;
		}

		public void setReference(int reference)
		{
			this.reference = reference;
			// The offset follows the reference, so both shift together.
			setOffset(reference);
			fireDependenceEvent();
		}

		public void setParentCache(ChartDataCache parentCache)
		{
			maCache.setParentCache(parentCache);
		}

		public double getValue(int index)
		{
			double mma = maCache.getValue(index);
			double cmma = maCache.getValue(index + reference);
			// MA values under 0.01 give 0 instead of dividing by a near-zero spread. Example: MA
			// 2.0 at index and 2.5 at index + reference give 100 * 0.5 / 2 = 25.
			return mma < 0.01 ? 0.0 : 100. * (cmma - mma) / mma;
		}

		public boolean updateConfigurationParameters(ConfigurationParameters parml)
		{
		    // The MA's settings are added first and whatever the superclass returns; Reference is
		    // added only if the superclass accepted.
		    maCache.updateConfigurationParameters(parml);
		    boolean retval = super.updateConfigurationParameters(parml);
        if (retval)
          parml.addParameter("Reference", new IntegerField(1, Integer.MAX_VALUE, getReference(), 0, 100));
        return retval;
		}

		public boolean acceptConfigurationParameters(ConfigurationParameters parml)
		{
		  // MA changes, superclass changes and a new reference all count as a change; |= makes
		  // each part be applied even after an earlier one changed.
		  boolean retval = maCache.acceptConfigurationParameters(parml);
		  retval |= super.acceptConfigurationParameters(parml);
		  IntegerField field = (IntegerField) parml.getParameter("Reference");
		  if (field.getValue() != getReference())
		  {
		    setReference(field.getValue());
		    retval = true;
		  }
		  return retval;
		}

		public void read(Element elem, int version)
		{
		  super.read(elem, version);
		  // The MA's attributes are read from and written to the same element as this cache's; a
		  // missing Reference keeps the current value.
		  maCache.read(elem, version);
		  setReference(DomHelper.getAttribute(elem, "Reference", getReference()));
		}
		public Element write(Element elem, int version)
		{
		  Element retval = super.write(elem, version);
		  maCache.write(retval, version);
		  DomHelper.setAttribute(retval, "Reference", getReference());
		  return retval;
		}
	}
}
