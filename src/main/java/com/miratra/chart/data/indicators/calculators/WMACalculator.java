/*
 * Weighted moving average where each average is recomputed in full from its window, with no
 * rolling state between bars.
 */
package com.miratra.chart.data.indicators.calculators;

import com.miratra.chart.data.indicators.MADependenceCache;

//weighted moving average calculator
public class WMACalculator extends SMACalculator
{
	private static final WMACalculator wmaInstance = new WMACalculator();

	public static final String OBJECT_ID = "Calculator.WMA";

	public static AbstractMACalculator getInstance(MADependenceCache maCache)
	{
		return wmaInstance;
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
			// Steps back a further period so that windows touching the updated bars are
			// recomputed, clamped at zero.
			int i = updateDateTime == Long.MIN_VALUE ? 0 : maCache.getParentFirstIndex(updateDateTime) - period - 1;
			if (i < 0)
				i = 0;

			// Sum of the weights 1 to period, period * (period + 1) / 2; period 3 gives 6.
			int weightSum = ((period + 1) * period) >> 1;
			
			for (; i < parentSize - offset; i++)
			{
				double prevValue = 0.0;
				for (int j = 0; j < period; j++)
					prevValue += (j + 1) * maCache.getParentValue(i + j);
				maCache.setMAValue(i, prevValue / weightSum);
			}
		}
		
		return maSize;
	}
}
