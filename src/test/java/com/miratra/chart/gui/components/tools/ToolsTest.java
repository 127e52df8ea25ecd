/*
 * Drives the chart's toolbar tools through their buttons on a fixture holding one historic CSV
 * instrument, and checks the panel state each tool leaves behind. Every button press runs doClick
 * on the EDT. Mouse work goes through chart.drag in screen pixels, and results are converted back
 * with the panel's time and value conversions and compared within small tolerances. Helpers find
 * buttons by the exact class name of their action, find the sticker multi-button by its type, and
 * find panel indicators by walking getIndicators().
 */
package com.miratra.chart.gui.components.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.miratra.chart.ChartFixture;
import com.miratra.chart.gui.ChartComponentImpl;
import com.miratra.chart.gui.components.indicators.line.LineIndicator;
import com.miratra.chart.gui.components.indicators.panel.PointInfoIndicator;
import com.miratra.chart.gui.components.stickers.AbstractSticker;
import com.miratra.chart.gui.components.stickers.RectangeSticker;
import com.miratra.chart.gui.components.stickers.StickerContainer;
import com.miratra.chart.gui.components.stickers.TextSticker;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.controls.ToolbarMultiButton;
import com.miratra.chart.gui.menu.CourseScaleSubMenu;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The chart tools, registered in ChartControllerManager and put on the toolbar by the panel, activated
 * by their buttons and acting on mouse events over the chart.
 */
public class ToolsTest {
	/**
	 * Both fields are rebuilt by open() before each test, so tool state such as the selected
	 * buttons or the log scale never carries over between tests.
	 */
	private ChartFixture chart;
	/**
	 * The root is cast to ChartComponentImpl for its selection, coordinate conversions and log
	 * scale.
	 */
	private ChartComponentImpl root;

	@Before
	public void open() throws Exception {
		chart = ChartFixture.year();
		chart.add("ALPHA=" + ChartFixture.DATA + "alpha-historic.csv");
		root = (ChartComponentImpl) chart.panel.getRootChartComponent();
		chart.settle();
	}

	/**
	 * The toolbar count equals the number of registered tools because all stickers share one
	 * ToolbarMultiButton. HelpStickersTool.STICKERS is read in pairs, two entries per sticker, so
	 * half its length is the number of sticker sub-buttons.
	 */
	@Test
	public void everyRegisteredToolHasItsToolbarButton() throws Exception {
		ChartObjectDescriptor[] tools = ChartControllerManager.getTools();
		assertEquals(chart.panel.getToolbar().getComponentCount(), tools.length);
		for (ChartObjectDescriptor tool : tools) {
			if (tool.getChartObjectClass() == HelpStickersTool.class) {
				// one button for all stickers, choosing among one button per sticker
				for (int i = 0; i < HelpStickersTool.STICKERS.length / 2; i++) {
					assertTrue(stickersButton().getButton(i).getAction() instanceof HelpStickersTool.StickerTool);
				}
			} else {
				// The tool's object id serves as the failure message, naming the tool that has no
				// button.
				assertNotNull(tool.getObjectId(), button(tool.getChartObjectClass()));
			}
		}
	}

