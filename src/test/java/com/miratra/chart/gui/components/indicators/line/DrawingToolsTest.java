package com.miratra.chart.gui.components.indicators.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.miratra.chart.ChartFixture;
import com.miratra.chart.gui.ChartComponentImpl;
import com.miratra.chart.gui.actions.DeleteAction;
import com.miratra.chart.gui.components.indicators.tools.FibonacciTimeZonesIndicator;
import com.miratra.chart.gui.core.primitives.AbstractCLine;
import com.miratra.chart.gui.menu.ConfigurationMenu;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;

import org.junit.Before;
import org.junit.Test;

/**
 * The line and Fibonacci indicators drawn with the mouse through their toolbar tools, then moved,
 * resized and deleted.
 */
public class DrawingToolsTest {
	private ChartFixture chart;
	private ChartComponentImpl root;

	@Before
	public void open() throws Exception {
		chart = ChartFixture.year();
		chart.add("ALPHA=" + ChartFixture.DATA + "alpha-historic.csv");
		root = (ChartComponentImpl) chart.panel.getRootChartComponent();
		chart.settle();
	}

	@Test
	public void lineIsDrawnMovedResizedAndDeleted() throws Exception {
		// one drawing tool at a time: the line tool switches off the trend line tool chosen before it
		AbstractButton trendLine = toolButton("TrendLineIndicatorTool");
		chart.onEdt(() -> trendLine.doClick());
		LineIndicator line = (LineIndicator) draw("LineIndicatorTool", 200, 300, 400, 200);
		assertFalse(trendLine.isSelected());
		assertTrue(line.isSelected());
		assertEnds(line.getLine(0), 200, 300, 400, 200);

		// the body, grabbed at its middle, moves by the mouse's offset
		chart.drag(300, 250, 340, 270);
		assertEnds(line.getLine(0), 240, 320, 440, 220);

		// the end handle resizes it; the start stays
		chart.drag(440, 220, 500, 150);
		assertEnds(line.getLine(0), 240, 320, 500, 150);

		// the configuration menu's delete entry removes the selected line
		assertTrue(root.getSelection().contains(line));
		DeleteAction delete = null;
		for (MenuElement item : new ConfigurationMenu(root).getChartPopupMenu().getSubElements()) {
			if (item instanceof JMenuItem && ((JMenuItem) item).getAction() instanceof DeleteAction) {
				delete = (DeleteAction) ((JMenuItem) item).getAction();
			}
		}
		assertEquals("Delete " + line.getName(false), delete.getValue(Action.NAME));
		DeleteAction action = delete;
		chart.onEdt(() -> action.actionPerformed(null));
		assertFalse(children().contains(line));
		assertTrue(root.getSelection().isEmpty());
	}

