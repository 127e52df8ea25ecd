package com.miratra.chart.gui.config;

import static com.miratra.chart.ChartFixture.child;
import static com.miratra.chart.ChartFixture.valueAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.miratra.chart.ChartFixture;
import com.miratra.chart.gui.components.AbstractPaintObject;
import com.miratra.chart.gui.components.indicators.trend.flow.AbstractBandTrendIndicator;
import com.miratra.chart.gui.components.stickers.TextSticker;
import com.miratra.chart.gui.config.fields.CheckBoxField;
import com.miratra.chart.gui.config.fields.ColorField;
import com.miratra.chart.gui.config.fields.ComboBoxField;
import com.miratra.chart.gui.config.fields.DoubleField;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.config.fields.TextAreaField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.menu.IndicatorsMenu;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

import org.junit.Test;

/**
 * An object's parameters edited in the configuration dialog's panel (ConfigDialog's
 * ParametersPanel and its fields) are taken over when the dialog is confirmed; the object
 * recomputes and is drawn anew. Headless there is no dialog window, so the panel is built and
 * confirmed as ConfigDialog does it.
 */
public class ConfigureTest {

	@Test
	public void periodTypedIntoTheDialogRecomputesAndRedrawsTheAverage() throws Exception {
		ChartFixture chart = rising(30);
		ChartTickCache bars = chart.cache(0);
		ChartPaintObject average = add(chart, "Simple moving average");
		ChartDataCache values = ((ChartTrendObject) average).getDataCache();
		// the average of 10 .. 29
		assertEquals(19.5, valueAt(values, bars, 19), 1e-9);
		BufferedImage before = chart.paint();

		ParametersPanel dialog = dialog(average);
		assertEquals("20", ((IntegerField) field(dialog, "Period", 0)).getTextField().getText());
		((IntegerField) field(dialog, "Period", 0)).getTextField().setText("5");
		ok(chart, dialog, average);

		assertEquals("SMA(Close;5)", average.getName(false));
		// the average of 10 .. 14, and from there 2 below the close
		assertEquals(0, bars.getExistingIndex(values.getStartDateTime(0)) - 4);
		assertEquals(12, valueAt(values, bars, 4), 1e-9);
		assertEquals(10 + 29 - 2, valueAt(values, bars, 29), 1e-9);
		assertFalse("drawn anew", same(before, chart.paint()));

		// a period out of the field's range is not taken: the field keeps its value
		dialog = dialog(average);
		((IntegerField) field(dialog, "Period", 0)).getTextField().setText("0");
		ok(chart, dialog, average);
		assertEquals("SMA(Close;5)", average.getName(false));
	}

	@Test
	public void sourceAndMultiplierChosenInTheDialogRecomputeTheBands() throws Exception {
		ChartFixture chart = rising(40);
		ChartTickCache bars = chart.cache(0);
		AbstractBandTrendIndicator bands = (AbstractBandTrendIndicator) add(chart, "Bollinger Bands");

		ParametersPanel dialog = dialog(bands);
		choose((ComboBoxField) field(dialog, "Source", 0), "High");
		((DoubleField) field(dialog, "Multiplier", 0)).getTextField().setText("1");
		ok(chart, dialog, bands);

		assertEquals("Bollinger Bands (High;14;1)", bands.getName(false));
		// the highs are 1 above the closes 10 + t; 14 following numbers deviate by sqrt(195 / 12)
		assertEquals(10 + 13 - 6.5 + 1, valueAt(bands.getDataCache(), bars, 13), 1e-9);
		ChartPoint[][] lines = bands.getLineData(0, bars.size());
		assertEquals(10 + 39 - 6.5 + 1 + Math.sqrt(195 / 12.0), lines[0][lines[0].length - 1].getValue(), 1e-9);
		assertEquals(10 + 39 - 6.5 + 1 - Math.sqrt(195 / 12.0), lines[1][lines[1].length - 1].getValue(), 1e-9);
	}

	@Test
	public void aFieldsUngroupedTextLeavesTheSharedFormatGrouped() {
		String grouped = NumberFormat.getInstance().format(1234.5);
		// as a DoubleField writes its value: without grouping
		ChartDrawTools.doubleToString(1234.5, 0.1, false, false);
		assertEquals(grouped, ChartDrawTools.doubleToString(1234.5));
		assertEquals(1234.5, ChartDrawTools.stringToDouble(grouped), 1e-9);
	}

	@Test
	public void visibilityColourAndTextChosenInTheDialogChangeTheDrawing() throws Exception {
		ChartFixture chart = rising(40);
		ChartPaintObject macd = add(chart, "MACD");
		ChartPaintObject histogram = child(macd, "Histogram"), signal = child(macd, "Signal");
		Color colour = new Color(0, 200, 200);
		assertEquals(0, count(chart.paint(), colour));

		// groups of the lines: histogram, signal, MACD line
		ParametersPanel dialog = dialog(macd);
		((CheckBoxField) field(dialog, "Visible", 0)).doClick(0);
		((ColorField) field(dialog, "Colour", 1)).colorChanged(colour);
		ok(chart, dialog, macd);

		assertFalse(histogram.isVisible());
		assertTrue(signal.isVisible());
		assertEquals(colour, signal.getColor());
		assertTrue("the signal line is drawn in the colour", count(chart.paint(), colour) > 20);

		// the text of a sticker, typed into the text area of its dialog
		ChartPaintObject[] sticker = new ChartPaintObject[1];
		chart.onEdt(() -> sticker[0] = (ChartPaintObject) ChartControllerManager.createInstanceById(TextSticker.OBJECT_ID,
				chart.panel.getRootChartComponent(), chart.trend(0)));
		dialog = dialog(sticker[0]);
		((JTextArea) ((TextAreaField) field(dialog, "Info", 0)).getViewport().getView()).setText(" Buy here \n");
		ok(chart, dialog, sticker[0]);
		assertEquals("Buy here", ((TextSticker) sticker[0]).getText());
	}