	@Test
	public void infoToolsFollowTheMouseAndExcludeEachOther() throws Exception {
		AbstractButton vertical = button(VerticalInfoTool.class);
		AbstractButton point = button(PointInfoTool.class);
		click(vertical);
		assertTrue(tool(vertical).isActive());
		// Nothing lies under (300, 30), so the drag is handled by the tool rather than moving an
		// existing object.
		assertNull(root.getPaintObjectAt(300, 30));
		chart.drag(300, 30, 400, 30);
		assertEquals(chart.panel.convertScreenToDateTime(400), chart.panel.getInfoDateTime());

		// the other info tool takes over; its indicator also holds the value under the mouse
		click(point);
		assertFalse(tool(vertical).isActive());
		assertFalse(vertical.isSelected());
		// The drag ends at (250, 100). The info time follows x = 250, and the indicator's value
		// must convert back to within 2 pixels of y = 100.
		chart.drag(200, 30, 250, 100);
		assertEquals(chart.panel.convertScreenToDateTime(250), chart.panel.getInfoDateTime());
		PointInfoIndicator indicator = (PointInfoIndicator) panelIndicator(PointInfoIndicator.class);
		assertNotNull(indicator);
		// the value is rounded to a round figure within a pixel
		assertEquals(100, root.convertValueToScreen(indicator.getValue()), 2);

		// off again: the indicator is gone and the info time cleared
		click(point);
		assertNull(panelIndicator(PointInfoIndicator.class));
		assertEquals(Long.MIN_VALUE, chart.panel.getInfoDateTime());
	}

	@Test
	public void zoomSetToolShowsTheDraggedSpan() throws Exception {
		// This button is searched among the panel's own components, not the toolbar. The last
		// match wins.
		AbstractButton zoomSet = null;
		for (Component c : chart.panel.getComponents()) {
			if (c instanceof AbstractButton && ((AbstractButton) c).getAction() instanceof ZoomSetTool) {
				zoomSet = (AbstractButton) c;
			}
		}
		click(zoomSet);
		assertTrue(tool(zoomSet).isActive());
		// Both times are converted before the drag, because the drag changes the visible range
		// and, with it, the conversion.
		long from = chart.panel.convertScreenToDateTime(200);
		long to = chart.panel.convertScreenToDateTime(500);
		chart.drag(200, 300, 500, 300);
		assertFalse(tool(zoomSet).isActive());
		assertFalse(zoomSet.isSelected());
		// within a day, and a weekend, which takes no room on the time axis
		assertEquals(from, chart.panel.getVisibleRangeStartDateTime(), 3 * 86400000L);
		assertEquals(to, chart.panel.getVisibleRangeEndDateTime(), 3 * 86400000L);
	}

