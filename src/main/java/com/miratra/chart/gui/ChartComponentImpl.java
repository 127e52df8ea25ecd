/*
 * Chart pane that holds trend objects and draws them, together with the panel's indicators, in an
 * inner paint area, and keeps the vertical value range (extrems, index 0 minimum and 1 maximum)
 * fitted to what is visible. Redraws are coalesced: startCalculation/stopCalculation count nested
 * calculations, update() hands the component itself to ChartControllerManager.addBackgroundTask
 * only when visible, idle and nothing is already queued, run() then repaints, and paint() refits
 * the range while needCorrection is set before painting children. The mouse hook turns clicks,
 * drags and wheel turns into selection, configuration and scale scrolling or zooming. write/read
 * store the trend objects and lock state as XML elements.
 */
package com.miratra.chart.gui;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartConfigurationInterface;
import com.cortalconsors.service.gui.ichart.ChartElementInfo;
import com.cortalconsors.service.gui.ichart.ChartInstrument;
import com.cortalconsors.service.gui.ichart.ChartObjectsList;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPanelIndicator;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.miratra.chart.gui.actions.QuickIndicatorAction;
import com.miratra.chart.gui.components.AbstractPaintObjectRenderer;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.ChartMath;
import com.miratra.chart.gui.menu.ChartComponentMenu;
import com.miratra.xml.DomHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

public class ChartComponentImpl extends BaseChartComponent implements Runnable, ChartConfigurationInterface {

	protected double upDownFreeSpace = 20;
	/**
	 * Fraction of the fitted span added above and below the data; with data from 100 to 200 the
	 * span is 100, the padding 5, and the scale becomes 95 to 205.
	 */
	protected double upDownFreeSpacePercents = 0.05;

	/**
	 * Set to 1 when update() queues a background task; while non-zero no further task is queued.
	 * Cleared by paint(), or by run() when it finds a calculation still in progress.
	 */
	private int backgroundUpdatePending = 0;
	/**
	 * Nesting depth of startCalculation/stopCalculation; while above zero, update() queues nothing
	 * and run() skips its repaint.
	 */
	private int calculationDepth = 0;
	private ChartPaintAreaMouseListener paintAreaMouseListener;
	/**
	 * Top-left anchor and right edge of the info overlay; paint() resets them to (5, 5) and the
	 * paint area width before every redraw.
	 */
	private int xInfoPosition = 0;
	private int xInfoEndPosition = 0;
	private int yInfoPosition = 0;
	/**
	 * Toggled by a click with exactly Shift, Ctrl and Alt held; when true the paint area draws the
	 * info overlay after its border.
	 */
	private boolean infoShown = false;

	/**
	 * The mouse hook is installed first and the panel registration comes last, so the panel only
	 * receives a component whose header, paint area, scales, listeners and popup are already in
	 * place.
	 */
	public ChartComponentImpl(ChartPanel chartPanel, double stretchPercents) {
		this.chartPanel = chartPanel;

		hookMouse(new ChartComponentMouseHook());
		popup = new ChartComponentMenu(this);

		setHeader(new ChartComponentHeaderImpl(this));

		setPaintArea(new ChartPaintArea());

		setHorisontalScale(new BaseChartComponent.HorizontalScale());
		setVerticalScale(new BaseChartComponent.VerticalScale());

		paintAreaMouseListener = new BaseChartComponent.ChartPaintAreaMouseListener();
		getPaintArea().addMouseMotionListener(paintAreaMouseListener);
		getPaintArea().addMouseListener(paintAreaMouseListener);
		getPaintArea().addMouseWheelListener(paintAreaMouseListener);
		getPaintArea().add(popup);

		chartPanel.addChartComponent(this, stretchPercents);
	}

	/**
	 * Delegates to canDisplayed with the same flag.
	 */
	public boolean isTemplateSupported(boolean keepInstruments) {
		return canDisplayed(keepInstruments);
	}

	/**
	 * For type 1 on the root component only the preferred trend object is written; otherwise the
	 * lock state and the locked minimum and maximum are written as attributes, followed by every
	 * trend object in list order. The passed root is returned with the children appended.
	 */
	public Element write(Element root, int type) {
		ChartTrendObject object = null;
		if (type == 1 && isRoot()) {
			object = getPreferredTrendObject();
			if (object != null) {
				Element element = object.write(root, type);
				if (element != null) {
					root.appendChild(element);
				}
			}
		} else {
			if (isLocked()) {
				DomHelper.setAttribute(root, "Locked", isLocked());
				DomHelper.setAttribute(root, "Maximum", extrems[1]);
				DomHelper.setAttribute(root, "Minimum", extrems[0]);
			}
			while ((object = (ChartTrendObject) chartLines.next(object)) != null) {
				Element element = object.write(root, type);
				if (element != null) {
					root.appendChild(element);
				}
			}
		}
		return root;
	}

