package com.miratra.chart.gui.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cortalconsors.service.gui.ichart.ChartController;
import com.miratra.chart.ChartFixture;
import com.miratra.chart.gui.ChartComponentImpl;
import com.miratra.chart.gui.config.ParametersPanel;
import com.miratra.chart.gui.config.fields.ColorField;
import com.miratra.chart.gui.config.fields.TextField;
import com.miratra.chart.gui.menu.SchemeMenu;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import example.ExampleChartManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The colour scheme menu switches the scheme a chart is painted with; the host's default scheme; a user
 * scheme cloned, edited and saved as the scheme dialog does (the dialog itself cannot be built without a display),
 * stored by the host in schemes.xml and read back on the next start, and gone once deleted.
 */
public class SchemesTest {
	@After
	public void restoreSchemes() {
		// no user schemes, the first predefined scheme the default, as a chart starts with an empty schemes.xml
		Scheme.readUserSchemes(DomHelper.createDocument("Schemes").getDocumentElement());
		Scheme.setDefaultScheme((Scheme) Scheme.getSchemes().get(0));
	}

	@Test
	public void schemeMenuSwitchesTheSchemeTheChartIsPaintedWith() throws Exception {
		ChartFixture chart = open("SCHEMED");
		Scheme white = Scheme.getSchemeByName("Scheme.Default.White"), black = Scheme.getSchemeByName("Scheme.Default.Black");
		assertSame(white, chart.panel.getScheme());
		assertTrue(paintedWith(white, chart));

		JPopupMenu menu = new SchemeMenu(chart.panel).getChartPopupMenu();
		JRadioButtonMenuItem whiteItem = (JRadioButtonMenuItem) menu.getComponent(0);
		assertEquals(white.getName() + " " + NLS.getNLS("Scheme.Default"), whiteItem.getText());
		assertTrue(whiteItem.isSelected());
		chart.onEdt(((JMenuItem) menu.getComponent(1))::doClick);
		assertSame(black, chart.panel.getScheme());
		assertTrue(paintedWith(black, chart));
		// the menu is built anew each time it opens, with the chart's scheme checked
		menu = new SchemeMenu(chart.panel).getChartPopupMenu();
		assertFalse(((JMenuItem) menu.getComponent(0)).isSelected());
		assertTrue(((JMenuItem) menu.getComponent(1)).isSelected());
	}

	@Test
	public void hostsDefaultSchemeIsTheSchemeOfNewCharts() throws Exception {
		ChartFixture chart = open("DEFAULTED");
		ChartController.getInstance().setDefaultSchemeByName("Scheme.Default.Black");
		Scheme black = Scheme.getSchemeByName("Black");
		assertSame(black, Scheme.getDefaultScheme());
		// an unknown name leaves the default
		ChartController.getInstance().setDefaultSchemeByName("Sepia");
		assertSame(black, Scheme.getDefaultScheme());
		assertSame(black, new ChartFixture().panel.getScheme());
		// the chart opened before keeps its scheme
		assertSame(Scheme.getSchemeByName("White"), chart.panel.getScheme());
	}

