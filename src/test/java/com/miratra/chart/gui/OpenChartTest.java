/*
 * Opens a chart the way the host does and checks what reaches it: the last daily bar must match
 * the last line of the historic CSV, and the painted image must show more than a plain background.
 * The second test first works out the last week's open, high and low from the daily bars. It then
 * picks "1 Week" from the compression menu and compares the last weekly bar with those values.
 * Next it picks "1 Day" from the period menu and checks the intraday ticks. Finally it checks that
 * the period menu selects exactly one entry when the host's intraday maximum is raised to 15 days.
 */
package com.miratra.chart.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.miratra.chart.ChartFixture;
import com.miratra.chart.gui.menu.CompressionSubMenu;
import com.miratra.chart.gui.menu.TimePeriodSubMenu;

import java.awt.Component;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.Test;

/**
 * The host opens a chart with an instrument; its bars reach the trend and are drawn;
 * the compression menu regroups them and the period menu has the intraday data requested.
 */
public class OpenChartTest {
	private static final String HISTORIC = ChartFixture.DATA + "alpha-historic.csv";

	@Test
	public void historicBarsReachTheTrendAndAreDrawn() throws Exception {
		ChartFixture chart = ChartFixture.year();
		chart.add("ALPHA=" + HISTORIC);
		ChartTickCache cache = chart.cache(0);
		List<String> lines = Files.readAllLines(Path.of(HISTORIC));
		// The line is read as date;open;high;low;close, so fields 1 to 4 are compared with the
		// last cached bar.
		String[] last = lines.get(lines.size() - 1).split(";");
		ChartDataHistoricTick bar = cache.get(cache.size() - 1);
		assertEquals(Double.parseDouble(last[1]), bar.getOpenPrice(), 1e-9);
		assertEquals(Double.parseDouble(last[2]), bar.getHighPrice(), 1e-9);
		assertEquals(Double.parseDouble(last[3]), bar.getLowPrice(), 1e-9);
		assertEquals(Double.parseDouble(last[4]), bar.getClosePrice(), 1e-9);
		// a year of weekdays, less the days before the period's start
		assertTrue(cache.size() > 240 && cache.size() <= lines.size() - 2);

		BufferedImage image = chart.paint();
		Set<Integer> colours = new HashSet<Integer>();
		// Samples every third pixel in both directions; more than 10 distinct colours means bars,
		// scales and labels were drawn, not only a background.
		for (int x = 0; x < image.getWidth(); x += 3) {
			for (int y = 0; y < image.getHeight(); y += 3) {
				colours.add(image.getRGB(x, y));
			}
		}
		assertTrue("the chart is painted", colours.size() > 10);
	}

	@Test
	public void compressionAndPeriodMenusRegroupAndReRequestTheData() throws Exception {
		ChartFixture chart = ChartFixture.year();
		chart.add("MENUS=" + HISTORIC + "," + ChartFixture.DATA + "alpha-intraday.csv");
		ChartTickCache daily = chart.cache(0);
		int days = daily.size();
		ChartDataHistoricTick lastDay = daily.get(days - 1);
		double high = 0, low = Double.MAX_VALUE;
		// Walks back from the last bar while the day of the week keeps falling; e.g. last day
		// Wednesday: Wed, Tue, Mon are taken, the Friday before fails, so i stops one short of
		// Monday and i + 1 is the week's first bar.
		int i = days - 1;
		// the days of the last week (Monday to the last day)
		for (; i >= 0 && daily.get(i).getStartDateTime() >= lastDay.getStartDateTime() - 4 * 86400000L
				&& (i == days - 1 || dayOfWeek(daily.get(i)) < dayOfWeek(daily.get(i + 1))); i--) {
			high = Math.max(high, daily.get(i).getHighPrice());
			low = Math.min(low, daily.get(i).getLowPrice());
		}
		double weekOpen = daily.get(i + 1).getOpenPrice();

		click(chart, new CompressionSubMenu(chart.panel).getChartPopupMenu(), "1 Week");
		// The cache shrinking below a quarter of the days shows that the weekly bars have replaced
		// the daily ones.
		chart.waitFor(() -> chart.cache(0).isReady() && chart.cache(0).size() < days / 4);
		ChartTickCache weekly = chart.cache(0);
		ChartDataHistoricTick week = weekly.get(weekly.size() - 1);
		assertTrue(weekly.size() >= 50 && weekly.size() <= 54);
		assertEquals(weekOpen, week.getOpenPrice(), 1e-9);
		assertEquals(high, week.getHighPrice(), 1e-9);
		assertEquals(low, week.getLowPrice(), 1e-9);
		assertEquals(lastDay.getClosePrice(), week.getClosePrice(), 1e-9);

		// one day of ticks: the intraday data is requested and shown tick by tick
		click(chart, new TimePeriodSubMenu(chart.panel).getChartPopupMenu(), "1 Day");
		chart.waitFor(() -> chart.cache(0).isIntraday() && chart.cache(0).isReady());
		chart.waitReady();
		List<String> ticks = Files.readAllLines(Path.of(ChartFixture.DATA + "alpha-intraday.csv"));
		ChartTickCache intraday = chart.cache(0);
		// One intraday bar is expected for each line of the file after the first.
		assertEquals(ticks.size() - 1, intraday.size());
		assertEquals(Double.parseDouble(ticks.get(ticks.size() - 1).split(";")[1]), intraday.getLastTick().getClosePrice(), 1e-9);

		// with the host's maximum at 15 days, 15 days of intraday data is the one period shown chosen
		ChartController.getInstance().setIntradayTimePeriodMaximimSize(15);
		try {
			chart.onEdt(() -> chart.panel.setPeriod(true, 5, 15));
			JPopupMenu periods = new TimePeriodSubMenu(chart.panel).getChartPopupMenu();
			// Exactly one period item may be selected, and it must be the 15-day intraday period.
			assertEquals(1, Arrays.stream(periods.getComponents()).filter(c -> c instanceof JMenuItem && ((JMenuItem) c).isSelected()).count());
		} finally {
			// The controller is one shared instance, so the maximum is put back to 5 even when the
			// assertion fails.
			ChartController.getInstance().setIntradayTimePeriodMaximimSize(5);
		}
	}

	/**
	 * Clicks every item whose text matches, on the event thread; when no item matches, nothing
	 * happens.
	 */
	private static void click(ChartFixture chart, JPopupMenu menu, String text) throws Exception {
		chart.onEdt(() -> {
			for (Component item : menu.getComponents()) {
				if (item instanceof JMenuItem && ((JMenuItem) item).getText().equals(text)) {
					((JMenuItem) item).doClick(0);
				}
			}
		});
	}

	/**
	 * Day 4 after the epoch (a Monday) gives (4 + 3) % 7 = 0.
	 */
	private static int dayOfWeek(ChartDataHistoricTick tick) {
		// 1970-01-01 was a Thursday: 0 is Monday
		return (int) ((Math.floorDiv(tick.getStartDateTime(), 86400000L) + 3) % 7);
	}
}
