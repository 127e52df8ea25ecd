/*
 * Computes a smoothed moving average, seeded like the simple average, where each later value is a
 * weighted mix of the previous average and the new parent value. It shares the restart rules and
 * index mapping of the simple average, where the MA index equals the parent index minus the
 * offset.
 */
package com.miratra.chart.data.indicators.calculators;

import com.miratra.chart.data.indicators.MADependenceCache;

public class SMMACalculator extends SMACalculator
{
	private static final PeriodBasedMACalculator smmaInstance = new SMMACalculator();

	public static final String OBJECT_ID = "Calculator.SMMA";

	public static AbstractMACalculator getInstance(MADependenceCache maCache)
	{
		return smmaInstance;
	}
	
	@Override
	public int calculate(long updateDateTime, MADependenceCache maCache)
	{
		final int offset = maCache.getOffset();
		final int period = maCache.getPeriod();
		final int parentSize = maCache.parentSize();
		final int maSize = Math.max(0, parentSize - offset);

		if (maSize > 0)
		{
			int i = updateDateTime == Long.MIN_VALUE ? 0 : maCache.getParentFirstIndex(updateDateTime) - 1;
			if (i < period)
				i = 0;
			
			double prevValue = 0.0;
			
			for (; i < parentSize; i++)
			{
				double dataValue = maCache.getParentValue(i);
				
				if (i < period)
				{
					prevValue += dataValue;
					if (i == offset)
						maCache.setMAValue(i - offset, prevValue / period);
				}
				else
				{
					// The previous average is weighted by offset, which init sets to period - 1;
					// with period 3, a previous average of 2 and a new value of 5, (2 * 2 + 5) / 3
					// = 3.
					prevValue = maCache.getMAValue(i - offset - 1) * offset;
					maCache.setMAValue(i - offset, (dataValue + prevValue) / period);
				}
			}
		}

		return maSize;
	}
}