	/**
	 * Mirrors write. With no ChartObject children it returns before touching the lock state. In
	 * the type 1 root case only the first element is applied to the existing preferred trend;
	 * otherwise each element's ObjectId creates a new object, ids that yield null are skipped, and
	 * each object is added before it reads its data.
	 */
	public void read(Element data, int type) {
		Element[] elements = DomHelper.getElements(data, "ChartObject");
		if (elements == null || elements.length == 0) {
			return;
		}
		ChartTrendObject object;
		if (type == 1 && isRoot()) {
			object = getPreferredTrendObject();
			if (object != null) {
				object.read(elements[0], type);
			}
		} else {
			setLocked(DomHelper.getAttribute(data, "Locked", isLocked()));
			// Stored extremes are applied only when the scale is locked, since an unlocked scale
			// is refitted from the data anyway.
			if (isLocked()) {
				extrems[1] = DomHelper.getAttribute(data, "Maximum", extrems[1]);
				extrems[0] = DomHelper.getAttribute(data, "Minimum", extrems[0]);
			}

			for (int i = 0; i < elements.length; i++) {
				object = (ChartTrendObject) ChartControllerManager.createInstanceById(elements[i].getAttribute("ObjectId"), this, null);
				if (object != null) {
					addTrendObject(object);
					object.read(elements[i], type);
				}
			}
		}
	}

	public int getXInfoPosition() {
		return xInfoPosition;
	}

	public int getXInfoEndPosition() {
		return xInfoEndPosition;
	}

	public int getYInfoPosition() {
		return yInfoPosition;
	}

	public void setInfoPosition(int xPosition, int yPosition) {
		this.xInfoPosition = xPosition;
		this.yInfoPosition = yPosition;
	}

	public void setXInfoEndPosition(int xInfoEndPosition) {
		this.xInfoEndPosition = xInfoEndPosition;
	}

	/**
	 * Same as the main constructor with a stretch of 1.
	 */
	public ChartComponentImpl(ChartPanel chartPanel) {
		this(chartPanel, 1);
	}

	/**
	 * Reports whether the trend's values in the visible range, padded, would fall outside the
	 * current extremes. It returns false when the vertical scale is locked, the trend is null, or
	 * the trend reported no values. In the linear branch the padding comes from the current
	 * extrems span: with extrems 95..205 the padding is 5.5, so a trend range of 90..150 becomes
	 * 84.5..155.5 and the result is true because 95 > 84.5.
	 */
	public boolean scrollToPosition(ChartPaintObject trend) {
		if (!isVerticalScaleLocked && trend != null) {
			// Sentinels: the minimum starts at the largest double and the maximum at its negative,
			// so any value reported by the trend replaces them, and untouched sentinels mean no
			// data.
			double[] range = new double[] {Double.MAX_VALUE, -Double.MAX_VALUE};
			trend.correctRangeExtrems(this, getVisibleRangeStartPoint(), getVisibleRangeEndPoint(), range);
			if (range[0] != Double.MAX_VALUE && range[1] != -Double.MAX_VALUE) {
				if (isLogarithmic) {
					double extremMax = ChartMath.bidirectionalLog(range[1]);
					double extremMin = ChartMath.bidirectionalLog(range[0]);
					double correction = extremMax - extremMin;
					// The floor keeps the padding positive when the data is flat, so the minimum
					// and maximum never coincide.
					correction = Math.max(0.0000001, correction * upDownFreeSpacePercents);
					// The padding is added on the bidirectionalLog values and the results are
					// mapped back with e to the power of x.
					range[1] = Math.pow(Math.E, extremMax + correction);
					range[0] = Math.pow(Math.E, extremMin - correction);
				} else {
					double correction = extrems[1] - extrems[0];
					correction = Math.max(0.0000001, correction * upDownFreeSpacePercents);
					range[1] += correction;
					range[0] -= correction;
				}
				return extrems[0] > range[0] || extrems[1] < range[1];
			}
		}
		return false;
	}

	public void startCalculation() {
		synchronized (getLock()) {
			calculationDepth++;
		}
	}

	/**
	 * Only the outermost stop, when the depth reaches zero, queues an update; the clamp to zero
	 * keeps extra stop calls from driving the depth negative. A false ready flag marks the
	 * extremes for refitting on the next paint.
	 */
	public void stopCalculation(boolean ready) {
		synchronized (getLock()) {
			if (--calculationDepth <= 0) {
				calculationDepth = 0;
				if (backgroundUpdatePending == 0) {
					update(ready);
				}
			}
			needCorrection |= !ready;
		}
	}

	/**
	 * Background task body. If a calculation has started since the task was queued, it clears the
	 * pending flag and does nothing, so the closing stopCalculation can queue a new task;
	 * otherwise the flag stays set until paint() clears it.
	 */
	public void run() {
		synchronized (getLock()) {
			if (calculationDepth > 0) {
				backgroundUpdatePending = 0;
				return;
			}
		}
		if (isVisible()) {
			repaint();
		}
	}

