package com.miratra.chart.gui.components.renderers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.miratra.chart.ChartFixture;
import com.miratra.chart.data.TrendTickCache;
import com.miratra.chart.data.filters.HeikinAshiTickFilter;
import com.miratra.chart.gui.ChartComponentImpl;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.config.ParametersPanel;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.menu.TrendLineTypeMenu;

import example.CsvChartInstrument;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.Test;

/**
 * The chart types of the trend's menu, the tick filters chosen in the trend's configuration,
 * and the steps of a step renderer.
 */
public class ChartTypesTest {
	// Each test names its own instrument: the data of an instrument is kept per name for the whole
	// program (DataController), with the live ticks it took in.
	private static String alpha(String name) {
		return name + "=" + ChartFixture.DATA + "alpha-historic.csv," + ChartFixture.DATA + "alpha-intraday.csv";
	}

	@Test
	public void everyRendererOfTheMenuDrawsTheTrend() throws Exception {
		ChartFixture chart = ChartFixture.year();
		chart.add(alpha("TYPES"));
		drawWithEachRenderer(chart);
		chart.onEdt(() -> chart.panel.setPeriod(true, 5, 1));
		chart.waitFor(() -> chart.cache(0).isIntraday() && chart.cache(0).isReady());
		drawWithEachRenderer(chart);
	}

	private void drawWithEachRenderer(ChartFixture chart) throws Exception {
		Trend trend = chart.trend(0);
		ChartObjectDescriptor[] renderers = ChartControllerManager.getTrendRenderers(63);
		assertEquals(18, renderers.length);
		JPopupMenu[] menu = new JPopupMenu[1];
		chart.onEdt(() -> menu[0] = new TrendLineTypeMenu(trend, chart.panel.getRootChartComponent()).getChartPopupMenu());
		assertEquals(18, menu[0].getComponentCount());
		for (int i = 0; i < renderers.length; i++) {
			JMenuItem item = (JMenuItem) menu[0].getComponent(i);
			Class type = renderers[i].getChartObjectClass();
			assertEquals(ChartControllerManager.getObjectName(renderers[i], false), item.getText());
			if (type == SuperTrendRenderer.class) {
				// drawn by the SuperTrend indicator only; listed for the trend, but not enabled
				assertFalse(item.isEnabled());
				continue;
			}
			assertTrue(item.getText(), item.isEnabled());
			PrintStream err = System.err;
			ByteArrayOutputStream errors = new ByteArrayOutputStream();
			System.setErr(new PrintStream(errors, true));
			BufferedImage image;
			try {
				chart.onEdt(item::doClick);
				chart.waitReady();
				image = chart.paint();
			} finally {
				System.setErr(err);
			}
			assertSame(type, trend.getRenderer().getClass());
			assertEquals(item.getText() + ": " + errors, 0, errors.size());
			// the trend alone, as the chart component paints it, on a clear image
			BufferedImage alone = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
			ChartComponentImpl root = (ChartComponentImpl) chart.panel.getRootChartComponent();
			chart.onEdt(() -> trend.paint(root, alone.createGraphics(), chart.panel.getScheme(), root.getVisibleRangeStartPoint(),
					root.getVisibleRangeEndPoint(), root.getWidth() - 1, root.getHeight() - 1));
			int drawn = 0;
			for (int x = 0; x < alone.getWidth(); x++) {
				for (int y = 0; y < alone.getHeight(); y++) {
					drawn += alone.getRGB(x, y) != 0 ? 1 : 0;
				}
			}
			if (type == InvisibleTrendRenderer.class) {
				assertEquals(0, drawn);
			} else if (type != PointsAndFiguresTrendRenderer.class || !chart.cache(0).isIntraday()) {
				// (points and figures: boxes of 1.00 and a turn of three boxes make no column of the
				// sample day, 48.20 to 49.96)
				assertTrue(item.getText() + " draws " + drawn + " pixels", drawn > 100);
			}
		}
	}