	/** The parameters panel of the object's configuration dialog, as ConfigDialog builds it. */
	private static ParametersPanel dialog(ChartPaintObject object) throws Exception {
		ParametersPanel[] panel = new ParametersPanel[1];
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			panel[0] = new ParametersPanel(((AbstractPaintObject) object).getConfigurator(), object.getChartComponent()) {
				// headless: no dialog window to pack
				protected void adapt() {
				}
			};
			panel[0].recreate();
		});
		return panel[0];
	}

	/** OK of the dialog: ConfigDialog takes the values over and updates the chart component. */
	private static void ok(ChartFixture chart, ParametersPanel panel, ChartPaintObject object) throws Exception {
		chart.onEdt(() -> {
			panel.setHartRefresh(false);
			panel.getConfigurator().acceptConfigurationParameters(panel);
			object.getChartComponent().update(false);
		});
		chart.waitFor(() -> !(object instanceof ChartTrendObject) || ((ChartTrendObject) object).isReady());
	}

	/** Picks the item with the text, as from the combo box's list. */
	private static void choose(ComboBoxField combo, String text) {
		for (int i = 0; i < combo.getItemCount(); i++) {
			if (text.equals(combo.getItemAt(i).toString())) {
				combo.setSelectedItem(combo.getItemAt(i));
				return;
			}
		}
		throw new AssertionError("no item " + text);
	}

	/** The field shown after the label, at the given occurrence of the label. */
	private static Component field(Container panel, String label, int occurrence) {
		List<Component> found = new ArrayList<Component>();
		fields(panel, label, found);
		assertTrue("no field " + label, found.size() > occurrence);
		return found.get(occurrence);
	}

	private static void fields(Container container, String label, List<Component> found) {
		Component[] children = container.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof JLabel && label.equals(((JLabel) children[i]).getText()) && i + 1 < children.length) {
				found.add(children[i + 1]);
			} else if (children[i] instanceof Container && !(children[i] instanceof JLabel)) {
				fields((Container) children[i], label, found);
			}
		}
	}

	/** Closes rising by 1 from 10, highs and lows 1 above and below. */
	private static ChartFixture rising(int days) throws Exception {
		File csv = File.createTempFile("rising", ".csv");
		csv.deleteOnExit();
		StringBuilder text = new StringBuilder();
		LocalDate day = LocalDate.of(2026, 1, 5);
		for (int t = 0; t < days; t++) {
			text.append(day).append(';').append(10 + t).append(';').append(11 + t).append(';').append(9 + t).append(';')
					.append(10 + t).append(";1000\n");
			day = day.plusDays(day.getDayOfWeek().getValue() == 5 ? 3 : 1);
		}
		Files.writeString(csv.toPath(), text);
		ChartFixture chart = ChartFixture.year();
		chart.add(csv.getName().replace(".csv", "") + "=" + csv);
		return chart;
	}

	/** Adds the indicator as its item of the indicators menu does and waits for its data. */
	private static ChartPaintObject add(ChartFixture chart, String name) throws Exception {
		Set<ChartPaintObject> added = new LinkedHashSet<ChartPaintObject>();
		chart.onEdt(() -> {
			Set<ChartPaintObject> before = chart.paintObjects();
			JPopupMenu popup = new IndicatorsMenu(chart.panel.getRootChartComponent()).getChartPopupMenu();
			for (Component group : popup.getComponents()) {
				if (group instanceof JMenu) {
					for (Component item : ((JMenu) group).getMenuComponents()) {
						if (((JMenuItem) item).getText().startsWith(name + " (")) {
							((JMenuItem) item).doClick(0);
						}
					}
				}
			}
			added.addAll(chart.paintObjects());
			added.removeAll(before);
		});
		ChartPaintObject indicator = added.stream().filter(o -> !added.contains(o.getParent())).findFirst().get();
		chart.waitFor(() -> ((ChartTrendObject) indicator).isReady() && chart.cache(0).isReady());
		return indicator;
	}

	private static int count(BufferedImage image, Color colour) {
		int n = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				if ((image.getRGB(x, y) & 0xffffff) == (colour.getRGB() & 0xffffff)) {
					n++;
				}
			}
		}
		return n;
	}

	private static boolean same(BufferedImage a, BufferedImage b) {
		for (int x = 0; x < a.getWidth(); x++) {
			for (int y = 0; y < a.getHeight(); y++) {
				if (a.getRGB(x, y) != b.getRGB(x, y)) {
					return false;
				}
			}
		}
		return true;
	}
}
