/*
 * Draws four Fibonacci arcs around the end point of one trend line and raises buy and sell signals
 * where the arcs cross the trend object's price paths. recalculate positions the line's two end
 * points according to snapMode. paint draws ellipses or circles scaled by each ratio, with
 * percentage labels and a snap-mode icon, and the inner BuySellSignals container repeats the
 * ellipse geometry in index and scale units to find crossings. Per-arc buy/sell switches live in
 * the lines array; they are persisted by read/writeAdditionalData and edited through the
 * container's configuration panel, while the mouse hook turns a release on the snap icon into a
 * change of snapMode.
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
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.signals.LinesAndTrendSignalContainer;
import com.miratra.chart.gui.components.tools.AbstractRootLineIndicatorTool;
import com.miratra.chart.gui.config.fields.CheckBoxField;
import com.miratra.chart.gui.config.fields.DoubleFieldsPanel;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.DynamicIcon;
import com.miratra.chart.gui.core.primitives.AbstractCLine;
import com.miratra.chart.gui.core.primitives.AbstractControlLine;
import com.miratra.chart.gui.core.primitives.CLine;
import com.miratra.chart.gui.core.primitives.CPoint;
import com.miratra.chart.gui.core.primitives.CTrendPoint;
import com.miratra.gui.utils.GraphicsAdapter;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

import org.w3c.dom.Element;

public /*non-final*/ class FibonacciArcsIndicator extends AbstractLinealRegressionLineIndicator {
	public static final String OBJECT_ID = "Indicator.FibonacciArcs";

	public static void register() {
		ChartController.getInstance().addChartObject(FibonacciArcsIndicatorTool.class);
	}

	/**
	 * Ratios in percent, ascending; index i pairs with lines[i], drawing id i + 1 and the NLS key
	 * "Line." + (i + 1).
	 */
	private static final double FIBONACCI_RATIOS[] = new double[] {23.6, 38.2, 50.0, 61.8};
	/**
	 * Buy/sell switches per arc, one per ratio; each slot is filled in the constructor.
	 */
	private BuySellLineState lines[] = new BuySellLineState[FIBONACCI_RATIOS.length];

	/**
	 * The mouse hook cycles snapMode through 0, 1 and 2; value 2 has no constant and falls into
	 * the last branch of recalculate.
	 */
	private static final int SNAP_OFF = 0;
	private static final int SNAP_ENDPOINTS = 1;

	int snapMode = SNAP_OFF;
	/**
	 * isAdapted selects per-axis ellipses in paint and is required for signal checking.
	 */
	boolean isAdapted = true;
	boolean isDirect = true;

	/**
	 * The trend object arrives as the multi-paint object; each arc starts with both its buy and
	 * sell switches on.
	 */
	public FibonacciArcsIndicator(final ChartComponent aChartComponent, final ChartMultiPaintObject aMultiPaintObject) throws UnsupportedPaintObjectException {
		super(aChartComponent, aMultiPaintObject, null, 1);
		dynamicIcon = ChartIconFactory.getDynamicIcon(DynamicIcon.ReferenceIcon.class, "FibonacciArcs.png");
		color = DEFAULT_COLOR;
		for (int i = 0; i < lines.length; i++) {
			lines[i] = new BuySellLineState();
		}
	}

	protected void recalculate(final long aSince) {
		final ChartDataCache dataCache = this.dataCache;
		if (isActive() && dataCache != null) {
			final CLine line = (CLine)getLine(0);
			if (snapMode == SNAP_OFF) {
				final ChartTrendObject trendObject = getTrendObject();
				synchronized (dataCache) {
					if (!dataCache.isEmpty()) {
						// Orders the stored times so the start bar is the earlier one even if the
						// line was drawn right to left.
						final long t1 = Math.min(startDateTime, endDateTime);
						final long t2 = Math.max(startDateTime, endDateTime);
						// adapt start
						final int startIndex = Math.max(0, dataCache.getExistingIndex(t1 - 1));
						rStartValue = dataCache.getValue(startIndex);
						final ChartPoint[] startValues = trendObject.getSnapValues(startIndex);
						// The >> 1 averages the bar's start and end times, putting the point
						// mid-bar; a bar from 1000 to 2000 gives 1500.
						line.setStartDateTime((dataCache.getStartDateTime(startIndex) + dataCache.getEndDateTime(startIndex)) >> 1);
						// adapt end
						final int endIndex = Math.max(0, dataCache.getExistingIndex(t2 - 1));
						rEndValue = dataCache.getValue(endIndex);
						final ChartPoint[] endValues = trendObject.getSnapValues(endIndex);
						line.setEndDateTime((dataCache.getStartDateTime(endIndex) + dataCache.getEndDateTime(endIndex)) >> 1);

						final double startMax = getMaxSnap(rStartValue, startValues);
						final double startMin = getMinSnap(rStartValue, startValues);
						final double endMax = getMaxSnap(rEndValue, endValues);
						final double endMin = getMinSnap(rEndValue, endValues);
						// calculate better snaps for start and end
						if (Math.abs(startMax - endMin) > Math.abs(endMax - startMin)) {
							rStartValue = startMax;
							rEndValue = endMin;
						} else {
							rStartValue = startMin;
							rEndValue = endMax;
						}
						line.setEndValue(rEndValue);
						line.setStartValue(rStartValue);
					}
				}
			} else if (snapMode == SNAP_ENDPOINTS) {
				// adapt start
				final ChartPoint startp0 = getSnapPoint(rStartValue, line.getStartDateTime());
				rStartValue = startp0.getValue();
				line.setStartValue(rStartValue);
				line.setStartDateTime(startp0.getDateTime());
				// adapt end
				final ChartPoint endp0 = getSnapPoint(rEndValue, line.getEndDateTime());

				rEndValue = endp0.getValue();
				line.setEndValue(rEndValue);
				line.setEndDateTime(endp0.getDateTime());
			} else {
				// In the remaining mode the stored values are applied as they are and the times
				// are not touched.
				line.setStartValue(rStartValue);
				line.setEndValue(rEndValue);
			}
		}
	}

	public void paint(final ChartComponent aChartComponent, final Graphics2D aGraphics2D, final ChartScheme aScheme, final long aFromDateTime, final long aToDateTime, final int aVOffset, final int aHOffset) {
		try {
			// Shapes drawn through graphicsAdapter between startPaint and stopPaint carry ids that
			// getTooltipAt and the hook look up later; stopPaint runs in finally even if drawing
			// throws.
			graphicsAdapter.startPaint(aGraphics2D);

			final AbstractCLine line = getLine(0);

			final double x1 = convertDateTimeToScreenDouble(line.getStartDateTime());
			final double x2 = convertDateTimeToScreenDouble(line.getEndDateTime());
			final double y1 = convertValueToScreenDouble(line.getStartValue());
			final double y2 = convertValueToScreenDouble(line.getEndValue());

			aGraphics2D.setColor(getColor());

			// radius is the line's screen length; dx_2 and dy_2 are the axis offsets times the
			// square root of two, so an ellipse with those semi-axes centred on the end point
			// passes through the start point. Offsets of 100 and 50 pixels give about 141.4 and
			// 70.7.
			final double radius = Math.sqrt((y2 - y1) * (y2 - y1) + (x2 - x1) * (x2 - x1));
			final double dy_2 = Math.sqrt(2 * (y2 - y1) * (y2 - y1));
			final double dx_2 = Math.sqrt(2 * (x2 - x1) * (x2 - x1));

			int newY = Integer.MIN_VALUE;
			final int font_height = ChartDrawTools.calculateHeight(aGraphics2D.getFontMetrics());

			// Runs from the largest ratio down, so each label is compared with the one for the
			// next larger arc.
			for (int i = FIBONACCI_RATIOS.length - 1; i >= 0; i--) {
				final int x, y;
				final int oldY = newY;
				final double dx, dy;
				if (isAdapted) {
					// With dx_2 = 141.4 and ratio 50, dx = 70.7, so the box starts at x2 - 70 and
					// is 141 wide, centred on the end point.
					dy = dy_2 * FIBONACCI_RATIOS[i] / 100;
					dx = dx_2 * FIBONACCI_RATIOS[i] / 100;

					x = (int)(x2 - dx);
					y = (int)(y2 - dy);
					final int width = (int)(2 * dx);
					final int height = (int)(2 * dy);

					graphicsAdapter.drawOval(x, y, width, height).setId(createID(i + 1));
				} else {
					// Circle mode: both semi-axes are the same fraction of the line's screen
					// length.
					dx = dy = radius * FIBONACCI_RATIOS[i] / 100;

					x = (int)(x2 - dx);
					y = (int)(y2 - dy);
					final int width = (int)(2 * dx);
					final int height = (int)(2 * dy);

					graphicsAdapter.drawOval(x, y, width, height).setId(createID(i + 1));
				}

				// newY is the bottom of the current arc, where its label goes.
				newY = (int)(y2 + dy);

				// Labels appear only while selected, and only when more than one font height
				// separates this arc's bottom from the previous one, so close arcs do not
				// overprint.
				if (isSelected() && Math.abs(oldY - newY) > font_height) {
					final String string = ChartDrawTools.doubleToString(FIBONACCI_RATIOS[i]) + "%";
					// Centres the text on the end point's x, just below the arc's bottom.
					aGraphics2D.drawString(string, (int)(x2 - (ChartDrawTools.calculateWidth(string, aGraphics2D.getFontMetrics()) >> 1)), newY - 2 + font_height);
				}
			}

			// The base indicator then paints the line and its handles over the arcs.
			super.paint(aChartComponent, aGraphics2D, aScheme, aFromDateTime, aToDateTime, aVOffset, aHOffset);

			if (isSelected()) {
				// The icon is indexed by snapMode, so SNAP_ICONS needs an entry for each of the
				// three modes.
				final Icon snapIcon = SNAP_ICONS[snapMode];
				// id 10 marks the snap mode button
				graphicsAdapter.paintIcon(snapIcon, (int)x1, (int)y1 + 4).setId(createID(10));
			}
		} finally {
			graphicsAdapter.stopPaint();
		}
	}

	protected void paintLineSelection(final int aLineId, final ChartComponent aChartComponent, final GraphicsAdapter aGraphicsAdapter, final ChartScheme aScheme, final long aFromDateTime, final long aToDateTime, final int aVOffset, final int aHOffset, final int aFromX, final int aFromY, final int aToX, final int aToY, int aMinX, int aMinY, int aMaxX, int aMaxY) {
		Graphics2D g = aGraphicsAdapter.getGraphics();
		// The stroke is saved and restored in finally so the dashed stroke does not carry into
		// later drawing; handles get part ids 1 and 2, the optional dashed extension from the end
		// handle to the max point gets 3.
		final Stroke stroke = g.getStroke();
		try {
			if (!isBoundLess(3)) {
				g.setStroke(ChartDrawTools.getBreakedSmallStroke());
				aGraphicsAdapter.drawLine(aToX, aToY, aMaxX, aMaxY).setId(getID(aLineId, 3));
			}
			paintLinePoint(aGraphicsAdapter, aScheme, aFromX, aFromY).setId(getID(aLineId, 1));
			paintLinePoint(aGraphicsAdapter, aScheme, aToX, aToY).setId(getID(aLineId, 2));
		} finally {
			aGraphicsAdapter.getGraphics().setStroke(stroke);
		}
	}

	/**
	 * Over the snap icon the tooltip becomes the text for the current mode; over arc id n the
	 * ratio FIBONACCI_RATIOS[n - 1] is appended to the base tooltip, so id 2 adds 38.2%.
	 */
	public String getTooltipAt(final ChartComponent aChartComponent, final int aX, final int aY) {
		String result = super.getTooltipAt(aChartComponent, aX, aY);
		final int id = AbstractLineIndicator.extractID(graphicsAdapter.getId(aX, aY));
		if (id == 10) {
			result = NLS.getNLS(getObjectId("Snap." + snapMode));
		} else if (id > 0) {
			result += NLS.getNLS(getObjectId("Info"), new Object[]{ChartDrawTools.doubleToString(FIBONACCI_RATIOS[id - 1]) + "%"});
		}
		return result;
	}

	/**
	 * Signals stay hidden, parent-protected and without header; the trend object is linked only
	 * when a parent already exists.
	 */
	protected void createSignalsContainer() throws UnsupportedPaintObjectException {
		signals = new BuySellSignals(chartComponent, this, "BuySell");
		signals.setParentProtected(true);
		signals.setVisible(false);
		signals.setLineIndicator(this);
		signals.setHeaderPainted(false);
		if (parent != null) {
			signals.setTrendObject((ChartTrendObject)parent);
		}
	}

	public void readAdditionalData(final Element aElement, final int aVersion) {
		super.readAdditionalData(aElement, aVersion);
		// Snap is read first because the raw start/end times and values are stored only when
		// snapping is not off.
		snapMode = DomHelper.getAttribute(aElement, "Snap", snapMode);
		if (snapMode != SNAP_OFF) {
			rStartDateTime = DomHelper.getAttribute(aElement, "Start.Time", rStartDateTime);
			rEndDateTime = DomHelper.getAttribute(aElement, "End.Time", rEndDateTime);
			rStartValue = DomHelper.getAttribute(aElement, "Start.Value", rStartValue);
			rEndValue = DomHelper.getAttribute(aElement, "End.Value", rEndValue);
		}
		final Element[] lineElements = DomHelper.getElements(aElement, "Line");
		for (int i = 0; i < lineElements.length; i++) {
			// A missing Reference (-1) or an out-of-range one is ignored; arcs without a Line
			// element keep their current switches.
			final int reference = DomHelper.getAttribute(lineElements[i], "Reference", -1);
			if (reference >= 0 && reference < lines.length) {
				lines[reference].read(lineElements[i], aVersion);
			}
		}
	}

	public void writeAdditionalData(final Element aElement, final int aVersion) {
		super.writeAdditionalData(aElement, aVersion);
		DomHelper.setAttribute(aElement, "Snap", snapMode);
		if (snapMode != SNAP_OFF) {
			DomHelper.setAttribute(aElement, "Start.Time", rStartDateTime);
			DomHelper.setAttribute(aElement, "End.Time", rEndDateTime);
			DomHelper.setAttribute(aElement, "Start.Value", rStartValue);
			DomHelper.setAttribute(aElement, "End.Value", rEndValue);
		}
		// Mirrors readAdditionalData: one Line child per arc, tagged with its array index.
		for (int i = 0; i < lines.length; i++) {
			final AbstractControlLine line = lines[i];
			if (line != null) {
				final Element lineElement = DomHelper.createElement(aElement, "Line", true);
				DomHelper.setAttribute(lineElement, "Reference", i);
				line.write(lineElement, aVersion);
			}
		}
	}

	protected MouseHook createMouseHook() {
		return new FibonacciFansIndicatorHook();
	}

	/**
	 * Tests, for every arc, where each of the trend object's paths crosses it, and reports
	 * crossings through adaptIntersection with that arc's buy/sell state and label.
	 */
	private class BuySellSignals extends LinesAndTrendSignalContainer {

		public BuySellSignals(final ChartComponent aChartComponent, final ChartMultiPaintObject aParent, final String aNamePrefix) throws UnsupportedPaintObjectException {
			super(aChartComponent, aParent, aNamePrefix);
		}

		public synchronized void checkSignals(final long aSinceDateTime) {
			// Runs only for the adapted ellipse geometry; startCalculation is matched by
			// stopCalculation in finally.
			if (isActive() && FibonacciArcsIndicator.this.isAdapted) {
				getChartComponent().startCalculation();
				try {
					long since = aSinceDateTime;
					// A since of Long.MIN_VALUE or Long.MIN_VALUE + 1 means a full recheck: alarms
					// are cleared and the check time is reset to the start of the last bar, or
					// Long.MIN_VALUE when the cache is empty.
					if (since <= (Long.MIN_VALUE + 1)) {
						clearAlarms();
						setAlarmCheckTime(dataCache.isEmpty() ? Long.MIN_VALUE : dataCache.getStartDateTime(dataCache.size() - 1));
					}
					final AbstractCLine line = FibonacciArcsIndicator.this.getLine(0);
					final int sourceIndex = dataCache.getUpdateSinceIndex(aSinceDateTime);
					final long lastSignalTime = dataCache.getStartDateTime(sourceIndex);
					// Checking starts no later than the line start, so crossings after the line
					// start are included even when since is later.
					final long checkSince = Math.min(aSinceDateTime, line.getStartDateTime());

					// Geometry is rebuilt in bar-index and scale units, with the same
					// square-root-of-two scaling as paint's adapted mode.
					final double x1 = chartComponent.convertDateTimeToIndex(line.getStartDateTime());
					final double x2 = chartComponent.convertDateTimeToIndex(line.getEndDateTime());
					final double y1 = chartComponent.convertValueToScaleValue(line.getStartValue());
					final double y2 = chartComponent.convertValueToScaleValue(line.getEndValue());

					final double db_2 = Math.sqrt(2 * (y2 - y1) * (y2 - y1));
					final double da_2 = Math.sqrt(2 * (x2 - x1) * (x2 - x1));

					final int checkIndex = dataCache.getUpdateSinceIndex(checkSince);

					final double end = chartComponent.convertIndexToScreen((long)x2);
					final double startScreen = chartComponent.convertIndexToScreen((long)x1);
					final double length = end - startScreen;

					// Fetches data up to one line length past the end point on screen, capped at
					// the cache size.
					final int lengthIndex = Math.min(dataCache.size(), dataCache.getFirstIndex(chartComponent.convertScreenToDateTime(end + length)));

					final long checkDateTime = dataCache.getStartDateTime(checkIndex);
					// Works only when the right edge of the full-size ellipse, x2 + da_2 in index
					// units, is not before the last updated bar.
					if (chartComponent.convertIndexToDateTime((long)(x2 + da_2)) >= lastSignalTime) {
						final ChartPoint[][] mainIndicatorPaths = trendObject.getLineData(checkIndex, lengthIndex);
						for (int k = 0; k < mainIndicatorPaths.length; k++) {
							final ChartPoint[] tempCurrentLine = mainIndicatorPaths[k];
							final ChartPoint p1 = new CPoint();
							final ChartPoint p2 = new CPoint();

							for (int i = FIBONACCI_RATIOS.length - 1; i >= 0; i--) {
								final double da = da_2 * FIBONACCI_RATIOS[i] * 0.01;
								final double db = db_2 * FIBONACCI_RATIOS[i] * 0.01;

								// p1 and p2 are the top-left and bottom-right corners of arc i's
								// bounding box, converted back to chart time and value; the two
								// CPoint objects are reused for every arc.
								p1.setDateTime(chartComponent.convertIndexToDateTime((long)(x2 - da)));
								p1.setValue(chartComponent.convertScaleValueToValue(y2 - db));
								p2.setDateTime(chartComponent.convertIndexToDateTime((long)(x2 + da)));
								p2.setValue(chartComponent.convertScaleValueToValue(y2 + db));

								final CTrendPoint[] intersect = ((ChartPanel)chartComponent.getChartPanel()).findElipseAndPolylineIntersection(p1, p2, tempCurrentLine, chartComponent, this);
								adaptIntersection(FibonacciArcsIndicator.this.lines[i], intersect, NLS.getNLS(FibonacciArcsIndicator.this.getObjectId("Line." + (i + 1))));
							}
						}
						adaptSince(checkDateTime, since);
					}
				} finally {
					getChartComponent().stopCalculation(true);
				}
			}
		}

		public boolean updateConfigurationParameters(final ConfigurationParameters aParameters) {
			// Adds a Buy/Sell checkbox pair per arc, keyed by its NLS id, only when the base
			// accepted the update and the arc's NLS text is non-empty.
			boolean result = super.updateConfigurationParameters(aParameters);
			if (result) {
				for (int i = 0; i < FibonacciArcsIndicator.this.lines.length; i++) {
					final String id = FibonacciArcsIndicator.this.getObjectId("Line." + (i + 1));
					if (NLS.getNLS(id).length() > 0) {
						final AbstractControlLine line = FibonacciArcsIndicator.this.lines[i];
						aParameters.addParameter(id, new DoubleFieldsPanel(new CheckBoxField(line.isBuyActive(), "Buy"), new CheckBoxField(line.isSellActive(), "Sell")));
					}
				}
			}
			return result;
		}

		public boolean acceptConfigurationParameters(final ConfigurationParameters aParameters) {
			// Flips each switch whose checkbox differs; any change calls dataChanged, and the
			// result is true if the base or this method changed anything.
			final boolean result = super.acceptConfigurationParameters(aParameters);
			boolean update = false;
			for (int i = 0; i < FibonacciArcsIndicator.this.lines.length; i++) {
				final String id = FibonacciArcsIndicator.this.getObjectId("Line." + (i + 1));
				if (NLS.getNLS(id).length() > 0) {
					final DoubleFieldsPanel panel = (DoubleFieldsPanel)aParameters.getParameter(id);
					if (panel != null) {
						final AbstractControlLine line = FibonacciArcsIndicator.this.lines[i];
						final CheckBoxField buyField = (CheckBoxField)panel.getField1();
						final CheckBoxField sellField = (CheckBoxField)panel.getField2();

						if (line.isBuyActive() != buyField.isSelected()) {
							line.setBuyActive(!line.isBuyActive());
							update = true;
						}
						if (line.isSellActive() != sellField.isSelected()) {
							line.setSellActive(!line.isSellActive());
							update = true;
						}
					}
				}
			}
			if (update) {
				dataChanged();
			}
			return result || update;
		}
	}

	public static class FibonacciArcsIndicatorTool extends AbstractRootLineIndicatorTool {
		public FibonacciArcsIndicatorTool(final ChartTool aChartTool) {
			super(aChartTool, "FibonacciArcs.png", aChartTool.getToolbar());
		}

		protected AbstractLineIndicator createIndicator(final ChartComponent aChartComponent, final ChartTrendObject aTrendObject) throws UnsupportedPaintObjectException {
			return new FibonacciArcsIndicator(aChartComponent, aTrendObject);
		}
	}

	/**
	 * Two-bit mask, 1 for buy and 2 for sell, both set on creation (3).
	 */
	private static class BuySellLineState implements AbstractControlLine {
		private static final int BUY_FLAG = 1;
		private static final int SELL_FLAG = 2;
		protected int type;

		{
			type = BUY_FLAG | SELL_FLAG;
		}

		public void setBuyActive(final boolean aFlag) {
			if (aFlag) {
				this.type |= BUY_FLAG;
			} else {
				// Clearing keeps only the other bit: 3 & SELL_FLAG leaves 2, buy off and sell
				// unchanged.
				this.type &= SELL_FLAG;
			}
		}

		public void setSellActive(final boolean aFlag) {
			if (aFlag) {
				this.type |= SELL_FLAG;
			} else {
				this.type &= BUY_FLAG;
			}
		}

		public boolean isBuyActive() {
			return ((type & BUY_FLAG) > 0);
		}

		public boolean isSellActive() {
			return ((type & SELL_FLAG) > 0);
		}

		public boolean isTemplateSupported(final boolean aBuy) {
			return false;
		}

		public void read(final Element aElement, final int aVersion) {
			// A missing attribute keeps the current switch.
			setBuyActive(DomHelper.getAttribute(aElement, "Buy", isBuyActive()));
			setSellActive(DomHelper.getAttribute(aElement, "Sell", isSellActive()));
		}

		public Element write(final Element aElement, final int aVersion) {
			DomHelper.setAttribute(aElement, "Buy", isBuyActive());
			DomHelper.setAttribute(aElement, "Sell", isSellActive());
			return aElement;
		}
	}

	protected class FibonacciFansIndicatorHook extends LinealRegressionLineIndicatorHook {

		protected FibonacciFansIndicatorHook() {
			super();
		}

		protected void checkClicked(final MouseEvent aEvent) {
			// A press on the snap icon while hookState is -1 is consumed so the base hook does not
			// act on it; the mode changes on release.
			if (hookState == -1) {
				final int id = FibonacciArcsIndicator.this.graphicsAdapter.getId(aEvent.getX(), aEvent.getY());
				if (AbstractLineIndicator.extractID(id) == 10) {
					aEvent.consume();
					return;
				}
			}
			super.checkClicked(aEvent);
		}

		protected void checkReleased(final MouseEvent aEvent) {
			final int id = FibonacciArcsIndicator.this.graphicsAdapter.getId(aEvent.getX(), aEvent.getY());
			if (AbstractLineIndicator.extractID(id) == 10) {
				// A release on the icon advances snapMode 0, 1, 2, then back to 0, recomputes from
				// Long.MIN_VALUE, notifies dependents and redraws.
				FibonacciArcsIndicator.this.snapMode = (FibonacciArcsIndicator.this.snapMode + 1) % 3;
				FibonacciArcsIndicator.this.adapt(Long.MIN_VALUE);
				FibonacciArcsIndicator.this.fireDependenceEvent();
				FibonacciArcsIndicator.this.chartComponent.update(true);
				aEvent.consume();
				return;
			}
			super.checkReleased(aEvent);
		}
	}
}
