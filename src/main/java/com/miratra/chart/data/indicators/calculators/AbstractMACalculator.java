/*
 * Defines the shared contract for moving-average calculators, which keep no per-series state
 * themselves: every parameter, offset and result lives in the MADependenceCache passed to each
 * call, so one instance can serve many caches. Subclasses call init to set the cache's offset and
 * calculate to fill its average values from its parent series. They also move parameters between
 * the configuration dialog and the cache, and read and write XML attributes.
 */
package com.miratra.chart.data.indicators.calculators;

import com.cortalconsors.service.gui.ichart.ChartConfigurationElements;
import com.cortalconsors.service.gui.ichart.ChartObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.gui.core.ChartControllerManager;

import org.w3c.dom.Element;

public abstract class AbstractMACalculator implements ChartConfigurationElements, ChartObject
{
	public abstract int calculate(long updateDateTime, MADependenceCache maCache);

	public void init(MADependenceCache maCache)
	{
	}
	
	/**
	 * Returns the bare name when the parameter string is null or empty, otherwise appends it in
	 * brackets; for example, a period-based calculator with period 14 yields name + "(14)".
	 */
	public String getName(MADependenceCache maCache, boolean isExtended, boolean isShowCalculatorName)
	{
		String parameters = getParametersString(maCache, isExtended, false);

		return parameters == null || parameters.length() == 0 ? getName(isShowCalculatorName) : (getName(isShowCalculatorName) + "(" + parameters + ")");
	}

	public abstract void copyParameters(MADependenceCache sourceMACache, MADependenceCache targetMACache);
	
	public abstract String getParametersString(MADependenceCache maCache, boolean isExtended, boolean isDetailed);

	@Override
	public String toString()
	{
		// Passes a null cache, so every getParametersString override must accept null; the
		// period-based one then returns null and only the bare name is bracketed.
		return getName(false) + " (" + getName(null, false, false) + ")";
	}
	
	public String getName(boolean isShowCalculatorName)
	{
		return ChartControllerManager.getObjectName(this, isShowCalculatorName);
	}

	protected String getObjectId()
	{
		return ChartControllerManager.getObjectId(this);
	}

	public String getObjectId(String typeId)
	{
		return getObjectId() + '.' + typeId;
	}

	/**
	 * Builds a key from the object's hash code rather than its class id, so each cache gets its
	 * own key; a hash of 12345 with "Period" gives "12345.Period".
	 */
	public static String getObjectBasedId(Object id, String typeId)
	{
		return String.valueOf(id.hashCode()) + '.' + typeId;
	}

	public boolean updateConfigurationParameters(ConfigurationParameters configurationParameters, MADependenceCache maCache)
	{
		return configurationParameters.setActiveConfigurator(maCache, this);
	}

	public abstract void saveParameters(ConfigurationParameters configurationParameters, MADependenceCache maCache);

	/**
	 * Returns false because this base has no parameter of its own whose change would require the
	 * averages to be rebuilt; subclasses OR their own changes into this result.
	 */
	public boolean acceptConfigurationParameters(ConfigurationParameters configurationParameters, MADependenceCache maCache)
	{
		configurationParameters.setActiveConfiguratorDirect(maCache);
		
		return false;
	}

	public abstract void read(MADependenceCache maCache, Element xmlElement);
	
	public abstract Element write(MADependenceCache maCache, Element xmlElement);

	/**
	 * Returns the given time unchanged, so the recalculation starts from the last known time
	 * unless a subclass overrides this.
	 */
	public long getUpdateSinceDateTime(long lastDateTime)
	{
		return lastDateTime;
	}
}