	@Test
	public void heikinAshiChosenInTheTrendsConfigurationRecalculatesTheBars() throws Exception {
		ChartFixture chart = new ChartFixture();
		// two years: the whole file, from its first line on
		chart.onEdt(() -> chart.panel.setPeriod(false, 9, 2));
		CsvChartInstrument alpha = chart.add(alpha("HEIKINASHI"));
		Trend trend = chart.trend(0);
		ChartTickCache cache = chart.cache(0);
		ParametersPanel parameters = configure(chart, trend);
		JComboBox filters = (JComboBox) parameters.getParameter(((TrendTickCache) trend.getDataCache()).getDelegate(), "DataFilter");
		assertEquals(2, filters.getItemCount());
		chart.onEdt(() -> {
			filters.setSelectedIndex(1);
			trend.acceptConfigurationParameters(parameters);
		});
		assertTrue(cache.getFilter() instanceof HeikinAshiTickFilter);
		// the first three lines: 42.00;43.20;41.98;42.83  42.83;43.18;42.24;42.36  42.36;42.53;42.22;42.50
		assertBar(cache.get(0), 42.415, 43.2, 41.98, 42.5025);
		assertBar(cache.get(1), (42.415 + 42.5025) / 2, 43.18, 42.24, 42.6525);
		// the open of the third candle (42.555625) lies above the bar's high (42.53)
		assertBar(cache.get(2), 42.555625, 42.555625, 42.22, 42.4025);

		// a live tick changes the last bar; its candle is recalculated from the previous candle
		chart.onEdt(() -> alpha.fireTick(55.0, 100, 0, 0, 0, 0));
		int last = cache.size() - 1;
		ChartDataHistoricTick bar = cache.getRootFilter().get(last), previous = cache.get(last - 1);
		assertEquals(55.0, bar.getClosePrice(), 0);
		double open = (previous.getOpenPrice() + previous.getClosePrice()) / 2;
		double close = (bar.getOpenPrice() + bar.getHighPrice() + bar.getLowPrice() + 55.0) / 4;
		assertBar(cache.get(last), open, Math.max(bar.getHighPrice(), Math.max(open, close)),
				Math.min(bar.getLowPrice(), Math.min(open, close)), close);

		// "No filter" (EmptyTickFilter) gives the bars back as they are
		ParametersPanel again = configure(chart, trend);
		JComboBox filters2 = (JComboBox) again.getParameter(((TrendTickCache) trend.getDataCache()).getDelegate(), "DataFilter");
		chart.onEdt(() -> {
			filters2.setSelectedIndex(0);
			trend.acceptConfigurationParameters(again);
		});
		assertEquals(null, cache.getFilter());
		assertBar(cache.get(2), 42.36, 42.53, 42.22, 42.50);
	}

	private static ParametersPanel configure(ChartFixture chart, Trend trend) throws Exception {
		ParametersPanel[] panel = new ParametersPanel[1];
		chart.onEdt(() -> {
			// as ConfigDialog builds it; headless, there is no window to fit it into
			panel[0] = new ParametersPanel(trend, chart.panel.getRootChartComponent()) {
				protected void adapt() {
				}
			};
			panel[0].recreate();
		});
		return panel[0];
	}

	private static void assertBar(ChartDataHistoricTick bar, double open, double high, double low, double close) {
		assertEquals("open", open, bar.getOpenPrice(), 1e-9);
		assertEquals("high", high, bar.getHighPrice(), 1e-9);
		assertEquals("low", low, bar.getLowPrice(), 1e-9);
		assertEquals("close", close, bar.getClosePrice(), 1e-9);
	}

	@Test
	public void renkoBricksOfTheSampleYear() throws Exception {
		ChartFixture chart = new ChartFixture();
		chart.onEdt(() -> chart.panel.setPeriod(false, 9, 2));
		chart.add(alpha("RENKO"));
		Trend trend = chart.trend(0);
		chart.onEdt(() -> trend.setRenderer(RenkoTrendRenderer.class));
		chart.waitReady();
		ChartTickCache cache = chart.cache(0);
		ChartPoint[] ends = trend.getRenderer().getLineData(cache, 0, cache.size())[0];
		// the start of the first group of bricks, then the end of each group
		assertEquals(42.0, ends[0].getValue(), 1e-9);
		int up = 0, down = 0;
		double lastMove = 0;
		for (int i = 1; i < ends.length; i++) {
			double move = (ends[i].getValue() - ends[i - 1].getValue()) / 0.2;
			// a turn starts one brick back from the last end: a new brick beside the last one
			int bricks = (int) Math.round(Math.abs(move)) - (move * lastMove < 0 ? 1 : 0);
			assertEquals(Math.abs(move), Math.round(Math.abs(move)), 1e-6);
			assertTrue(bricks >= 1);
			if (move > 0) {
				up += bricks;
			} else {
				down += bricks;
			}
			lastMove = move;
		}
		// replaying the closes with bricks of 0.20 (a brick for a close more than a brick past the last
		// one, a turn for a close more than two bricks back): 168 groups, 301 bricks up, 263 down
		assertEquals(168, ends.length - 1);
		assertEquals(301, up);
		assertEquals(263, down);
		// from 42.00 (the first open, 42.00, on the grid) up 38 bricks net to 49.60, under the last close 49.71
		assertEquals(49.6, ends[ends.length - 1].getValue(), 1e-9);
	}

	@Test
	public void kagiTurnsOnTheSampleDay() throws Exception {
		ChartFixture chart = new ChartFixture();
		chart.onEdt(() -> chart.panel.setPeriod(true, 5, 1));
		chart.add(alpha("KAGI"));
		Trend trend = chart.trend(0);
		chart.onEdt(() -> trend.setRenderer(KagiTrendRenderer.class));
		chart.waitReady();
		ChartTickCache cache = chart.cache(0);
		ChartPoint[] points = trend.getRenderer().getLineData(cache, 0, cache.size())[0];
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < points.length; i++) {
			if (i == 0 || points[i].getValue() != points[i - 1].getValue()) {
				lines.append(' ').append(points[i].getValue());
			}
		}
		// a turn at a move of more than 0.50 against the line, each line running to the extreme of
		// its move: 49.96 and 48.20 are the day's high and low; the last line stays at 49.68, as the
		// last price, 49.43, is less than 0.50 below it
		assertEquals(" 49.79 48.31 48.9 48.2 49.96 49.09 49.68", lines.toString());
	}
}
