/*
 * Draws ten horizontal percentage levels between two reference points on a price trend, plus a
 * diagonal line joining those points. In the default snap mode, recalculate scans the cached bars
 * between startDateTime and endDateTime for the lowest and highest values and uses them as the
 * reference points; in the other modes the reference points are dragged directly. The inner mouse
 * hook changes the times and reference points, then calls adapt or recalculate so the level values
 * follow. Data-change callbacks and XML read and write use the same shared fields.
 */
package com.miratra.chart.gui.components.indicators.line;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.DataChangeListener;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.tools.AbstractRootLineIndicatorTool;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.ChartMath;
import com.miratra.chart.gui.core.DynamicIcon;
import com.miratra.chart.gui.core.ProxyMouseHook;
import com.miratra.chart.gui.core.primitives.AbstractCLine;
import com.miratra.chart.gui.core.primitives.CLineHorizontal;
import com.miratra.gui.utils.GraphicsAdapter;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Icon;

import org.w3c.dom.Element;

/**
 * <b>Indicator.FibonacciRetracements</b>
*/
public class FibonacciRetracementsIndicator extends AbstractHorizontalMultiLineIndicator implements DataChangeListener {
	public static final String OBJECT_ID = "Indicator.FibonacciRetracements";

	/**
	 * Level percentages; entries 0 to 6 run from 0 to 100 and lie between the reference values,
	 * while entries 7 to 9 lie beyond the 100 level.
	 */
	private static final double[] LEVEL_RATIOS = { 0.0, 23.6, 38.2, 50.0, 61.8, 76.4, 100.0, 161.8, 261.8, 423.6 };
	private static final Icon ROTATE_ICON = ChartIconFactory.getIcon("Rotate.png");
	/**
	 * Indexed by snapMode, so the array length also sets how many modes the snap button cycles
	 * through.
	 */
	private static final Icon[] SNAP_ICONS = new Icon[] { ChartIconFactory.getIcon("PinOn.png"), ChartIconFactory.getIcon("PinOff.png"), ChartIconFactory.getIcon("PinCancel.png") };

	private static final int SNAP_NONE = 0;
	private static final int SNAP_ENDPOINTS = 1;

	/**
	 * Time range that recalculate scans and that every level line spans, through
	 * HorizontalLineParameters.
	 */
	protected long startDateTime;
	protected long endDateTime;
	/**
	 * Reference points whose values set the 0 and 100 levels; they are also the endpoints of the
	 * diagonal line drawn in paint.
	 */
	protected long rStartDateTime;
	protected long rEndDateTime;
	protected double rStartValue;
	protected double rEndValue;
	protected ChartDataCache dataCache;
	int snapMode = SNAP_NONE;
	/**
	 * When true, levels count up from the lower reference value; when false, they count down from
	 * the higher one.
	 */
	boolean isDirect = true;
	/**
	 * Screen y of the last percentage label drawn in the current paint, used to skip labels that
	 * would overlap.
	 */
	int lastY;
	int textHeight;

	public static void register() {
		ChartController.getInstance().addChartObject(FibonacciRetracementsIndicatorTool.class);
	}

	public FibonacciRetracementsIndicator(ChartComponent chartComponent, ChartMultiPaintObject chartObject) throws UnsupportedPaintObjectException {
		super(chartComponent, chartObject, null, LEVEL_RATIOS.length);
		this.dynamicIcon = ChartIconFactory.getDynamicIcon(DynamicIcon.ReferenceIcon.class, "FibonacciRetracements.png");
		this.color = DEFAULT_COLOR;
		getSignals().setInverse(false);
		// Turns off buy and sell signals for the three levels beyond 100 percent.
		for (int i = 7; i < LEVEL_RATIOS.length; i++) {
			getLine(i).setBuyActive(false);
			getLine(i).setSellActive(false);
		}
	}

	@Override
	public void correctRangeExtrems(ChartComponent component, long from, long to, double[] doubles) {
	}

