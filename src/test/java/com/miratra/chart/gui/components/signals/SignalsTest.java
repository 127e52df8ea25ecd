/*
 * Runs the chart's signal indicators over small bar series written inline and checks the signals
 * each one stores in its signal cache: candle patterns, fractals, horizontal-line crossings,
 * earnings and live alarms. Each test builds its own fixture from a "NAME=" spec. In the bar
 * strings each bar reads open;high;low;close, as the highs and lows named in the test comments
 * show. Indicators are added the way the menu action adds them, by running IndicatorAction on the
 * EDT and taking the last child of the first trend. Alarms are toggled the way a user does it:
 * select the object first, then click the toolbar button whose action is an AlarmTool.
 */
package com.miratra.chart.gui.components.signals;

import static com.miratra.chart.ChartFixture.bars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cortalconsors.service.gui.ichart.Alarm;
import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartEarning;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.miratra.chart.ChartFixture;
import com.miratra.chart.gui.actions.IndicatorAction;
import com.miratra.chart.gui.components.indicators.line.HorizontalLineIndicator;
import com.miratra.chart.gui.components.indicators.standart.CandleStickPatternsIndicator;
import com.miratra.chart.gui.components.indicators.standart.FractalsPatternsIndicator;
import com.miratra.chart.gui.components.tools.AlarmTool;
import com.miratra.chart.gui.config.ParametersPanel;
import com.miratra.chart.gui.config.fields.CheckBoxField;
import com.miratra.chart.gui.core.ChartControllerManager;

import example.CsvChartInstrument;

import java.awt.Component;
import java.awt.Container;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;

import org.junit.Test;

/**
 * Candle-stick patterns, fractals, buy/sell crossings, earnings, and alarms reaching the
 * host's ChartAlarmListener.
 */
public class SignalsTest {
	/**
	 * Every test gets a fresh fixture from ChartFixture.year() with the one instrument named by
	 * the spec, so no indicators or signals carry over between tests.
	 */
	static ChartFixture chart(String spec) throws Exception {
		ChartFixture chart = ChartFixture.year();
		chart.add(spec);
		return chart;
	}

	/** Adds the indicator to the instrument as IndicatorsMenu does; returns it. */
	static AbstractSignalContainer add(ChartFixture chart, String id) throws Exception {
		// The descriptor is looked up by object id, and the action runs on the EDT with a null
		// event, as a menu click would run it.
		chart.onEdt(() -> new IndicatorAction(ChartControllerManager.getDescriptorById(id), "Info", chart.panel.getRootChartComponent()).actionPerformed(null));
		// The children are walked with next(o), starting from null and ending at null. The last
		// one seen is taken as the new indicator, which holds only if an added child is iterated
		// last. If that child is not an AbstractSignalContainer, the cast below fails.
		ChartPaintObject o = null, last = null;
		while ((o = chart.trend(0).getChildren().next(o)) != null) {
			last = o;
		}
		return (AbstractSignalContainer) last;
	}

	/** The toolbar button of the AlarmTool. */
	static AbstractButton alarmButton(ChartFixture chart) {
		// Returns the first toolbar component whose action is an AlarmTool, or null if there is
		// none.
		for (Component c : chart.panel.getToolbar().getComponents()) {
			if (c instanceof AbstractButton && ((AbstractButton) c).getAction() instanceof AlarmTool) {
				return (AbstractButton) c;
			}
		}
		return null;
	}

	/** Selects the object and clicks the alarm button, as the user does. */
	static void toggleAlarms(ChartFixture chart, ChartPaintObject object) throws Exception {
		// Selection has to come first: with nothing selected the alarm button is disabled, as
		// ToolsTest also asserts. Each click flips the object's alarms, on the first time and off
		// the second.
		chart.onEdt(() -> object.setSelected(true));
		AbstractButton button = alarmButton(chart);
		assertTrue(button.isEnabled());
		chart.onEdt(() -> button.doClick());
	}

	/**
	 * Index i follows the order of the signal cache. In these tests that is the order in time,
	 * earliest first.
	 */
	static CandlePatternSignal pattern(AbstractSignalContainer patterns, int i) {
		return (CandlePatternSignal) patterns.getSignalCache().get(i);
	}