	/**
	 * Holds the paint lock for the whole redraw. Clearing the pending flag first lets updates
	 * arriving during painting queue another task. The refit runs at most three times;
	 * recalculateExtrems resets needCorrection to whether a calculation is active, so an idle
	 * chart refits once, while an active calculation runs all three passes and leaves the flag set
	 * for the next paint.
	 */
	public void paint(Graphics graphics) {
		synchronized (getPaintLock()) {
			int loop = 0;
			synchronized (getLock()) {
				backgroundUpdatePending = 0;
				loop = 3;
			}
			while (needCorrection && loop-- > 0) {
				recalculateExtrems();
				needCorrection |= calculationDepth != 0;
			}
			setInfoPosition(5, 5);
			setXInfoEndPosition(getPaintAreaWidth());

			super.paint(graphics);
		}
	}

	/**
	 * The scroll bar's zebra object is the lock, so painting is serialized with any other code
	 * that synchronizes on that same object.
	 */
	public Object getPaintLock() {
		return chartPanel.scrollBar.zebra;
	}

	/**
	 * Left empty so the component paints no background of its own; the chart content is drawn by
	 * ChartPaintArea as a child.
	 */
	protected void paintComponent(Graphics graphics) {
	}

	public void updateHeader() {
		getHeader().recalculate();
	}

	public void updateAll() {
		updateHeader();
		update(false);
	}

	/**
	 * The parameter means ready: false requests a refit of the extremes on the next paint, true
	 * only a repaint. Requests are merged, as at most one background task is queued until paint()
	 * or run() clears the pending flag. While invisible, only the flag is recorded.
	 */
	public void update(boolean needCorrection) {
		synchronized (getLock()) {
			this.needCorrection |= !needCorrection;
			if (calculationDepth > 0) {
				return;
			}
			if (isVisible() && backgroundUpdatePending == 0) {
				backgroundUpdatePending++;
				ChartControllerManager.addBackgroundTask(this);
			}
		}
	}

	/**
	 * The component counts as ready whenever the zebra object is not in its refresh phase.
	 */
	public boolean isReady() {
		return !(chartPanel.scrollBar.zebra.isRefreshPhase());
	}

	/**
	 * An invisible component returns early and keeps needCorrection set for a later paint. The
	 * header is recalculated first; the range is then gathered from every ready trend object, with
	 * exceptions from one trend ignored so the others still count, and from panel indicators bound
	 * to this component or to none. The local chartLines deliberately holds the panel's indicators
	 * here, not the field.
	 */
	private void recalculateExtrems() {
		if (!isVisible()) {
			return;
		}
		synchronized (getLock()) {
			needCorrection = calculationDepth != 0;
		}
		getHeader().recalculate();
		double[] range = new double[] {Double.MAX_VALUE, -Double.MAX_VALUE};
		ChartTrendObject trend = null;
		long start = getVisibleRangeStartPoint();
		long end = getVisibleRangeEndPoint();
		while ((trend = (ChartTrendObject) chartLines.next(trend)) != null) {
			try {
				if (trend.isReady()) {
					trend.correctRangeExtrems(this, start, end, range);
				}
			} catch (Exception exc) {
			}
		}
		ChartPaintObject chartPrint = null;
		ChartObjectsList chartLines = chartPanel.getIndicators();
		while ((chartPrint = chartLines.next(chartPrint)) != null) {
			if (chartPrint.getChartComponent() != this && chartPrint.getChartComponent() != null) {
				continue;
			}
			if (chartPrint.isReady()) {
				chartPrint.correctRangeExtrems(this, start, end, range);
			}
		}

		// A locked scale keeps its extremes and only gets correctRange; an unlocked one is
		// refitted with padding, e.g. range 100..200 becomes 95..205 in linear mode.
		if (!isVerticalScaleLocked) {
			if (isLogarithmic) {
				double extremMax = ChartMath.bidirectionalLog(range[1]);
				double extremMin = ChartMath.bidirectionalLog(range[0]);
				double correction = extremMax - extremMin;
				correction = Math.max(0.0000001, correction * upDownFreeSpacePercents);
				extrems[1] = Math.pow(Math.E, extremMax + correction);
				extrems[0] = Math.pow(Math.E, extremMin - correction);
			} else {
				double correction = range[1] - range[0];
				correction = Math.max(0.0000001, correction * upDownFreeSpacePercents);
				extrems[1] = range[1] + correction;
				extrems[0] = range[0] - correction;
			}
		}
		correctRange();
	}

	public boolean isLocked() {
		return isVerticalScaleLocked;
	}

