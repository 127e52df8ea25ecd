/*
 * Checks that two instruments in one chart share the percentage scale's reference moment, and that
 * the comparative indicators are computed against the second instrument. add runs an
 * IndicatorAction for a descriptor id and returns the first line of the newest chart component.
 * configure fills a ParametersPanel on the event thread and accepts it. checkRegressions chains
 * both and reads two rows of the regression cache. The bars are small hand-made series, so each
 * expected value can be worked out by hand.
 */
package com.miratra.chart.gui.components.indicators.trend.comparative;

import static com.miratra.chart.ChartFixture.bars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.miratra.chart.ChartFixture;
import com.miratra.chart.gui.actions.IndicatorAction;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.config.ParametersPanel;
import com.miratra.chart.gui.config.fields.ComboBoxField;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.menu.CourseScaleSubMenu;


import org.junit.Test;

/**
 * Two instruments in one chart on the percentage scale, and the comparative indicators
 * computed against the second instrument.
 */
public class CompareTest {
	/** Adds the indicator to the preferred (first) instrument as IndicatorsMenu does. */
	static ChartPaintObject add(ChartFixture chart, String id) throws Exception {
		chart.onEdt(() -> new IndicatorAction(ChartControllerManager.getDescriptorById(id), "Compare", chart.panel.getRootChartComponent()).actionPerformed(null));
		// The last chart component is taken as the one the action has just created for the
		// indicator.
		ChartComponent component = chart.panel.getChartComponent(chart.panel.getChartComponentsAmount() - 1);
		// next(null) yields the component's first line, which the callers cast to the indicator
		// they asked for.
		return (ChartPaintObject) component.getChartLines().next(null);
	}

	/** Sets the period and the value type (0 Yield,Ln, 1 Yield, 2 Price) in the indicator's parameters, as its dialog does. */
	static void configure(ChartFixture chart, AbstractRegressionIndicator indicator, int period, int type) throws Exception {
		chart.onEdt(() -> {
			ParametersPanel parameters = new ParametersPanel(indicator, indicator.getChartComponent());
			indicator.updateConfigurationParameters(parameters);
			// The regression cache is made the panel's active configurator before the Period and
			// Type fields are looked up and set.
			parameters.setActiveConfiguratorDirect(indicator.regressionCache);
			((IntegerField) parameters.getParameter("Period")).setValue(period);
			((ComboBoxField) parameters.getParameter("Type")).setSelectedIndex(type);
			// Nothing is applied until the panel is accepted; the callers read the regression
			// cache only after this call.
			indicator.acceptConfigurationParameters(parameters);
		});
	}

	@Test
	public void twoInstrumentsOnThePercentageScaleStartFromTheSameMoment() throws Exception {
		ChartFixture chart = ChartFixture.year();
		chart.add("ALPHA=" + ChartFixture.DATA + "alpha-historic.csv");
		chart.add("BETA=" + ChartFixture.DATA + "beta-historic.csv");
		CourseScaleSubMenu menu = new CourseScaleSubMenu(chart.panel);
		// The second entry of the scale menu is the percentage scale, which the next assertion
		// confirms as scale type 1.
		chart.onEdt(() -> menu.getItem(1).doClick());
		chart.paint();
		assertEquals(1, chart.panel.getRootChartComponent().getScaleType());
		long reference = chart.panel.getReferenceDateTime();
		for (int t = 0; t < 2; t++) {
			Trend trend = chart.trend(t);
			ChartTickCache cache = chart.cache(t);
			ChartDataHistoricTick day = cache.get(cache.getExistingIndex(reference));
			// A reference moment before the bar's middle takes the bar's open as 100%, otherwise
			// its close.
			double price = reference < day.getMiddleDateTime() ? day.getOpenPrice() : day.getClosePrice();
			assertEquals(trend.getName(false), price, trend.getReferenceValue(), 1e-9);
			double last = cache.get(cache.size() - 1).getClosePrice();
			// The last close is shown as a percentage of the reference price: a reference price of
			// 50 and a last close of 60 give 120.
			assertEquals(last * 100 / price, trend.convertValueToVerticalScale(last), 1e-9);
		}
	}