	@Test
	public void fibonacciToolsDrawTheirLevels() throws Exception {
		// retracements: 0..100% of the extremes of the bars in the drawn span
		FibonacciRetracementsIndicator retracements = (FibonacciRetracementsIndicator) draw("FibonacciRetracementsIndicatorTool", 200, 300, 450, 200);
		long start = chart.panel.convertScreenToDateTime(200.1);
		long end = chart.panel.convertScreenToDateTime(450);
		ChartDataCache cache = chart.trend(0).getDataCache();
		double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
		for (int i = 0; i < cache.size(); i++) {
			if (cache.getEndDateTime(i) > start && cache.getEndDateTime(i) <= end) {
				low = Math.min(low, extremes(i)[0]);
				high = Math.max(high, extremes(i)[1]);
			}
		}
		assertTrue(high > low);
		double[] ratios = { 0, 23.6, 38.2, 50, 61.8, 76.4, 100 };
		for (int i = 0; i < ratios.length; i++) {
			assertEquals(low + (high - low) * ratios[i] / 100, retracements.getLine(i).getStartValue(), 1e-9);
		}
		assertEquals(start, retracements.getLine(3).getStartDateTime());
		assertEquals(end, retracements.getLine(3).getEndDateTime());

		// fans: 38.2, 50 and 61.8% of the base line's rise taken off its end
		FibonacciFansIndicator fans = (FibonacciFansIndicator) draw("FibonacciFansIndicatorTool", 200, 300, 450, 200);
		AbstractCLine base = fans.getLine(0);
		double rise = base.getEndValue() - base.getStartValue();
		assertTrue(rise != 0);
		double[] fanRatios = { 38.2, 50, 61.8 };
		for (int i = 0; i < fanRatios.length; i++) {
			assertEquals(base.getStartValue(), fans.getLine(i + 1).getStartValue(), 1e-9);
			assertEquals(base.getEndValue() - rise * fanRatios[i] / 100, fans.getLine(i + 1).getEndValue(), 1e-9);
		}

		// arcs: a base line from the bar under the start to the bar under the end, over the larger of the two
		// diagonals between their highs and lows; arcs of 23.6, 38.2, 50 and 61.8% around its end
		FibonacciArcsIndicator arcs = (FibonacciArcsIndicator) draw("FibonacciArcsIndicatorTool", 200, 300, 450, 200);
		base = arcs.getLine(0);
		double[] first = extremes(cache.getExistingIndex(base.getStartDateTime()));
		double[] last = extremes(cache.getExistingIndex(base.getEndDateTime()));
		assertEquals(Math.max(Math.abs(first[1] - last[0]), Math.abs(last[1] - first[0])),
				Math.abs(base.getEndValue() - base.getStartValue()), 1e-9);
		chart.paint();
		double x1 = root.convertDateTimeToScreen(base.getStartDateTime());
		double x2 = root.convertDateTimeToScreen(base.getEndDateTime());
		int y2 = chart.trend(0).convertValueToScreen(base.getEndValue());
		for (double ratio : new double[] { 23.6, 38.2, 50, 61.8 }) {
			// the left end of each (adapted) arc
			assertEquals(arcs, arcs.getObjectAt(root, (int) (x2 - Math.sqrt(2) * (x2 - x1) * ratio / 100), y2));
		}
		assertEquals(null, arcs.getObjectAt(root, (int) (x2 - Math.sqrt(2) * (x2 - x1) * 44 / 100), y2));

		// time zones: vertical lines at start + 0, 1, 2, 3, 5, 8, 13, 21, 34 of (end - start) / 34
		FibonacciTimeZonesIndicator zones = (FibonacciTimeZonesIndicator) draw("FibonacciTimeZonesIndicatorTool", 100, 300, 440, 200);
		unselectAll();
		chart.paint();
		for (int fib : new int[] { 0, 1, 2, 3, 5, 8, 13, 21, 34 }) {
			assertEquals(zones, root.getPaintObjectAt(100 + fib * 10, 50));
		}
		assertEquals(null, root.getPaintObjectAt(100 + 4 * 10, 50));
	}

	/** The lowest and highest of a bar's snap values. */
	private double[] extremes(int bar) {
		double[] result = { Double.MAX_VALUE, -Double.MAX_VALUE };
		for (ChartPoint point : chart.trend(0).getSnapValues(bar)) {
			result[0] = Math.min(result[0], point.getValue());
			result[1] = Math.max(result[1], point.getValue());
		}
		return result;
	}

	private void unselectAll() throws Exception {
		chart.onEdt(() -> root.unSelectAll(null));
	}

	private void assertEnds(AbstractCLine line, int x1, int y1, int x2, int y2) {
		ChartTrendObject trend = chart.trend(0);
		assertEquals(x1, root.convertDateTimeToScreen(line.getStartDateTime()), 1);
		assertEquals(y1, trend.convertValueToScreen(line.getStartValue()), 1);
		assertEquals(x2, root.convertDateTimeToScreen(line.getEndDateTime()), 1);
		assertEquals(y2, trend.convertValueToScreen(line.getEndValue()), 1);
	}

	/** Clicks the tool's toolbar button and draws from (x1, y1) to (x2, y2); returns the new object. */
	private ChartPaintObject draw(String tool, int x1, int y1, int x2, int y2) throws Exception {
		List<ChartPaintObject> before = children();
		AbstractButton toolButton = toolButton(tool);
		chart.onEdt(() -> toolButton.doClick());
		assertTrue(tool + " is active", toolButton.isSelected());
		chart.drag(x1, y1, x2, y2);
		assertFalse(tool + " deactivates after drawing", toolButton.isSelected());
		List<ChartPaintObject> added = children();
		added.removeAll(before);
		assertEquals(tool, 1, added.size());
		return added.get(0);
	}

	private AbstractButton toolButton(String tool) {
		for (Component c : chart.panel.getToolbar().getComponents()) {
			if (c instanceof AbstractButton && ((AbstractButton) c).getAction() != null
					&& ((AbstractButton) c).getAction().getClass().getSimpleName().equals(tool)) {
				return (AbstractButton) c;
			}
		}
		return null;
	}

	private List<ChartPaintObject> children() {
		List<ChartPaintObject> result = new ArrayList<ChartPaintObject>();
		ChartPaintObject child = null;
		while ((child = chart.trend(0).getChildren().next(child)) != null) {
			result.add(child);
		}
		return result;
	}
}