	/**
	 * Bars 0 and 1 (a 10 to 8 black candle, then an 11 to 13 white candle above it) give type 1
	 * spanning both bars, valued at 13, the top of bar 1. Bars 2 and 3 give type 2, starting at
	 * bar 2 and valued at 10, the bottom of bar 3.
	 */
	@Test
	public void candlePatternsAreFoundAndSwitchedOffInTheirParameters() throws Exception {
		// bullish kicking (a black marubozu, then a white one above a gap), then bearish kicking
		ChartFixture chart = chart("KICK=" + bars("10;10;8;8", "11;13;11;13", "14;16;14;16", "12;12;10;10"));
		ChartTickCache bars = chart.cache(0);
		AbstractSignalContainer patterns = add(chart, CandleStickPatternsIndicator.OBJECT_ID);
		assertEquals(2, patterns.getSignalCache().size());
		CandlePatternSignal up = pattern(patterns, 0), down = pattern(patterns, 1);
		assertEquals("Kicking", up.getName(false));
		assertEquals(1, up.getType());
		assertEquals(bars.getStartDateTime(0), up.getStartDateTime());
		assertEquals(bars.getEndDateTime(1), up.getEndDateTime());
		assertEquals(13, up.getValue(), 0);
		assertEquals("Kicking", down.getName(false));
		assertEquals(2, down.getType());
		assertEquals(bars.getStartDateTime(2), down.getStartDateTime());
		assertEquals(10, down.getValue(), 0);

		// the bearish Kicking box unticked in the indicator's parameters
		chart.onEdt(() -> {
			// The panel is filled from the indicator's current settings before it is searched.
			// Only groups with exactly four children are looked at, and their fourth child is
			// treated as a list of CheckBoxField boxes.
			ParametersPanel parameters = new ParametersPanel(patterns, patterns.getChartComponent());
			patterns.updateConfigurationParameters(parameters);
			for (Component group : parameters.getComponents()) {
				if (group instanceof Container && ((Container) group).getComponentCount() == 4) {
					for (Component box : ((Container) ((Container) group).getComponent(3)).getComponents()) {
						if (((CheckBoxField) box).getText().equals("Kicking")) {
							((CheckBoxField) box).setSelected(false);
						}
					}
				}
			}
			// The cache is checked right after onEdt returns, with no waitFor, so accepting the
			// parameters must recompute the signals before it returns. Only the type-1 signal
			// survives.
			patterns.acceptConfigurationParameters(parameters);
		});
		assertEquals(1, patterns.getSignalCache().size());
		assertEquals(1, pattern(patterns, 0).getType());
	}

	/**
	 * The sixth bar falls from 10.2 to 9.8. The seventh rises from 9.6 to 10.4, and its body
	 * covers the whole body before it. Even so, no pattern of any kind may be found here.
	 */
	@Test
	public void anEngulfingCandleInAFlatMarketIsNoPattern() throws Exception {
		// five flat days, then a black candle engulfed by a white one: no preceding trend
		ChartFixture chart = chart("FLAT=" + bars("10;10.5;9.5;10", "10;10.5;9.5;10", "10;10.5;9.5;10", "10;10.5;9.5;10", "10;10.5;9.5;10",
				"10.2;10.3;9.7;9.8", "9.6;10.5;9.5;10.4"));
		AbstractSignalContainer patterns = add(chart, CandleStickPatternsIndicator.OBJECT_ID);
		assertEquals(0, patterns.getSignalCache().size());
	}

	/**
	 * In the hammer series the last bar opens at 19.6 and closes at 19.5, so the body is 0.1 with
	 * a low of 15. That gives a lower shadow of 4.5 against an upper shadow of 0.1. The last
	 * signal is taken because the falling bars before it may yield patterns of their own. In the
	 * harami series, bar 4's body runs from 28 to 34 and holds bar 5's body from 33 to 31, and
	 * exactly one signal results.
	 */
	@Test
	public void aHammerAfterAFallAndAHaramiAfterARiseFollowTheTrend() throws Exception {
		// closes fall by 2 a day, then a hammer: a long lower shadow under a tiny body at the top
		ChartFixture chart = chart("HAMMER=" + bars("30;30.2;26;28", "28;28.2;24;26", "26;26.2;22;24", "24;24.2;20;22", "22;22.2;18;20",
				"19.6;19.7;15;19.5"));
		AbstractSignalContainer patterns = add(chart, CandleStickPatternsIndicator.OBJECT_ID);
		CandlePatternSignal hammer = pattern(patterns, patterns.getSignalCache().size() - 1);
		assertEquals("Hammer", hammer.getName(false));
		assertEquals(1, hammer.getType());
		assertEquals(chart.cache(0).getStartDateTime(5), hammer.getStartDateTime());
		// closes rise by 2 a day, then a long white candle holding the body of a black one: a bearish harami
		chart = chart("HARAMI=" + bars("20;24;19.8;22", "22;26;21.8;24", "24;28;23.8;26", "26;30;25.8;28", "28;34.2;27.8;34", "33;33.5;30.5;31"));
		patterns = add(chart, CandleStickPatternsIndicator.OBJECT_ID);
		assertEquals(1, patterns.getSignalCache().size());
		assertEquals("Harami", pattern(patterns, 0).getName(false));
		assertEquals(2, pattern(patterns, 0).getType());
	}