	/**
	 * Acts only on a real change. The lock button is kept in step, and unlocking refits the
	 * extremes at once so the scale jumps back to the data.
	 */
	public void setLocked(boolean isLocked) {
		if (isVerticalScaleLocked != isLocked) {
			((BaseChartComponent.VerticalScale) getVerticalScale()).lockButton.setSelected(isLocked);
			isVerticalScaleLocked = isLocked;
			if (!isLocked) {
				recalculateExtrems();
			}
			repaint();
		}
	}

	/**
	 * With a locked scale and a preferred trend, the visible window keeps its values across the
	 * mode switch: the extremes are turned into values with the old mode, the mode is flipped, and
	 * the same values are turned back into scale units. The array filled by correctRangeExtrems is
	 * discarded, so the call is made only for its effect on the trend before that conversion back.
	 * An unlocked scale is simply refitted by update(false).
	 */
	public void setLogarithmic(boolean type) {
		if (isLogarithmic != type) {
			ChartTrendObject trend = getPreferredTrendObject();
			double extremMax = extrems[1];
			double extremMin = extrems[0];
			if (trend != null && isLocked()) {
				extremMax = trend.convertVerticalScaleToValue(extremMax);
				extremMin = trend.convertVerticalScaleToValue(extremMin);
			}
			isLogarithmic = type;
			if (trend != null && isLocked()) {
				trend.correctRangeExtrems(this, chartPanel.scrollBar.getVisibleRangeStartDateTime(), chartPanel.scrollBar.getVisibleRangeEndDateTime(), new double[2]);
				extrems[1] = trend.convertValueToVerticalScale(extremMax);
				extrems[0] = trend.convertValueToVerticalScale(extremMin);
				correctRange();
			}
			update(false);
		}
	}

	/**
	 * Same value-preserving switch as setLogarithmic; in addition the center point becomes 100 for
	 * a percentage scale and 0 otherwise.
	 */
	public void setScaleType(int type) {
		if (scaleType != type) {
			ChartTrendObject trend = getPreferredTrendObject();
			double extremMax = extrems[1];
			double extremMin = extrems[0];
			if (trend != null && isLocked()) {
				extremMax = trend.convertVerticalScaleToValue(extremMax);
				extremMin = trend.convertVerticalScaleToValue(extremMin);
			}
			scaleType = type;
			setCenterPoint(isPercentage() ? 100.0d : 0);

			if (trend != null && isLocked()) {
				trend.correctRangeExtrems(this, chartPanel.scrollBar.getVisibleRangeStartDateTime(), chartPanel.scrollBar.getVisibleRangeEndDateTime(), new double[2]);
				extrems[1] = trend.convertValueToVerticalScale(extremMax);
				extrems[0] = trend.convertValueToVerticalScale(extremMin);
				correctRange();
			}
			update(false);
		}
	}

	/**
	 * These conversions all delegate to the scroll bar, so every component of a panel shares one
	 * time axis.
	 */
	public double convertDateTimeToScreen(long index) {
		return chartPanel.scrollBar.convertDateTimeToScreen(index);
	}

	public long convertScreenToDateTime(double x) {
		return chartPanel.scrollBar.convertScreenToDateTime(x);
	}

	public long convertDateTimeToIndex(long dateTime) {
		return chartPanel.scrollBar.convertDateTimeToIndex(dateTime);
	}

	public long convertIndexToDateTime(long index) {
		return chartPanel.scrollBar.convertIndexToDateTime(index);
	}

	public double convertIndexToScreen(long index) {
		return chartPanel.scrollBar.convertIndexToScreen(index);
	}

	public long convertScreenToIndex(double x) {
		return chartPanel.scrollBar.convertScreenToIndex(x);
	}

	/**
	 * The first trend object added becomes the preferred one; the whole panel is updated after
	 * each addition.
	 */
	public void addTrendObject(ChartTrendObject trend) {
		if (getPreferredTrendObject() == null) {
			setPreferredLine(trend);
		}
		chartLines.add(trend);
		((ChartPanel) getChartPanel()).updateAll();
	}

	/**
	 * When the preferred trend is removed, the loop picks the first other object in the list, or
	 * null, as a temporary preferred line; after removal the list's first remaining object becomes
	 * preferred. A Trend is detached from its instrument before it leaves the list.
	 */
	public void removeTrendObject(ChartTrendObject trend) {
		boolean activeObject = getPreferredTrendObject() == trend;
		if (activeObject) {
			ChartTrendObject otherTrend = null;
			while ((otherTrend = (ChartTrendObject) chartLines.next(otherTrend)) != null && otherTrend == trend) {
			}
			setPreferredLine(otherTrend);
		}
		if (trend instanceof Trend) {
			((Trend) trend).setInstrument(null);
		}
		chartLines.remove(trend);
		if (activeObject) {
			setPreferredLine((ChartTrendObject) chartLines.first());
		}
		chartPanel.updateActiveInstrument();
		chartPanel.updateAll();
	}

