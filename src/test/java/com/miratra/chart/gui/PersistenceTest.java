/*
 * Writes a chart into a DOM element with `panel.write` and reads it back with `panel.read`, as a
 * whole chart (mode 0) or as a template without instruments (mode 1). The `xml` helper serializes
 * on the event thread, and the result is parsed again with `DomHelper` into a fresh or another
 * fixture. The `waitWeekly` and `waitFor` calls hold each comparison back until the asynchronous
 * caches and indicators have been computed. The third test feeds hand-written XML to check what
 * reading falls back on.
 */
package com.miratra.chart.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.miratra.chart.ChartFixture;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.gui.actions.IndicatorAction;
import com.miratra.chart.gui.components.indicators.line.TrendLineIndicator;
import com.miratra.chart.gui.components.indicators.trend.flow.MATrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.oscillator.RelativeStrengthIndexIndicator;
import com.miratra.chart.gui.components.renderers.MountainsTrendRenderer;
import com.miratra.chart.gui.components.tools.AbstractTool;
import com.miratra.chart.gui.components.tools.InstrumentInformationTool;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.Scheme;
import com.miratra.xml.DomHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The whole chart written as XML (mode 0) and read into a new chart tool; a template (mode
 * 1) applied to the chart of another instrument; the rules that reading rests on.
 */
public class PersistenceTest {
	/**
	 * Each instrument is given as "name=files", with the files separated by commas; `substring(6)`
	 * further down drops the six characters "ALPHA=" and keeps only the file list.
	 */
	private static final String ALPHA = "ALPHA=" + ChartFixture.DATA + "alpha-historic.csv," + ChartFixture.DATA + "alpha-intraday.csv";
	private static final String BETA = "BETA=" + ChartFixture.DATA + "beta-historic.csv";
	/**
	 * Milliseconds in one day: 24 * 60 * 60 * 1000.
	 */
	private static final long DAY = 86400000L;

	/**
	 * The 30 second timeout bounds the polling waits, so a state that is never reached fails the
	 * test instead of hanging it.
	 */
	@Test(timeout = 30000)
	public void chartWrittenAndReadIntoANewToolIsTheSameChart() throws Exception {
		ChartFixture chart = ChartFixture.year();
		chart.add(ALPHA);
		chart.add(BETA);
		chart.onEdt(() -> {
			ChartComponent root = chart.panel.getRootChartComponent();
			// Added through `IndicatorAction` as the menu adds them; the RSI gets a chart
			// component of its own, which the restored chart must show again.
			addIndicator(root, MATrendIndicator.OBJECT_ID);
			addIndicator(root, RelativeStrengthIndexIndicator.OBJECT_ID);
			TrendLineIndicator line = (TrendLineIndicator) ChartControllerManager.createInstanceById(TrendLineIndicator.OBJECT_ID, root, chart.trend(0));
			long end = chart.panel.getEndDateTime();
			// The line runs from 60 to 10 days before the end of the data, at values 45 to 55; the
			// restored line is checked by its end value 55.
			line.setReferenceValues(end - 60 * DAY, end - 10 * DAY, 45, 55);
			((MADependenceCache) child(chart.trend(0), MATrendIndicator.class).getDataCache()).setPeriod(7);
			chart.trend(0).setRenderer(MountainsTrendRenderer.class);
			chart.panel.setScheme((Scheme) Scheme.getSchemes().get(1));
			((ChartComponentImpl) root).setLogarithmic(true);
			((AbstractTool) chart.panel.getChartToolObject(InstrumentInformationTool.OBJECT_ID)).deactivate();
			// Compression type 6 is the one `waitWeekly` waits for; writing starts only after that
			// wait.
			chart.panel.setCompression(6, 1);
		});
		// Writing before the compressed caches and the indicators are ready would capture a chart
		// still being rebuilt.
		waitWeekly(chart);
		String written = xml(chart, 0);

		// Built without `year()`, so everything the restored chart holds comes from the XML.
		ChartFixture restored = new ChartFixture();
		// The text goes through UTF-8 bytes and is parsed again, as XML stored elsewhere would be.
		Document document = DomHelper.readFromStream(new ByteArrayInputStream(written.getBytes(StandardCharsets.UTF_8)));
		restored.onEdt(() -> restored.panel.read(document.getDocumentElement(), 0));
		waitWeekly(restored);

		// written again it is the same XML, but for the visible span (Delta, Head), which is
		// stored against the data end and restored against the current time
		assertEquals(withoutSpan(written), withoutSpan(xml(restored, 0)));
		assertEquals("ALPHA", restored.trend(0).getInstrument().getInstrumentName(false));
		assertEquals("BETA", restored.trend(1).getInstrument().getInstrumentName(false));
		// Equal bar counts show that the compression was restored as well as the instrument.
		assertEquals(chart.cache(0).size(), restored.cache(0).size());
		assertEquals(chart.cache(0).getLastValue(), restored.cache(0).getLastValue(), 1e-9);
		// the moving average is computed again from the weekly bars with the stored period
		ChartDataCache ma = child(chart.trend(0), MATrendIndicator.class).getDataCache();
		ChartDataCache restoredMa = child(restored.trend(0), MATrendIndicator.class).getDataCache();
		assertEquals(7, ((MADependenceCache) restoredMa).getPeriod());
		assertEquals(ma.getLastValue(), restoredMa.getLastValue(), 1e-9);
		double sum = 0;
		// The sum covers the last 7 closes; with 52 bars, for example, `i` runs from 45 to 51. The
		// loop needs at least 7 bars.
		for (int i = restored.cache(0).size() - 7; i < restored.cache(0).size(); i++) {
			sum += restored.cache(0).get(i).getClosePrice();
		}
		assertEquals(sum / 7, restoredMa.getLastValue(), 1e-9);
		TrendLineIndicator line = child(restored.trend(0), TrendLineIndicator.class);
		assertEquals(55, line.getLine(0).getEndValue(), 1e-9);
		assertTrue(restored.trend(0).getRenderer() instanceof MountainsTrendRenderer);
		assertSame(Scheme.getSchemes().get(1), restored.panel.getScheme());
		assertTrue(restored.panel.getRootChartComponent().isLogarithmic());
		assertFalse(restored.panel.getChartToolObject(InstrumentInformationTool.OBJECT_ID).isActive());
		// the sub-chart's oscillator hangs on the restored instrument's trend
		assertEquals(2, restored.panel.getChartComponentsAmount());
		ChartTrendObject rsi = restored.panel.getChartComponent(1).getPreferredTrendObject();
		assertTrue(rsi instanceof RelativeStrengthIndexIndicator);
		// The oscillator must be attached to the restored trend object itself.
		assertSame(restored.trend(0), rsi.getParent());
	}

