package com.miratra.chart.gui.actions;

import static com.miratra.chart.ChartFixture.child;
import static com.miratra.chart.ChartFixture.valueAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.miratra.chart.ChartFixture;
import com.miratra.chart.gui.BaseChartComponent;
import com.miratra.chart.gui.components.indicators.standart.BidAskTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.flow.AbstractBandTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.volume.NegativeVolumeTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.volume.PositiveVolumeTrendIndicator;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.MAChartObjectDescriptor;
import com.miratra.chart.gui.menu.IndicatorsMenu;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.Test;

/**
 * Every indicator of the indicators menu is added as the menu does it, computed from the
 * instrument's bars and painted; and the numbers of a few indicators on small series worked out by
 * hand.
 */
public class IndicatorsTest {
	private static final String HISTORIC = ChartFixture.DATA + "alpha-historic.csv";

	@Test
	public void everyIndicatorOfTheMenuIsAddedComputedAndPainted() throws Exception {
		ChartFixture chart = ChartFixture.year();
		chart.add("ALPHA=" + HISTORIC);
		List<JMenuItem> items = groupItems(chart);
		// every registered indicator with a group other than the tools, the MAs once per calculator
		assertEquals(66, items.size());
		StringBuilder failures = new StringBuilder();
		for (JMenuItem item : items) {
			IndicatorAction action = (IndicatorAction) item.getAction();
			String name = item.getText();
			Set<ChartPaintObject> before = chart.paintObjects();
			chart.onEdt(() -> item.doClick(0));
			Set<ChartPaintObject> added = difference(chart.paintObjects(), before);
			if (!name.matches("\\w.* \\(.+\\)")) {
				failures.append(name).append(": no name\n");
			}
			if (added.isEmpty()) {
				failures.append(name).append(": not added\n");
				continue;
			}
			Set<ChartPaintObject> objects = added;
			chart.waitFor(() -> objects.stream().allMatch(o -> !(o instanceof ChartTrendObject) || ((ChartTrendObject) o).isReady()));
			ChartPaintObject indicator = objects.stream().filter(o -> !objects.contains(o.getParent())).findFirst().get();
			if (action.descriptor instanceof MAChartObjectDescriptor
					&& !indicator.getName(true).startsWith(action.descriptor.getName(true) + "(")) {
				failures.append(name).append(": computed with ").append(indicator.getName(true)).append('\n');
			}
			if (indicator instanceof BidAskTrendIndicator) {
				// draws the order book, which the historic data has not
				remove(chart, indicator);
				continue;
			}
			if (objects.stream().noneMatch(IndicatorsTest::hasValues) && objects.stream().anyMatch(o -> o instanceof ChartTrendObject && ((ChartTrendObject) o).getDataCache() != null)) {
				failures.append(name).append(": no values\n");
			}
			if (painted(chart, indicator) < 50) {
				failures.append(name).append(": not painted\n");
			}
			remove(chart, indicator);
		}
		assertTrue(failures.toString(), failures.length() == 0);

		// the last used indicators come first in the menu's last part
		chart.onEdt(() -> {
			JPopupMenu popup = new IndicatorsMenu(chart.panel.getRootChartComponent()).getChartPopupMenu();
			int last = popup.getComponentCount() - IndicatorAction.LAST_USED.length;
			assertEquals(items.get(items.size() - 1).getText(), ((JMenuItem) popup.getComponent(last)).getText());
			assertEquals(items.get(items.size() - 2).getText(), ((JMenuItem) popup.getComponent(last + 1)).getText());
		});

		// created for the trend, as the templates dialog creates them, the volume indexes compute from its bars
		for (String id : new String[] {NegativeVolumeTrendIndicator.OBJECT_ID, PositiveVolumeTrendIndicator.OBJECT_ID}) {
			ChartPaintObject[] index = new ChartPaintObject[1];
			chart.onEdt(() -> index[0] = (ChartPaintObject) ChartControllerManager.createInstanceById(id, chart.panel.getRootChartComponent(), chart.trend(0)));
			assertSame(chart.trend(0), index[0].getParent());
			chart.waitFor(() -> line(index[0], "Trend").size() == chart.cache(0).size());
		}
	}

