/*
 * Computes a simple moving average over the cache's period. It sums the warm-up values to seed the
 * first average, then updates each later average by adding the new value and removing the one that
 * left the window.
 */
package com.miratra.chart.data.indicators.calculators;

import com.miratra.chart.data.indicators.MADependenceCache;

public class SMACalculator extends PeriodBasedMACalculator
{
	private static final PeriodBasedMACalculator smaInstance = new SMACalculator();

	public static final String OBJECT_ID = "Calculator.SMA";

	public static AbstractMACalculator getInstance(MADependenceCache maCache)
	{
		return smaInstance;
	}
	
	@Override
	public int calculate(long updateDateTime, MADependenceCache maCache)
	{
		final int offset = maCache.getOffset();
		final int period = maCache.getPeriod();
		final int parentSize = maCache.parentSize();
		// Fewer parent values than the offset gives size 0 and nothing is written; for example,
		// period 3 and two values.
		final int maSize = Math.max(0, parentSize - offset);

		if (maSize > 0)
		{
			int i = updateDateTime == Long.MIN_VALUE ? 0 : maCache.getParentFirstIndex(updateDateTime) - 1;
			// Restarting inside the first period would lose part of the warm-up sum, so it starts
			// from zero instead.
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
					// Rolling update: for values 1, 2, 3, 4 and period 3, the seed is 6 / 3 = 2,
					// then 2 + (4 - 1) / 3 = 3.
					maCache.setMAValue(i - offset, maCache.getMAValue(i - offset - 1) + (dataValue - maCache.getParentValue(i - period)) / period);
				}
			}
		}

		return maSize;
	}
}
