package com.miratra.chart.gui.dnd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDragAndDropTransferable;
import com.cortalconsors.service.gui.ichart.ChartInstrument;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.miratra.chart.ChartFixture;
import com.miratra.chart.gui.AbstractChartComponent;
import com.miratra.chart.gui.AbstractChartComponentHeader;
import com.miratra.chart.gui.ChartComponentImpl;
import com.miratra.chart.gui.actions.DeleteAction;
import com.miratra.chart.gui.menu.ConfigurationMenu;
import com.miratra.chart.gui.menu.IndicatorsMenu;

import example.CsvChartInstrument;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Indicators that open in a sub-chart of their own, which share the height and close with their indicator;
 * an instrument dragged from a chart's header and dropped onto a sub-chart, and an instrument dropped as XML text.
 * Drag and drop is not registered without a display, so the tests hand the components the gesture and drop events
 * as the ChartDragAndDropController would.
 */
public class ChartComponentsTest {
	private static final String ALPHA = ChartFixture.DATA + "alpha-historic.csv";
	private static final String BETA = ChartFixture.DATA + "beta-historic.csv";

	@Test
	public void indicatorsOpenInSubChartsThatShareTheHeightAndCloseWithThem() throws Exception {
		ChartFixture chart = open("SUBS=" + ALPHA);
		ChartComponent root = chart.panel.getRootChartComponent();
		int full = ((Component) root).getHeight();
		ChartPaintObject rsi = indicator(chart, root, "Relative strength index");
		ChartPaintObject momentum = indicator(chart, root, "Momentum");
		// each opened a component below the root, on the root's instrument, and the three share the height
		assertEquals(3, chart.panel.getChartComponentsAmount());
		assertSame(rsi, chart.panel.getChartComponent(1).getPreferredTrendObject());
		assertSame(momentum, chart.panel.getChartComponent(2).getPreferredTrendObject());
		assertSame(chart.trend(0), rsi.getParent());
		assertHeights(full, root, rsi.getChartComponent(), momentum.getChartComponent());

		// deleting the RSI closes its sub-chart: the other two share the height, and so do three again with the next
		delete(chart, rsi);
		assertEquals(2, chart.panel.getChartComponentsAmount());
		assertSame(momentum.getChartComponent(), chart.panel.getChartComponent(1));
		assertHeights(full, root, momentum.getChartComponent());
		ChartPaintObject next = indicator(chart, root, "Relative strength index");
		assertHeights(full, root, momentum.getChartComponent(), next.getChartComponent());
		delete(chart, momentum);
		delete(chart, next);
		assertEquals(1, chart.panel.getChartComponentsAmount());
		assertHeights(full, root);
	}