	/** Rises by 1 from 10 to 30 (bars 0 to 20), then alternates 28 and 29; high and low 1 above and below. */
	@Test
	public void oscillatorsOnASmallSeries() throws Exception {
		double[] closes = new double[30];
		for (int t = 0; t < closes.length; t++) {
			closes[t] = t <= 20 ? 10 + t : t % 2 == 1 ? 28 : 29;
		}
		ChartFixture chart = series(closes);
		ChartTickCache bars = chart.cache(0);

		// Wilder: 20 rises of 1 average 1, then the fall of 2 and the rise of 1 are smoothed by 19/20
		ChartDataCache rsi = line(add(chart, "Relative strength index (Wilder)"), "Signal");
		assertEquals(100, valueAt(rsi, bars, 20), 1e-9);
		assertEquals(100 - 100 / (1 + 0.95 / 0.1), valueAt(rsi, bars, 21), 1e-9);
		assertEquals(100 - 100 / (1 + 0.9525 / 0.095), valueAt(rsi, bars, 22), 1e-9);
		// Cutler: the last 20 changes are 18 rises of 1, a fall of 2 and a rise of 1
		rsi = line(add(chart, "Relative strength index (Cutler)"), "Signal");
		assertEquals(100 - 100 / (1 + 19 / 2.0), valueAt(rsi, bars, 22), 1e-9);
		// momentum 20: the close against the one 19 bars before
		ChartDataCache momentum = line(add(chart, "Momentum"), "Signal");
		assertEquals(29 - 10, valueAt(momentum, bars, 19), 1e-9);
		assertEquals(28 - 12, valueAt(momentum, bars, 21), 1e-9);
		// fast stochastic 14;3: %K in the range of the last 14 highs and lows, %D its 3 bar average
		ChartPaintObject stochastic = add(chart, "Fast stochastic");
		ChartDataCache k = line(stochastic, "Signal"), d = line(stochastic, "Info");
		assertEquals(100 * 14 / 15.0, valueAt(k, bars, 20), 1e-9);
		assertEquals(100 * (28 - 17) / (31 - 17.0), valueAt(k, bars, 21), 1e-9);
		assertEquals(100 * (29 - 18) / (31 - 18.0), valueAt(k, bars, 22), 1e-9);
		assertEquals((100 * 14 / 15.0 + 1100 / 14.0 + 1100 / 13.0) / 3, valueAt(d, bars, 22), 1e-9);
	}

	/** Rises by 1 from 10: every moving average lags it by (period - 1) / 2. */
	@Test
	public void macdBollingerBandsIchimokuAndSwingIndexOnARisingSeries() throws Exception {
		double[] closes = new double[40];
		for (int t = 0; t < closes.length; t++) {
			closes[t] = 10 + t;
		}
		ChartFixture chart = series(closes);
		ChartTickCache bars = chart.cache(0);

		// EMA 12 - EMA 26 = 12.5 - 5.5 from the first bar with 26 closes; its EMA 9 from 9 values on
		ChartPaintObject macd = add(chart, "MACD");
		ChartDataCache line = line(macd, "Info"), signal = line(macd, "Signal");
		assertEquals(25, bars.getExistingIndex(line.getStartDateTime(0)));
		assertEquals(7, valueAt(line, bars, 25), 1e-9);
		assertEquals(7, valueAt(line, bars, 39), 1e-9);
		assertEquals(33, bars.getExistingIndex(signal.getStartDateTime(0)));
		assertEquals(7, valueAt(signal, bars, 39), 1e-9);

		// SMA 14 and 2 population deviations of 14 following numbers, sqrt((14 * 14 - 1) / 12)
		AbstractBandTrendIndicator bands = (AbstractBandTrendIndicator) add(chart, "Bollinger Bands");
		assertEquals(10 + 13 - 6.5, valueAt(bands.getDataCache(), bars, 13), 1e-9);
		ChartPoint[][] lines = bands.getLineData(0, bars.size());
		double deviation = 2 * Math.sqrt(195 / 12.0);
		assertEquals(10 + 39 - 6.5 + deviation, lines[0][lines[0].length - 1].getValue(), 1e-9);
		assertEquals(10 + 39 - 6.5 - deviation, lines[1][lines[1].length - 1].getValue(), 1e-9);
		assertEquals(10 + 26 - 6.5 + deviation, lines[0][0].getValue(), 1e-9);

		// Ichimoku: the midpoint of the last 9 (26) highs and lows, 1 above and below the close, lags it by 4 (12.5)
		ChartPaintObject ichimoku = add(chart, "Ichimoku Kinko Hyo");
		assertEquals(10 + 30 - 4, valueAt(line(ichimoku, "Second"), bars, 30), 1e-9);
		assertEquals(10 + 30 - 12.5, valueAt(line(ichimoku, "First"), bars, 30), 1e-9);
		// Swing index, open = close: K = 2, R = the bar's own H - L = 2, numerator 1
		ChartDataCache si = line(add(chart, "Swing Index"), "Signal");
		assertEquals(50 * 2 * 1 / (2 * 1000.0), valueAt(si, bars, 5), 1e-9);
	}

