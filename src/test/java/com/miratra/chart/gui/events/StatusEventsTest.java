/*
 * Drives a chart through instrument changes, period and compression, selection, popup menus and
 * scale, and checks the status events that a Recorder listener collects, each flattened to a
 * "type:reference" string. Because many events arrive asynchronously, the tests wait with await,
 * which polls the recorder without consuming it, and then drain it with take, so each step asserts
 * only on the events it caused. Printing is checked by rendering the panel through a PostScript
 * stream print service, and the test menu's dump by comparing its CSV file with the trend's tick
 * cache.
 */
package com.miratra.chart.gui.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartInstrument;
import com.cortalconsors.service.gui.ichart.ChartStatusChangeEvent;
import com.cortalconsors.service.gui.ichart.ChartStatusChangeListener;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.miratra.chart.ChartFixture;
import com.miratra.chart.gui.ChartComponentImpl;
import com.miratra.chart.gui.components.indicators.line.HorizontalLineIndicator;
import com.miratra.chart.gui.menu.ChartComponentMenu;
import com.miratra.chart.gui.menu.CompressionSubMenu;
import com.miratra.chart.gui.menu.CourseScaleSubMenu;
import com.miratra.chart.gui.menu.TestMenu;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.print.DocFlavor;
import javax.print.StreamPrintServiceFactory;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.Test;

/**
 * The status events the host receives, printing through a printer job, the test menu's
 * data dump.
 */
public class StatusEventsTest {
	private static final String ALPHA = "ALPHA=" + ChartFixture.DATA + "alpha-historic.csv";
	private static final String BETA = "BETA=" + ChartFixture.DATA + "beta-historic.csv";

	/** Keeps the events received; take() hands them on as "type:reference". */
	private static class Recorder implements ChartStatusChangeListener {
		/**
		 * Written by the listener and read by the test thread, so every access inside Recorder
		 * synchronizes on the recorder.
		 */
		final List<ChartStatusChangeEvent> events = new ArrayList<ChartStatusChangeEvent>();

		public synchronized void chartStatusChanged(ChartStatusChangeEvent event) {
			events.add(event);
		}

		synchronized List<String> take() {
			// Returns a snapshot and then clears it, so the next take sees only events that arrive
			// later.
			List<String> result = events.stream().map(e -> e.getChangeType() + ":" + e.getReferenceObject()).collect(Collectors.toList());
			events.clear();
			return result;
		}

		synchronized boolean has(String event) {
			// Only looks and never clears, so events found while waiting are still there for the
			// following take.
			return events.stream().anyMatch(e -> event.equals(e.getChangeType() + ":" + e.getReferenceObject()));
		}

		synchronized boolean tools(Object tool) {
			// An event without a tool also passes, and an empty list passes too, because allMatch
			// on an empty stream is true.
			return events.stream().allMatch(e -> e.getChartTool() == tool || e.getChartTool() == null);
		}
	}

	@Test
	public void instrumentsAddedActivatedAndRemovedAreReported() throws Exception {
		ChartFixture chart = new ChartFixture();
		Recorder host = new Recorder();
		chart.panel.addStatusChangeListener(host);
		// a new listener hears of the active instrument at once: none yet
		assertEquals("15:null", host.take().get(0));
		// Sets a period first so the compression event can be awaited, then discards everything
		// recorded so far.
		chart.onEdt(() -> chart.panel.setPeriod(false, 9, 1));
		await(chart, host, "16:null");
		host.take();

		chart.add(ALPHA);
		// the chart's own instrument objects: instruments of one id share their data and object
		ChartInstrument alpha = chart.trend(0).getInstrument();
		// added (13), loading (1) and loaded (2), the active instrument (15)
		await(chart, host, "2:ALPHA");
		// Checked before take, because take empties the list that tools inspects.
		boolean fromTheTool = host.tools(chart.panel);
		List<String> events = host.take();
		assertTrue(events.toString(), fromTheTool);
		assertTrue(events.toString(), events.containsAll(List.of("13:ALPHA", "1:ALPHA", "15:ALPHA")));
		// Both events are known to be present here (one from containsAll, one from await), so
		// neither indexOf returns -1 and the order comparison is meaningful.
		assertTrue(events.toString(), events.indexOf("1:ALPHA") < events.indexOf("2:ALPHA"));

		chart.add(BETA);
		ChartInstrument beta = chart.trend(1).getInstrument();
		await(chart, host, "2:BETA");
		events = host.take();
		assertTrue(events.toString(), events.containsAll(List.of("13:BETA", "1:BETA")));
		chart.onEdt(() -> chart.panel.setActiveChartInstrument(beta));
		// Taken straight after the call without awaiting, so the activation event must have been
		// delivered by the time onEdt returns.
		events = host.take();
		assertTrue(events.toString(), events.contains("15:BETA"));

		// the active instrument removed: removed (14), and ALPHA the active one, never none
		chart.onEdt(() -> chart.panel.removeChartInstrument(beta));
		events = host.take();
		assertTrue(events.toString(), events.contains("14:BETA"));
		assertTrue(events.toString(), events.contains("15:ALPHA"));
		assertFalse(events.toString(), events.contains("15:null"));
		assertSame(alpha, chart.panel.getActiveChartInstrument());

		chart.panel.removeStatusChangeListener(host);
		chart.onEdt(() -> chart.panel.setActiveChartInstrument(alpha));
		chart.onEdt(() -> chart.panel.removeChartInstrument(alpha));
		// Once the listener is removed, neither activating nor removing ALPHA may reach it, so
		// take returns an empty list.
		assertEquals(List.of(), host.take());
	}