	@Test(timeout = 30000)
	public void templateCarriesTheIndicatorsToTheChartOfAnotherInstrument() throws Exception {
		ChartFixture chart = ChartFixture.year();
		chart.add(ALPHA);
		chart.onEdt(() -> {
			ChartComponent root = chart.panel.getRootChartComponent();
			addIndicator(root, MATrendIndicator.OBJECT_ID);
			addIndicator(root, RelativeStrengthIndexIndicator.OBJECT_ID);
			((MADependenceCache) child(chart.trend(0), MATrendIndicator.class).getDataCache()).setPeriod(7);
			ChartControllerManager.createInstanceById(TrendLineIndicator.OBJECT_ID, root, chart.trend(0));
			chart.trend(0).setRenderer(MountainsTrendRenderer.class);
			chart.panel.setScheme((Scheme) Scheme.getSchemes().get(1));
		});
		// Mode 1 writes a template, which must leave out the instruments.
		String template = xml(chart, 1);
		// Without an `Instrument` element the template can be applied to a chart of any
		// instrument.
		assertFalse(template.contains("<Instrument"));

		ChartFixture other = ChartFixture.year();
		other.add(BETA);
		other.onEdt(() -> {
			// Scheme 0 is set first, so that adopting scheme 1 from the template is a visible
			// change.
			other.panel.setScheme((Scheme) Scheme.getSchemes().get(0));
			// an average of its own, which the template replaces
			addIndicator(other.panel.getRootChartComponent(), MATrendIndicator.OBJECT_ID);
		});
		Document document = DomHelper.readFromStream(new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)));
		other.onEdt(() -> other.panel.read(document.getDocumentElement(), 1));
		// Reading recomputes the average asynchronously, so the checks below wait until it is
		// ready.
		other.waitFor(() -> child(other.trend(0), MATrendIndicator.class).isReady());

		assertEquals("BETA", other.trend(0).getInstrument().getInstrumentName(false));
		// A template adds no trend for an instrument of its own.
		assertNull(other.trend(1));
		int averages = 0;
		ChartPaintObject o = null;
		// `next` is called with the previous child, starting from null, until it returns null.
		while ((o = other.trend(0).getChildren().next(o)) != null) {
			averages += o instanceof MATrendIndicator ? 1 : 0;
			// the user's drawn line is no part of a template
			assertFalse(o instanceof TrendLineIndicator);
		}
		// Exactly one average: the one from the template took the place of the chart's own
		// average.
		assertEquals(1, averages);
		ChartDataCache ma = child(other.trend(0), MATrendIndicator.class).getDataCache();
		assertEquals(7, ((MADependenceCache) ma).getPeriod());
		double sum = 0;
		for (int i = other.cache(0).size() - 7; i < other.cache(0).size(); i++) {
			sum += other.cache(0).get(i).getClosePrice();
		}
		assertEquals(sum / 7, ma.getLastValue(), 1e-9);
		assertTrue(other.trend(0).getRenderer() instanceof MountainsTrendRenderer);
		assertSame(Scheme.getSchemes().get(1), other.panel.getScheme());
		assertEquals(2, other.panel.getChartComponentsAmount());
		assertSame(other.trend(0), other.panel.getChartComponent(1).getPreferredTrendObject().getParent());
	}

	@Test(timeout = 30000)
	public void readingFallsBackOnTheDefaultSchemeAndTheMaximalPeriodAndSkipsUnknownObjects() throws Exception {
		ChartFixture chart = new ChartFixture();
		// The XML contains an unknown scheme, an unknown object id, and a historic period size of
		// 50, above the maximum.
		String xml = "<Chart Scheme='No such scheme' Intraday='false' TPType.Historic='9' TPSize.Historic='50' CType.Historic='5' CSize.Historic='1'>"
				+ "<ChartComponent><ChartObject ObjectId='No.Such.Object'/>"
				+ "<ChartObject ObjectId='Trend.Standart' Renderer.Historic='Renderer.Mountains' Renderer.Intraday='Renderer.Layers'>"
				+ "<Instrument Name='ALPHA' Files='" + ALPHA.substring(6) + "'/></ChartObject></ChartComponent><Tools/></Chart>";
		Document document = DomHelper.readFromStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// Scheme 1 is set before reading, so that falling back to the default scheme is a visible
		// change.
		chart.onEdt(() -> chart.panel.setScheme((Scheme) Scheme.getSchemes().get(1)));
		chart.onEdt(() -> chart.panel.read(document.getDocumentElement(), 0));
		chart.waitReady();
		assertSame(Scheme.getDefaultScheme(), chart.panel.getScheme());
		// 50 years are more than the maximal 20
		assertEquals(ChartControllerManager.getHistoricTimePeriodMaximimType(), chart.panel.getHistoricTimePeriodType());
		assertEquals(ChartControllerManager.getHistoricTimePeriodMaximimSize(), chart.panel.getHistoricTimePeriodSize());
		// The unknown object is skipped, and the trend that follows it is still read.
		assertNotNull(chart.trend(0));
		assertEquals("ALPHA", chart.trend(0).getInstrument().getInstrumentName(false));
		assertNull(chart.trend(1));
		assertTrue(chart.trend(0).getRenderer() instanceof MountainsTrendRenderer);
	}

	/**
	 * The indicator is added as the menu adds it: its descriptor is looked up by id, and the
	 * action is fired with no event.
	 */
	private static void addIndicator(ChartComponent component, String objectId) {
		new IndicatorAction(ChartControllerManager.getDescriptorById(objectId), null, component).actionPerformed(null);
	}

	/**
	 * Returns the first direct child of the given type, or null when there is none. Only one level
	 * of children is searched.
	 */
	private static <T> T child(ChartMultiPaintObject parent, Class<T> type) {
		ChartPaintObject o = null;
		while ((o = parent.getChildren().next(o)) != null) {
			if (type.isInstance(o)) {
				return type.cast(o);
			}
		}
		return null;
	}

	/**
	 * Waits until both instruments are loaded and compressed to fewer than 60 bars, and until the
	 * average and the sub-chart's oscillator are ready. A year of daily bars is well above 60, so
	 * a daily series fails the size check.
	 */
	private static void waitWeekly(ChartFixture chart) throws Exception {
		chart.waitFor(() -> !chart.panel.isIntraday() && chart.panel.getCompressionType() == 6 && chart.trend(1) != null
				&& chart.cache(0).isReady() && chart.cache(0).size() < 60 && chart.cache(1).isReady() && chart.cache(1).size() < 60
				&& child(chart.trend(0), MATrendIndicator.class) != null && child(chart.trend(0), MATrendIndicator.class).isReady()
				&& chart.panel.getChartComponent(1).getPreferredTrendObject().isReady());
	}

	private static String xml(ChartFixture chart, int mode) throws Exception {
		// The one-element array carries the result out of the lambda, since the lambda cannot
		// assign a local variable.
		String[] result = new String[1];
		chart.onEdt(() -> {
			try {
				// Each call writes into a new document with a "Chart" root, so earlier writes do
				// not accumulate.
				Document document = DomHelper.createDocument("Chart");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DomHelper.writeToStream(chart.panel.write(document.getDocumentElement(), mode), out, true);
				result[0] = out.toString("UTF-8");
			} catch (Exception e) {
				// Checked exceptions are wrapped, because the Runnable given to `onEdt` cannot
				// throw them.
				throw new RuntimeException(e);
			}
		});
		return result[0];
	}

	private static String withoutSpan(String xml) {
		// Removes each attribute together with its leading space: `<Chart Head="5" X="1">` becomes
		// `<Chart X="1">`. Only values made of digits are matched.
		return xml.replaceAll(" (Delta|Head)=\"\\d+\"", "");
	}
}
