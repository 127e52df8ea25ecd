package com.miratra.chart.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.miratra.chart.ChartFixture;
import com.miratra.chart.data.ZebraCache;
import com.miratra.chart.data.core.InternalTick;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.menu.ConfigurationMenu;
import com.miratra.gui.utils.NLS;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;

import org.junit.Test;

/**
 * The scale menu of the vertical scale (absolute, percentage, hybrid, linear, logarithmic), the scale lock,
 * the zoom buttons, scrolling and panning, and the auto scroll of a drag past the edge.
 */
public class ScalesTest {
	private static final String HISTORIC = ChartFixture.DATA + "alpha-historic.csv";

	/** A year of daily bars, all in view; each test has its own instrument name, as the data of an instrument is shared by name. */
	private static ChartFixture open(String name, String files) throws Exception {
		ChartFixture chart = ChartFixture.year();
		chart.add(name + "=" + files);
		// the data is in once the scroll bar has taken it in too
		chart.waitFor(() -> chart.panel.getRootChartComponent().isReady());
		// all the bars in view, from the last quarter of the first (the range the chart opens with depends on when
		// the data comes in)
		ChartTickCache cache = chart.cache(0);
		long start = cache.getStartDateTime(0) + (cache.getEndDateTime(0) - cache.getStartDateTime(0)) * 3 / 4;
		chart.onEdt(() -> chart.panel.setVisibleRange(start, cache.getEndDateTime(cache.size() - 1)));
		chart.paint();
		return chart;
	}

	private static ChartComponentImpl root(ChartFixture chart) {
		return (ChartComponentImpl) chart.panel.getRootChartComponent();
	}

	/** Chooses an item of the menu that the vertical scale pops up: 0-2 absolute, percentage, hybrid, 4-5 linear, logarithmic. */
	private static void scaleMenu(ChartFixture chart, int item) throws Exception {
		JPopupMenu menu = ((BaseChartComponent.VerticalScale) root(chart).getVerticalScale()).getPopupMenu();
		chart.onEdt(((JMenuItem) menu.getComponent(item))::doClick);
		chart.paint();
	}

	private static void click(ChartFixture chart, javax.swing.AbstractButton button) throws Exception {
		chart.onEdt(button::doClick);
		chart.paint();
	}

	/** Lowest low and highest high of the bars: all of them are visible when the chart opens. */
	private static double[] lowHigh(ChartTickCache cache) {
		double[] range = { Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int i = 0; i < cache.size(); i++) {
			range[0] = Math.min(range[0], cache.get(i).getLowPrice());
			range[1] = Math.max(range[1], cache.get(i).getHighPrice());
		}
		return range;
	}

