package com.miratra.chart;

import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.core.ChartControllerManager;

import example.CsvChartInstrument;
import example.ExampleChartManager;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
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

	/** Waits until the period's range is set (by a thread of its own), every trend's data has arrived and the event queue is idle. */
	public void waitReady() throws Exception {
		waitFor(() -> {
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
}
