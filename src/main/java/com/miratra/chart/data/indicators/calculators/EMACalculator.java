/*
 * Computes an exponential moving average, reusing the period handling, offset and restart logic of
 * the simple average. The first value is the simple mean of the warm-up values, and each later one
 * blends the new parent value with the previous average.
 */
package com.miratra.chart.data.indicators.calculators;

import com.miratra.chart.data.indicators.MADependenceCache;

public class EMACalculator extends SMACalculator
{
	private static final EMACalculator emaInstance = new EMACalculator();

	public static final String OBJECT_ID = "Calculator.EMA";
	
	public static AbstractMACalculator getInstance(MADependenceCache maCache)
	{
		return emaInstance;
	}

	@Override
	public int calculate(long updateDateTime, final MADependenceCache maCache)
	{
		final int offset = maCache.getOffset();
		final int period = maCache.getPeriod();
		final int parentSize = maCache.parentSize();
		final int maSize = Math.max(0, parentSize - offset);

		if (maSize > 0)
		{
			// Long.MIN_VALUE requests a full rebuild; otherwise it restarts one bar before the
			// update time, falling back to zero inside the first period because the seed needs
			// every warm-up value.
			int i = updateDateTime == Long.MIN_VALUE ? 0 : maCache.getParentFirstIndex(updateDateTime) - 1;
			if (i < period)
				i = 0;
			
			double prevValue = 0.0;
			// Smoothing weight; for period 3, k = 2 / 4 = 0.5, so each new average is half the new
			// value plus half the previous average.
			double k = 2.0 / (period + 1);
			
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
					// MA index is parent index minus offset, so the previous average sits at i - 1
					// - offset.
					maCache.setMAValue(i - offset, dataValue * k + maCache.getMAValue(i - 1 - offset) * (1 - k));
				}
			}
		}

		return maSize;
	}
}
