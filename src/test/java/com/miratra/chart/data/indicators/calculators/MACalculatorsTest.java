package com.miratra.chart.data.indicators.calculators;

import static org.junit.Assert.assertEquals;

import com.miratra.chart.data.AbstractMappedDependenceCache;
import com.miratra.chart.data.TrendTickCache;
import com.miratra.chart.data.core.InternalTick;
import com.miratra.chart.data.indicators.MADependenceCache;

import org.junit.Test;

/**
 * The moving-average calculators as the chart runs them: an MADependenceCache with the calculator
 * hangs on a trend's TrendTickCache, whose instrument cache takes daily bars the way the
 * InstrumentController hands it live ticks. The averages read the close of each bar.
 */
public class MACalculatorsTest {
	private static final long START = 1577836800000L; // 2020-01-01 00:00 GMT
	private static final long DAY = 24L * 60 * 60 * 1000;

	// Closes of six daily bars; the hand-worked tests use period 3.
	private static final double[] PRICES = {3, 6, 9, 6, 15, 12};

	private final TrendTickCache trend = new TrendTickCache();

	/**
	 * A tick of the given day: a new bar, or, for the day of the last bar, a new close of that bar.
	 */
	private void tick(int day, double close) {
		trend.getDelegate().dataArrived(new InternalTick(START + day * DAY, START + (day + 1) * DAY, close, close, close, close, 100), null);
	}

	private MADependenceCache average(Class calculator, int period) {
		MADependenceCache ma = new MADependenceCache(calculator);
		ma.setPeriod(period);
		// As MATrendIndicator does; the source stays Close.
		ma.setAcceptedValues(AbstractMappedDependenceCache.ALL_COMPLEX_NO_VOLUME);
		ma.setParentCache(trend);
		return ma;
	}

	private void assertAverage(Class calculator, double... expected) {
		for (int day = 0; day < PRICES.length; day++)
			tick(day, PRICES[day]);
		MADependenceCache ma = average(calculator, 3);
		assertEquals(expected.length, ma.size());
		// The first average belongs to the third bar.
		assertEquals(trend.getStartDateTime(2), ma.getStartDateTime(0));
		for (int i = 0; i < expected.length; i++)
			assertEquals(calculator.getSimpleName() + " [" + i + "]", expected[i], ma.getValue(i), 1e-9);
	}

	@Test
	public void sma() {
		// SMA(3) of 3,6,9,6,15,12: (3+6+9)/3 = 6, (6+9+6)/3 = 7, (9+6+15)/3 = 10, (6+15+12)/3 = 11
		assertAverage(SMACalculator.class, 6, 7, 10, 11);
	}

	@Test
	public void ema() {
		// EMA(3), k = 2/(3+1) = 1/2, seeded with SMA 6: (6+6)/2 = 6, (15+6)/2 = 10.5, (12+10.5)/2 = 11.25
		assertAverage(EMACalculator.class, 6, 6, 10.5, 11.25);
	}

	@Test
	public void wma() {
		// WMA(3), weights 1,2,3 over 6: (3+12+27)/6 = 7, (6+18+18)/6 = 7, (9+12+45)/6 = 11, (6+30+36)/6 = 12
		assertAverage(WMACalculator.class, 7, 7, 11, 12);
	}

	@Test
	public void smma() {
		// SMMA(3) = (2 * previous + value)/3, seeded with SMA 6: (12+6)/3 = 6, (12+15)/3 = 9, (18+12)/3 = 10
		assertAverage(SMMACalculator.class, 6, 6, 9, 10);
	}

	@Test
	public void wwma() {
		// WWMA(3) = (2 * previous + value)/3, seeded with SMA 6: (12+6)/3 = 6, (12+15)/3 = 9, (18+12)/3 = 10
		assertAverage(WWMACalculator.class, 6, 6, 9, 10);
	}

	/**
	 * Each tick recalculates the averages only from its bar on. 150 new bars, each followed by a new
	 * close of that bar (more values than the store's first 100 spare slots), must leave the same
	 * values as a full calculation over the final bars.
	 */
	@Test
	public void liveTicksGiveTheValuesOfAFullCalculation() {
		Class[] calculators = {SMACalculator.class, EMACalculator.class, WMACalculator.class, SMMACalculator.class, WWMACalculator.class};
		MADependenceCache[] live = new MADependenceCache[calculators.length];
		for (int c = 0; c < calculators.length; c++)
			live[c] = average(calculators[c], 5);
		for (int day = 0; day < 150; day++) {
			tick(day, 10 + day % 7 * 3);
			tick(day, 10 + day % 4);
		}
		for (int c = 0; c < calculators.length; c++) {
			MADependenceCache full = average(calculators[c], 5);
			assertEquals(146, full.size());
			assertEquals(full.size(), live[c].size());
			for (int i = 0; i < full.size(); i++)
				assertEquals(calculators[c].getSimpleName() + " [" + i + "]", full.getValue(i), live[c].getValue(i), 1e-9);
		}
	}
}