	/**
	 * The highest high, 13, is at bar 2, and the sell signal spans bars 1 to 3. The lowest low, 7,
	 * is at bar 4, and the buy signal spans bars 3 to 5. Each span is the extreme bar with one
	 * neighbour on each side.
	 */
	@Test
	public void fractalsMarkTheHighestHighAndTheLowestLow() throws Exception {
		// highs 10 11 13 12 11: a sell fractal; lows 9 8 7 8 9 (from the third bar on): a buy fractal
		ChartFixture chart = chart("FRACTAL=" + bars("9;10;9;9.5", "10;11;10;10.5", "12;13;9;12", "11;12;8;11", "10;11;7;10", "9;10;8;9", "9;10;9;9.5"));
		ChartTickCache bars = chart.cache(0);
		AbstractSignalContainer fractals = add(chart, FractalsPatternsIndicator.OBJECT_ID);
		assertEquals(2, fractals.getSignalCache().size());
		FractalsPatternSignal sell = (FractalsPatternSignal) fractals.getSignalCache().get(0);
		assertEquals(2, sell.getType());
		assertEquals(bars.getStartDateTime(1), sell.getStartDateTime());
		assertEquals(bars.getEndDateTime(3), sell.getEndDateTime());
		assertEquals(10, sell.getValue(), 0);
		FractalsPatternSignal buy = (FractalsPatternSignal) fractals.getSignalCache().get(1);
		assertEquals(1, buy.getType());
		assertEquals(bars.getStartDateTime(3), buy.getStartDateTime());
		assertEquals(bars.getEndDateTime(5), buy.getEndDateTime());
		assertEquals(9.5, buy.getValue(), 0);
	}