	/** Adds the indicators, sets a period of 2 (windows of three rows) and the type; checks the values of the rows 3 and 4. */
	static void checkRegressions(ChartFixture chart, String[] ids, int type, double[][] expected) throws Exception {
		for (int k = 0; k < ids.length; k++) {
			AbstractRegressionIndicator indicator = (AbstractRegressionIndicator) add(chart, ids[k]);
			assertSame(chart.trend(0), indicator.getParent());
			assertSame(chart.trend(1), indicator.parentTwo);
			configure(chart, indicator, 2, type);
			ChartDataCache values = indicator.regressionCache;
			// Five bars give two values here, the first one dated at row 3 of the first
			// instrument.
			assertEquals(ids[k], 2, values.size());
			assertEquals(chart.cache(0).getStartDateTime(3), values.getStartDateTime(0));
			assertEquals(ids[k], expected[k][0], values.getValue(0), 1e-9);
			assertEquals(ids[k], expected[k][1], values.getValue(1), 1e-9);
		}
	}

	@Test
	public void regressionIndicatorsOfThePricesAgainstTheSecondInstrument() throws Exception {
		ChartFixture chart = ChartFixture.year();
		chart.add("PX=" + bars("10;10;10;10", "12;12;12;12", "14;14;14;14", "13;13;13;13", "15;15;15;15"));
		// Over rows 1..3, cov = (2 + 2 + 0) / 2 = 2 and var(Y) = 4, so beta = .5 and alpha = 13 -
		// .5 * 33 = -3.5. Over rows 2..4, cov = .5 and var(Y) = 1, so beta = .5, alpha = 14 - .5 *
		// 34 = -3, correlation = .5 and determination = .25.
		chart.add("PY=" + bars("30;30;30;30", "31;31;31;31", "35;35;35;35", "33;33;33;33", "34;34;34;34"));
		// rows 1..3: X 12 14 13, Y 31 35 33 (deviations -1 1 0 and -2 2 0);
		// rows 2..4: X 14 13 15, Y 35 33 34 (deviations 0 -1 1 and 1 -1 0)
		// beta = cov / var(Y), alpha = mean(X) - beta mean(Y), covariance with divisor 2
		checkRegressions(chart, new String[] { BetaTrendIndicator.OBJECT_ID, AlphaTrendIndicator.OBJECT_ID,
				CorrelationTrendIndicator.OBJECT_ID, CovarianceTrendIndicator.OBJECT_ID, DeterminationTrendIndicator.OBJECT_ID }, 2,
				new double[][] { { .5, .5 }, { -3.5, -3 }, { 1, .5 }, { 2, .5 }, { 1, .25 } });
	}

	@Test
	public void regressionIndicatorsOfTheYieldsAgainstTheSecondInstrument() throws Exception {
		ChartFixture chart = ChartFixture.year();
		// yields of X: .1 -.1 .1 .1, of Y: .2 -.1 .2 .1; over rows 1..3 Y = 1.5 X + .05
		chart.add("YX=" + bars("100;100;100;100", "110;110;110;110", "99;99;99;99", "108.9;108.9;108.9;108.9",
				"119.79;119.79;119.79;119.79"));
		chart.add("YY=" + bars("100;100;100;100", "120;120;120;120", "108;108;108;108", "129.6;129.6;129.6;129.6",
				"142.56;142.56;142.56;142.56"));
		// Type 1 is Yield. Because the yields of rows 1..3 lie exactly on Y = 1.5 X + .05, X on Y
		// has beta 1 / 1.5 = 2/3 and correlation 1.
		checkRegressions(chart, new String[] { BetaTrendIndicator.OBJECT_ID, CorrelationTrendIndicator.OBJECT_ID }, 1,
				new double[][] { { 2 / 3d, 5 / 7d }, { 1, Math.sqrt(25 / 28d) } });
	}

	@Test
	public void comparativeRelativeStrengthIsTheRatioOfTheTwoInstruments() throws Exception {
		ChartFixture chart = ChartFixture.year();
		chart.add("CX=" + bars("10;10;10;10", "12;12;12;12", "9;9;9;9"));
		chart.add("CY=" + bars("20;20;20;20", "16;16;16;16", "18;18;18;18"));
		CRSTrendIndicator crs = (CRSTrendIndicator) add(chart, CRSTrendIndicator.OBJECT_ID);
		// One value per bar, each the close of X divided by the close of Y.
		assertEquals(3, crs.crsCache.size());
		// 10 / 20 = .5, then 12 / 16 = .75, then 9 / 18 = .5.
		assertEquals(.5, crs.crsCache.getValue(0), 1e-12);
		assertEquals(.75, crs.crsCache.getValue(1), 1e-12);
		assertEquals(.5, crs.crsCache.getValue(2), 1e-12);
	}
}
