/*
 * Computes each average from the previous one, so a restart must begin where the preceding average
 * is already stored. The first average comes from the mean of the period that ends at the offset.
 */
package com.miratra.chart.data.indicators.calculators;

import com.miratra.chart.data.indicators.MADependenceCache;

//Wilder's Smoothed Moving Average calculator
public class WWMACalculator extends PeriodBasedMACalculator
{
	private static final PeriodBasedMACalculator wwmaInstance = new WWMACalculator();

	public static final String OBJECT_ID = "Calculator.WWMA";

	public static AbstractMACalculator getInstance(MADependenceCache maCache)
	{
		return wwmaInstance;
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
			// Never starts before the offset, the first parent index that has a full period behind
			// it.
			int i = Math.max(offset, updateDateTime == Long.MIN_VALUE ? offset : maCache.getParentFirstIndex(updateDateTime) - 1);

			for (; i < parentSize; i++)
			{
				double dataValue = maCache.getParentValue(i);

				if (i == offset)
				{
					// The first average is seeded with the simple mean of the period ending at offset.
					double sum = 0;
					for (int j = offset - period + 1; j <= offset; j++)
					{
						sum += maCache.getParentValue(j);
					}
					maCache.setMAValue(i - offset, sum / period);
				}
				else
				{
					// Period 3, previous average 2 and new value 5 give (2 * 2 + 5) / 3 = 3.
					maCache.setMAValue(i - offset, (maCache.getMAValue(i - 1 - offset) * (period - 1) + dataValue) / period);
				}
			}
		}

		return maSize;
	}
}