	/**
	 * New hooks go to the front of the list and are activated after insertion; unhooking
	 * deactivates before removing, the reverse order.
	 */
	public void hookMouse(MouseHook hook) {
		hookListeners.add(0, hook);
		hook.activateHook(chartPanel, this);
	}

	public void unhookMouse(MouseHook hook) {
		hook.deactivateHook(chartPanel, this);
		hookListeners.remove(hook);
	}

	/**
	 * The configuration dialog is owned by the panel's window; the panel is only updated, with a
	 * refit, when doConfiguration returns true.
	 */
	public boolean configurate(ChartPaintObject paintObject) {
		if (paintObject != null && paintObject.doConfiguration(SwingUtilities.getWindowAncestor(chartPanel), this)) {
			chartPanel.update(false);
			return true;
		}
		return false;
	}

	/**
	 * Drawing order sets what ends up on top: on the root component, other trend objects that
	 * always show their last value come first, the preferred trend over them, then the selected
	 * objects, and the panel's own marks last. An exception while painting the selection ends the
	 * selection pass but not the rest.
	 */
	protected void paintVerticalScale(Graphics2D graphics, ChartScheme scheme, int scaleWidth, int scaleHeight) {
		ChartTrendObject trend = getPreferredTrendObject();
		ChartObjectsList chartLines;
		ChartPaintObject chartPaint;
		if (isRoot()) {
			chartLines = getChartLines();
			chartPaint = null;
			while ((chartPaint = chartLines.next(chartPaint)) != null) {
				if (trend != chartPaint && chartPaint instanceof ChartTrendObject && (((ChartTrendObject) chartPaint).isAlwaysShowLastValue())) {
					((ChartTrendObject) chartPaint).paintVertcalScale(this, getScaleConverter(), graphics, scheme, scaleWidth, scaleHeight);
				}
			}
		}
		if (trend != null) {
			trend.paintVertcalScale(this, getScaleConverter(), graphics, scheme, scaleWidth, scaleHeight);
		}
		try {
			for (ChartPaintObject paintObject : (LinkedList<ChartPaintObject>) selectionList) {
				paintObject.paintVertcalScale(this, getScaleConverter(), graphics, scheme, scaleWidth, scaleHeight);
			}
		} catch (Exception exception) {
		}
		chartPanel.paintVerticalScale(this, getScaleConverter(), graphics, getWidth(), getHeight());
	}

	/**
	 * Selected objects are drawn first and the preferred trend last, so its labels sit above
	 * theirs.
	 */
	public void paintHorizontalScale(AbstractScale scale, Graphics2D graphics, ChartScheme scheme, long start, long end, int scaleWidth, int scaleHeight) {
		ChartTrendObject trend = getPreferredTrendObject();
		try {
			for (ChartPaintObject paintObject : (LinkedList<ChartPaintObject>) selectionList) {
				paintObject.paintHorizontalScale(this, scale, graphics, scheme, start, end, scaleWidth, scaleHeight);
			}
		} catch (Exception exception) {
		}
		if (trend != null) {
			trend.paintHorizontalScale(this, scale, graphics, scheme, start, end, scaleWidth, scaleHeight);
		}
	}

	public boolean isStandartStepCalculator() {
		return chartPanel.scrollBar.zebra.getStepCalculator().isStandart();
	}

	public long getStartDateTime() {
		return chartPanel.getStartDateTime();
	}

	public long getEndDateTime() {
		return chartPanel.getEndDateTime();
	}

	public long getEndDateTimeWithAhead() {
		return chartPanel.getEndDateTimeWithAhead();
	}

	/**
	 * Converts the event's coordinates from its source component into paint-area coordinates
	 * before dispatching, so the paint area's listeners handle it as their own event.
	 */
	public void retargetEvent(MouseEvent event) {
		MouseEvent retargetMouseEvent = SwingUtilities.convertMouseEvent(
																																		 event.getComponent(),
																																		 event, getPaintArea()
																																		 );
		getPaintArea().dispatchEvent(retargetMouseEvent);
	}

	public boolean scrollToDateTime(long dateTime) {
		return chartPanel.scrollToDateTime(dateTime);
	}

	/**
	 * Overwrites the flag without taking the lock, unlike update(), which only ever sets it.
	 */
	public void setNeedCorrection(boolean correction) {
		needCorrection = correction;
	}

	/**
	 * A double or higher click that no one has consumed opens the configuration of a ready object.
	 */
	protected void processClicked(ChartPaintObject object, MouseEvent event) {
		if (event.getClickCount() > 1) {
			if (!event.isConsumed()) {
				if (object != null && object.isReady()) {
					configurate(object);
				}
			}
		}
	}

	public double getExtremMax() {
		return extrems[1];
	}

	public double getExtremMin() {
		return extrems[0];
	}

