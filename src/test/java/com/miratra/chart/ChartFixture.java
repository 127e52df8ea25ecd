package com.miratra.chart;

import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectsList;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.miratra.chart.gui.ChartComponentImpl;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.core.ChartControllerManager;

import example.CsvChartInstrument;
import example.ExampleChartManager;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * Opens a chart as the host does (stubs/example), with the example's sample data, headless.
 */
public class ChartFixture {
	public static final String DATA = "stubs/example/data/";

	public final ExampleChartManager manager;
	public final ChartPanel panel;

	public ChartFixture(String... instruments) throws Exception {
		ChartControllerManager.init();
		File config = Files.createTempDirectory("chart-config").toFile();
		manager = new ExampleChartManager(config);
		ChartController.getInstance().setChartManager(manager);
		ChartPanel[] created = new ChartPanel[1];
		SwingUtilities.invokeAndWait(() -> created[0] = (ChartPanel) ChartController.getInstance().createChartTool());
		panel = created[0];
		panel.setSize(1000, 600);
		for (String spec : instruments) {
			add(spec);
		}
	}

	/** A chart showing a year of daily bars, as the host opens it without --intraday. */
	public static ChartFixture year() throws Exception {
		ChartFixture chart = new ChartFixture();
		chart.onEdt(() -> chart.panel.setPeriod(false, 9, 1));
		return chart;
	}

	/** NAME=files, as on the host's command line. */
	public CsvChartInstrument add(String spec) throws Exception {
		int eq = spec.indexOf('=');
		CsvChartInstrument instrument = new CsvChartInstrument(spec.substring(0, eq), spec.substring(eq + 1));
		manager.add(instrument);
		SwingUtilities.invokeAndWait(() -> panel.addChartInstrument(instrument));
		waitReady();
		return instrument;
	}

	public Trend trend(int index) {
		ChartTrendObject line = null;
		int i = -1;
		while ((line = (ChartTrendObject) panel.getRootChartComponent().getChartLines().next(line)) != null) {
			if (line instanceof Trend && ++i == index) {
				return (Trend) line;
			}
		}
		return null;
	}

	public ChartTickCache cache(int index) {
		return (ChartTickCache) trend(index).getDataCache();
	}

	/**
	 * Waits until the period's range is set (by a thread of its own), every trend's data has arrived, the scroll
	 * bar has taken it in (the root component is ready) and the event queue is idle.
	 */
	public void waitReady() throws Exception {
		waitFor(() -> {
			if (!panel.getRootChartComponent().isReady()) {
				return false;
			}
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getName().equals("Chart:RangeSetter")) {
					return false;
				}
			}
			for (int i = 0; trend(i) != null; i++) {
				if (!cache(i).isReady() || cache(i).size() == 0) {
					return false;
				}
			}
			return true;
		});
	}

	public void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			SwingUtilities.invokeAndWait(() -> { });
			if (condition.getAsBoolean()) {
				SwingUtilities.invokeAndWait(() -> { });
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the chart");
			}
			Thread.sleep(20);
		}
	}

	public void onEdt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	/** Lays the panel out and paints it, with its scales, header, scroll bar and toolbar. */
	public BufferedImage paint() throws Exception {
		BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		onEdt(() -> {
			panel.doLayout();
			panel.validate();
			Graphics2D g = image.createGraphics();
			panel.paint(g);
			g.dispose();
		});
		return image;
	}

	/** The period's range is set by a thread of its own: paints until the visible range and the root component's scale stay put. */
	public void settle() throws Exception {
		String state = null;
		for (int i = 0; i < 100 && !scale().equals(state); i++) {
			state = scale();
			paint();
			Thread.sleep(30);
		}
	}

	private String scale() {
		ChartComponentImpl root = (ChartComponentImpl) panel.getRootChartComponent();
		return panel.getVisibleRangeStartDateTime() + " " + panel.getVisibleRangeEndDateTime() + " "
				+ root.getExtremMin() + " " + root.getExtremMax();
	}

	/** Paints (which lays out the objects to hit), then presses, drags and releases on the root component's paint area. */
	public void drag(int x1, int y1, int x2, int y2) throws Exception {
		paint();
		Component area = (Component) ((ChartComponentImpl) panel.getRootChartComponent()).getPaintArea();
		onEdt(() -> {
			mouse(area, MouseEvent.MOUSE_PRESSED, x1, y1);
			mouse(area, MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2);
			mouse(area, MouseEvent.MOUSE_DRAGGED, x2, y2);
			mouse(area, MouseEvent.MOUSE_RELEASED, x2, y2);
		});
	}

	private static void mouse(Component area, int id, int x, int y) {
		int modifiers = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
		int button = id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
		area.dispatchEvent(new MouseEvent(area, id, System.currentTimeMillis(), modifiers, x, y, 1, false, button));
	}

	/** Every paint object of every chart component, with their children; read on the event thread, from whichever thread called. */
	public Set<ChartPaintObject> paintObjects() {
		Set<ChartPaintObject> all = new LinkedHashSet<ChartPaintObject>();
		Runnable read = () -> {
			for (int i = 0; i < panel.getChartComponentsAmount(); i++) {
				collect(panel.getChartComponent(i).getChartLines(), all);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			read.run();
		} else {
			try {
				onEdt(read);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return all;
	}

	private static void collect(ChartObjectsList list, Set<ChartPaintObject> all) {
		ChartPaintObject object = null;
		while (list != null && (object = (ChartPaintObject) list.next(object)) != null) {
			if (all.add(object) && object instanceof ChartMultiPaintObject) {
				collect(((ChartMultiPaintObject) object).getChildren(), all);
			}
		}
	}

	/** The child of the object with the given name. */
	public static ChartPaintObject child(ChartPaintObject parent, String name) {
		ChartPaintObject child = null;
		ChartObjectsList children = ((ChartMultiPaintObject) parent).getChildren();
		while ((child = (ChartPaintObject) children.next(child)) != null) {
			if (name.equals(child.getName(false))) {
				return child;
			}
		}
		throw new AssertionError("no " + name + " in " + parent.getName(false));
	}

	/** The value computed for the bar, NaN when there is none. */
	public static double valueAt(ChartDataCache values, ChartTickCache bars, int bar) {
		for (int i = 0; i < values.size(); i++) {
			if (values.getStartDateTime(i) == bars.getStartDateTime(bar)) {
				return values.getValue(i);
			}
		}
		return Double.NaN;
	}

	/** A historic CSV of the given bars (open;high;low;close), one a day, the last one yesterday; returns its path. */
	public static String bars(String... bars) throws Exception {
		File file = File.createTempFile("bars", ".csv");
		file.deleteOnExit();
		List<String> lines = new ArrayList<String>();
		LocalDate day = LocalDate.now().minusDays(bars.length);
		for (String bar : bars) {
			lines.add(day + ";" + bar + ";1000");
			day = day.plusDays(1);
		}
		Files.write(file.toPath(), lines);
		return file.getPath();
	}
}
