/*
 * A Swing panel that stacks chart components with the root component at index 0, and adds a scroll
 * bar with zoom buttons, a toolbar and tool objects created from configured descriptors. The time
 * axis is delegated to the scroll bar and its zebra, which also decide whether the chart is
 * intraday. Intraday and historic period and compression settings are kept as separate field sets,
 * and the one in use follows the current mode. Changes of instruments, tools or the root line
 * become status events, sent to a snapshot of the listeners and then followed by a root refresh. A
 * mode switch runs on a RangeSetter thread only after zoomSetTool.block() succeeds, and it ends
 * with unblock(); write and read save and restore the whole layout through DOM elements.
 */
package com.miratra.chart.gui;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartAutoScroller;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartInstrument;
import com.cortalconsors.service.gui.ichart.ChartObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartObjectsList;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartStatusChangeEvent;
import com.cortalconsors.service.gui.ichart.ChartStatusChangeListener;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.ChartToolObject;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.tools.PrintTool;
import com.miratra.chart.gui.components.tools.ZoomSetTool;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.DateTimeController;
import com.miratra.chart.gui.core.Debug;
import com.miratra.chart.gui.core.HorizontalAutoScroller;
import com.miratra.chart.gui.core.Scheme;
import com.miratra.chart.gui.core.SchemeChangeListener;
import com.miratra.chart.gui.core.controls.ChartToolbar;
import com.miratra.chart.gui.core.primitives.AbstractCLine;
import com.miratra.chart.gui.core.primitives.CTrendPoint;
import com.miratra.chart.gui.events.ChartStatusChangeEventImpl;
import com.miratra.chart.gui.menu.ChartComponentMenu;
import com.miratra.chart.gui.menu.CompressionSubMenu;
import com.miratra.chart.gui.menu.CourseScaleSubMenu;
import com.miratra.chart.gui.menu.PopupMenuActivator;
import com.miratra.chart.gui.menu.SchemeMenu;
import com.miratra.chart.gui.menu.TimePeriodSubMenu;
import com.miratra.data.links.BList;
import com.miratra.gui.utils.NLS;
import com.miratra.log.ILog;
import com.miratra.math.IMath;
import com.miratra.xml.DomHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChartPanel extends BaseChartPanel implements ChartTool, ChartObject, SchemeChangeListener {
	/**
	 * Shared by every instance; errors caught in this class are logged through it at level 1, so
	 * the panel keeps working after a failed step.
	 */
	private static Logger logger = Logger.getLogger(ChartPanel.class.getName());

	public static final String GROUP = "Internal";
	public static final String CHART_VERSION = "ChartVersion"; //$NON-NLS-1$

	static {
		try {
			// Runs once, when the class is loaded, so the user schemes are available before any
			// panel calls Scheme.getDefaultScheme; a failure here is only logged, so the class
			// still loads with whatever schemes were read.
			Scheme.readUserSchemes(ChartController.getInstance().getChartManager().getSchemesRoot());
			Scheme.setUserSchemesRoot(ChartController.getInstance().getChartManager().getUserSchemesRoot());
		} catch (Exception E) {
			logger.log(1, E);
		}
	}

	/**
	 * Used as the open end of the period passed to scrollBar.setPeriod, so the period is never
	 * closed on the right.
	 */
	private long maxDateTime = Long.MAX_VALUE;

	private int intradayTimePeriodType = ChartControllerManager.getIntradayDefaultTimePeriodType();
	private int intradayTimePeriodSize = ChartControllerManager.getIntradayDefaultTimePeriodSize();
	private int intradayTradingDays = ChartControllerManager.getIntradayDefaultTradingDays();
	private int historicTimePeriodType = ChartControllerManager.getHistoricDefaultTimePeriodType();
	private int historicTimePeriodSize = ChartControllerManager.getHistoricDefaultTimePeriodSize();
	private int historicTradingDays = ChartControllerManager.getHistoricDefaultTradingDays();

	private int intradayCompressionType = ChartControllerManager.getIntradayDefaultCompressionType();
	private int intradayCompressionSize = ChartControllerManager.getIntradayDefaultCompressionSize();
	private int historicCompressionType = ChartControllerManager.getHistoricDefaultCompressionType();
	private int historicCompressionSize = ChartControllerManager.getHistoricDefaultCompressionSize();

	/**
	 * Starting value only: RangeSetter.run replaces it with computePeriodStart for the target
	 * mode, and read passes the current value to scrollBar.setPeriod.
	 */
	private long periodStart = DateTimeController.trimAndRollback(DateTimeController.now(), intradayTimePeriodType, //
			intradayTimePeriodSize);
	private HorizontalAutoScroller autoScroller = new HorizontalAutoScroller(this);
	/**
	 * Long.MIN_VALUE marks "not set", so getReferenceDateTime falls back to the start of the
	 * visible range.
	 */
	private long referenceDateTime = Long.MIN_VALUE;

	/**
	 * Holds every loaded or added tool object; write, read, close and the id and class lookups all
	 * walk it in insertion order.
	 */
	private ToolRegistry toolRegistry = new ToolRegistry();

	/**
	 * ZoomSetTool instance
	 */
	private ZoomSetTool zoomSetTool;

	/**
	 * Actual scheme.
	 */
	private Scheme scheme = null;

	/**
	 * Long.MIN_VALUE until setInfoDateTime is called; the value is only stored and returned here.
	 */
	private long infoDateTime = Long.MIN_VALUE;

	/**
	 * List of ChartStatusChangeListener objects
	 */
	private LinkedList statusChangeListeners = null;

	private int infoMode = 2;

	/**
	 * The order of construction matters: scrollBar must exist before setCompression, because
	 * isIntraday reads scrollBar.zebra, and zoomSetTool must exist before the zoom actions run or
	 * tools are loaded.
	 */
	public ChartPanel() {
		this.setDoubleBuffered(true);
		this.addMouseListener(this);
		this.addMouseMotionListener(this);

		scrollBar = new PanelScrollBar();
		toolbar = new ChartToolbar(1);
		this.setCompression(intradayCompressionType, intradayCompressionSize);

		// The panel acts as its own layout manager, so it places the scroll bar, the zoom buttons,
		// the toolbar and the stacked chart components itself.
		this.setLayout(this);

		// The resize cursor stays only on the panel's own surface; the loop further down gives
		// every child added by then the default cursor, and addChartComponent does the same for
		// later components.
		this.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));

		this.add(scrollBar);
		this.add(scrollBar.zoomIn);
		this.add(scrollBar.zoomOut);
		this.add(scrollBar.zoomSet);
		this.add(toolbar);

		((Component) ((ChartComponent) new ChartComponentImpl(this) {
			@Override
			public boolean isRoot() {
				return true;
			}
		}).getVerticalScale()).addMouseListener(new PopupMenuActivator() {
			@Override
			protected JPopupMenu getPopupMenu(MouseEvent me) {
				return null;
			}

			@Override
			public void mouseReleased(MouseEvent me) {
				this.checkPopup(me);
			}
		});

		// Created before loadChartTools so that its block and unblock calls can gate any
		// RangeSetter started from here on.
		zoomSetTool = new ZoomSetTool(this, scrollBar.zoomSet);
		this.loadChartTools();

		// Zoom-in ladder, where each empty branch ends the chain: intraday charts just zoom the
		// scroll bar. A historic chart zooms only while an eighth of the visible steps (>> 3) is
		// still at least one child compression unit and scrollBar.zoomIn succeeds. Otherwise it
		// switches to intraday, provided block() grants the switch. When block() fails, another
		// range change is pending and the click does nothing.
		scrollBar.zoomIn.setAction(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				zoomSetTool.deactivate();
				if (isIntraday()) {
					scrollBar.zoomIn();
				} else if (scrollBar.getVisibleSteps() >> 3 >= //
						DateTimeController.getCompressionValue(
								scrollBar.zebra.getChildrenCompressionType(),
								scrollBar.zebra.getChildrenCompressionSize()) && //
						scrollBar.zoomIn()) {
				} else if (!zoomSetTool.block()) {
				} else {
					// Switches to intraday, from the current periodStart up to the zebra's end
					// plus its ahead period, using the stored intraday trading days.
					new RangeSetter(true, periodStart, //
							scrollBar.zebra.getEndDateTime() + scrollBar.zebra.getAheadPeriod(), //
							intradayTradingDays);
				}
			}
		});
		// Zoom-out ladder: a successful scrollBar.zoomOut ends it, a historic chart has nothing
		// further to zoom to, and a failed block() drops the click. Only an intraday chart at its
		// outermost zoom switches to historic.
		scrollBar.zoomOut.setAction(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				zoomSetTool.deactivate();
				if (scrollBar.zoomOut()) {
				} else if (!isIntraday()) {
				} else if (!zoomSetTool.block()) {
				} else {
					// Eight historic compression units (value << 3) before the rolled-back current
					// unit, so the first historic view shows a short recent stretch; with a unit
					// of one day, the start lies eight days before the rolled-back today.
					long start = DateTimeController.trimAndRollback(//
							DateTimeController.now(),//
							historicCompressionType, historicCompressionSize)//
							- (DateTimeController.getCompressionValue(//
									historicCompressionType, //
									historicCompressionSize) << 3);
					// One unit past the trimmed current time, so the unit that is still running is
					// fully visible on the right.
					long end = DateTimeController.trim(//
							DateTimeController.now(),//
							historicCompressionType, historicCompressionSize)//
							+ DateTimeController.getCompressionValue(//
									historicCompressionType, //
									historicCompressionSize);
					Debug.info(DateTimeController.getDateTimeString(start) + //
							" <-> " + DateTimeController.getDateTimeString(end));
					new RangeSetter(false, start, end, historicTradingDays);
				}
			}
		});
		// setToolTipText
		scrollBar.zoomIn.setToolTipText(NLS.getNLS("Zoom.In"));
		scrollBar.zoomOut.setToolTipText(NLS.getNLS("Zoom.Out"));
		scrollBar.zoomSet.setToolTipText(NLS.getNLS("Zoom.Set"));

		// The first period and visible range both start at the intraday periodStart and stay open
		// to the right until a RangeSetter or read replaces them.
		scrollBar.setPeriod(periodStart, maxDateTime, intradayTradingDays);
		scrollBar.setVisibleRange(periodStart, maxDateTime);

		scrollBar.zoomIn.setIcon(ChartIconFactory.getIcon("ZoomIn.png")); //$NON-NLS-1$
		scrollBar.zoomOut.setIcon(ChartIconFactory.getIcon("ZoomOut.png")); //$NON-NLS-1$
		scrollBar.zoomSet.setIcon(ChartIconFactory.getIcon("Zoom.png")); //$NON-NLS-1$

		for (int i = 0; i < this.getComponentCount(); i++) {
			this.getComponent(i).setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		// Listeners are told (event code 3) before setScheme triggers the first full update(true).
		this.fireStatusChangedEvent(new ChartStatusChangeEventImpl(3, this, null));
		this.setScheme(Scheme.getDefaultScheme());
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Does not call super, so nothing else is painted here; it only draws a one-pixel line in
		// the background colour just above each non-root component (i starts at 1), which
		// separates stacked components.
		for (int i = 1; i < chartComponentsSize; i++) {
			g.setColor(this.getBackground());
			Rectangle bounds = chartComponents[i].getBounds();
			ChartDrawTools.fillRect(g, bounds.x, bounds.y - 1, bounds.width, 1);
		}
	}

	@Override
	public int getInfoMode() {
		return infoMode;
	}

	public void print(String title) {
		// Uses the first registered tool that is a PrintTool or a subclass; if no such tool was
		// loaded, printing is silently skipped.
		PrintTool tool = toolRegistry.findTool(PrintTool.class);
		if (tool != null) {
			tool.print(title);
		}
	}

	public void setInfoMode(int infoMode) {
		this.infoMode = infoMode;
	}

	public void setScheme(ChartScheme scheme) {
		// Compared by identity, so setting the same scheme again causes no listener churn and no
		// update.
		if (scheme == this.scheme) {
			return;
		}

		if (this.scheme != null) {
			this.scheme.removeChangeListener(this);
		}

		// The cast requires a Scheme; passing null, as close does, detaches the panel and skips
		// the update.
		this.scheme = (Scheme) scheme;
		if (scheme != null) {
			this.scheme.addChangeListener(this);
			this.update(true);
		}
	}

	@Override
	public ChartScheme getScheme() {
		return scheme;
	}

	@Override
	public boolean scrollToRange(long startTime, long endTime) {
		// Visible range and requested range are compared as scroll-bar indices, not times, so
		// compression gaps between times do not distort the fit.
		long visibleRangeStartIndex = scrollBar.getVisibleRangeStartIndex();
		long visibleRangeEndIndex = scrollBar.getVisibleRangeEndIndex();

		long startIndex = convertDateTimeToIndex(startTime);
		long endIndex = convertDateTimeToIndex(endTime);
		if (ChartPanelScrollBar.Zebra.isBelongs(startIndex, visibleRangeStartIndex, visibleRangeEndIndex) //
				&& ChartPanelScrollBar.Zebra.isBelongs(endIndex, visibleRangeStartIndex, visibleRangeEndIndex)) {
			return true;
		}
		// A request wider than the view replaces the view exactly; the return value is true only
		// when the requested indices run past 0 or past getMaximumEx.
		if (endIndex - startIndex > visibleRangeEndIndex - visibleRangeStartIndex) {
			scrollBar.setVisibleRangeByIndex(startIndex, endIndex, true);
			return startIndex < 0 || endIndex > scrollBar.getMaximumEx();
		}
		// the requested range fits into the visible span: center it and keep it inside the bounds
		long gap = (visibleRangeEndIndex - visibleRangeStartIndex) - //
				(endIndex - startIndex);
		long deltaStart = startIndex - (gap >> 1);
		long deltaEnd = endIndex + (gap >> 1);
		// The right edge is clamped first and the left edge second, so when both overflow, index 0
		// wins.
		if (deltaEnd > scrollBar.getMaximumEx()) {
			deltaStart -= deltaEnd - scrollBar.getMaximumEx();
			deltaEnd = scrollBar.getMaximumEx();
		}
		if (deltaStart < 0) {
			deltaEnd -= deltaStart;
			deltaStart = 0;
		}
		scrollBar.setVisibleRangeByIndex(deltaStart, deltaEnd, true);
		return true;
	}

	private long computePeriodStart(boolean isIntraday) {
		int timePeriodSize = isIntraday ? this.getIntradayTimePeriodSize() : this.getHistoricTimePeriodSize();
		int timePeriodType = isIntraday ? this.getIntradayTimePeriodType() : this.getHistoricTimePeriodType();
		// Integer.MAX_VALUE as the size means "the largest period", replaced here by the
		// configured maximum type and size for the mode.
		if (timePeriodSize == Integer.MAX_VALUE) {
			timePeriodType = isIntraday ? ChartControllerManager.getIntradayTimePeriodMaximimType() //
					: ChartControllerManager.getHistoricTimePeriodMaximimType();
			timePeriodSize = isIntraday ? ChartControllerManager.getIntradayTimePeriodMaximimSize() //
					: ChartControllerManager.getHistoricTimePeriodMaximimSize();
		}
		if (isIntraday) {
			// With no adapted visible head, the intraday period is anchored on the last tick, so a
			// chart loaded after hours still starts on the last trading period; a last tick of 0
			// means no data yet, so the current time is used instead.
			if (scrollBar.getAdaptVisibleHead() == 0) {
				long lastTickDateTime = scrollBar.zebra.getLastTickDateTime();
				if (lastTickDateTime == 0) {
					lastTickDateTime = (DateTimeController.now());
				}
				// Clamped at 0 so that rolling back from an early anchor can never yield a
				// negative start.
				return Math.max(0, DateTimeController.trimAndRollback(//
						lastTickDateTime, timePeriodType, timePeriodSize));
			} else {
				return DateTimeController.trimAndRollback(//
						DateTimeController.now(), timePeriodType, //
						timePeriodSize);
			}
		} else {
			// Historic periods simply reach back from the current time by the period's compression
			// value, without trimming.
			return DateTimeController.now() - DateTimeController.getCompressionValue(//
					timePeriodType, timePeriodSize);
		}
	}

	public void setPeriod(boolean isIntraday, int newTimePeriodType, int newTimePeriodSize) {
		// If another range change still holds the block, the request is dropped and none of the
		// stored period fields change.
		if (!zoomSetTool.block()) {
			return;
		}
		// At least one trading day, even when getDays returns 0 for a short period.
		int tradingDays = Math.max(1, DateTimeController.getDays(//
				newTimePeriodType, newTimePeriodSize));
		if (isIntraday) {
			this.intradayTimePeriodType = newTimePeriodType;
			this.intradayTimePeriodSize = newTimePeriodSize;
			this.intradayTradingDays = tradingDays;
		} else {
			this.historicTimePeriodType = newTimePeriodType;
			this.historicTimePeriodSize = newTimePeriodSize;
			this.historicTradingDays = tradingDays;
		}
		// This value becomes the RangeSetter's visible start; RangeSetter.run recomputes
		// periodStart on its own from the fields set above.
		long range = computePeriodStart(isIntraday);
		new RangeSetter(isIntraday, range, maxDateTime, tradingDays);
	}

	public void setVisibleRange(long startTime, long endTime) {
		scrollBar.setVisibleRange(startTime, endTime);
	}

	public ChartInstrument[] getChartInstruments() {
		ArrayList instruments = new ArrayList();
		// Only Trend lines of the root component count, in list order; a Trend whose instrument
		// was cleared adds a null entry.
		ChartObjectsList chartObjects = this.getRootChartComponent().getChartLines();
		ChartPaintObject object = null;
		while ((object = chartObjects.next(object)) != null) {
			if (object instanceof Trend) {
				Trend trend = ((Trend) object);
				instruments.add(trend.getInstrument());
			}
		}

		ChartInstrument[] result = new ChartInstrument[instruments.size()];
		instruments.toArray(result);
		return result;
	}

	/**
	 * Removes all instruments without removing trend-objects.
	 */
	protected void removeAllInstruments() {
		ChartObjectsList chartObjects = this.getRootChartComponent().getChartLines();
		ChartPaintObject object = null;
		// Only the instrument references are cleared, so the lines, their colours and their
		// children survive; removeAllChartInstruments is the call that drops the lines themselves.
		while ((object = chartObjects.next(object)) != null) {
			if (object instanceof Trend) {
				Trend trend = ((Trend) object);
				trend.setInstrument(null);
			}
		}
	}

	@Override
	public void setCompactMode(boolean compact) {
		// Leaving compact mode re-announces the active instrument (event 15) before the base class
		// switches the layout, so listeners can restore their state; entering compact mode sends
		// no event.
		if (!compact) {
			ChartInstrument instrument = null;
			if (this.getRootChartComponent().getPreferredTrendObject() instanceof Trend) {
				Trend trend = ((Trend) this.getRootChartComponent().getPreferredTrendObject());
				instrument = trend.getInstrument();
			}
			this.fireStatusChangedEvent(new ChartStatusChangeEventImpl(15, this,
					instrument));
		}

		super.setCompactMode(compact);
	}

	public int getTrendPoints(Trend trend, long startTime, long endTime) {
		int counter = 0;
		// A null trend means the preferred trend of the root component; if the root has none, the
		// count is 0.
		if (trend == null) {
			trend = (Trend) this.getRootChartComponent().getPreferredTrendObject();
		}
		if (trend != null) {
			// Reversed bounds are swapped, so (t2, t1) counts the same points as (t1, t2).
			if (startTime > endTime) {
				long x = startTime;
				startTime = endTime;
				endTime = x;
			}

			ChartDataCache tickCache = trend.getDataCache();
			// Counts cache entries from the first index for startTime while their start time is at
			// most endTime; for example, entries at 10, 20, 30 and 40 with the range 15..35 give a
			// count of 2 if getFirstIndex(15) points at the entry at 20.
			int index = tickCache.getFirstIndex(startTime);
			while (index < tickCache.size() && tickCache.getStartDateTime(index) <= endTime) {
				index++;
				counter++;
			}
		}
		return counter;
	}

	public boolean hasChartInstrument(ChartInstrument instrument) {
		if (instrument != null) {
			ChartInstrument[] instruments = getChartInstruments();
			// Compares with equals against the instruments of the root's Trend lines; a null
			// argument always gives false.
			for (int i = instruments.length; --i >= 0;) {
				if (instrument.equals(instruments[i])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The exception tool is skipped, and so are tools without a group id and inactive ones; each
	 * remaining tool whose group id equals the exception's group id is deactivated, so at most the
	 * exception stays active in that group.
	 */
	public void deactivateChartToolObjectByGroupId(String groupId, ChartToolObject exception) {
		ChartToolObject tool = null;
		while ((tool = toolRegistry.nextToolObject(tool)) != null) {
			if (tool == exception) {
				continue;
			}
			if (tool.getGroupId() == null || !tool.isActive()) {
				continue;
			}

			if (tool.getGroupId().equals(exception.getGroupId())) {
				tool.deactivate();
			}

		}
	}

	private void loadChartTools() {
		ChartObjectDescriptor[] descriptors = ChartControllerManager.getTools();
		// Each tool class needs a public constructor that takes a ChartTool, and this panel is
		// passed to it.
		Class[] interfaces = new Class[] { ChartTool.class }; //
		Object[] args = new Object[] { this };
		for (int i = 0; i < descriptors.length; i++) {
			try {
				ChartToolObject charToolObject = (ChartToolObject) descriptors[i]//
						.getChartObjectClass().getConstructor(interfaces).newInstance(args);
				addChartToolObject(charToolObject);
			} catch (InvocationTargetException itE) {
				ILog.log(2, itE.getTargetException());
			} catch (Exception e) {
				ILog.log(2, e);
			}
		}
	}

	public void addChartToolObject(ChartToolObject toolObject) {
		toolRegistry.addToolObject(toolObject);
		// Registering the tool as a listener also sends an immediate event 15 with the active
		// instrument, to every listener.
		this.addStatusChangeListener(toolObject);
	}

	public void removeChartToolObject(ChartToolObject toolObject) {
		toolRegistry.removeToolObject(toolObject);
		this.removeStatusChangeListener(toolObject);
	}

	protected void setRootLine(ChartTrendObject newRoot) {
		// Event 15 carries the instrument of the new root's data cache, which must be a
		// ChartTickCache; a null root sends the event with no instrument, and any other non-Trend
		// root sends no event at all.
		if (newRoot instanceof Trend) {
			ChartDataCache dataCache = ((Trend) newRoot).getDataCache();
			ChartInstrument instrument = ((ChartTickCache) dataCache).getInstrument();
			this.fireStatusChangedEvent(new ChartStatusChangeEventImpl(//
					15, this, instrument));
		} else if (newRoot == null) {
			this.fireStatusChangedEvent(new ChartStatusChangeEventImpl(//
					15, this, null));
		}
		// Re-applies the current visible index range so the scroll bar recalculates it against the
		// new root line.
		scrollBar.setVisibleRangeByIndex(//
				scrollBar.getVisibleRangeStartIndex(), scrollBar.getVisibleRangeEndIndex(), true);
		// Sub-components (from index 1) get the new root as parent of their preferred trend and
		// are updated only when the parent really changes; a failure in one component is logged
		// and the loop moves on.
		for (int i = 1; i < this.getChartComponentsAmount(); i++) {
			ChartComponent chartComponent = this.getChartComponent(i);
			try {
				if (chartComponent.getPreferredTrendObject().getParent() != newRoot) {
					chartComponent.getPreferredTrendObject().setParent(newRoot);
					chartComponent.update(false);
				}
			} catch (Exception e) {
				logger.log(1, e);
			}
		}
		// correct and event 6 come last, so listeners see the recalculated scroll ranges.
		this.correct();
		this.fireStatusChangedEvent(new ChartStatusChangeEventImpl(6, this, null));
	}

	@Override
	public void correct() {
		// The step calculator must be corrected before the scroll ranges, which depend on it;
		// updateAll then repaints with both.
		scrollBar.zebra.correctStepCalculator();
		scrollBar.correctScrollRanges();
		this.updateAll();
	}

	@Override
	public Container getToolbar() {
		return toolbar;
	}

	public void fillMenu(ChartComponentMenu menu) {
		// The submenus appear in the order they are added here.
		menu.add(new TimePeriodSubMenu(this));
		menu.add(new CompressionSubMenu(this));
		menu.add(new CourseScaleSubMenu(this));
		menu.add(new SchemeMenu(this));
	}

	@Override
	public void setActiveChartInstrument(ChartInstrument instrument) {
		if (instrument != null) {
			// The instrument is added first if it is missing; if addChartInstrument refuses it at
			// the instrument limit, no trend is found and the preferred line stays unchanged.
			if (!hasChartInstrument(instrument)) {
				addChartInstrument(instrument);
			}
			Trend trend = this.getTrendByInstrument(instrument);
			if (trend != null) {
				this.getRootChartComponent().setPreferredLine(trend);
			}
		}
	}

	public void replaceActiveChartInstrument(ChartInstrument instrument) {
		if (instrument != null) {
			ChartTrendObject trend = this.getRootChartComponent().getPreferredTrendObject();
			if (trend instanceof Trend) {
				// A trend that is still loading holds an active request in the zebra; that request
				// is released here so the counter does not stay raised after the instrument is
				// swapped.
				if (!trend.isReady()) {
					scrollBar.zebra.reduceActiveRequests((ChartTickCache) trend.getDataCache());
				}
				ChartInstrument oldInstrument = ((Trend) trend).getInstrument();
				if (oldInstrument != null) {
					// Listeners see a removal (14) for the old instrument and an addition (13) for
					// the new one, as with separate remove and add calls, followed by event 15
					// from updateActiveInstrument.
					this.fireStatusChangedEvent(new ChartStatusChangeEventImpl(14, this, oldInstrument));
				}
				((Trend) trend).setInstrument(instrument);
				this.fireStatusChangedEvent(new ChartStatusChangeEventImpl(13, this, instrument));
				this.updateActiveInstrument();
				this.updateAll();
			} else {
				// Without a Trend as preferred line there is nothing to replace, so the instrument
				// is added as a new line.
				this.addChartInstrument(instrument);
			}
		}
	}

	public void updateActiveInstrument() {
		ChartComponent root = this.getRootChartComponent();
		if (root != null) {
			ChartTrendObject trend = root.getPreferredTrendObject();
			// Event 15 is sent only when the preferred line is a Trend; its instrument may be
			// null.
			if (trend instanceof Trend) {
				ChartInstrument newInstrument = ((Trend) trend).getInstrument();
				this.fireStatusChangedEvent(new ChartStatusChangeEventImpl(//
						15, this, newInstrument));
			}
		}
	}

	public void addDataCache(ChartTickCache cache) {
		if (cache != null) {
			// Listeners learn of the instrument (13) before the scroll bar starts using the cache.
			this.fireStatusChangedEvent(new ChartStatusChangeEventImpl(13, this, cache.getInstrument()));
			scrollBar.addDataCache(cache);
		}
	}

	public void removeDataCache(ChartTickCache cache) {
		if (cache != null) {
			this.fireStatusChangedEvent(new ChartStatusChangeEventImpl(14, this, //
					cache.getInstrument()));
			// The zebra is locked before the cache; any other code that takes both locks must use
			// the same order to avoid deadlock. Marking the cache ready after reducing the request
			// count stops the count from being reduced a second time for the same cache.
			synchronized (scrollBar.zebra) {
				synchronized (cache) {
					if (!cache.isReady()) {
						scrollBar.zebra.reduceActiveRequests(cache);
						cache.setReady(true);
					}
				}
			}
			scrollBar.removeDataCache(cache);
		}
	}

	public void addChartInstrument(ChartInstrument instrument) {
		try {
			if (instrument != null) {
				ChartInstrument[] instruments = this.getChartInstruments();
				// The limit counts the root's Trend lines; at the limit, the call returns without
				// a line or an event.
				if (instruments == null || instruments.length < ChartController.getInstance()//
						.getChartManager().getMaximalInstrumentsInChartTool()) {
					Trend trend = new Trend(//
							this.getRootChartComponent(), null, //
							instrument, this.getNextColor());
					// The scheme configures the new trend before it is added to its component, so
					// it is drawn with scheme settings from the start.
					scheme.assignConfiguration(trend);
					trend.getChartComponent().addTrendObject(trend);
					this.fireStatusChangedEvent(new ChartStatusChangeEventImpl(13, this, instrument));
				}
			}
		} catch (UnsupportedPaintObjectException E) {
			logger.log(1, E);
		}
	}

	@Override
	protected Color getNextColor() {
		try {
			ChartTrendObject chartLine = null;
			ChartObjectsList chartLines = getRootChartComponent().getChartLines();
			// Only Trend lines supply hues, so other lines do not influence the choice of the next
			// colour.
			ArrayList colorList = new ArrayList(chartLines.size());
			while ((chartLine = (ChartTrendObject) chartLines.next(chartLine)) != null) {
				if (chartLine instanceof Trend) {
					colorList.add(chartLine.getColor());
				}
			}

			if (colorList.size() > 0) {
				double[] hues = new double[colorList.size()];
				float[] RGB = new float[3];
				for (int i = 0; i < hues.length; i++) {
					Color c = (Color) colorList.get(i);
					Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), RGB);
					hues[i] = RGB[0];
				}
				IMath.quickSort(hues);
				// The hues are sorted in 0..1, and the starting candidate is the gap that wraps
				// from the highest hue round to the lowest, with its midpoint. Example: hues 0.1,
				// 0.3 and 0.6 give a wrap gap of 0.5 and a midpoint of 0.1 - 0.25 = -0.15, which
				// wraps to 0.85; the inner gaps 0.2 and 0.3 are smaller, so 0.85 is kept.
				double bestAngle = (hues[0] - hues[hues.length - 1]) + 1.0;
				double bestHue = hues[0] - bestAngle * 0.5;
				// A single hue gets the opposite hue, for example 0.2 gives -0.3, which wraps to
				// 0.7.
				if (hues.length == 1) {
					bestHue = hues[0] - 0.5;
				}
				if (bestHue < 0) {
					bestHue += 1.0;
				}

				// Only a strictly larger inner gap replaces the candidate, so for equal gaps the
				// wrap gap wins.
				for (int i = 1; i < hues.length; i++) {
					double tangle = (hues[i] - hues[i - 1]);
					if (tangle > bestAngle) {
						bestAngle = tangle;
						bestHue = hues[i - 1] + tangle * 0.5;
					}
				}
				float S = 1.0f;
				// The brightness varies with the millisecond part of the clock: millis % 1000 =
				// 200 gives 1 - 50/200 = 0.75, values up to 50 give 0, and 999 gives about 0.95.
				float B = 1.0f - 50.0f / Math.max(50L, System.currentTimeMillis() % 1000);
				int color = Color.HSBtoRGB((float) bestHue, S, B);
				int R = (color >> 16) & 0xff, G = (color >> 8) & 0xff, C = (color) & 0xff;
				// The R+G+B sum ranges from 0 to 765: above 400 the colour is darkened by 0.2333
				// (not below 0.2), and below 350 it is brightened by 0.2333 (not above 0.9).
				if (R + G + C > 400) {
					color = Color.HSBtoRGB((float) bestHue, 1.0f, Math.max(0.2f, B - 0.2333f));
				} else if (R + G + C < 350) {
					color = Color.HSBtoRGB((float) bestHue, 1.0f, Math.min(0.9f, B + 0.2333f));
				}
				return new Color(color);
			}
		} catch (Exception x) {
			ILog.log(32, x);
		}
		// Reached when there are no Trend lines or when any step threw; the base class then picks
		// the colour.
		return super.getNextColor();
	}

	public void removeChartInstrument(ChartInstrument instrument) {
		try {
			ChartTrendObject chartLine = null;
			ChartObjectsList chartLines = getRootChartComponent().getChartLines();
			while ((chartLine = (ChartTrendObject) chartLines.next(chartLine)) != null) {
				// Every line whose instrument equals the argument is removed, not only the first
				// one; lines without an instrument are skipped.
				if (chartLine.getInstrument() != null && chartLine.getInstrument().equals(instrument)) {
					getRootChartComponent().removeTrendObject(chartLine);
				}
			}
		} catch (Exception e) {
			logger.log(1, e);
		}
	}

	public ChartInstrument getActiveChartInstrument() {
		try {
			if (getRootChartComponent() == null) {
				return null;
			}
			// A preferred line that is not a Trend makes this cast throw; the exception is logged
			// and null is returned.
			Trend trend = (Trend) getRootChartComponent().getPreferredTrendObject();
			if (trend == null)
				return null;
			ChartInstrument ichart = trend.getInstrument();

			return ichart;
		} catch (Exception e) {
			logger.log(1, e);
		}
		return null;
	}

	protected Trend getTrendByInstrument(ChartInstrument instrument) {
		if (instrument != null) {
			ChartObjectsList trendObjects = this.getRootChartComponent().getChartLines();
			ChartPaintObject object = null;
			while ((object = trendObjects.next(object)) != null) {
				if (object instanceof Trend) {
					Trend trendObject = (Trend) object;
					// Returns the first Trend in list order whose instrument equals the argument.
					if (instrument.equals(trendObject.getInstrument())) {
						return trendObject;
					}
				}
			}
		}
		return null;
	}

	public ChartTrendObject getTrendLineByIndex(int i) {
		try {
			ChartTrendObject chartLine = null;
			ChartObjectsList chartLines = getRootChartComponent().getChartLines();
			while ((chartLine = (ChartTrendObject) chartLines.next(chartLine)) != null) {
				// The index is zero-based over all root lines, Trend or not: i = 2 counts down 2,
				// 1, 0 and returns the third line. A negative i returns the first line, and an
				// index past the end returns null.
				if (i-- <= 0) {
					return chartLine;
				}

			}
		} catch (Exception e) {
			logger.log(1, e);
		}
		return null;
	}

	public int getTrendLineIndex(ChartTrendObject chartTrendObject) {
		try {
			ChartTrendObject chartLine = null;
			ChartObjectsList chartLines = getRootChartComponent().getChartLines();
			int counter = 0;
			while ((chartLine = (ChartTrendObject) chartLines.next(chartLine)) != null) {
				// Compared by identity, counting every line before it; -1 means the line is not in
				// the root component.
				if (chartLine == chartTrendObject) {
					return counter;
				}

				counter++;
			}
		} catch (Exception e) {
			logger.log(1, e);
		}
		return -1;
	}

	@Override
	public void repaint() {
		// Headers are refreshed before the Swing repaint is queued, so the repaint shows current
		// header text.
		for (int i = 0; i < chartComponentsSize; i++) {
			chartComponents[i].updateHeader();
		}
		super.repaint();
	}

	public void removeAllChartInstruments() {
		ChartObjectsList chartLines = this.getRootChartComponent().getChartLines();
		// Unlike removeAllInstruments, this drops the lines themselves, and no status events are
		// sent; the zebra update then recalculates the time axis without them.
		chartLines.clear();
		scrollBar.zebra.update();
	}

	public ChartComponent getRootChartComponent() {
		// Index 0 always holds the root once a component exists; null only before the first
		// addChartComponent.
		return chartComponentsSize > 0 ? (ChartComponent) chartComponents[0] : null;
	}

	public ChartComponent getChartComponent(int componentId) {
		return componentId < chartComponentsSize ? (ChartComponent) chartComponents[componentId] : null;
	}

	public int getChartComponentsAmount() {
		return chartComponentsSize;
	}

	protected ChartComponent addChartComponent(ChartComponent component, double additionalRatio) {
		ChartComponentImpl chartComponent = (ChartComponentImpl) component;
		// Done under the panel lock, because the array, its count and the ratios change together.
		synchronized (this.getLock()) {
			this.setExclusiveChartComponent(null);
			double newRatio = 1.0;
			if (chartComponentsSize == 0) {
				newRatio = 1;
			} else {
				if (ChartControllerManager.isHideHorizontalScale()) {
					chartComponent.getHorisontalScale().setVisible(false);
				}

				// The new component takes additionalRatio/(n+1) of the height and the others are
				// scaled by the rest: with two components and a ratio of 1.0, the new one gets 1/3
				// and the existing ratios are multiplied by 2/3.
				newRatio = additionalRatio / (chartComponentsSize + 1);
				double compressionRatio = 1.0 - newRatio;
				for (int i = 0; i < chartComponentsSize; i++) {
					chartComponents[i].correctRatio(compressionRatio);
				}
			}
			chartComponent.setRatio(newRatio);
			// The array grows by exactly one slot, and only when it is full.
			if (chartComponents.length < chartComponentsSize + 1) {
				ChartComponentImpl[] chartComponentsNew = new ChartComponentImpl[chartComponentsSize + 1];
				System.arraycopy(chartComponents, 0, chartComponentsNew, 0, chartComponentsSize);
				chartComponents = chartComponentsNew;
			}
			chartComponents[chartComponentsSize++] = chartComponent;
			this.add(chartComponent);
			chartComponent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			// Layout runs before the component's first update, so it updates with its final size.
			this.doLayout();
			component.update(false);
		}
		return component;
	}

	public ChartComponent addChartComponent(ChartComponent component) {
		return addChartComponent(component, 1.0);
	}

	public void removeChartComponent(ChartComponent component) {
		synchronized (this.getLock()) {
			try {
				if (this.getExclusiveChartComponent() == component) {
					this.setExclusiveChartComponent(null);
				}
				ChartComponentImpl chartComponent = (ChartComponentImpl) component;
				// Only a component that can be shown in the current mode gave up height, so only
				// then are the rest scaled up: removing a component with ratio 0.25 multiplies the
				// others by 1/0.75 = 4/3. Removing the last component, at ratio 1, gives an
				// infinite factor, but then no component is left to scale.
				double correctionFactor = 1.0 / (1.0 - (chartComponent.canDisplayed(this.isIntraday()) ? chartComponent.getRatio() : 0));
				int index = getComponentIndex(component);
				if (index >= 0) {
					// Later entries move down one slot, so component indices stay contiguous and
					// the root stays at 0 unless it is the one removed.
					if (chartComponentsSize - index - 1 > 0)
						System.arraycopy(chartComponents, index + 1, chartComponents, index, chartComponentsSize - index - 1);
					chartComponentsSize--;
					for (int i = 0; i < chartComponentsSize; i++) {
						chartComponents[i].correctRatio(correctionFactor);
					}
					this.remove(chartComponent);
					chartComponent.removeAllPaintObjects();
				}
				// Layout runs even when the component was not found.
				this.doLayout();
			} catch (Exception e) {
				logger.log(1, e);
			}
		}
	}

	public int getComponentIndex(ChartComponent component) {
		int index = chartComponentsSize - 1;
		// Searches from the end by identity; -1 when absent.
		while (index > -1 && chartComponents[index] != component) {
			index--;
		}
		return index;
	}

	public void close() {
		synchronized (this.getLock()) {
			// Components are removed from the last to the first, so no array shifting is needed.
			// Tool close errors are ignored so every tool gets its close call, and setScheme(null)
			// detaches the scheme listener at the end.
			this.removeAllInstruments();
			while (chartComponentsSize > 0) {
				removeChartComponent(chartComponents[chartComponentsSize - 1]);
			}
			ChartToolObject toolObject = null;
			while ((toolObject = toolRegistry.nextToolObject(toolObject)) != null) {
				try {
					toolObject.close();
				} catch (Exception E) {
				}
			}
			this.setScheme(null);
		}
	}

	// mouse control
	public void hookMouse(MouseHook mouseHook) {
		// Hooks are inserted at the front, so the hook added last comes first in the list; it is
		// activated only after it is in the list.
		hookListeners.add(0, mouseHook);
		mouseHook.activateHook(this, null);
	}

	public void unhookMouse(MouseHook mouseHook) {
		// Deactivated before removal, the reverse of hookMouse.
		mouseHook.deactivateHook(this, null);
		hookListeners.remove(mouseHook);
	}

	@Override
	public long getVisibleRangeStartDateTime() {
		return scrollBar.getVisibleRangeStartDateTime();
	}

	public long getVisibleRangeEndDateTime() {
		return scrollBar.getVisibleRangeEndDateTime();
	}

	public long getStartDateTime() {
		return this.scrollBar.zebra.getStartDateTime();
	}

	public long getEndDateTime() {
		return this.scrollBar.zebra.getEndDateTime();
	}

	public long getExistingEndDateTime() {
		return this.scrollBar.zebra.getLastTickEndDateTime();
	}

	public long getEndDateTimeWithAhead() {
		return scrollBar.zebra.getEndDateTimeWithAhead();
	}

	public boolean isDayPeriod() {
		// Historic charts always count as day periods; intraday ones do so only for period types
		// of 5 and above.
		return !isIntraday() || intradayTimePeriodType >= 5;
	}

	public void setCompression(int timeCompressionType, int compressionSize) {
		// Only the field set for the current mode is changed; the other mode keeps its compression
		// for its next switch.
		if (this.isIntraday()) {
			this.intradayCompressionType = timeCompressionType;
			this.intradayCompressionSize = compressionSize;
		} else {
			this.historicCompressionType = timeCompressionType;
			this.historicCompressionSize = compressionSize;
		}
		scrollBar.setCompression(timeCompressionType, compressionSize);
		this.updateAll();
	}

	@Override
	public int getCompressionType() {
		return scrollBar.zebra.getChildrenCompressionType();
	}

	@Override
	public int getCompressionSize() {
		return scrollBar.zebra.getChildrenCompressionSize();
	}

	@Override
	public long getInfoDateTime() {
		return this.infoDateTime;
	}

	public void setInfoDateTime(long infoDateTime) {
		this.infoDateTime = infoDateTime;
		// Only flags every component for correction; the recalculation happens on their next
		// update or paint.
		for (int i = 0; i < chartComponentsSize; i++) {
			chartComponents[i].setNeedCorrection(true);
		}
	}

	/**
	 * Returns the x coordinate for a data item
	 *
	 * @param d
	 *            The data item in question
	 *
	 * @return The x coordinate
	 */
	public double convertDateTimeToScreen(long d) {
		return scrollBar.convertDateTimeToScreen(d);
	}

	/**
	 * Returns the data item for a x coordinate
	 *
	 * @param x
	 *            The x coordinate
	 *
	 * @return The data item (DateTime of type long)
	 */
	public long convertScreenToDateTime(double x) {
		return scrollBar.convertScreenToDateTime(x);
	}

	public long convertIndexToDateTime(long i) {
		return scrollBar.convertIndexToDateTime(i);
	}

	public long convertDateTimeToIndex(long dateTime) {
		return scrollBar.convertDateTimeToIndex(dateTime);
	}

	public double convertIndexToScreen(long i) {
		return scrollBar.convertIndexToScreen(i);
	}

	public long convertScreenToIndex(double x) {
		return scrollBar.convertScreenToIndex(x);
	}

	protected boolean paintBackground(ChartComponent chartComponent, Graphics2D g2D, int w, int h) {
		// Only the height and the scheme are passed on; the chart component and the width are not
		// used here.
		return scrollBar.paintBackground(g2D, this.getScheme(), h);
	}

	public CTrendPoint[] findElipseAndPolylineIntersection(ChartPoint cp1, ChartPoint cp2, ChartPoint[] chartPoints, ChartComponent chartComponent,
			ChartPaintObject paintObject) {
		return scrollBar.zebra.findElipseAndPolylineIntersection(cp1, cp2, chartPoints, chartComponent, paintObject);
	}

	public CTrendPoint[] findIntersection(ChartPoint[] chartPoints1, ChartPoint[] chartPoints2, ChartComponent chartComponent, ChartPaintObject paintObject) {
		return scrollBar.zebra.findIntersection(chartPoints1, chartPoints2, chartComponent, paintObject);
	}

	public CTrendPoint[] findIntersection(AbstractCLine line, ChartPoint[] chartPoints, ChartComponent chartComponent, ChartPaintObject paintObject) {
		return scrollBar.zebra.findIntersection(line, chartPoints, chartComponent, paintObject);
	}

	public CTrendPoint[] findIntersection(double coeff, ChartPoint[] chartPoints, ChartComponent chartComponent, ChartPaintObject paintObject) {
		return scrollBar.zebra.findIntersection(coeff, chartPoints, chartComponent, paintObject);
	}

	public ChartObjectsList getIndicators() {
		return indicators;
	}

	public ChartToolObject getChartToolObject(String objectId) {
		ChartToolObject toolObject = null;
		while ((toolObject = toolRegistry.nextToolObject(toolObject)) != null) {
			// Tools are matched through the id that ChartControllerManager assigns to each object,
			// the same id read uses to route saved tool settings.
			String toolID = ChartControllerManager.getObjectId(toolObject);
			if (toolID != null && toolID.equals(objectId)) {
				return toolObject;
			}
		}
		return null;
	}

	public boolean isTemplateSupported(boolean intraday) {
		return true;
	}

	@Override
	public Element write(Element root, int mode) {
		DomHelper.setAttribute(root, CHART_VERSION, "6.0.1");
		// Scale type 2 is written as Hybrid, 1 as Percentage and anything else as Absolute; read
		// maps these names back.
		String scaleFormat = "Absolute";
		if (this.getRootChartComponent().getScaleType() == 2)
			scaleFormat = "Hybrid";
		else if (this.getRootChartComponent().getScaleType() == 1) {
			scaleFormat = "Percentage";
		}
		DomHelper.setAttribute(root, "Format", scaleFormat);
		boolean linearScale = !this.getRootChartComponent().isLogarithmic();
		DomHelper.setAttribute(root, "Scale", linearScale ? "Linear" : "Logarithmic");

		// Mode 0 also saves the scheme name. Mode 1 saves only the compression of the current mode
		// and leaves out periods, offsets, Delta, Head and components that cannot be shown in that
		// mode; every other mode writes all of these.
		if (mode == 0) {
			DomHelper.setAttribute(root, "Scheme", scheme.getName());
		}
		if (mode != 1 || this.isIntraday()) {
			DomHelper.setAttribute(root, "CType.Intraday", intradayCompressionType);
			DomHelper.setAttribute(root, "CSize.Intraday", intradayCompressionSize);
		}
		if (mode != 1 || !this.isIntraday()) {
			DomHelper.setAttribute(root, "CType.Historic", historicCompressionType);
			DomHelper.setAttribute(root, "CSize.Historic", historicCompressionSize);
		}
		if (mode != 1) {
			DomHelper.setAttribute(root, "TPType.Intraday", intradayTimePeriodType);
			DomHelper.setAttribute(root, "TPSize.Intraday", intradayTimePeriodSize);
			DomHelper.setAttribute(root, "Offset.Intraday", intradayTradingDays);
			DomHelper.setAttribute(root, "TPType.Historic", historicTimePeriodType);
			DomHelper.setAttribute(root, "TPSize.Historic", historicTimePeriodSize);
			DomHelper.setAttribute(root, "Offset.Historic", historicTradingDays);
			// Delta is the width of the visible range, and Head is how far the visible end lies
			// past the zebra's end, floored at 0. Example: visible range 1000..1600 with a zebra
			// end of 1500 gives Delta 600 and Head 100; read rebuilds the range from these two
			// values.
			DomHelper.setAttribute(//
					root, "Delta", scrollBar.getVisibleRangeEndDateTime() - scrollBar.getVisibleRangeStartDateTime());
			DomHelper.setAttribute(root, "Head", Math.max(0L, scrollBar.getVisibleRangeEndDateTime() - scrollBar.zebra.getEndDateTime()));
		}
		DomHelper.setAttribute(root, "Intraday", isIntraday());
		Document document = root.getOwnerDocument();
		for (int i = 0; i < chartComponentsSize; i++) {
			if (mode != 1 || chartComponents[i].canDisplayed(this.isIntraday())) {
				Element chartComponent = document.createElement("ChartComponent");
				root.appendChild(chartComponent);
				chartComponents[i].write(chartComponent, mode);
				// The ratio is written after the component's own attributes, and read uses it to
				// restore component heights.
				DomHelper.setAttribute(chartComponent, "Percentage", chartComponents[i].getRatio());
			}
		}

		ChartToolObject toolObject = null;
		// The Tools element is written even when no tool is registered; each tool writes its own
		// content under it.
		Element tools = document.createElement("Tools");
		root.appendChild(tools);
		while ((toolObject = toolRegistry.nextToolObject(toolObject)) != null) {
			toolObject.write(tools, mode);
		}
		return root;
	}

	@Override
	public void read(Element root, int mode) {
		if (mode == 0) {
			// The scheme is restored only in mode 0, which matches write saving its name only in
			// that mode.
			setScheme(Scheme.getSchemeByName(DomHelper.getAttribute(root, "Scheme")));
		}
		String scaleFormat = DomHelper.getAttribute(root, "Format", "Absolute");
		int scaleType = 0;
		if ("Percentage".equals(scaleFormat))
			scaleType = 1;
		else if ("Hybrid".equals(scaleFormat)) {
			scaleType = 2;
		}
		ChartComponentImpl rootChartComponent = (ChartComponentImpl) this.getRootChartComponent();
		rootChartComponent.setScaleType(scaleType);
		rootChartComponent.setLogarithmic(DomHelper.getAttribute(root, "Scale", "Linear").equals("Logarithmic"));

		// The saved mode, which may differ from the panel's current mode; whether the two match
		// decides further down if the range is applied at once or through a RangeSetter.
		boolean isIntraday = DomHelper.getAttribute(root, "Intraday", true);

		// compression
		intradayCompressionType = DomHelper.getAttribute(root, "CType.Intraday", intradayCompressionType);
		intradayCompressionSize = DomHelper.getAttribute(root, "CSize.Intraday", intradayCompressionSize);

		historicCompressionType = DomHelper.getAttribute(root, "CType.Historic", historicCompressionType);
		historicCompressionSize = DomHelper.getAttribute(root, "CSize.Historic", historicCompressionSize);

		if (mode == 0) {
			intradayTimePeriodType = DomHelper.getAttribute(root, "TPType.Intraday", intradayTimePeriodType);

			intradayTimePeriodSize = DomHelper.getAttribute(root, "TPSize.Intraday", intradayTimePeriodSize);
			// Saved offsets are capped at the number of days in the configured maximum period, so
			// an old file cannot ask for more trading days than allowed.
			intradayTradingDays = Math.min(DateTimeController.getDays(//
					ChartControllerManager.getIntradayTimePeriodMaximimType(),//
					ChartControllerManager.getIntradayTimePeriodMaximimSize()),
					DomHelper.getAttribute(root, "Offset.Intraday", intradayTradingDays));

			historicTimePeriodType = DomHelper.getAttribute(root, "TPType.Historic", historicTimePeriodType);
			historicTimePeriodSize = DomHelper.getAttribute(root, "TPSize.Historic", historicTimePeriodSize);

			historicTradingDays = Math.min(DateTimeController.getDays(//
					ChartControllerManager.getHistoricTimePeriodMaximimType(),//
					ChartControllerManager.getHistoricTimePeriodMaximimSize()),
					DomHelper.getAttribute(root, "Offset.Historic", historicTradingDays));
			// A saved period longer than the configured maximum, compared by compression value, is
			// replaced by the maximum type and size.
			if (DateTimeController.getCompressionValue(//
					this.getIntradayTimePeriodType(), this.getIntradayTimePeriodSize())//
					> DateTimeController.getCompressionValue(//
							ChartControllerManager.getIntradayTimePeriodMaximimType(),//
							ChartControllerManager.getIntradayTimePeriodMaximimSize())) {
				intradayTimePeriodType = ChartControllerManager.getIntradayTimePeriodMaximimType();
				intradayTimePeriodSize = ChartControllerManager.getIntradayTimePeriodMaximimSize();
			}
			if (DateTimeController.getCompressionValue(//
					this.getHistoricTimePeriodType(), this.getHistoricTimePeriodSize())//
					> DateTimeController.getCompressionValue(//
							ChartControllerManager.getHistoricTimePeriodMaximimType(),//
							ChartControllerManager.getHistoricTimePeriodMaximimSize())) {
				historicTimePeriodType = ChartControllerManager.getHistoricTimePeriodMaximimType();
				historicTimePeriodSize = ChartControllerManager.getHistoricTimePeriodMaximimSize();
			}
		}

		// The root at index 0 is never removed. Outside mode 1 every sub-component is removed; in
		// mode 1 only those that can be shown in the saved mode, so components for the other mode
		// survive.
		for (int i = chartComponentsSize - 1; i > 0; i--) {
			if (chartComponents[i].canDisplayed(isIntraday) || mode != 1) {
				removeChartComponent(chartComponents[i]);
			}
		}

		ChartTrendObject rootLine = this.getRootChartComponent().getPreferredTrendObject();
		if (rootLine != null) {
			rootLine.removeTemplateChildren(isIntraday);
		}

		int tmpCompressionType = isIntraday ? intradayCompressionType : historicCompressionType;
		int tmpCompressionSize = isIntraday ? intradayCompressionSize : historicCompressionSize;
		int tP = isIntraday ? intradayTradingDays : historicTradingDays;
		tP = Math.max(1, tP);
		try {
			// The visible end is the trimmed current time plus the saved Head; a missing Head
			// counts as 1000000, and negative values become 0. The first compression unit, or
			// getCompressionValue(4, 2) when that unit is 1, is added only when unit and head are
			// both zero.
			long ts = DateTimeController.trim(DateTimeController.now(), tmpCompressionType, tmpCompressionSize);
			long roughHeadSize = DateTimeController.getCompressionValue(tmpCompressionType, tmpCompressionSize);
			if (roughHeadSize == 1)
				roughHeadSize = DateTimeController.getCompressionValue(4, 2);
			long head = Math.max(0, DomHelper.getAttribute(root, "Head", 1000000L));
			ts += (roughHeadSize + head == 0 ? roughHeadSize : head);
			// The start is the end minus the saved Delta; without Delta, it defaults to
			// computePeriodStart for the saved mode.
			long start = ts - //
					DomHelper.getAttribute(//
							root, "Delta", (ts - computePeriodStart(isIntraday)));
			// A mode 1 read in the mode the panel already shows keeps the current visible range
			// instead.
			if (mode == 1 && isIntraday == this.isIntraday()) {
				ts = this.getVisibleRangeEndDateTime();
				start = this.getVisibleRangeStartDateTime();
			}
			Debug.info("Display: " + DateTimeController.getDateTimeString(start) + " <-> "
					+ DateTimeController.getDateTimeString(ts));
			// In the same mode the range is applied at once, on this thread; a mode switch needs a
			// RangeSetter, and it is skipped silently when another range change holds the block.
			if (isIntraday == this.isIntraday()) {
				scrollBar.setCompression(tmpCompressionType, tmpCompressionSize);
				scrollBar.setPeriod(periodStart, maxDateTime, tP);
				scrollBar.setVisibleRange(start, ts);
				if (isIntraday)
					scrollBar.setAdaptVisibleHead(head);
			} else if (!zoomSetTool.block()) {
			} else {
				new RangeSetter(isIntraday, start, ts, tP);
			}
		} catch (Exception ex) {
			logger.log(1, ex);
		}
		if (mode == 1) {
			// getElementsByTagName matches descendants at any depth, in document order. The first
			// element is read into the existing root, and each further one into a new component;
			// in mode 1 a new component starts with twice its saved Percentage as its added ratio
			// (0.5 by default, which gives 1.0).
			NodeList nodes = root.getElementsByTagName("ChartComponent");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				ChartComponent component = null;
				if (i == 0) {
					component = chartComponents[0];
				} else {
					component = new ChartComponentImpl(this, //
							DomHelper.getAttribute(e, "Percentage", 0.5) * 2.0);
				}
				try {
					component.read(e, mode);
				} catch (RuntimeException eRT) {
					logger.log(1, eRT);
				}
			}
			// Ratios are set in a second pass because every new component rescales the earlier
			// ones; the i-th element sets chartComponents[i], a missing Percentage means 0.2, and
			// an index past the current count throws and is logged.
			for (int i = 0; i < nodes.getLength(); i++) {
				try {
					Element e = (Element) nodes.item(i);
					chartComponents[i].setRatio(
							DomHelper.getAttribute(e, "Percentage", 0.2));
				} catch (Exception ee) {
					logger.log(1, ee);
				}
			}
		} else {
			NodeList nodes = root.getElementsByTagName("ChartComponent");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				ChartComponent component = null;
				if (i == 0) {
					component = chartComponents[0];
				} else {
					component = new ChartComponentImpl(this);
				}
				try {
					component.read(e, mode);
				} catch (RuntimeException eRT) {
					logger.log(1, eRT);
				}
			}
			for (int i = 0; i < nodes.getLength(); i++) {
				try {
					Element e = (Element) nodes.item(i);
					chartComponents[i].setRatio(
							DomHelper.getAttribute(e, "Percentage", 0.2));
				} catch (Exception ee) {
					logger.log(1, ee);
				}
			}
		}

		try {
			// Only the first Tools element counts; each ChartObject child with a non-empty
			// ObjectId goes to the first tool whose manager id matches, and ids with no matching
			// tool are ignored.
			NodeList tools = root.getElementsByTagName("Tools");
			if (tools.getLength() > 0) {
				Element toolList = (Element) tools.item(0);
				for (Node n = toolList.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (!(n instanceof Element))
						continue;
					if (!n.getNodeName().equals("ChartObject"))
						continue;

					Element xmlToolsObject = (Element) n;

					String objectId = xmlToolsObject.getAttribute("ObjectId");
					if (objectId.length() == 0)
						continue;

					ChartToolObject toolObject = null;
					while ((toolObject = toolRegistry.nextToolObject(toolObject)) != null) {
						String toolID = ChartControllerManager.getObjectId(toolObject);

						if (toolID == null || !toolID.equals(objectId))
							continue;
						toolObject.read(xmlToolsObject, mode);
						break;
					}
				}
			}
		} catch (Exception E) {
			logger.log(1, E);
		}

		// Re-parents the sub-components to the restored root line and sends the root and
		// recalculation events before the final event 3 and the layout pass.
		this.setRootLine(this.chartComponents[0].getPreferredTrendObject());

		this.fireStatusChangedEvent(new ChartStatusChangeEventImpl(3, this, null));

		this.updateAll();
		this.doLayout();
	}

	protected void paintHorizontalScale(ChartComponent chartComponent, //
			AbstractScale horizontalScale, Graphics2D g2D, int w, int h) {
		// The scroll bar paints first, then the component, then each indicator bound to this
		// component or to no component, so indicators appear on top.
		scrollBar.paintHorizontalScale(g2D, chartComponent, horizontalScale, this.getScheme(), h);
		final long start = this.getVisibleRangeStartDateTime();
		final long end = this.getVisibleRangeEndDateTime();
		((ChartComponentImpl) chartComponent).paintHorizontalScale(horizontalScale, g2D, scheme, start, end, w, h);
		ChartPaintObject object = null;
		while ((object = indicators.next(object)) != null) {
			if (object.getChartComponent() != null && object.getChartComponent() != chartComponent) {
				continue;
			}
			object.paintHorizontalScale(chartComponent, horizontalScale, g2D, scheme, start, end, w, h);
		}
	}

	public void fireStatusChangedEvent(ChartStatusChangeEvent chartStatusChangeEvent) {
		try {
			ChartStatusChangeListener[] statusChangeListenersArray = null;
			// The listener list is copied under the lock and called outside it, so listeners may
			// add or remove listeners during dispatch; a listener that throws is logged and the
			// rest are still called.
			synchronized (this) {
				if (statusChangeListeners != null && !statusChangeListeners.isEmpty()) {
					statusChangeListenersArray = new ChartStatusChangeListener[statusChangeListeners.size()];
					statusChangeListeners.toArray(statusChangeListenersArray);
				}
			}
			if (statusChangeListenersArray != null) {
				for (int i = 0; i < statusChangeListenersArray.length; i++) {
					ChartStatusChangeListener chartStatusChangeListener = statusChangeListenersArray[i];
					try {
						chartStatusChangeListener.chartStatusChanged(chartStatusChangeEvent);
					} catch (Exception e) {
						logger.log(1, e);
					}
				}
			}
			// refresh the root component after notifying the listeners
			if (this.getRootChartComponent() != null) {
				this.getRootChartComponent().update(false);
				this.repaint();
			}
		} catch (Exception Ex) {
			logger.log(1, Ex);
		}
	}

	protected void paintVerticalScale(ChartComponentImpl chartComponent, ChartScaleConvertor verticalScale, //
			Graphics2D g2D, int w, int h) {
		ChartPaintObject object = null;
		while ((object = indicators.next(object)) != null) {
			// Indicators with no component are drawn on every vertical scale, and the others only
			// on their own component's scale.
			if (object.getChartComponent() != null && object.getChartComponent() != chartComponent) {
				continue;
			}
			object.paintVertcalScale(chartComponent, verticalScale, g2D, this.getScheme(), //
					w, h);
		}
	}

	@Override
	public long getReferenceDateTime() {
		// Until a reference time is set, it follows the start of the visible range as that range
		// changes.
		return referenceDateTime == Long.MIN_VALUE ? this.getVisibleRangeStartDateTime() //
				: referenceDateTime;
	}

	public void setReferenceDateTime(long referenceDateTime) {
		this.referenceDateTime = referenceDateTime;
	}

	@Override
	public ChartAutoScroller getAutoScroller() {
		return autoScroller;
	}

	public int getHistoricTimePeriodSize() {
		return historicTimePeriodSize;
	}

	public int getHistoricTimePeriodType() {
		return historicTimePeriodType;
	}

	public int getIntradayTimePeriodSize() {
		return intradayTimePeriodSize;
	}

	public int getIntradayTimePeriodType() {
		return intradayTimePeriodType;
	}

	@Override
	public boolean isIntraday() {
		// The zebra alone decides the mode; the intraday and historic fields here only store
		// settings for each mode.
		return scrollBar.zebra.isIntraday();
	}

	public int getTimePeriodType() {
		return isIntraday() ? getIntradayTimePeriodType() : getHistoricTimePeriodType();
	}

	public int getTimePeriodSize() {
		return isIntraday() ? getIntradayTimePeriodSize() : getHistoricTimePeriodSize();
	}

	@Override
	public void schemeChanged(ChartScheme chartScheme) {
		this.update(true);
	}

	@Override
	public void addStatusChangeListener(ChartStatusChangeListener chartStatusChangeListener) {
		ChartStatusChangeEventImpl chartStatusChangeEvent = null;
		synchronized (this) {
			// Null and duplicate listeners are ignored. A newly added listener causes event 15
			// with the active instrument, built under the lock but sent after it is released, and
			// every listener receives it, not only the new one.
			if (chartStatusChangeListener != null) {
				if (statusChangeListeners == null) {
					statusChangeListeners = new LinkedList();
				}
				if (!statusChangeListeners.contains(chartStatusChangeListener)) {
					statusChangeListeners.add(chartStatusChangeListener);
					ChartInstrument instrument = null;
					if (this.getRootChartComponent().getPreferredTrendObject() instanceof Trend) {
						Trend trend = ((Trend) this.getRootChartComponent().getPreferredTrendObject());
						instrument = trend.getInstrument();
					}
					chartStatusChangeEvent = new ChartStatusChangeEventImpl(//
							15, this, instrument);

				}
			}
		}
		if (chartStatusChangeEvent != null) {
			fireStatusChangedEvent(chartStatusChangeEvent);
		}
	}

	@Override
	public synchronized void removeStatusChangeListener(ChartStatusChangeListener chartStatusChangeListener) {
		if (statusChangeListeners != null) {
			statusChangeListeners.remove(chartStatusChangeListener);
			// The list is dropped once empty, so fireStatusChangedEvent skips the copy until a
			// listener is added again.
			if (statusChangeListeners.isEmpty()) {
				statusChangeListeners = null;
			}
		}
	}

	public boolean isBlocked() {
		return scrollBar.isBlocked();
	}

	public void fireDataLoadActivity(ChartInstrument instrument, boolean activate) {
		// Loading start and stop reach listeners as event codes 1 and 2, with the instrument
		// concerned.
		fireStatusChangedEvent(new ChartStatusChangeEventImpl(activate ? 1 : 2, this,
				instrument));
	}

	private static class ToolRegistry extends BList {
		public synchronized void removeToolObject(ChartToolObject chartToolObject) {
			super.remove(chartToolObject);
		}

		/**
		 * Not synchronized, unlike add and remove; iteration passes the previous element and
		 * begins with null.
		 */
		public ChartToolObject nextToolObject(ChartToolObject chartToolObject) {
			return (ChartToolObject) super.next(chartToolObject);
		}

		protected synchronized void addToolObject(ChartToolObject chartToolObject) {
			super.add(chartToolObject);
		}

		protected <T> T findTool(Class<T> clazz) {
			ChartToolObject tool = null;
			while ((tool = nextToolObject(tool)) != null) {
				// Returns the first registered tool whose class is clazz or a subtype; the
				// unchecked cast is backed by that isAssignableFrom check.
				if (clazz.isAssignableFrom(tool.getClass())) {
					return (T) tool;
				}
			}
			return null;
		}
	}

	/**
	 * Each instance starts its own thread from the constructor, so creating it starts the range
	 * change. Callers must first obtain zoomSetTool.block(), because run always releases it with
	 * unblock.
	 */
	private class RangeSetter extends Thread {
		boolean aIsIntraday;
		long rangeStart;
		long rangeEnd;
		int tP;

		private RangeSetter(boolean isIntraday, long range, long end, int tP) {
			super("Chart:RangeSetter"); //$NON-NLS-1$
			this.aIsIntraday = isIntraday;
			this.rangeStart = range;
			this.rangeEnd = end;
			this.tP = tP;
			start();
		}

		@Override
		public void run() {
			try {
				ChartPanel.this.update(false);
				// periodStart is recomputed for the target mode before the range and the period
				// are applied, so both use the new mode's anchor.
				periodStart = computePeriodStart(aIsIntraday);
				if (scrollBar.getAdaptVisibleHead() == 0) {
					scrollBar.setVisibleRange(rangeStart, rangeEnd);
				} else {
					// With an adapted visible head, an intraday range starts at 0 instead of the
					// requested start.
					scrollBar.setVisibleRange(aIsIntraday ? 0 : rangeStart, rangeEnd);
				}
				scrollBar.setPeriod(periodStart, maxDateTime, tP);
				scrollBar.setEnabled(false);

				// The target mode's compression is applied last, after the range and the period.
				if (aIsIntraday)
					ChartPanel.this.scrollBar.setCompression(intradayCompressionType, intradayCompressionSize);
				else
					ChartPanel.this.scrollBar.setCompression(historicCompressionType, historicCompressionSize);
			} finally {
				// Runs even when a step throws, so the block is always released and the panel
				// repainted.
				zoomSetTool.unblock();
				ChartPanel.this.updateAll();
			}
		}
	}

	private class PanelScrollBar extends ChartPanelScrollBar {
		@Override
		protected double getPaintAreaWidth() {
			// The scroll bar converts times and indices against the panel's current paint area
			// width.
			return ChartPanel.this.paintAreaWidth;
		}

		@Override
		protected ChartTrendObject getRootLine() {
			try {
				// Any failure, such as a missing root component, yields null, so the scroll bar
				// can ask before the root exists.
				return ChartPanel.this.getRootChartComponent().getPreferredTrendObject();
			} catch (Exception E) {
				return null;
			}
		}

		@Override
		protected ChartPanel getChartPanel() {
			return ChartPanel.this;
		}
	}

}