	/** Rises by 1 from 10, then falls to 28 and stays there for a bar: Wilder smooths both averages by 19/20 on a bar without change. */
	@Test
	public void wilderRsiSmoothsBothAveragesOnAnUnchangedClose() throws Exception {
		double[] closes = new double[24];
		for (int t = 0; t < closes.length; t++) {
			closes[t] = t <= 20 ? 10 + t : t <= 22 ? 28 : 29;
		}
		ChartFixture chart = series(closes);
		ChartDataCache rsi = line(add(chart, "Relative strength index (Wilder)"), "Signal");
		// bar 21: up 0.95, down 0.1; bar 22 (no change): 0.9025, 0.095; bar 23 (rise of 1): 0.907375, 0.09025
		assertEquals(100 - 100 / (1 + 0.907375 / 0.09025), valueAt(rsi, chart.cache(0), 23), 1e-9);
	}

	/** Williams %R 7: the close in the range of the highs and lows of its own last 7 bars. */
	@Test
	public void williamsRIsTheCloseInTheRangeOfItsOwnLastSevenBars() throws Exception {
		double[] closes = new double[12];
		for (int t = 0; t < closes.length; t++) {
			closes[t] = t <= 10 ? 10 + t : 14;
		}
		ChartFixture chart = series(closes);
		ChartTickCache bars = chart.cache(0);
		ChartDataCache r = line(add(chart, "Williams %R"), "Signal");
		// bars 0 .. 6: highest high 17, lowest low 9, close 16
		assertEquals(-12.5, valueAt(r, bars, 6), 1e-9);
		// bars 5 .. 11: highest high 21, lowest low 13, close 14
		assertEquals(-87.5, valueAt(r, bars, 11), 1e-9);
	}

	/** Rises from 10 to 12 (20 %), then eases to 11.8, less than the 5 % that turns the line. */
	@Test
	public void zigZagLineGoesThroughTheNewestPeak() throws Exception {
		ChartFixture chart = series(new double[] { 10, 11, 12, 11.8 });
		ChartTickCache bars = chart.cache(0);
		ChartDataCache zigZag = ((ChartTrendObject) add(chart, "Zig Zag Line")).getDataCache();
		int n = zigZag.size();
		assertEquals(12, zigZag.getValue(n - 2), 1e-9);
		assertEquals(bars.getStartDateTime(2), zigZag.getStartDateTime(n - 2));
		assertEquals(11.8, zigZag.getValue(n - 1), 1e-9);
	}