	/**
	 * Draws the value with the preferred trend's own scale converter, not the one passed in;
	 * without a preferred trend nothing is drawn.
	 */
	public void paintScalaValue(ChartPaintObject hidden, double realValue, Color color, ChartComponent chartComponent, ChartScaleConvertor convertor,
															Graphics2D graphics, int scaleWidth, int scaleHeight, ChartElementInfo cursor) {
		ChartTrendObject trend = getPreferredTrendObject();
		if (trend != null) {
			AbstractPaintObjectRenderer.paintValue(hidden, realValue, trend, color, chartComponent, trend.getScaleConverter(),
																						 graphics, scaleWidth, scaleHeight, cursor);
		}
	}

	/**
	 * Each instrument becomes the active one in turn, so the last one stays active; unlocking
	 * afterwards refits the scale to the new data.
	 */
	protected void instrumentsArrived(ChartInstrument[] instruments, Component message, Point endPoint) {
		for (int i = 0; i < instruments.length; i++) {
			getChartPanel().setActiveChartInstrument(instruments[i]);
		}
		setLocked(false);
	}

	/**
	 * Keeps taking the first object, so each remove() call has to take the object out of
	 * chartLines or the loop never ends.
	 */
	public void removeAllPaintObjects() {
		ChartPaintObject paintObject;
		while ((paintObject = chartLines.first()) != null) {
			paintObject.remove();
		}
	}

	/**
	 * Objects are taken from the end and dropped from the selection before remove() runs, so the
	 * loop ends once the selection is empty.
	 */
	public void removeSelected() {
		while (!selectionList.isEmpty()) {
			ChartPaintObject object = (ChartPaintObject) selectionList.getLast();
			selectionList.remove(object);
			object.remove();
		}
	}

	/**
	 * Only a real change is passed on, and then each chart line receives the same active state.
	 */
	public void setVisible(boolean active) {
		if (active != isVisible()) {
			super.setVisible(active);
			ChartPaintObject object = null;
			while ((object = chartLines.next(object)) != null) {
				object.setActive(active);
			}
		}
	}

	/**
	 * Delete removes the selected objects; Insert runs the quick indicator action only while the
	 * root component is ready.
	 */
	public void keyPressed(KeyEvent event) {
		switch (event.getKeyCode()) {
			case KeyEvent.VK_DELETE:
				removeSelected();
				break;
			case KeyEvent.VK_INSERT:
				if (chartPanel.getRootChartComponent().isReady()) {
					new QuickIndicatorAction(this).actionPerformed(null);
				}
				break;
		}
	}

	public void keyReleased(KeyEvent event) {
	}

	public void keyTyped(KeyEvent event) {
	}

	/**
	 * Default mouse handling, installed by the constructor; a hook that becomes active during
	 * mousePressed receives the press afterwards.
	 */
	protected class ChartComponentMouseHook implements MouseHook {

		public int getHookMode() {
			return 1;
		}

		/**
		 * Dragging scrolls the chart only while nothing is selected and no popup is active. The
		 * horizontal scale always follows the drag; the vertical scale only when locked. In
		 * percentage mode with a ready trend, the extremes and the vertical drag's start range are
		 * converted to values before the horizontal drag and back to scale units after the trend
		 * has corrected its range, so the locked window keeps showing the same values.
		 */
		public void mouseDragged(MouseEvent event) {
			if (selectionList.isEmpty()) {
				if (getPopupMenu().isVisible()) {
					getPopupMenu().setVisible(false);
				}
				if (!paintAreaMouseListener.isPopupActive()) {
					ChartTrendObject trend = getPreferredTrendObject();
					boolean isReady = trend != null && trend.isReady();
					VerticalScale verticalScale = (VerticalScale) getVerticalScale();
					double oldMax = extrems[1];
					double oldMin = extrems[0];
					double startMax = verticalScale.startMax;
					double startMin = verticalScale.startMin;
					if (isPercentage() && isReady) {
						oldMax = trend.convertVerticalScaleToValue(oldMax);
						oldMin = trend.convertVerticalScaleToValue(oldMin);
						startMax = trend.convertVerticalScaleToValue(startMax);
						startMin = trend.convertVerticalScaleToValue(startMin);
					}
					getHorisontalScale().mouseDragged(event);
					if (isVerticalScaleLocked) {
						if (isPercentage() && isReady) {
							trend.correctRangeExtrems(ChartComponentImpl.this,
																				chartPanel.scrollBar.getVisibleRangeStartDateTime(), chartPanel.scrollBar.getVisibleRangeEndDateTime(), new double[2]);
							extrems[1] = trend.convertValueToVerticalScale(oldMax);
							extrems[0] = trend.convertValueToVerticalScale(oldMin);
							correctRange();
							verticalScale.startMin = trend.convertValueToVerticalScale(startMin);
							verticalScale.startMax = trend.convertValueToVerticalScale(startMax);
						}
						verticalScale.mouseDragged(event);
					}
				}
			}
		}