	@Test
	public void periodCompressionSelectionMenusAndScaleAreReported() throws Exception {
		ChartFixture chart = new ChartFixture();
		Recorder host = new Recorder();
		chart.panel.addStatusChangeListener(host);
		// Drops the active-instrument event sent on registration, so the next assertion can demand
		// exactly two events.
		host.take();
		// the host's period: a new period (17) and compression (16), set by the range setter thread
		chart.onEdt(() -> chart.panel.setPeriod(false, 9, 1));
		await(chart, host, "16:null");
		// Exact equality: the period event comes before the compression event and nothing else is
		// reported.
		assertEquals(List.of("17:null", "16:null"), host.take());
		chart.add(ALPHA);
		await(chart, host, "2:ALPHA");
		host.take();

		// weekly from the compression menu
		CompressionSubMenu compressions = new CompressionSubMenu(chart.panel);
		chart.onEdt(() -> {
			JPopupMenu menu = compressions.getChartPopupMenu();
			for (Component item : menu.getComponents()) {
				if (((JMenuItem) item).getText().equals("1 Week")) {
					((JMenuItem) item).doClick(0);
				}
			}
		});
		// The chart reloads at the new compression and reports ALPHA as loaded again, after which
		// the compression type reads 6.
		await(chart, host, "2:ALPHA");
		chart.waitReady();
		assertEquals(6, chart.panel.getCompressionType());
		assertTrue(host.take().containsAll(List.of("1:ALPHA", "16:null")));

		// a line pressed with the mouse is selected (5)
		ChartComponentImpl root = (ChartComponentImpl) chart.panel.getRootChartComponent();
		// One-element array, so the line built inside the lambda can be read afterwards.
		HorizontalLineIndicator[] line = new HorizontalLineIndicator[1];
		chart.onEdt(() -> {
			try {
				// The constructor can throw a checked exception, which a Runnable lambda cannot
				// rethrow, so it is wrapped.
				line[0] = new HorizontalLineIndicator(root, chart.trend(0), null, Color.blue, 50);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		chart.paint();
		// Discards the events caused by adding the line, so only the press is asserted.
		host.take();
		chart.onEdt(() -> {
			Component area = root.getPaintArea();
			// Presses at mid-width and at the screen height of value 50, which is exactly where
			// the line is drawn.
			area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_PRESSED, 0, 0, area.getWidth() / 2, root.convertValueToScreen(50), 1, false, MouseEvent.BUTTON1));
		});
		assertEquals(List.of(line[0]), root.getSelection());
		assertEquals(List.of("5:null"), host.take());

		// the component's popup menu shown (7) and hidden (8), with the menu as reference
		ChartComponentMenu popup = new ChartComponentMenu(root);
		chart.onEdt(() -> {
			popup.setVisible(true);
			popup.setVisible(false);
		});
		// Copied from the raw events, because take keeps only strings and the menu object itself
		// must be compared.
		List<ChartStatusChangeEvent> shown = new ArrayList<ChartStatusChangeEvent>(host.events);
		assertEquals(2, shown.size());
		assertEquals(7, shown.get(0).getChangeType());
		assertEquals(8, shown.get(1).getChangeType());
		assertSame(popup, shown.get(0).getReferenceObject());
		host.take();

		// the logarithmic scale from the scale menu (4)
		chart.onEdt(() -> ((JMenuItem) new CourseScaleSubMenu(chart.panel).getChartPopupMenu().getComponent(5)).doClick(0));
		assertTrue(root.isLogarithmic());
		assertEquals(List.of("4:null"), host.take());
	}

	@Test
	public void printerJobPrintsTheChartOnOnePage() throws Exception {
		ChartFixture chart = ChartFixture.year();
		chart.add(ALPHA);
		chart.paint();
		PageFormat format = new PageFormat();
		format.setOrientation(PageFormat.LANDSCAPE);
		String chartPage = postScript(chart.panel, format);
		// A Printable that reports page 0 and draws nothing, giving a baseline for the PostScript
		// overhead.
		String emptyPage = postScript((g, f, page) -> page == 0 ? Printable.PAGE_EXISTS : Printable.NO_SUCH_PAGE, format);
		// Splitting with limit -1 keeps trailing empty parts, so the page count is the number of
		// parts minus one: a single "%%Page:" marker yields two parts and thus one page.
		assertEquals(1, chartPage.split("%%Page:", -1).length - 1);
		// More than 20000 extra characters over the empty page shows that chart content was
		// actually drawn.
		assertTrue(chartPage.length() + " against " + emptyPage.length(), chartPage.length() > emptyPage.length() + 20000);
		// back on screen afterwards: full size, with scroll bar and toolbar
		chart.onEdt(() -> chart.panel.printFinished());
		assertEquals(1000, chart.panel.getWidth());
		assertEquals(600, chart.panel.getHeight());
		assertFalse(chart.panel.isCompactMode());
		assertTrue(chart.panel.getToolbar().isVisible());
	}

	@Test
	public void testMenuDumpsTheBarsOfThePreferredTrend() throws Exception {
		ChartFixture chart = new ChartFixture();
		TestMenu empty = new TestMenu(chart.panel.getRootChartComponent());
		// With no instrument loaded, the dump entry is disabled.
		chart.onEdt(() -> assertFalse(empty.getChartPopupMenu().getComponent(0).isEnabled()));

		chart.onEdt(() -> chart.panel.setPeriod(false, 9, 1));
		// the dump goes to the working directory, named after the trend
		String name = "DUMP" + System.nanoTime();
		chart.add(name + "=" + ChartFixture.DATA + "alpha-historic.csv");
		// A relative path, resolved against the working directory where the dump is written.
		File dump = new File(name + ".csv");
		try {
			TestMenu menu = new TestMenu(chart.panel.getRootChartComponent());
			chart.onEdt(() -> {
				JMenuItem item = (JMenuItem) menu.getChartPopupMenu().getComponent(0);
				assertEquals("Dump data", item.getText());
				item.doClick(0);
			});
			// one line a bar: start;end;open;low;high;close;volume
			List<String> lines = Files.readAllLines(dump.toPath());
			ChartTickCache cache = chart.cache(0);
			assertEquals(cache.size(), lines.size());
			ChartDataHistoricTick last = cache.get(cache.size() - 1);
			String[] f = lines.get(lines.size() - 1).split(";");
			// Only the price and volume fields at positions 2 to 6 are compared; start and end are
			// not checked.
			assertEquals(7, f.length);
			assertEquals(last.getOpenPrice(), Double.parseDouble(f[2]), 1e-9);
			assertEquals(last.getLowPrice(), Double.parseDouble(f[3]), 1e-9);
			assertEquals(last.getHighPrice(), Double.parseDouble(f[4]), 1e-9);
			assertEquals(last.getClosePrice(), Double.parseDouble(f[5]), 1e-9);
			assertEquals(last.getVolume(), Double.parseDouble(f[6]), 1e-9);
		} finally {
			// Runs even when an assertion fails, so no dump file is left behind.
			dump.delete();
		}
	}

	private static void await(ChartFixture chart, Recorder host, String event) throws Exception {
		chart.waitFor(() -> host.has(event));
	}

	private static String postScript(Printable printable, PageFormat format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamPrintServiceFactory factory = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
				DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript")[0];
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintService(factory.getPrintService(out));
		job.setPrintable(printable, format);
		job.print();
		// ISO-8859-1 maps each byte to exactly one character, so string length equals the byte
		// count used in the size comparison.
		return out.toString("ISO-8859-1");
	}
}