	@Test
	public void userSchemeClonedEditedAndSavedIsReadBackAndGoneOnceDeleted() throws Exception {
		ChartFixture chart = open("SAVED");
		File config = Files.createTempDirectory("chart-schemes").toFile();
		ExampleChartManager host = new ExampleChartManager(config);
		// the user schemes of the host, as the chart reads them when it starts
		Scheme.readUserSchemes(host.getSchemesRoot());
		Scheme.setUserSchemesRoot(host.getUserSchemesRoot());
		Scheme black = Scheme.getSchemeByName("Black");

		// the dialog's clone button: a new scheme with the configuration and colours of the selected one
		Scheme clone = new Scheme(null);
		black.write(clone.getRoot(), 2);
		clone.read();
		clone.setName(black.getName() + " 1");
		black.copyColorsInto(clone);
		// its parameters as the dialog shows them: renamed, and a new colour for rising bars
		ParametersPanel parameters = new ParametersPanel(clone, chart.panel.getRootChartComponent()) {
			@Override
			protected void adapt() {
			}
		};
		parameters.recreate();
		((TextField) parameters.getParameter("Name")).getTextField().setText("Night");
		((ColorField) parameters.getParameter("Color.Up")).setFieldColor(new Color(1, 2, 3));
		parameters.acceptConfiguration();
		assertEquals("Night", clone.getName());
		assertFalse("the colour has a label", label(parameters, parameters.getParameter("Color.Up")).isEmpty());

		// the dialog's OK with the clone made the default: every user scheme written anew and read again; the host
		// stores them
		Scheme.setDefaultScheme(clone);
		Scheme.writeUserSchemes();
		clone.recreateRoot();
		clone.write(clone.getRoot(), 2);
		Scheme.addScheme(clone);
		Scheme.reinit();
		host.configurationChanged();

		// the next start reads it back from schemes.xml, as the default
		Scheme.readUserSchemes(new ExampleChartManager(config).getSchemesRoot());
		Scheme night = Scheme.getSchemeByName("Night");
		assertNotSame(clone, night);
		assertFalse(night.isPredefined());
		assertSame(night, Scheme.getDefaultScheme());
		assertEquals(new Color(1, 2, 3), night.getColor(Scheme.UP));
		assertEquals(new Color(1, 2, 3), night.getColor(night, Scheme.UP));
		assertEquals(black.getColor(Scheme.DOWN), night.getColor(Scheme.DOWN));
		assertEquals(black.getColor(Scheme.LIGHT_BACKGROUND), night.getColor(Scheme.LIGHT_BACKGROUND));
		assertEquals(3, Scheme.getSchemes().size());

		// deleted (after another default was chosen) and saved: gone on the next start
		ExampleChartManager again = new ExampleChartManager(config);
		Scheme.readUserSchemes(again.getSchemesRoot());
		Scheme.setUserSchemesRoot(again.getUserSchemesRoot());
		night = Scheme.getSchemeByName("Night");
		Scheme.setDefaultScheme(black);
		night.makeRemoved();
		Scheme.writeUserSchemes();
		Scheme.reinit();
		again.configurationChanged();
		assertEquals(2, Scheme.getSchemes().size());
		Scheme.readUserSchemes(new ExampleChartManager(config).getSchemesRoot());
		assertEquals(2, Scheme.getSchemes().size());
		assertSame(black, Scheme.getSchemeByName("Night"));
		assertSame(black, Scheme.getDefaultScheme());
	}

	private static ChartFixture open(String name) throws Exception {
		ChartFixture chart = ChartFixture.year();
		chart.add(name + "=" + ChartFixture.DATA + "alpha-historic.csv");
		chart.waitFor(() -> chart.panel.getRootChartComponent().isReady());
		return chart;
	}

	/** Whether the top of the chart's paint area, above the bars and right of the info, shows the scheme's background. */
	private static boolean paintedWith(Scheme scheme, ChartFixture chart) throws Exception {
		BufferedImage image = chart.paint();
		Component area = ((ChartComponentImpl) chart.panel.getRootChartComponent()).getPaintArea();
		Point top = SwingUtilities.convertPoint(area, area.getWidth() * 2 / 3, 0, chart.panel);
		int light = scheme.getColor(Scheme.LIGHT_BACKGROUND).getRGB(), dark = scheme.getColor(Scheme.DARK_BACKGROUND).getRGB();
		for (int y = 2; y < 12; y++) {
			int rgb = image.getRGB(top.x, top.y + y) | 0xff000000;
			// a grid line may cross
			if (rgb == light || rgb == dark) {
				return true;
			}
		}
		return false;
	}

	/** The label shown beside the field. */
	private static String label(ParametersPanel parameters, Object field) {
		for (Component group : parameters.getComponents()) {
			Component[] row = ((java.awt.Container) group).getComponents();
			for (int i = 1; i < row.length; i++) {
				if (row[i] == field && row[i - 1] instanceof javax.swing.JLabel) {
					return ((javax.swing.JLabel) row[i - 1]).getText();
				}
			}
		}
		return null;
	}
}