		/**
		 * Sets the cursor for whatever is under the pointer; only the exact Shift, Ctrl and Alt
		 * combination toggles the info overlay, and update(true) repaints without forcing a refit.
		 */
		public void mouseClicked(MouseEvent event) {
			ChartPaintObject paintObject = getPaintObjectAt(event.getX(), event.getY());
			boolean isReady = paintObject != null && paintObject.isReady();
			if (isReady) {
				processClicked(paintObject, event);
			}
			event.getComponent().setCursor(isReady ?
																			 paintObject.getCursorOver(event) :
																			 Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			if (event.getModifiersEx() == (InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) {
				infoShown = !infoShown;
				update(true);
			}
		}

		public void mouseEntered(MouseEvent event) {
		}

		public void mouseExited(MouseEvent event) {
		}

		/**
		 * Ends the horizontal drag, and the vertical one too when the scale is locked, matching
		 * mousePressed.
		 */
		public void mouseReleased(MouseEvent event) {
			getHorisontalScale().mouseReleased(event);
			if (isVerticalScaleLocked) {
				((VerticalScale) getVerticalScale()).mouseReleased(event);
			}
		}

		public void activateHook(ChartTool chartPanel, ChartComponent chartComponent) {
		}

		public void deactivateHook(ChartTool chartPanel, ChartComponent chartComponent) {
		}

		/**
		 * Each wheel notch zooms the horizontal scale by a tenth of its start span, with the
		 * rotation's sign reversed: with a span of 200, one notch away from the user (rotation -1)
		 * gives setZoom(20). A locked vertical scale zooms by the same fraction with the opposite
		 * sign, starting from the current extremes at the pointer position.
		 */
		public void mouseWheelMoved(MouseWheelEvent event) {
			ChartTrendObject trend = getPreferredTrendObject();
			boolean isReady = trend != null && trend.isReady();
			double oldMax = extrems[1];
			double oldMin = extrems[0];
			if (isPercentage() && isReady) {
				oldMax = trend.convertVerticalScaleToValue(oldMax);
				oldMin = trend.convertVerticalScaleToValue(oldMin);
			}
			BaseChartComponent.HorizontalScale horizontalScale = (BaseChartComponent.HorizontalScale) getHorisontalScale();
			horizontalScale.startPoint = event.getPoint();
			horizontalScale.mousePressed(event);
			horizontalScale.setZoom(-event.getWheelRotation() * (horizontalScale.startMax - horizontalScale.startMin) * 0.1f);
			if (isVerticalScaleLocked) {
				// As in dragging, percentage extremes are carried across the horizontal change as
				// values and turned back into scale units against the trend's corrected range.
				if (isPercentage() && isReady) {
					trend.correctRangeExtrems(ChartComponentImpl.this,
																		chartPanel.scrollBar.getVisibleRangeStartDateTime(), chartPanel.scrollBar.getVisibleRangeEndDateTime(), new double[2]);
					correctRange();
					double extremMax = trend.convertValueToVerticalScale(oldMax);
					double extremMin = trend.convertValueToVerticalScale(oldMin);
					extrems[0] = extremMin;
					extrems[1] = extremMax;
				}
				VerticalScale verticalScale = (VerticalScale) getVerticalScale();
				verticalScale.startMin = extrems[0];
				verticalScale.startMax = extrems[1];
				verticalScale.startPoint = new Point(event.getX(), event.getY() + verticalScale.getCorrection());
				verticalScale.setZoom(event.getWheelRotation() * (verticalScale.startMax - verticalScale.startMin) * 0.1f);
			}
		}

		/**
		 * The tooltip text is cleared with null when no ready object is under the pointer.
		 */
		public void mouseMoved(MouseEvent event) {
			ChartPaintObject paintObject = getPaintObjectAt(event.getX(), event.getY());
			boolean isReady = paintObject != null && paintObject.isReady();
			event.getComponent().setCursor(isReady ?
																			 paintObject.getCursorOver(event) :
																			 Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			getPaintArea().setToolTipText(isReady ? paintObject.getTooltipAt(ChartComponentImpl.this, event.getX(), event.getY()) : null);
		}

		/**
		 * A press on an object selects it: with the Ctrl flag it toggles, otherwise it becomes the
		 * only selection. A press on empty space clears the selection and starts the scale drags
		 * that mouseDragged continues. The event is consumed, and if the press made another hook
		 * active, that hook receives the same press.
		 */
		public void mousePressed(MouseEvent event) {
			if (event.isConsumed()) {
				return;
			}
			ChartPaintObject paintObject = getPaintObjectAt(event.getX(), event.getY());
			MouseHook activeHook = getActiveHook();
			if (paintObject != null) {
				if ((event.getModifiersEx() & CTRL_DOWN) != 0) {
					paintObject.setSelected(!paintObject.isSelected());
				} else {
					unSelectAll(paintObject);
					paintObject.setSelected(true);
				}
				event.getComponent().setCursor(paintObject.getCursorOver(event));
				repaint();
			} else {
				if (!selectionList.isEmpty()) {
					unSelectAll(null);
					repaint();
				}
				getHorisontalScale().mousePressed(event);
				if (isVerticalScaleLocked) {
					((BaseChartComponent.VerticalScale) getVerticalScale()).mousePressed(event);
				}
			}
			event.consume();
			if (activeHook != getActiveHook() && getActiveHook() != this) {
				getActiveHook().mousePressed(event);
			}
		}
	}

	/**
	 * Draws the chart in layers: grid lines, scroll bar blocks, indicator info areas,
	 * non-preferred lines, the preferred trend and its info, the others' info, and the indicators
	 * on top. Width and height are one less than the area so the border rectangle fits. When
	 * paintBackground returns false the content is skipped, but the finally block still restores
	 * the stroke and draws the border and the info overlay.
	 */
	public class ChartPaintArea extends AbstractChartPaintArea {
		public void paint(Graphics gr) {
			int width = getWidth() - 1;
			int height = getHeight() - 1;
			Graphics2D graphics = (Graphics2D) gr;
			Stroke stroke = graphics.getStroke();
			ChartScheme scheme = getChartPanel().getScheme();
			try {
				if (chartPanel.paintBackground(ChartComponentImpl.this, graphics, width, height)) {
					long start = getVisibleRangeStartPoint();
					long end = getVisibleRangeEndPoint();

					paintHorizontalLines(gr, scheme, width, height);
					chartPanel.scrollBar.paintBlocks(graphics, scheme, height - 4);
					ChartPaintObject chartPrint = null;
					ChartObjectsList indicators = chartPanel.getIndicators();
					while ((chartPrint = indicators.next(chartPrint)) != null) {
						if (chartPrint instanceof ChartPanelIndicator &&
								(chartPrint.getChartComponent() == null ||
								 chartPrint.getChartComponent() == ChartComponentImpl.this)) {
							((ChartPanelIndicator) chartPrint).checkInfoArea(ChartComponentImpl.this, graphics, scheme, start, end, width, height);
						}
					}

					ChartTrendObject trend = getPreferredTrendObject();
					ChartPaintObject chartLine = null;
					// Each line is painted in its own try block so one failing object does not
					// stop the rest; indicator painting below has no such guard, and an exception
					// there skips the remaining indicators.
					while ((chartLine = ChartComponentImpl.this.chartLines.next(chartLine)) != null) {
						if (chartLine != trend && chartLine.isReady()) {
							try {
								chartLine.paint(
																ChartComponentImpl.this,
																graphics, scheme, start, end, width, height
																);
							} catch (Exception exception) {
							}
						}
					}

					if (trend != null && trend.isReady()) {
						try {
							trend.paint(
													ChartComponentImpl.this,
													graphics, scheme, start, end, width, height
													);
						} catch (Exception exception) {
						}
					}
					if (trend != null && trend.isReady()) {
						try {
							trend.paintInfo(
																ChartComponentImpl.this,
																graphics, scheme, start, end, width, height
																);
						} catch (Exception exception) {
						}
					}
					chartLine = null;
					while ((chartLine = ChartComponentImpl.this.chartLines.next(chartLine)) != null) {
						if (chartLine != trend && chartLine.isReady()) {
							try {
								chartLine.paintInfo(ChartComponentImpl.this,
																		graphics, scheme, start, end, width, height);
							} catch (Exception exception) {
							}
						}
					}

					chartPrint = null;
					indicators = chartPanel.getIndicators();
					while ((chartPrint = indicators.next(chartPrint)) != null) {
						if (chartPrint.getChartComponent() == null ||
								chartPrint.getChartComponent() == ChartComponentImpl.this) {
							chartPrint.paint(
															 ChartComponentImpl.this, graphics, scheme,
															 start, end, width, height
															 );
						}
					}
				}
			} finally {
				gr.setColor(Color.gray);
				graphics.setStroke(stroke);
				ChartDrawTools.drawRect(gr, 0, 0, width, height);
				if (infoShown) {
					paintInfo(scheme, gr, getXInfoPosition(), getYInfoPosition());

				}
			}
		}

		public ChartPaintObject getPaintObjectAt(int x, int y) {
			return ChartComponentImpl.this.getPaintObjectAt(x, y);
		}

		public List getSelection() {
			return ChartComponentImpl.this.getSelection();
		}

		/**
		 * Lets the area's listeners reach the enclosing component.
		 */
		public ChartComponent getChartComponent() {
			return ChartComponentImpl.this;
		}
	}
}