	@Test
	public void doubleClickOnTheHeaderShowsThatChartAloneAndAgainAllOfThem() throws Exception {
		ChartFixture chart = open("ALONE=" + ALPHA);
		ChartComponent root = chart.panel.getRootChartComponent();
		int full = ((Component) root).getHeight();
		ChartComponent sub = indicator(chart, root, "Relative strength index").getChartComponent();
		AbstractChartComponentHeader header = ((ChartComponentImpl) sub).getHeader();
		// on the header's free space, right of its entries
		MouseEvent doubleClick = new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, header.getWidth() - 2, header.getHeight() / 2, 2,
				false, MouseEvent.BUTTON1);
		chart.onEdt(() -> header.dispatchEvent(doubleClick));
		chart.paint();
		assertEquals(0, ((Component) root).getHeight());
		assertEquals(full, ((Component) sub).getHeight(), 1);
		chart.onEdt(() -> header.dispatchEvent(doubleClick));
		chart.paint();
		assertHeights(full, root, sub);
	}

	@Test
	public void instrumentDroppedOntoASubChartBecomesTheChartsAndMovesItsIndicatorOntoIt() throws Exception {
		ChartFixture chart = open("MOVEA=" + ALPHA);
		CsvChartInstrument moveB = chart.add("MOVEB=" + BETA);
		ChartComponentImpl root = (ChartComponentImpl) chart.panel.getRootChartComponent();
		ChartTrendObject rsi = (ChartTrendObject) indicator(chart, root, "Relative strength index");
		double onAlpha = last(rsi);

		// the host's instrument list drags MOVEB onto the RSI's chart: MOVEB becomes the chart's instrument, and the
		// RSI is computed on it
		drop(chart, ((ChartComponentImpl) rsi.getChartComponent()).getPaintArea(),
				new ChartDragAndDropTransferableImpl(new ChartInstrument[] { moveB }));
		assertSame(chart.trend(1), root.getPreferredTrendObject());
		assertSame(chart.trend(1), rsi.getParent());
		chart.waitFor(() -> rsi.isReady() && last(rsi) != onAlpha);
		ChartPaintObject fresh = indicator(chart, root, "Relative strength index");
		assertEquals(last(fresh), last(rsi), 1e-9);

		// a drag from an instrument's entry in the header carries the selected instruments, in both flavours
		AbstractChartComponentHeader header = root.getHeader();
		Point at = entry(header, chart.trend(0));
		chart.onEdt(() -> header.dispatchEvent(mouse(header, MouseEvent.MOUSE_PRESSED, at)));
		Transferable dragged = root.dragRecognized(gesture(header, at), false);
		assertArrayEquals(new ChartInstrument[] { chart.trend(0).getInstrument() },
				(ChartInstrument[]) dragged.getTransferData(ChartDragAndDropTransferable.CHART_INSTRUMENTS_FLAVOUR));
		assertTrue(((String) dragged.getTransferData(DataFlavor.stringFlavor)).contains("Name=\"MOVEA\""));
	}

	@Test
	public void instrumentDroppedAsXmlTextIsReadThroughTheHost() throws Exception {
		ChartFixture chart = open("TEXTA=" + ALPHA);
		ChartComponentImpl root = (ChartComponentImpl) chart.panel.getRootChartComponent();
		// another application offers the instrument as the XML text of a chart drag, of an instrument the host
		// does not have yet: the host reads it from the element
		CsvChartInstrument other = new CsvChartInstrument("TEXTB", BETA);
		String xml = (String) new ChartDragAndDropTransferableImpl(new ChartInstrument[] { other })
				.getTransferData(DataFlavor.stringFlavor);
		assertFalse(root.isDataFlavorsSupported(new DataFlavor[] { DataFlavor.imageFlavor }));
		drop(chart, root.getHeader(), new StringSelection(xml));

		ChartInstrument[] instruments = chart.panel.getChartInstruments();
		assertEquals(2, instruments.length);
		assertEquals("TEXTB", instruments[1].getInstrumentName(false));
		assertSame(chart.trend(1), root.getPreferredTrendObject());
		chart.waitReady();
		ChartTickCache bars = chart.cache(1);
		List<String> lines = Files.readAllLines(Path.of(BETA));
		assertEquals(Double.parseDouble(lines.get(lines.size() - 1).split(";")[4]), bars.get(bars.size() - 1).getClosePrice(), 1e-9);
	}

	private static ChartFixture open(String spec) throws Exception {
		ChartFixture chart = ChartFixture.year();
		chart.add(spec);
		chart.waitFor(() -> chart.panel.getRootChartComponent().isReady());
		chart.paint();
		return chart;
	}

	/** Adds the indicator from the indicators menu of the component, as its item does it, and returns it. */
	private static ChartPaintObject indicator(ChartFixture chart, ChartComponent component, String name) throws Exception {
		int before = chart.panel.getChartComponentsAmount();
		JMenuItem[] found = new JMenuItem[1];
		chart.onEdt(() -> {
			for (Component group : new IndicatorsMenu(component).getChartPopupMenu().getComponents()) {
				if (group instanceof JMenu) {
					for (Component item : ((JMenu) group).getMenuComponents()) {
						if (item instanceof JMenuItem && ((JMenuItem) item).getText().startsWith(name + " (")) {
							found[0] = (JMenuItem) item;
						}
					}
				}
			}
		});
		chart.onEdt(() -> found[0].doClick(0));
		assertEquals(before + 1, chart.panel.getChartComponentsAmount());
		ChartTrendObject indicator = chart.panel.getChartComponent(before).getPreferredTrendObject();
		chart.waitFor(indicator::isReady);
		chart.paint();
		return indicator;
	}

	/** The last value of the indicator's line. */
	private static double last(ChartPaintObject indicator) {
		ChartTrendObject line = (ChartTrendObject) ((ChartMultiPaintObject) indicator).getChildren().first();
		return line.getDataCache().getLastValue();
	}

	/** Selects the indicator by a press on its header entry and deletes it from the component's menu. */
	private static void delete(ChartFixture chart, ChartPaintObject indicator) throws Exception {
		ChartComponentImpl component = (ChartComponentImpl) indicator.getChartComponent();
		AbstractChartComponentHeader header = component.getHeader();
		Point at = entry(header, indicator);
		chart.onEdt(() -> {
			header.dispatchEvent(mouse(header, MouseEvent.MOUSE_PRESSED, at));
			for (MenuElement item : new ConfigurationMenu(component).getChartPopupMenu().getSubElements()) {
				if (((JMenuItem) item).getAction() instanceof DeleteAction) {
					((JMenuItem) item).doClick(0);
				}
			}
		});
		chart.paint();
	}

	/** The components share the height that the root had alone equally, one pixel apart. */
	private static void assertHeights(int height, ChartComponent... components) {
		for (ChartComponent component : components) {
			assertEquals((height - components.length + 1) / (double) components.length, ((Component) component).getHeight(), 1);
		}
	}

	/** A point on the header entry of the object. */
	private static Point entry(AbstractChartComponentHeader header, ChartPaintObject object) {
		int y = header.getHeight() / 2;
		for (int x = 0; x < header.getWidth(); x++) {
			if (header.getPaintObjectAt(x, y) == object) {
				return new Point(x, y);
			}
		}
		throw new AssertionError(object.getName(false) + " is not in the header");
	}

	private static MouseEvent mouse(Component c, int id, Point at) {
		return new MouseEvent(c, id, 0, InputEvent.BUTTON1_DOWN_MASK, at.x, at.y, 1, false, MouseEvent.BUTTON1);
	}

	/** Drops the data onto the component as the controller does: to a target that supports one of its flavours. */
	private static void drop(ChartFixture chart, Component target, Transferable data) throws Exception {
		AbstractChartComponent component = (AbstractChartComponent) SwingUtilities.getAncestorOfClass(AbstractChartComponent.class, target);
		DropTargetDropEvent event = dropEvent(target, data);
		assertTrue(component.isDataFlavorsSupported(event.getCurrentDataFlavors()));
		chart.onEdt(() -> component.drop(event));
		chart.paint();
	}

	// The platform's drag and drop objects cannot be built without a display: these are allocated without their
	// constructors, with only the parts that the gesture and drop events read.

	private static Object allocate(Class<?> type) throws Exception {
		Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		field.setAccessible(true);
		Object unsafe = field.get(null);
		return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
	}

	private static class TargetOf extends DropTarget {
		Component component;

		@Override
		public Component getComponent() {
			return component;
		}
	}

	private static DropTargetDropEvent dropEvent(Component target, Transferable data) throws Exception {
		TargetOf dropTarget = (TargetOf) allocate(TargetOf.class);
		dropTarget.component = target;
		DropTargetContext context = (DropTargetContext) allocate(DropTargetContext.class);
		Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		field.setAccessible(true);
		Object unsafe = field.get(null);
		long offset = (Long) unsafe.getClass().getMethod("objectFieldOffset", Field.class).invoke(unsafe,
				DropTargetContext.class.getDeclaredField("dropTarget"));
		unsafe.getClass().getMethod("putObject", Object.class, long.class, Object.class).invoke(unsafe, context, offset, dropTarget);
		return new DropTargetDropEvent(context, new Point(10, 10), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY_OR_MOVE) {
			/** The data as a drop within the program hands it over: of a serialized-object flavour, a copy. */
			@Override
			public Transferable getTransferable() {
				return new Transferable() {
					public DataFlavor[] getTransferDataFlavors() {
						return data.getTransferDataFlavors();
					}

					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return data.isDataFlavorSupported(flavor);
					}

					public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
						Object value = data.getTransferData(flavor);
						if (!flavor.isFlavorSerializedObjectType()) {
							return value;
						}
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						new ObjectOutputStream(bytes).writeObject(value);
						try {
							return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
						} catch (ClassNotFoundException e) {
							throw new IOException(e);
						}
					}
				};
			}

			@Override
			public DataFlavor[] getCurrentDataFlavors() {
				return data.getTransferDataFlavors();
			}
		};
	}

	private static DragGestureEvent gesture(Component source, Point origin) throws Exception {
		DragGestureRecognizer recognizer = new DragGestureRecognizer((DragSource) allocate(DragSource.class), source,
				DnDConstants.ACTION_COPY_OR_MOVE) {
			@Override
			protected void registerListeners() {
			}

			@Override
			protected void unregisterListeners() {
			}
		};
		return new DragGestureEvent(recognizer, DnDConstants.ACTION_COPY, origin, List.of(mouse(source, MouseEvent.MOUSE_PRESSED, origin)));
	}
}