	@Test
	public void crossingsOfAHorizontalLineAreSellAndBuySignals() throws Exception {
		ChartFixture chart = chart("CROSS=" + bars("10;10;10;10", "12;12;12;12", "8;8;8;8", "11;11;11;11"));
		ChartTickCache bars = chart.cache(0);
		// A one-element array lets the EDT lambda hand the new line back to the test. The checked
		// exception is rethrown unchecked so that a failed construction still fails the test.
		HorizontalLineIndicator[] line = new HorizontalLineIndicator[1];
		chart.onEdt(() -> {
			try {
				line[0] = new HorizontalLineIndicator(chart.panel.getRootChartComponent(), chart.trend(0));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			line[0].setValue(0, 9, false);
		});
		// the line's alarms switched on: its buy/sell signals are computed and shown
		toggleAlarms(chart, line[0]);
		// The signals are read only after the alarms are on. With the line at 9, the closes 10,
		// 12, 8, 11 cross it twice, so exactly two signals are expected.
		AbstractSignalContainer signals = line[0].getSignals();
		assertTrue(signals.isVisible());
		assertEquals(2, signals.getSignalCache().size());
		BuySellSignal sell = (BuySellSignal) signals.getSignalCache().get(0), buy = (BuySellSignal) signals.getSignalCache().get(1);
		// down through 9 between the closes 12 and 8, up between 8 and 11
		assertEquals(2, sell.getType());
		assertEquals(9, sell.getValue(), 0);
		// Only a range is checked: the crossing time has to fall somewhere from the start of the
		// earlier bar to the end of the later one.
		assertTrue(sell.getStartDateTime() >= bars.getStartDateTime(1) && sell.getStartDateTime() <= bars.getEndDateTime(2));
		assertEquals(1, buy.getType());
		assertEquals(9, buy.getValue(), 0);
		assertTrue(buy.getStartDateTime() >= bars.getStartDateTime(2) && buy.getStartDateTime() <= bars.getEndDateTime(3));
		assertTrue(sell.getInfo().startsWith("Sell 11.00 (9.00); "));
		// The tooltip is the signal's info with the line's name appended in parentheses.
		assertEquals(sell.getInfo() + " (from " + line[0].getName(false) + ")", sell.getTooltipAt(chart.panel.getRootChartComponent(), null, 0, 0));
	}

	/**
	 * The instrument's own signals are read from Long.MIN_VALUE, and the first one is taken as the
	 * dividend. The loop keeps overwriting the holder, so the last SignalsContainer child wins.
	 * The cache fills asynchronously, hence the waitFor before any size is asserted.
	 */
	@Test
	public void theInstrumentsDividendIsAnEarningOnTheTrend() throws Exception {
		ChartFixture chart = chart("ALPHA=" + ChartFixture.DATA + "alpha-historic.csv");
		ChartEarning dividend = (ChartEarning) ((CsvChartInstrument) chart.trend(0).getInstrument()).getSignals(Long.MIN_VALUE).iterator().next();
		SignalsContainer[] signals = new SignalsContainer[1];
		ChartPaintObject o = null;
		while ((o = chart.trend(0).getChildren().next(o)) != null) {
			if (o instanceof SignalsContainer) {
				signals[0] = (SignalsContainer) o;
			}
		}
		chart.waitFor(() -> signals[0].getSignalCache().size() > 0);
		assertEquals(2, signals[0].getSignalCache().size());
		EarningSignal earning = (EarningSignal) signals[0].getSignalCache().get(0);
		assertEquals(dividend.getStartDateTime(), earning.getStartDateTime());
		assertEquals(52.8, earning.getValue(), 0);
		assertTrue(earning.getTooltipAt(chart.panel.getRootChartComponent(), null, 0, 0).startsWith("Earnings: 52.80 ("));
		assertTrue(((EarningSignal) signals[0].getSignalCache().get(1)).getTooltipAt(chart.panel.getRootChartComponent(), null, 0, 0).startsWith("Split: 50.29 ("));
		chart.paint();
		// The earning's y is known only after a paint, and it must lie strictly inside the root
		// component.
		int y = earning.getY();
		assertTrue(y > 0 && y < ((Component) chart.panel.getRootChartComponent()).getHeight());
	}

	/**
	 * Before the tick, the cache is empty even with alarms on. The tick makes the fractal whose
	 * span starts at bar 3 appear. Events arrive as (alarm, type, source): type 0 carries the new
	 * signal with alarm state 1 and type 4 repeats it. Switching off gives type 2 with the same
	 * alarm, then type 3 with a null alarm.
	 */
	@Test
	public void aNewFractalRaisesAnAlarmAtTheHostsListener() throws Exception {
		// highs 10 11 13 12: the tick of today (high 11.5) completes a sell fractal
		ChartFixture chart = chart("LIVE=" + bars("10;10;9;9.5", "10;10;9;9.5", "10;10;9;9.5", "10;11;10;11", "11;13;11;12", "12;12;11;11.5"));
		CsvChartInstrument instrument = (CsvChartInstrument) chart.trend(0).getInstrument();
		AbstractSignalContainer fractals = add(chart, FractalsPatternsIndicator.OBJECT_ID);
		// The listener writes to this list while the test thread polls it, and a copy-on-write
		// list allows both at once. The listener is registered on the shared ChartController
		// instance, so events are kept only when they come from this test's instrument.
		List<Object[]> alarms = new CopyOnWriteArrayList<Object[]>();
		ChartController.getInstance().addChartAlarmListener((alarm, type, source, from) -> {
			if (from == instrument) {
				alarms.add(new Object[] { alarm, type, source });
			}
		});
		toggleAlarms(chart, fractals);
		assertTrue(fractals.isAlarmsActive());
		assertEquals(0, fractals.getSignalCache().size());

		chart.onEdt(() -> instrument.fireTick(11.5, 100, 0, 0, 0, 0));
		// The waits ask for at least two events, and the order of the first two is asserted index
		// by index.
		chart.waitFor(() -> alarms.size() >= 2);
		Alarm alarm = (Alarm) alarms.get(0)[0];
		assertSame(fractals.getSignalCache().get(0), alarm);
		assertEquals(0, alarms.get(0)[1]);
		assertSame(fractals, alarms.get(0)[2]);
		assertEquals(2, ((FractalsPatternSignal) alarm).getType());
		assertEquals(chart.cache(0).getStartDateTime(3), alarm.getStartDateTime());
		assertEquals(1, alarm.getAlarmState());
		// the fractal is now the source's last signal
		assertSame(alarm, alarms.get(1)[0]);
		assertEquals(4, alarms.get(1)[1]);

		// a second click switches the alarms off: the alarm is canceled, the source has no last signal
		alarms.clear();
		toggleAlarms(chart, fractals);
		chart.waitFor(() -> alarms.size() >= 2);
		assertSame(alarm, alarms.get(0)[0]);
		assertEquals(2, alarms.get(0)[1]);
		assertNull(alarms.get(1)[0]);
		assertEquals(3, alarms.get(1)[1]);
	}
}
