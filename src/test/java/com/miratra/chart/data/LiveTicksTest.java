package com.miratra.chart.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.miratra.chart.ChartFixture;
import com.miratra.chart.gui.ChartComponentImpl;
import com.miratra.chart.gui.actions.IndicatorAction;
import com.miratra.chart.gui.components.indicators.standart.BidAskTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.volatility.HighLowHistoricalVolatility;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.DateTimeController;

import example.CsvChartInstrument;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

import org.junit.Test;

/**
 * Live ticks pushed by the host extend the chart; bid/ask and order books reach the
 * bid/ask indicator.
 */
public class LiveTicksTest {
	private static final long DAY = 86400000L;

	// Each test names its own instrument: the data of an instrument is kept per name for the whole
	// program (DataController), with the live ticks it took in.
	private static String alpha(String name) {
		return name + "=" + ChartFixture.DATA + "alpha-historic.csv," + ChartFixture.DATA + "alpha-intraday.csv";
	}

	@Test
	public void liveTicksExtendTheChartInBothModes() throws Exception {
		ChartFixture chart = ChartFixture.year();
		CsvChartInstrument alpha = chart.add(alpha("LIVETICKS"));
		AtomicInteger repaints = new AtomicInteger();
		RepaintManager manager = RepaintManager.currentManager(chart.panel);
		RepaintManager.setCurrentManager(new RepaintManager() {
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				repaints.addAndGet(c instanceof ChartComponentImpl ? 1 : 0);
				super.addDirtyRegion(c, x, y, w, h);
			}
		});
		try {
			// historic, by day: today's bar is started (or the last bar, if it is today's, goes on);
			// the host's times are wall-clock times taken as GMT
			ChartTickCache cache = chart.cache(0);
			int days = cache.size();
			ChartDataHistoricTick lastDay = cache.getLastTick();
			long todayStart = LocalDate.now().atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
			boolean isNewDay = lastDay.getStartDateTime() < todayStart;
			double open = isNewDay ? 60.5 : lastDay.getOpenPrice(), volume = (isNewDay ? 0 : lastDay.getVolume()) + 150;
			showTheEnd(chart);
			chart.onEdt(() -> alpha.fireTick(60.5, 100, 0, 0, 0, 0));
			chart.onEdt(() -> alpha.fireTick(39.5, 50, 0, 0, 0, 0));
			assertEquals(days + (isNewDay ? 1 : 0), cache.size());
			ChartDataHistoricTick today = cache.getLastTick();
			assertEquals(todayStart, today.getStartDateTime());
			assertBar(today, open, 60.5, 39.5, 39.5, volume);
			// the chart shows the new bar, and repaints
			chart.waitFor(() -> repaints.get() > 0);
			chart.paint();
			assertTrue(chart.panel.getVisibleRangeEndDateTime() > today.getStartDateTime());

			// intraday, by minute: the first tick starts a new bar, the second goes on with it
			chart.onEdt(() -> chart.panel.setPeriod(true, 5, 1));
			chart.waitFor(() -> chart.cache(0).isIntraday() && chart.cache(0).isReady());
			chart.onEdt(() -> chart.panel.setCompression(3, 1));
			chart.waitFor(() -> chart.cache(0).isReady() && chart.cache(0).getCompressionType() == 3);
			ChartTickCache minutes = chart.cache(0);
			int bars = minutes.size();
			showTheEnd(chart);
			while (System.currentTimeMillis() % 60000 > 59000) {
				Thread.sleep(50);
			}
			repaints.set(0);
			chart.onEdt(() -> alpha.fireTick(50.25, 10, 0, 0, 0, 0));
			chart.onEdt(() -> alpha.fireTick(50.75, 20, 0, 0, 0, 0));
			assertEquals(bars + 1, minutes.size());
			ChartDataHistoricTick minute = minutes.getLastTick();
			assertEquals(DateTimeController.trim(minute.getStartDateTime(), 3, 1), minute.getStartDateTime());
			assertBar(minute, 50.25, 50.75, 50.25, 50.75, 30);
			chart.waitFor(() -> repaints.get() > 0);
			chart.paint();
			assertTrue(chart.panel.getVisibleRangeEndDateTime() > minute.getStartDateTime());
		} finally {
			RepaintManager.setCurrentManager(manager);
		}
	}

	@Test
	public void bidAskAndOrderBooksReachTheIndicator() throws Exception {
		ChartFixture chart = ChartFixture.year();
		CsvChartInstrument alpha = chart.add(alpha("BIDASK"));
		ChartComponent root = chart.panel.getRootChartComponent();
		chart.onEdt(() -> new IndicatorAction(ChartControllerManager.getDescriptorById(BidAskTrendIndicator.OBJECT_ID), "Info", root)
				.actionPerformed(null));
		BidAskTrendIndicator bidAsk = null;
		ChartPaintObject child = null;
		while ((child = chart.trend(0).getChildren().next(child)) != null) {
			bidAsk = child instanceof BidAskTrendIndicator ? (BidAskTrendIndicator) child : bidAsk;
		}
		assertEquals("No Data", bidAsk.getPaintStatus());

		// the first tick and the first order book of the live sample file
		List<String> live = Files.readAllLines(Path.of(ChartFixture.DATA + "alpha-live.csv"));
		double[] tick = values(live.get(1));
		double[] book = values(live.get(6).substring("book;".length()));
		chart.onEdt(() -> alpha.fireTick(tick[0], tick[1], tick[2], tick[3], tick[4], tick[5]));
		assertArrayEquals(new double[] { 49.32, 49.36 }, extremes(chart, bidAsk), 0);
		// a crossed quote (bid above ask) is left out
		chart.onEdt(() -> alpha.fireTick(49.5, 10, 49.6, 49.4, 0, 0));
		assertArrayEquals(new double[] { 49.32, 49.36 }, extremes(chart, bidAsk), 0);
		// the book widens the range to its deepest bid and ask
		double[][] rows = new double[book.length / 4][4];
		for (int i = 0; i < book.length; i++) {
			rows[i / 4][i % 4] = book[i];
		}
		chart.onEdt(() -> alpha.fireOrderBook(rows));
		assertArrayEquals(new double[] { 49.27, 49.71 }, extremes(chart, bidAsk), 0);
		chart.paint();

		// another instrument in the trend: its quotes reach the indicator, the old one's no more
		CsvChartInstrument beta = new CsvChartInstrument("BIDASK2", ChartFixture.DATA + "beta-historic.csv");
		chart.manager.add(beta);
		chart.onEdt(() -> chart.panel.replaceActiveChartInstrument(beta));
		chart.waitReady();
		assertEquals("No Data", bidAsk.getPaintStatus());
		chart.onEdt(() -> alpha.fireTick(49.5, 10, 49.4, 49.6, 0, 0));
		assertEquals("No Data", bidAsk.getPaintStatus());
		chart.onEdt(() -> beta.fireTick(120.0, 10, 119.9, 120.2, 0, 0));
		assertArrayEquals(new double[] { 119.9, 120.2 }, extremes(chart, bidAsk), 0);
	}

	/**
	 * Scrolls to the last bar, once the period's range setter (a thread of its own) is done; the
	 * chart is painted, which asks for the next repaint.
	 */
	@Test
	public void aReloadThatFailsLeavesTheCacheEmptyAndReady() throws Exception {
		ChartControllerManager.init();
		boolean[] down = { false };
		CsvChartInstrument alpha = new CsvChartInstrument("RELOADFAILS", ChartFixture.DATA + "alpha-historic.csv," + ChartFixture.DATA + "alpha-intraday.csv") {
			public Collection<?> getIntradayData(long from, long to) {
				if (down[0]) {
					throw new IllegalStateException("host down");
				}
				return super.getIntradayData(from, to);
			}
		};
		InstrumentTickCache ticks = new InstrumentTickCache();
		ticks.setInstrument(alpha);
		ticks.setWorkData(0L, System.currentTimeMillis() + DAY, 1000);
		ticks.readData(true);
		assertTrue(ticks.isReady() && ticks.size() > 0);
		// a later end, so the data is asked for again, and the host fails
		down[0] = true;
		ticks.setWorkData(0L, System.currentTimeMillis() + 2 * DAY, 1000);
		ticks.readData(true);
		assertTrue(ticks.isReady());
		assertEquals(0, ticks.size());
	}

	/** A live tick that widens today's bar is taken into the high-low volatility of the windows that hold it. */
	@Test
	public void liveTickReachesTheHighLowVolatility() throws Exception {
		String[] bars = new String[100];
		Arrays.fill(bars, "10;11;9;10");
		ChartFixture chart = ChartFixture.year();
		CsvChartInstrument hl = chart.add("HLVOL=" + ChartFixture.bars(bars));
		chart.onEdt(() -> new IndicatorAction(ChartControllerManager.getDescriptorById("TrendIndicator.HLHVolatility"), "Volatility",
				chart.panel.getRootChartComponent()).actionPerformed(null));
		ChartPaintObject hv = chart.paintObjects().stream().filter(o -> o instanceof HighLowHistoricalVolatility).findFirst().get();
		ChartTrendObject line = (ChartTrendObject) ChartFixture.child(hv, "Signal");
		chart.waitFor(() -> line.isReady());
		chart.onEdt(() -> hl.fireTick(20, 10, 0, 0, 0, 0));
		chart.onEdt(() -> hl.fireTick(10, 10, 0, 0, 0, 0));
		chart.waitFor(() -> line.isReady());
		// today's bar: high 20, low 10, in the last window of 90 bars with 89 of 11 and 9
		double scale = 1 / (4 * Math.log10(2));
		double expected = Math.sqrt((89 * Math.pow(Math.log10(11 / 9.0), 2) + Math.pow(Math.log10(2), 2)) * scale / 90);
		assertEquals(expected, line.getDataCache().getLastValue(), 1e-9);
	}

	private static void showTheEnd(ChartFixture chart) throws Exception {
		chart.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Chart:RangeSetter")));
		ChartTickCache cache = chart.cache(0);
		// up to now: a live tick hours after the last bar (no break between) lies beyond a view of the
		// last bar, and the view stays where it is
		long end = Math.max(cache.getEndDateTime(), System.currentTimeMillis()), span = end - cache.getStartDateTime();
		chart.onEdt(() -> chart.panel.setVisibleRange(end - span / 2, end + span / 20));
		chart.paint();
		assertTrue(chart.panel.getVisibleRangeEndDateTime() >= cache.getEndDateTime());
	}

	private static double[] values(String line) {
		String[] fields = line.split(";");
		double[] values = new double[fields.length];
		for (int i = 0; i < fields.length; i++) {
			values[i] = Double.parseDouble(fields[i]);
		}
		return values;
	}

	/** The price range the indicator asks for, when the view reaches a day past the last bar. */
	private static double[] extremes(ChartFixture chart, BidAskTrendIndicator bidAsk) {
		ChartTickCache cache = chart.cache(0);
		double[] extremes = { Double.MAX_VALUE, -Double.MAX_VALUE };
		bidAsk.correctRangeExtrems(chart.panel.getRootChartComponent(), cache.getStartDateTime(), cache.getEndDateTime() + DAY, extremes);
		return extremes;
	}

	private static void assertBar(ChartDataHistoricTick bar, double open, double high, double low, double close, double volume) {
		assertEquals("open", open, bar.getOpenPrice(), 1e-9);
		assertEquals("high", high, bar.getHighPrice(), 1e-9);
		assertEquals("low", low, bar.getLowPrice(), 1e-9);
		assertEquals("close", close, bar.getClosePrice(), 1e-9);
		assertEquals("volume", volume, bar.getVolume(), 1e-9);
	}
}