	@Test
	public void printablePaintsOnePageIntoTheImageableArea() throws Exception {
		// The paper is 800 by 500 with an imageable area of 700 by 420 at (50, 40), so (20, 20)
		// lies in the margin. A new TYPE_INT_RGB image starts black, so the white found there must
		// have been painted by print. A second call with page index 1 must report NO_SUCH_PAGE.
		assertNotNull(button(PrintTool.class));
		PageFormat format = new PageFormat();
		Paper paper = new Paper();
		paper.setSize(800, 500);
		paper.setImageableArea(50, 40, 700, 420);
		format.setPaper(paper);
		BufferedImage page = new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB);
		int[] result = new int[2];
		chart.onEdt(() -> {
			try {
				Graphics2D g = page.createGraphics();
				g.setClip(0, 0, 800, 500);
				result[0] = chart.panel.print(g, format, 0);
				result[1] = chart.panel.print(g, format, 1);
				g.dispose();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		chart.panel.printFinished();
		assertEquals(Printable.PAGE_EXISTS, result[0]);
		assertEquals(Printable.NO_SUCH_PAGE, result[1]);
		// the margin stays white, the chart is drawn from the imageable origin on
		assertEquals(Color.white.getRGB(), page.getRGB(20, 20));
		// Row 200 is sampled every 5 pixels from x = 50 to 745, 140 samples in all, and more than
		// 20 of them must be something other than white.
		int colours = 0;
		for (int x = 50; x < 750; x += 5) {
			if (page.getRGB(x, 200) != Color.white.getRGB()) {
				colours++;
			}
		}
		assertTrue(colours > 20);
	}

	@Test
	public void alarmToolSwitchesTheAlarmsOfTheSelectedLine() throws Exception {
		AbstractButton alarm = button(AlarmTool.class);
		assertFalse(alarm.isEnabled());
		// The line tool is a nested class, so its button is found by the name with a $. The drag
		// draws a line, and that line becomes the selection.
		click(button(LineIndicator.class.getName() + "$LineIndicatorTool"));
		chart.drag(200, 300, 400, 200);
		LineIndicator line = (LineIndicator) root.getSelection().get(0);
		assertTrue(alarm.isEnabled());
		assertFalse(line.isAlarmsActive());
		click(alarm);
		assertTrue(line.isAlarmsActive());
		// The alarm button acts once per click and does not stay pressed. The state lives in the
		// line's isAlarmsActive.
		assertFalse(alarm.isSelected());
		click(alarm);
		assertFalse(line.isAlarmsActive());
		chart.onEdt(() -> root.unSelectAll(null));
		assertFalse(alarm.isEnabled());
	}

	@Test
	public void eachHelpStickerIsPlacedWhereClicked() throws Exception {
		ToolbarMultiButton stickers = stickersButton();
		ChartTrendObject trend = chart.trend(0);
		// The document gives write a parent element to add the sticker's element to. Only the
		// attributes of the written element are checked.
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element parent = document.createElement("Chart");
		document.appendChild(parent);
		for (int i = 0; i < HelpStickersTool.STICKERS.length / 2; i++) {
			ToolbarMultiButton multi = stickers;
			int index = i;
			chart.onEdt(() -> {
				multi.setSelectedIndex(index);
				multi.doClick();
			});
			// Sticker i is placed at (100 + 60i, 150 + 20i), so sticker 2 goes to (220, 190). A
			// drag with no movement acts as a single click.
			int x = 100 + 60 * i, y = 150 + 20 * i;
			chart.drag(x, y, x, y);
			if (HelpStickersTool.STICKERS[2 * i + 1] == TextSticker.class) {
				// the text sticker asks for its text first; without a window to ask in it is not kept
				assertTrue(root.getSelection().isEmpty());
				continue;
			}
			assertEquals("sticker " + i, 1, root.getSelection().size());
			AbstractSticker sticker = (AbstractSticker) root.getSelection().get(0);
			assertEquals(HelpStickersTool.STICKERS[2 * i + 1], sticker.getClass());
			assertTrue(sticker.getParent() instanceof StickerContainer);
			assertEquals(trend, sticker.getParent().getParent());
			Element written = sticker.write(parent, 0);
			// The written time must map back within 1 pixel of x, and the written value within 2
			// pixels of y.
			assertEquals(x, root.convertDateTimeToScreen(Long.parseLong(written.getAttribute("Time"))), 1);
			// the value is rounded to a round figure within a pixel
			assertEquals(y, trend.convertValueToScreen(Double.parseDouble(written.getAttribute("Value"))), 2);
		}
	}

	@Test
	public void aBoxMovedOnALogarithmicScaleFollowsThePointer() throws Exception {
		// Index 8 of the multi-button must be the rectangle sticker, as the class check below
		// confirms.
		chart.onEdt(() -> root.setLogarithmic(true));
		chart.settle();
		ToolbarMultiButton stickers = stickersButton();
		chart.onEdt(() -> {
			stickers.setSelectedIndex(8);
			stickers.doClick();
		});
		// the rectangle is drawn from corner to corner, then taken by its left edge and moved 40 pixels down
		chart.drag(300, 200, 400, 300);
		AbstractSticker box = (AbstractSticker) root.getSelection().get(0);
		assertEquals(RectangeSticker.class, box.getClass());
		Element before = box.write(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Chart"), 0);
		ChartTrendObject trend = chart.trend(0);
		// y = 250 lies between the corners' 200 and 300, so the second drag grabs the left edge.
		// On a log scale, moving 40 pixels changes both values by the same ratio rather than the
		// same amount, so only screen positions are compared.
		int left = (int) root.convertDateTimeToScreen(Long.parseLong(before.getAttribute("Time")));
		chart.drag(left, 250, left, 290);
		Element after = box.write(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Chart"), 0);
		assertEquals(trend.convertValueToScreen(Double.parseDouble(before.getAttribute("Value"))) + 40, trend.convertValueToScreen(Double.parseDouble(after.getAttribute("Value"))), 2);
		assertEquals(trend.convertValueToScreen(Double.parseDouble(before.getAttribute("EndValue"))) + 40, trend.convertValueToScreen(Double.parseDouble(after.getAttribute("EndValue"))), 2);
	}

	@Test
	public void switchToolsSetThePanelStateTheyStandFor() throws Exception {
		// instrument information: on at the start (info mode 2), off and on again
		AbstractButton information = button(InstrumentInformationTool.class);
		// The information tool starts selected with info mode 2, and clicking it toggles between
		// mode 0 and mode 2.
		assertTrue(information.isSelected());
		click(information);
		assertEquals(0, chart.panel.getInfoMode());
		click(information);
		assertEquals(2, chart.panel.getInfoMode());

		// scroll pinning: on at the start (the panel keeps its left position fixed), off and on again
		AbstractButton pinning = button(ScrollPinningTool.class);
		assertTrue(pinning.isSelected());
		click(pinning);
		assertFalse(chart.panel.isLeftPositionFixed());
		click(pinning);
		assertTrue(chart.panel.isLeftPositionFixed());

		// percentage reference line: only on a percentage scale; the dragged line sets the reference date
		AbstractButton percentage = button(PercentageReferenceLineTool.class);
		assertFalse(percentage.isEnabled());
		// Menu item 1 of the course-scale submenu switches to the scale that enables the
		// percentage tool. The button stays disabled until it is clicked.
		CourseScaleSubMenu scale = new CourseScaleSubMenu(chart.panel);
		chart.onEdt(() -> ((JMenuItem) scale.getMenuComponent(1)).doClick());
		assertTrue(percentage.isEnabled());
		click(percentage);
		chart.paint();
		// The reference date follows the x where the drag ends, 420, not where it starts.
		chart.drag(300, 300, 420, 300);
		assertEquals(chart.panel.convertScreenToDateTime(420), chart.panel.getReferenceDateTime());
		// off: the reference follows the start of the visible range again
		click(percentage);
		assertEquals(chart.panel.getVisibleRangeStartDateTime(), chart.panel.getReferenceDateTime());
	}

	/**
	 * Returns the first indicator on the panel that is an instance of the type, or null when none
	 * is there.
	 */
	private ChartPaintObject panelIndicator(Class<?> type) {
		ChartPaintObject object = null;
		while ((object = chart.panel.getIndicators().next(object)) != null) {
			if (type.isInstance(object)) {
				return object;
			}
		}
		return null;
	}

	/**
	 * Returns the first ToolbarMultiButton on the toolbar, which the other tests use as the
	 * sticker button.
	 */
	private ToolbarMultiButton stickersButton() {
		for (Component c : chart.panel.getToolbar().getComponents()) {
			if (c instanceof ToolbarMultiButton) {
				return (ToolbarMultiButton) c;
			}
		}
		return null;
	}

	private AbstractButton button(Class<?> toolClass) {
		return button(toolClass.getName());
	}

	/**
	 * Only an exact class-name match counts, so a subclass's button is not found. Buttons without
	 * an action are skipped, and null is returned when nothing matches.
	 */
	private AbstractButton button(String toolClass) {
		for (Component c : chart.panel.getToolbar().getComponents()) {
			if (c instanceof AbstractButton && ((AbstractButton) c).getAction() != null
					&& ((AbstractButton) c).getAction().getClass().getName().equals(toolClass)) {
				return (AbstractButton) c;
			}
		}
		return null;
	}

	/**
	 * Throws ClassCastException if the button's action is not an AbstractTool.
	 */
	private AbstractTool tool(AbstractButton button) {
		return (AbstractTool) button.getAction();
	}

	private void click(AbstractButton button) throws Exception {
		chart.onEdt(() -> button.doClick());
	}
}