	@Override
	public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		ChartTrendObject trend = getTrendObject();
		if (trend != null)
			trend.getDataCache().removeDataChangeListener(this);
		parent = super.setParent(parent);
		trend = getTrendObject();
		dataCache = null;
		if (trend != null) {
			dataCache = trend.getDataCache();
			dataCache.addDataChangeListener(this);
		}
		return parent;
	}

	public long dataChanged(long movedFrom) {
		// Recalculates only when the change starts before the range end, because later data cannot
		// alter the scanned extremes.
		if (movedFrom < endDateTime) {
			recalculate(Long.MIN_VALUE);
		}
		return movedFrom;
	}

	public List getListeners() {
		return null;
	}

	protected void adapt(long movedFrom) {
		if (isActive()) {
			recalculate(movedFrom);
			super.adapt(movedFrom);
		}
	}

	/**
	 * Sets the ten level values from the reference points, deriving those points first from cached
	 * bars when snapMode is SNAP_NONE.
	 */
	protected void recalculate(long movedFrom) {
		if (isActive()) {
			if (snapMode == SNAP_NONE) {
				ChartTrendObject trend = getTrendObject();
				// Holds the cache lock for the whole scan so indices and size stay consistent
				// while bars are read.
				synchronized (dataCache) {
					long minLeft = Math.min(startDateTime, endDateTime);
					long maxRight = Math.max(startDateTime, endDateTime);
					int minIndex = dataCache.getFirstIndex(minLeft);
					if (minIndex < dataCache.size()) {
						// Bar midpoint as the average of its start and end times; the shift by one
						// halves the sum.
						long left = (dataCache.getStartDateTime(minIndex) + dataCache.getEndDateTime(minIndex)) >> 1;
						long leftMax = left;
						long leftMin = left;
						// top ends up holding the lowest value found and bottom the highest,
						// seeded from the first bar.
						double top = getCacheValue(minIndex);
						double bottom = top;
						// Walks forward until a bar ends after the range or the cache runs out; a
						// first bar already past the range leaves both extremes at its own value.
						while (true) {
							left = dataCache.getEndDateTime(minIndex);
							if (left > maxRight)
								break;
							left = (left + dataCache.getStartDateTime(minIndex)) >> 1;
							double value = getCacheValue(minIndex);
							ChartPoint[] snaps = trend.getSnapValues(minIndex);

							// Snap values returned by the trend can widen each bar's low and high
							// beyond its plain cache value.
							double minVal = getMinSnap(value, snaps);
							if (top > minVal) {
								top = minVal;
								leftMin = left;
							}

							double maxVal = getMaxSnap(value, snaps);
							if (bottom < maxVal) {
								bottom = maxVal;
								leftMax = left; 
							}
							minIndex++;
							if (minIndex >= dataCache.size())
								break;
						}
						// Assigns whichever extreme comes first in time as the reference start, so
						// the diagonal always runs left to right.
						if (leftMin <= leftMax) {
							rStartDateTime = leftMin;
							rEndDateTime = leftMax;
							rStartValue = top;
							rEndValue = bottom;
						} 
						else {
							rStartDateTime = leftMax;
							rEndDateTime = leftMin;
							rStartValue = bottom;
							rEndValue = top;
						}
					}
					else {
						// No bar at or after the range start, so both reference values collapse to
						// the last cached value and every level coincides.
						rStartValue = rEndValue = dataCache.getLastValue();
					}
				}
			}
			// One percent of the reference span. Example: references 100 and 150 give step 0.5, so
			// the 61.8 level is 130.9; in the inverted direction base is 150, step is -0.5 and
			// that level is 119.1.
			double step = Math.abs(rEndValue - rStartValue) / 100;
			double base = Math.min(rEndValue, rStartValue);
			if (!isDirect) {
				step = -step;
				base = Math.max(rEndValue, rStartValue);
			}
			for (int i = 0; i < LEVEL_RATIOS.length; i++) {
				CLineHorizontal line = (CLineHorizontal) getLine(i);
				line.setValue(base + LEVEL_RATIOS[i] * step);
			}
		}
	}

	protected double getCacheValue(int index) {
		return dataCache.getValue(index);
	}

	
	/**
	 * With SNAP_ENDPOINTS, replaces each reference point with the snap point found for its value
	 * and time; other modes leave them as dragged.
	 */
	private void applySnap() {
		if (this.snapMode == SNAP_ENDPOINTS) {
			ChartPoint snap = getSnapPoint(this.rStartValue, this.rStartDateTime);
			this.rStartValue = snap.getValue();
			this.rStartDateTime = snap.getDateTime();
			snap = getSnapPoint(this.rEndValue, this.rEndDateTime);
			this.rEndValue = snap.getValue();
			this.rEndDateTime = snap.getDateTime();
		}
	}

	public void paint(ChartComponent chartComponent, Graphics2D g, ChartScheme scheme, long from, long to, int labelLeft, int labelRight) {
		try {
			graphicsAdapter.startPaint(g);
			// Resets the label-spacing state at the start of each paint.
			lastY = Integer.MIN_VALUE;
			textHeight = ChartDrawTools.calculateHeight(g.getFontMetrics());
			super.paint(chartComponent, g, scheme, from, to, labelLeft, labelRight);
			int x1 = convertDateTimeToScreen(rStartDateTime);
			int y1 = convertValueToScreen(rStartValue);
			int x2 = convertDateTimeToScreen(rEndDateTime);
			int y2 = convertValueToScreen(rEndValue);
			g.setColor(getColor());
			// Sub-index 3 on the diagonal makes a press on it start a whole-object drag in the
			// mouse hook.
			graphicsAdapter.drawLine(x1, y1, x2, y2).setId(getID(LEVEL_RATIOS.length, 3));
			if (isSelected()) {
				graphicsAdapter.drawLine(x1, y1, x2, y2).setId(getID(LEVEL_RATIOS.length, 3));
				if (snapMode != SNAP_NONE) {
					// Endpoint handles use index 100, which mouseDraggedImpl treats as moving a
					// single reference point.
					paintLinePoint(graphicsAdapter, scheme, x1, y1).setId(getID(100, 1));
					paintLinePoint(graphicsAdapter, scheme, x2, y2).setId(getID(100, 2));
				}
			}
		}
		finally {
			graphicsAdapter.stopPaint();
		}
	}

	protected void paintLine(int line, ChartComponent chartComponent, GraphicsAdapter g, ChartScheme scheme, long from, long to, int right, int buttom) {
		AbstractCLine chartLine = getLine(line);
		Graphics2D graphics = g.getGraphics();
		int y1 = convertValueToScreen(chartLine.getStartValue());
		// Levels up to 100 percent are painted by the superclass; the levels beyond it appear only
		// as dashed lines while selected.
		if (line < 7) {
			super.paintLine(line, chartComponent, g, scheme, from, to, right, buttom);
		}
		else if (isSelected()) {
			g.drawHorizontalVerticalStrokedLine(0, y1, right, y1, 2, 6).setId(getID(line, 3));
		}
		if (isSelected()) {
			// Draws a label only when it is more than one text height from the last label drawn.
			if (Math.abs(lastY - y1) > textHeight) {
				lastY = y1;
				graphics.drawString(ChartDrawTools.doubleToString(LEVEL_RATIOS[line]) + "%", right - 36, y1 - 1);
			}
			if (line == 6 && isDirect || line == 0 && !isDirect) {
				int x1 = convertDateTimeToScreen(chartLine.getStartDateTime());
				int xs = 2;
				g.paintIcon(ROTATE_ICON, x1 - 2, y1 - 2 * xs - ROTATE_ICON.getIconHeight()).setId(createID(1));
				Icon icon = SNAP_ICONS[snapMode];
				g.paintIcon(icon, x1 + (ROTATE_ICON.getIconWidth() + 2 * xs) - 2, y1 - 2 * xs - icon.getIconHeight()).setId(createID(2));
			}
		}
	}

	public String getTooltipAt(ChartComponent chartComponent, int x, int y) {
		int id = graphicsAdapter.getId(x, y);
		String text = super.getTooltipAt(chartComponent, x, y);
		int index = getIndex(id);
		if (index >= 0 && index < LEVEL_RATIOS.length) {
			double step = Math.abs(rEndValue - rStartValue) * 0.01;
			// Recomputes the level value the same way as recalculate, so the tooltip matches the
			// drawn line.
			double val = isDirect ? Math.min(rEndValue, rStartValue) + LEVEL_RATIOS[index] * step : Math.max(rEndValue, rStartValue) - LEVEL_RATIOS[index] * step;
			text += NLS.getNLS(getObjectId("Info"), new Object[] {chartComponent.formatVertical(val, false)});
		}
		else if (extractID(id) == 1) {
			text = NLS.getNLS(getObjectId("Rotate"));
		}
		else if (extractID(id) == 2) {
			text = NLS.getNLS(getObjectId("Snap." + snapMode));
		}
		return text;
	}

	protected MouseHook createMouseHook() {
		return new FibonacciRetracementIndicatorHook();
	}

	protected AbstractCLine createLineParameters() {
		return new HorizontalLineParameters();
	}

	/**
	 * Level line whose times always come from the indicator, so every level shares one horizontal
	 * span.
	 */
	private class HorizontalLineParameters extends CLineHorizontal {
		public long getEndDateTime() {
			return FibonacciRetracementsIndicator.this.endDateTime;
		}

		public long getStartDateTime() {
			return FibonacciRetracementsIndicator.this.startDateTime;
		}

		public ChartPoint[] getPoints() {
			ChartPoint[] points = super.getPoints();
			// Overwrites the point times on the array returned by the superclass so they follow
			// the shared range.
			points[0].setDateTime(FibonacciRetracementsIndicator.this.startDateTime);
			points[1].setDateTime(FibonacciRetracementsIndicator.this.endDateTime);
			return points;
		}

		/**
		 * Persists only the buy and sell flags; the level values are rebuilt by recalculate after
		 * loading.
		 */
		public void read(Element node, int revision) {
			setBuyActive(DomHelper.getAttribute(node, "Buy", isBuyActive()));
			setSellActive(DomHelper.getAttribute(node, "Sell", isSellActive()));
		}

		public Element write(Element node, int revision) {
			DomHelper.setAttribute(node, "Buy", isBuyActive());
			DomHelper.setAttribute(node, "Sell", isSellActive());
			return node;
		}
	}

	protected class FibonacciRetracementIndicatorHook extends ProxyMouseHook {
		/**
		 * Offsets in bar indices between the press position and each stored time, recorded by
		 * checkPressed so a drag keeps the same spacing.
		 */
		protected long startDateTimeDelta;
		protected long endDateTimeDelta;
		protected long rStartDateTimeDelta;
		protected long rEndDateTimeDelta;
		protected long xPos;

		/**
		 * Offsets in scale units between the press position and each reference value.
		 */
		protected double startValueDelta;
		protected double endValueDelta;
		protected double yPos;

		public void mouseDragged(MouseEvent e) {
			// Runs the press logic first so a drag that starts while no state is active still
			// records its offsets.
			checkPressed(e);
			mouseDraggedImpl(e);
		}

		protected void mouseDraggedImpl(MouseEvent e) {
			long date = getChartTool().getAutoScroller().process(e);
			long point = chartComponent.convertScreenToDateTime(e.getX());
			// The sub-index chooses the dragged part: 1 is the start side, 2 the end side and 3
			// the whole object; index 100 marks a reference endpoint.
			switch (getSubIndex(hookState)) {
				case 1:
					if (getIndex(hookState) == 100) {
						rStartDateTime = point;
						rStartValue = convertScreenToValue(e.getY());
						applySnap();
						// If the start passes the end, the two reference points swap and the hook
						// switches to sub-index 2, so further motion moves the same point under
						// the cursor.
						if (rEndDateTime < rStartDateTime) {
							long tmpLong = rStartDateTime;
							rStartDateTime = rEndDateTime;
							rEndDateTime = tmpLong;
							double tmpDouble = rStartValue;
							rStartValue = rEndValue;
							rEndValue = tmpDouble;
							setHookState(getID(getIndex(hookState), 2));
						}
						// Keeps the bar gap between the range and the reference point that existed
						// at press. Example: range start at index 40 and reference start at 45
						// give an offset of -5, so dragging the reference to 50 puts the range
						// start at 45.
						startDateTime = chartComponent.convertIndexToDateTime(chartComponent.convertDateTimeToIndex(rStartDateTime) + (rStartDateTimeDelta - startDateTimeDelta));
						endDateTime = chartComponent.convertIndexToDateTime(chartComponent.convertDateTimeToIndex(rEndDateTime) + (rEndDateTimeDelta - endDateTimeDelta));
					}
					else {
						if (snapMode != SNAP_NONE) {
							// In the snap modes, ChartMath.min is applied with both reference
							// times to keep the range start from passing the reference points.
							point = ChartMath.min(point, rStartDateTime, rEndDateTime);
						}
						startDateTime = point;
						if (endDateTime < startDateTime) {
							long tmp = startDateTime;
							startDateTime = endDateTime;
							endDateTime = tmp;
							setHookState(getID(getIndex(hookState), 2));
						}
					}
					adapt();
					recalculate(Long.MIN_VALUE);
					// Repaints explicitly when scrollToDateTime returns false.
					if (!chartComponent.scrollToDateTime(date)) {
						chartComponent.update(true);
					}
					break;
				case 2:
					if (getIndex(hookState) == 100) {
						rEndDateTime = point;
						rEndValue = convertScreenToValue(e.getY());
						applySnap();
						if (rEndDateTime < rStartDateTime) {
							long tmpLong = rStartDateTime;
							rStartDateTime = rEndDateTime;
							rEndDateTime = tmpLong;
							double tmpDouble = rStartValue;
							rStartValue = rEndValue;
							rEndValue = tmpDouble;
							setHookState(getID(getIndex(hookState), 1));
						}
						startDateTime = chartComponent.convertIndexToDateTime(chartComponent.convertDateTimeToIndex(rStartDateTime) + (rStartDateTimeDelta - startDateTimeDelta));
						endDateTime = chartComponent.convertIndexToDateTime(chartComponent.convertDateTimeToIndex(rEndDateTime) + (rEndDateTimeDelta - endDateTimeDelta));
					}
					else {
						// In the snap modes, keeps the range end at or after the later reference
						// time.
						if (snapMode != SNAP_NONE && point < Math.max(rStartDateTime, rEndDateTime)) {
							point = Math.max(rStartDateTime, rEndDateTime);
						}
						endDateTime = point;
						if (endDateTime < startDateTime) {
							long tmp = startDateTime;
							startDateTime = endDateTime;
							endDateTime = tmp;
							setHookState(getID(getIndex(hookState), 1));
						}
					}
					adapt();
					if (!chartComponent.scrollToDateTime(date)) {
						chartComponent.update(true);
					}
					break;
				case 3: {
					// Works in bar indices, so the object keeps its bar offsets from the cursor
					// however far it moves.
					point = chartComponent.convertScreenToIndex(e.getX());
					startDateTime = chartComponent.convertIndexToDateTime(point - startDateTimeDelta);
					endDateTime = chartComponent.convertIndexToDateTime(point - endDateTimeDelta);
					// The reference points move with the object only in the snap modes; in
					// SNAP_NONE they are derived again from the data.
					if (snapMode != SNAP_NONE) {
						rStartDateTime = chartComponent.convertIndexToDateTime(point - rStartDateTimeDelta);
						rEndDateTime = chartComponent.convertIndexToDateTime(point - rEndDateTimeDelta);
						double value = chartComponent.convertScreenToScaleValue(e.getY());
						rStartValue = convertScaleValueToValue(value - startValueDelta);
						rEndValue = convertScaleValueToValue(value - endValueDelta);
						applySnap();
					}
					adapt();
					if (!chartComponent.scrollToDateTime(date)) {
						chartComponent.update(true);
					}
				}
					break;
				default:
					super.mouseDragged(e);
			}
		}

		public void mouseClicked(MouseEvent e) {
			checkClicked(e);
			super.mouseClicked(e);
		}

		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);
			checkPressed(e);
		}

		public void mouseReleased(MouseEvent e) {
			checkReleased(e);

			// Stops autoscrolling started during the drag before the adaptation is finished.
			getChartTool().getAutoScroller().stopScroll();

			finishAdapt();
			super.mouseReleased(e);
			chartComponent.update(false);
		}

		protected void checkReleased(MouseEvent e) {
			// Icon buttons act on release only while no drag state is active.
			if (hookState == -1) {
				int id = extractID(graphicsAdapter.getId(e.getX(), e.getY()));
				switch (id) {
					case 1:
						isDirect = !isDirect;
						adapt();
						chartComponent.update(true);
						e.consume();
						break;
					case 2:
						// Cycles the snap mode 0, 1, 2 and then back to 0.
						snapMode = (snapMode + 1) % SNAP_ICONS.length;
						adapt();
						chartComponent.update(true);
						e.consume();
						break;
				}
			}
		}

		protected void checkClicked(MouseEvent e) {
			// Consumes clicks on the icons so the superclass does not treat them as ordinary
			// clicks.
			if (hookState == -1) {
				int id = extractID(graphicsAdapter.getId(e.getX(), e.getY()));
				switch (id) {
					case 1:
					case 2:
						e.consume();
						break;
				}
			}
		}

		protected void checkPressed(MouseEvent e) {
			if (hookState == -1) {
				int id = graphicsAdapter.getId(e.getX(), e.getY());
				switch (extractID(id)) {
					case 1:
					case 2:
						e.consume();
						break;
					default:
						int subIndex = getSubIndex(id);
						// Records offsets only for draggable parts; any other hit sets hookState
						// to 0.
						if (subIndex == 3 || subIndex == 1 || subIndex == 2) {
							xPos = chartComponent.convertScreenToIndex(e.getX());
							yPos = chartComponent.convertScreenToScaleValue(e.getY());
							startDateTimeDelta = xPos - chartComponent.convertDateTimeToIndex(startDateTime);
							endDateTimeDelta = xPos - chartComponent.convertDateTimeToIndex(endDateTime);
							rStartDateTimeDelta = xPos - chartComponent.convertDateTimeToIndex(rStartDateTime);
							rEndDateTimeDelta = xPos - chartComponent.convertDateTimeToIndex(rEndDateTime);

							startValueDelta = yPos - convertValueToScaleValue(rStartValue);
							endValueDelta = yPos - convertValueToScaleValue(rEndValue);
							hookState = id;
						}
						else {
							hookState = 0;
						}
				}
			}
		}
	}

	/**
	 * Toolbar tool that registers through register() and creates the indicator on the chosen
	 * trend.
	 */
	public static class FibonacciRetracementsIndicatorTool extends AbstractRootLineIndicatorTool {
		public FibonacciRetracementsIndicatorTool(ChartTool root) {
			super(root, "FibonacciRetracements.png", root.getToolbar());
		}

		protected AbstractLineIndicator createIndicator(ChartComponent chartComponent, ChartTrendObject trendObject) throws UnsupportedPaintObjectException {
			return new FibonacciRetracementsIndicator(chartComponent, trendObject);
		}
	}

	public void readAdditionalData(Element node, int revision) {
		// Reference points are read only in the snap modes, because in SNAP_NONE they are derived
		// by recalculate, which runs after the superclass data is loaded.
		if (revision == 0) {
			startDateTime = DomHelper.getAttribute(node, "Start", startDateTime);
			endDateTime = DomHelper.getAttribute(node, "End", endDateTime);
			isDirect = DomHelper.getAttribute(node, "Direction", isDirect);
			snapMode = DomHelper.getAttribute(node, "Snap", snapMode);
			if (snapMode != SNAP_NONE) {
				rStartDateTime = DomHelper.getAttribute(node, "Start.Time", rStartDateTime);
				rEndDateTime = DomHelper.getAttribute(node, "End.Time", rEndDateTime);
				rStartValue = DomHelper.getAttribute(node, "Start.Value", rStartValue);
				rEndValue = DomHelper.getAttribute(node, "End.Value", rEndValue);
			}
		}
		super.readAdditionalData(node, revision);
		recalculate(Long.MIN_VALUE);
	}

	public void writeAdditionalData(Element node, int revision) {
		if (revision == 0) {
			DomHelper.setAttribute(node, "Start", startDateTime);
			DomHelper.setAttribute(node, "End", endDateTime);
			DomHelper.setAttribute(node, "Direction", isDirect);
			DomHelper.setAttribute(node, "Snap", snapMode);
			// Writes the same attributes that readAdditionalData reads for revision 0.
			if (snapMode != SNAP_NONE) {
				DomHelper.setAttribute(node, "Start.Time", rStartDateTime);
				DomHelper.setAttribute(node, "End.Time", rEndDateTime);
				DomHelper.setAttribute(node, "Start.Value", rStartValue);
				DomHelper.setAttribute(node, "End.Value", rEndValue);
			}
		}
		super.writeAdditionalData(node, revision);
	}

	/**
	 * Only the time range is stored; recalculate then derives the reference values according to
	 * snapMode.
	 */
	public void setReferenceValues(long start, long end, double startValue, double endValue) {
		startDateTime = start;
		endDateTime = end;
		recalculate(Long.MIN_VALUE);
	}
}