	private static void mouse(Component c, int id, int x, int y) {
		int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void percentageAndHybridScalesFromTheScaleMenu() throws Exception {
		ChartFixture chart = open("PERCENT", HISTORIC);
		ChartComponentImpl root = root(chart);
		ChartTickCache cache = chart.cache(0);
		Trend trend = chart.trend(0);
		double[] lh = lowHigh(cache);
		int h = root.getPaintAreaHeight();
		double[] absolute = root.calculateScalePositions(new double[] { root.getExtremMin(), root.getExtremMax() }, null, null, h);

		scaleMenu(chart, 1);
		assertEquals(1, root.getScaleType());
		// the view starts after the middle of the first bar: its close is 100 %, and the bounds are the bars' range
		// in % plus 5 % of it each side
		double reference = cache.get(0).getClosePrice();
		assertEquals(100, trend.convertValueToVerticalScale(reference), 1e-9);
		double low = lh[0] * 100 / reference, high = lh[1] * 100 / reference;
		assertEquals(low - (high - low) * 0.05, root.getExtremMin(), 1e-9);
		assertEquals(high + (high - low) * 0.05, root.getExtremMax(), 1e-9);
		assertEquals(100, root.getCenterPoint(), 0);

		// hybrid: the same geometry, but labelled with the prices of the absolute scale
		scaleMenu(chart, 2);
		assertEquals(2, root.getScaleType());
		assertEquals(low - (high - low) * 0.05, root.getExtremMin(), 1e-9);
		double[] hybrid = root.calculateScalePositions(new double[] { root.getExtremMin(), root.getExtremMax() }, null, null, h);
		assertArrayEquals(absolute, hybrid, 1e-9);

		scaleMenu(chart, 0);
		assertEquals(0, root.getScaleType());
		assertEquals(lh[0] - (lh[1] - lh[0]) * 0.05, root.getExtremMin(), 1e-9);
		assertEquals(lh[0], trend.convertValueToVerticalScale(lh[0]), 0);
	}

	@Test
	public void logarithmicScalePadsAndMapsInLogSpace() throws Exception {
		ChartFixture chart = open("LOG", HISTORIC);
		ChartComponentImpl root = root(chart);
		Trend trend = chart.trend(0);
		double[] lh = lowHigh(chart.cache(0));
		int h = root.getPaintAreaHeight();

		scaleMenu(chart, 5);
		assertTrue(root.isLogarithmic());
		// 5 % of the log range above and below: the bounds are the range times / divided by (high/low)^0.05
		double factor = Math.pow(lh[1] / lh[0], 0.05);
		assertEquals(lh[1] * factor, root.getExtremMax(), 1e-7);
		assertEquals(lh[0] / factor, root.getExtremMin(), 1e-7);
		// the middle of the paint area is the geometric mean of the bounds, and values round-trip
		assertEquals(h / 2.0, trend.convertValueToScreenDouble(Math.sqrt(root.getExtremMin() * root.getExtremMax())), 1e-6);
		assertEquals(47.5, trend.convertScreenToValue(trend.convertValueToScreenDouble(47.5)), 1e-7);
		assertEquals(Math.log(47.5), trend.convertValueToScaleValue(47.5), 1e-9);

		scaleMenu(chart, 4);
		assertFalse(root.isLogarithmic());
		assertEquals(h / 2.0, trend.convertValueToScreenDouble((root.getExtremMin() + root.getExtremMax()) / 2), 1e-6);
	}

	@Test
	public void lockedScaleKeepsItsWindowAndCarriesItIntoPercentage() throws Exception {
		ChartFixture chart = open("LOCKED", HISTORIC);
		ChartComponentImpl root = root(chart);
		ChartPanelScrollBar scrollBar = chart.panel.scrollBar;
		JMenuItem lock = configurationItem(root, "Menu.Configuration.Scale.Lock");
		chart.onEdt(lock::doClick);
		assertTrue(root.isLocked());
		double min = root.getExtremMin(), max = root.getExtremMax();

		// zooming in would refit an unlocked scale to fewer bars
		click(chart, scrollBar.zoomIn);
		assertEquals(min, root.getExtremMin(), 0);
		assertEquals(max, root.getExtremMax(), 0);

		// the locked prices become percentages of the price at the new start of the view
		scaleMenu(chart, 1);
		ChartTickCache cache = chart.cache(0);
		double reference = chart.trend(0).getReferenceValue();
		assertTrue("the view no longer starts at the first bar", reference != cache.get(0).getClosePrice());
		assertEquals(min * 100 / reference, root.getExtremMin(), 1e-9);
		assertEquals(max * 100 / reference, root.getExtremMax(), 1e-9);

		// unlocking refits to the visible bars
		chart.onEdt(configurationItem(root, "Menu.Configuration.Scale.Unlock")::doClick);
		chart.paint();
		assertFalse(root.isLocked());
		double high = -Double.MAX_VALUE;
		for (int i = 0; i < cache.size(); i++) {
			if (cache.get(i).getEndDateTime() > chart.panel.getVisibleRangeStartDateTime()) {
				high = Math.max(high, cache.get(i).getHighPrice() * 100 / reference);
			}
		}
		assertTrue(root.getExtremMax() > high && root.getExtremMax() < max * 100 / reference);
	}

	@Test
	public void draggingThePriceScaleLocksItAndPansBothEndsAlike() throws Exception {
		ChartFixture chart = open("PAN", HISTORIC);
		ChartComponentImpl root = root(chart);
		Component scale = (Component) root.getVerticalScale();
		double min = root.getExtremMin(), max = root.getExtremMax();
		// a drag that ends where it started leaves the range as it was
		chart.onEdt(() -> {
			mouse(scale, MouseEvent.MOUSE_PRESSED, 10, 200);
			mouse(scale, MouseEvent.MOUSE_DRAGGED, 10, 260);
			mouse(scale, MouseEvent.MOUSE_DRAGGED, 10, 200);
			mouse(scale, MouseEvent.MOUSE_RELEASED, 10, 200);
		});
		assertTrue(root.isLocked());
		assertEquals(min, root.getExtremMin(), 1e-9);
		assertEquals(max, root.getExtremMax(), 1e-9);
		// dragged down, the prices move down: both ends rise by the same amount
		chart.onEdt(() -> {
			mouse(scale, MouseEvent.MOUSE_PRESSED, 10, 200);
			mouse(scale, MouseEvent.MOUSE_DRAGGED, 10, 250);
			mouse(scale, MouseEvent.MOUSE_RELEASED, 10, 250);
		});
		assertTrue(root.getExtremMax() > max);
		assertEquals(root.getExtremMax() - max, root.getExtremMin() - min, 1e-9);
	}

	/** A bar from the week before the last into the last week: the scroll bar's steps from its start on become one. */
	@Test
	public void aBarIntoTheLastWeekJoinsTheScrollBarSteps() throws Exception {
		ChartFixture chart = open("ZEBRASTEPS", HISTORIC);
		ZebraCache zebra = chart.panel.scrollBar.zebra;
		int steps = zebra.size();
		long day = 86400000L, start = zebra.getStartDateTime(steps - 3), end = zebra.getEndDateTime(steps - 1);
		chart.onEdt(() -> zebra.addTick(new InternalTick(start + day, end - day, 50, 50, 50, 50, 1), chart.cache(0)));
		assertEquals(steps - 2, zebra.size());
		assertEquals(end, zebra.getEndDateTime(steps - 3));
	}

	@Test
	public void theComponentsScaleConverterMapsItsRangeOntoThePaintArea() throws Exception {
		ChartFixture chart = open("CONVERTER", HISTORIC);
		ChartComponentImpl root = root(chart);
		double middle = (root.getExtremMin() + root.getExtremMax()) / 2;
		// the converter that panel indicators draw with puts the middle of the range where the component does
		assertEquals(root.convertValueToScreenDouble(middle), root.getScaleConverter().convertValueToScreenDouble(middle), 1e-6);
		assertEquals(root.getPaintAreaHeight() / 2.0, root.getScaleConverter().convertValueToScreenDouble(middle), 1e-6);
	}

	@Test
	public void zoomButtonsHalveAndDoubleTheRangeAndSwitchBetweenHistoricAndIntraday() throws Exception {
		ChartFixture chart = open("ZOOMED", HISTORIC + "," + ChartFixture.DATA + "alpha-intraday.csv");
		ChartPanelScrollBar scrollBar = chart.panel.scrollBar;
		long steps = scrollBar.getVisibleSteps();
		long last = chart.cache(0).get(chart.cache(0).size() - 1).getStartDateTime();

		click(chart, scrollBar.zoomIn);
		assertEquals(steps / 2.0, scrollBar.getVisibleSteps(), scrollBar.corrector);
		// the last bar stays in view
		assertTrue(chart.panel.getVisibleRangeStartDateTime() <= last && last <= chart.panel.getVisibleRangeEndDateTime());
		click(chart, scrollBar.zoomOut);
		assertEquals(steps, scrollBar.getVisibleSteps(), scrollBar.corrector);

		// deep enough into the daily bars, zooming in switches to the ticks of the day, and zooming out back
		for (int i = 0; i < 12 && !chart.panel.isIntraday(); i++) {
			click(chart, scrollBar.zoomIn);
			chart.waitFor(() -> !chart.panel.isBlocked() && chart.cache(0).isReady());
		}
		chart.waitReady();
		assertTrue(chart.panel.isIntraday());
		ChartTickCache ticks = chart.cache(0);
		assertTrue(ticks.getEndDateTime(ticks.size() - 1) - ticks.getStartDateTime(0) < 86400000L);
		for (int i = 0; i < 12 && chart.panel.isIntraday(); i++) {
			click(chart, scrollBar.zoomOut);
			chart.waitFor(() -> !chart.panel.isBlocked() && chart.cache(0).isReady());
		}
		chart.waitReady();
		assertFalse(chart.panel.isIntraday());
		assertEquals(last, chart.cache(0).get(chart.cache(0).size() - 1).getStartDateTime());
	}

	@Test
	public void scrollBarPanAndAutoScrollMoveTheVisibleRange() throws Exception {
		ChartFixture chart = open("SCROLLED", HISTORIC);
		ChartPanelScrollBar scrollBar = chart.panel.scrollBar;
		click(chart, scrollBar.zoomIn);
		click(chart, scrollBar.zoomIn);
		long steps = scrollBar.getVisibleSteps();
		long start = scrollBar.getVisibleRangeStartIndex();

		// a block of the scroll bar back
		chart.onEdt(() -> scrollBar.setValue(scrollBar.getValue() - scrollBar.getBlockIncrement()));
		assertEquals(start - scrollBar.getBlockIncrement() * scrollBar.corrector, scrollBar.getVisibleRangeStartIndex());
		assertEquals(steps, scrollBar.getVisibleSteps());

		// dragging the chart 100 pixels to the right shows what lay 100 pixels to the left
		Component area = root(chart).getPaintArea();
		long before = scrollBar.getVisibleRangeStartIndex();
		double perPixel = (double) steps / area.getWidth();
		chart.onEdt(() -> {
			mouse(area, MouseEvent.MOUSE_PRESSED, 500, 3);
			mouse(area, MouseEvent.MOUSE_DRAGGED, 550, 3);
			mouse(area, MouseEvent.MOUSE_DRAGGED, 600, 3);
			mouse(area, MouseEvent.MOUSE_RELEASED, 600, 3);
		});
		assertEquals(before - 100 * perPixel, scrollBar.getVisibleRangeStartIndex(), scrollBar.corrector);
		assertEquals(steps, scrollBar.getVisibleSteps());

		// a zoom-set drag past the left edge scrolls on by itself until the start of the data
		long from = scrollBar.getVisibleRangeStartIndex();
		long pressed = chart.panel.convertScreenToIndex(300);
		click(chart, scrollBar.zoomSet);
		chart.onEdt(() -> {
			mouse(area, MouseEvent.MOUSE_PRESSED, 300, 3);
			mouse(area, MouseEvent.MOUSE_DRAGGED, -50, 3);
		});
		assertEquals(from - 50 * perPixel, scrollBar.getVisibleRangeStartIndex(), 2 * scrollBar.corrector);
		chart.waitFor(() -> scrollBar.getVisibleRangeStartIndex() == 0);
		chart.onEdt(() -> mouse(area, MouseEvent.MOUSE_RELEASED, -50, 3));
		// released: the chart shows the dragged span, from the data's start to the pressed point
		assertEquals(0, scrollBar.getVisibleRangeStartIndex(), scrollBar.corrector);
		assertEquals(pressed, scrollBar.getVisibleRangeEndIndex(), 24 * scrollBar.corrector);
	}

	private static JMenuItem configurationItem(ChartComponentImpl root, String key) {
		for (MenuElement item : new ConfigurationMenu(root).getChartPopupMenu().getSubElements()) {
			if (item instanceof JMenuItem && !NLS.getNLS(key).isEmpty() && ((JMenuItem) item).getText().equals(NLS.getNLS(key))) {
				return (JMenuItem) item;
			}
		}
		throw new AssertionError("no menu item " + NLS.getNLS(key));
	}
}
