/*
 * Acts as a pass-through calculator that has no parameters and computes no averages. init sets
 * offset zero and calculate reports the full parent size without writing any values. The
 * configuration and XML methods leave the cache and element unchanged.
 */
package com.miratra.chart.data.indicators.calculators;

import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.miratra.chart.data.indicators.MADependenceCache;

import org.w3c.dom.Element;

public class DummyMACalculator extends AbstractMACalculator
{
	private static final DummyMACalculator dummyInstance = new DummyMACalculator();

	public static final String OBJECT_ID = "Calculator.DummyMA";

	public static AbstractMACalculator getInstance(MADependenceCache maCache)
	{
		return dummyInstance;
	}
	
	@Override
	public void init(MADependenceCache maCache)
	{
		// Zero offset makes the reported size equal the parent size, with no warm-up values
		// dropped.
		maCache.setOffset(0);
	}

	@Override
	public String getParametersString(MADependenceCache maCache, boolean isExtended, boolean isDetailed)
	{
		// A non-empty string means getName always shows the name followed by "(-)".
		return "-";
	}

	@Override
	public void copyParameters(MADependenceCache sourceMACache, MADependenceCache targetMACache)
	{
	}

	@Override
	public int calculate(long updateDateTime, MADependenceCache maCache)
	{
		return maCache.parentSize();
	}

	@Override
	public void saveParameters(ConfigurationParameters configurationParameters, MADependenceCache maCache)
	{
	}
	
	@Override
	public void read(MADependenceCache maCache, Element xmlElement)
	{
	}

	@Override
	public Element write(MADependenceCache maCache, Element xmlElement)
	{
		return xmlElement;
	}
}
