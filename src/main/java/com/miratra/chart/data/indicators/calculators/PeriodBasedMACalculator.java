/*
 * Supplies the shared period parameter for moving-average calculators: it picks the period,
 * derives the offset from it, and exchanges the period with the configuration dialog and XML.
 * updateConfigurationParameters registers a period field under a cache-specific key.
 * acceptConfigurationParameters then reads that field back into the cache's period, while
 * saveParameters stores it as the "Period" parameter, which init prefers over the cache's own
 * period.
 */
package com.miratra.chart.data.indicators.calculators;

import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.xml.DomHelper;

import org.w3c.dom.Element;

public abstract class PeriodBasedMACalculator extends AbstractMACalculator
{
	public static final boolean isShowCalculatorName = false;

	@Override
	public void init(MADependenceCache maCache)
	{
		int period = resolvePeriod(maCache);

		// Offset period - 1 means the first average lines up with the last bar of the first full
		// period; period 14 gives offset 13.
		maCache.setOffset(period - 1);
	}

	private int resolvePeriod(MADependenceCache maCache)
	{
		// A stored "Period" parameter takes precedence over the period held by the cache.
		Integer crossPeriod = (Integer) maCache.getParameter("Period");

		if (crossPeriod != null)
			return crossPeriod;

		return maCache.getPeriod();
	}

	@Override
	public boolean updateConfigurationParameters(ConfigurationParameters configurationParameters, MADependenceCache maCache)
	{
		boolean mustRebuild = super.updateConfigurationParameters(configurationParameters, maCache);

		// Limits the period to at least 1; the field starts from the resolved period.
		IntegerField period = new IntegerField(1, Integer.MAX_VALUE, resolvePeriod(maCache), 0, 100);

		configurationParameters.addParameter(getObjectBasedId(maCache, "Period"), getObjectId("Period"), period, "Calculator",
				this);

		return mustRebuild;
	}

	@Override
	public void copyParameters(MADependenceCache sourceMACache, MADependenceCache targetMACache)
	{
		int period = sourceMACache.getPeriod();
		
		targetMACache.setPeriod(period);
	}

	@Override
	public boolean acceptConfigurationParameters(ConfigurationParameters configurationParameters, MADependenceCache maCache)
	{
		boolean mustRebuild = super.acceptConfigurationParameters(configurationParameters, maCache);

		IntegerField period = (IntegerField) configurationParameters.getParameter(getObjectBasedId(maCache, "Period"));
		
		if (period != null)
			mustRebuild |= maCache.setPeriod(period.getValue());

		return mustRebuild;
	}

	@Override
	public String getParametersString(MADependenceCache maCache, boolean isExtended, boolean isDetailed)
	{
		return maCache == null ? null : String.valueOf(maCache.getPeriod());
	}

	@Override
	public void saveParameters(ConfigurationParameters configurationParameters, MADependenceCache maCache)
	{
		// Calls the base version directly, skipping this class's override, and ignores its result.
		super.acceptConfigurationParameters(configurationParameters, maCache);

		IntegerField period = (IntegerField) configurationParameters.getParameter(getObjectBasedId(maCache, "Period"));
		
		if (period != null)
			maCache.setParameter("Period", new Integer(period.getValue()));
	}

	@Override
	public void read(MADependenceCache maCache, Element xmlElement)
	{
		// Falls back to a period of 14 when the XML element has no Period attribute.
		maCache.setPeriod(DomHelper.getAttribute(xmlElement, "Period", 14));
	}

	@Override
	public Element write(MADependenceCache maCache, Element xmlElement)
	{
		DomHelper.setAttribute(xmlElement, "Period", maCache.getPeriod());
		
		return xmlElement;
	}
}