	private static ChartFixture series(double[] closes) throws Exception {
		File csv = File.createTempFile("series", ".csv");
		csv.deleteOnExit();
		StringBuilder text = new StringBuilder();
		LocalDate day = LocalDate.of(2026, 1, 5);
		for (double close : closes) {
			text.append(day).append(';').append(close).append(';').append(close + 1).append(';').append(close - 1)
					.append(';').append(close).append(";1000\n");
			day = day.plusDays(day.getDayOfWeek().getValue() == 5 ? 3 : 1);
		}
		Files.writeString(csv.toPath(), text);
		ChartFixture chart = ChartFixture.year();
		chart.add(csv.getName().replace(".csv", "") + "=" + csv);
		return chart;
	}

	private static List<JMenuItem> groupItems(ChartFixture chart) throws Exception {
		List<JMenuItem> items = new ArrayList<JMenuItem>();
		chart.onEdt(() -> {
			JPopupMenu popup = new IndicatorsMenu(chart.panel.getRootChartComponent()).getChartPopupMenu();
			for (Component group : popup.getComponents()) {
				if (group instanceof JMenu) {
					for (Component item : ((JMenu) group).getMenuComponents()) {
						items.add((JMenuItem) item);
					}
				}
			}
		});
		return items;
	}

	/** Clicks the menu item of the indicator and returns the indicator once its data is there. */
	private static ChartPaintObject add(ChartFixture chart, String name) throws Exception {
		Set<ChartPaintObject> before = chart.paintObjects();
		JMenuItem item = groupItems(chart).stream().filter(i -> i.getText().startsWith(name + " (")).findFirst().get();
		chart.onEdt(() -> item.doClick(0));
		Set<ChartPaintObject> added = difference(chart.paintObjects(), before);
		chart.waitFor(() -> added.stream().allMatch(o -> !(o instanceof ChartTrendObject) || ((ChartTrendObject) o).isReady()));
		return added.stream().filter(o -> !added.contains(o.getParent())).findFirst().get();
	}

	private static Set<ChartPaintObject> difference(Set<ChartPaintObject> after, Set<ChartPaintObject> before) {
		after.removeAll(before);
		return after;
	}

	private static ChartDataCache line(ChartPaintObject indicator, String name) {
		return ((ChartTrendObject) child(indicator, name)).getDataCache();
	}

	private static boolean hasValues(ChartPaintObject object) {
		ChartDataCache cache = object instanceof ChartTrendObject ? ((ChartTrendObject) object).getDataCache() : null;
		return cache != null && cache.size() > 0 && !Double.isNaN(cache.getLastValue());
	}

	/**
	 * Paints the chart, then the indicator alone as its chart component does, into an empty image;
	 * returns the number of pixels it drew.
	 */
	private static int painted(ChartFixture chart, ChartPaintObject indicator) throws Exception {
		chart.onEdt(() -> layout(chart.panel));
		chart.paint();
		BufferedImage image = new BufferedImage(chart.panel.getWidth(), chart.panel.getHeight(), BufferedImage.TYPE_INT_ARGB);
		chart.onEdt(() -> {
			ChartComponent component = indicator.getChartComponent();
			BaseChartComponent base = (BaseChartComponent) component;
			Graphics2D g = image.createGraphics();
			indicator.paint(component, g, chart.panel.getScheme(), component.getVisibleRangeStartPoint(),
					component.getVisibleRangeEndPoint(), base.getPaintAreaWidth() - 1, base.getPaintAreaHeight() - 1);
			g.dispose();
		});
		int drawn = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				if (image.getRGB(x, y) != 0) {
					drawn++;
				}
			}
		}
		return drawn;
	}

	/** Headless containers are not validated: lays out the nested chart components too. */
	private static void layout(Container container) {
		container.doLayout();
		for (Component child : container.getComponents()) {
			if (child instanceof Container) {
				layout((Container) child);
			}
		}
	}

	private static void remove(ChartFixture chart, ChartPaintObject indicator) throws Exception {
		chart.onEdt(() -> {
			indicator.remove();
			while (chart.panel.getChartComponentsAmount() > 1) {
				chart.panel.removeChartComponent(chart.panel.getChartComponent(1));
			}
		});
	}
}
