package com.miratra.chart.gui.components.indicators.standart;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartDataIntradayTick;
import com.cortalconsors.service.gui.ichart.ChartDataTickListener;
import com.cortalconsors.service.gui.ichart.ChartInstrument;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartOrderBookListener;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractRangeFinder;
import com.miratra.chart.data.TrendTickCache;
import com.miratra.chart.data.core.InstrumentChangeListener;
import com.miratra.chart.gui.components.AbstractPaintObjectRenderer;
import com.miratra.chart.gui.components.indicators.tools.AbstractTrendReferenceIndicator;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.config.fields.CheckBoxField;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.ChartMath;
import com.miratra.gui.utils.NLS;
import com.miratra.log.ILog;
import com.miratra.xml.DomHelper;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

import org.w3c.dom.Element;

public class BidAskTrendIndicator extends AbstractTrendReferenceIndicator implements
		ChartDataTickListener, ChartOrderBookListener, InstrumentChangeListener {
	public static final String OBJECT_ID = "Indicator.BidAsk";
	public static final int ASSIGN_TYPE = 1;
	public static final String GROUP = "Info";

	/**
	 * Point offsets around the tip at (0, 0): row 0 holds x and row 1 holds y. The ask arrow has
	 * negative y, so it sits above the ask line, and the bid arrow sits below the bid line.
	 */
	private static final int[][] askArrowShape = { 	{ 0, 3, 1, 1, -1, -1, -3, 0 },
													{ 0, -3, -3, -6, -6, -3, -3, 0 } };
	private static final int[][] bidArrowShape = { 	{ 0, 3, 1, 1, -1, -1, -3, 0 },
													{ 0, 3, 3, 6, 6, 3, 3, 0 } };

	private boolean activityEnabled = true;
	private boolean orderBookEnabled = true;
	private boolean correctionEnabled = true;

	// -Double.MAX_VALUE marks a value that has not been received yet
	private double bidPrice = -Double.MAX_VALUE;
	private double askPrice = -Double.MAX_VALUE;
	private double bidVolume = -Double.MAX_VALUE;
	private double askVolume = -Double.MAX_VALUE;

	private double[][] orderBook = null;
	protected boolean isPaintLine = true; 
	
	ChartInstrument chartInstrument;

	public BidAskTrendIndicator(ChartComponent chartComponent, ChartMultiPaintObject chartMultiPaintObject)
			throws UnsupportedPaintObjectException {
		super(chartComponent, null, null);
		setParent(chartMultiPaintObject);
		color = Color.magenta;

		
		createGraphicsAdapter();
	}

	/**
	 * Override in order to specify which paint objects this class is supposed
	 * to work with.
	 * 
	 * @param cmo
	 *            - the paint object to check
	 * @return true when you want users to be able to link this class with the
	 *         specified object
	 */
	@Override
	public boolean isObjectSupported(ChartMultiPaintObject cmo) {
		return cmo instanceof Trend;
	}

	@Override
	public ChartMultiPaintObject setParent(ChartMultiPaintObject parentObject)
			throws UnsupportedPaintObjectException {
		// Remove listeners
		Trend oldParentObject = (Trend) getParent();
		if (oldParentObject != null) {
			// The instrument change listener moves only when the parent object really changes, so
			// setting the same parent again does not register it twice.
			if (parentObject != oldParentObject) {
				((TrendTickCache) oldParentObject.getDataCache())
						.removeInstrumentChangeListener(this);
			}
			if (chartInstrument != null) {
				chartInstrument.removeChartDataTickListener(this);
				chartInstrument.removeChartOrderBookListener(this);
				chartInstrument = null;
			}
			bidPrice = -Double.MAX_VALUE;
			askPrice = -Double.MAX_VALUE;
			bidVolume = -Double.MAX_VALUE;
			askVolume = -Double.MAX_VALUE;
			orderBook = null;
		}
		ChartMultiPaintObject ret = super.setParent(parentObject);
		// Add listeners
		Trend parentTrend = (Trend) ret;
		if (parentTrend != null) {
			chartInstrument = parentTrend.getInstrument();
			// Tick and order book listeners are added only when chartComponent is set, because the
			// callbacks call chartComponent.update.
			if (chartComponent != null) {
				chartInstrument.addChartDataTickListener(this);
				chartInstrument.addChartOrderBookListener(this);
			}
			if (ret != oldParentObject) {
				((TrendTickCache) parentTrend.getDataCache())
						.addInstrumentChangeListener(this);
			}
		}
		return ret;
	}

	/**
	 * Interface method. Invoked when current instrument has changed to another
	 * one. Events should be unregistered for old instrument and registered for
	 * new one.
	 * 
	 * @param cache
	 *            - the cache that has generated the event
	 * @param oldInstrument
	 *            - old chart instrument
	 * @param newInstrument
	 *            - new chart instrument
	 */
	@Override
	public void instrumentChanged(TrendTickCache cache,
			ChartInstrument oldInstrument, ChartInstrument newInstrument) {
		// Cached quotes and the book belong to the old instrument and are cleared with its
		// listeners.
		if (oldInstrument != null) {
			oldInstrument.removeChartDataTickListener(this);
			oldInstrument.removeChartOrderBookListener(this);
			bidPrice = -Double.MAX_VALUE;
			askPrice = -Double.MAX_VALUE;
			bidVolume = -Double.MAX_VALUE;
			askVolume = -Double.MAX_VALUE;
			orderBook = null;
		}
		chartInstrument = newInstrument;
		if (chartInstrument != null) {
			chartInstrument.addChartDataTickListener(this);
			chartInstrument.addChartOrderBookListener(this);
		}
	}

	public void dataTickArrived(ChartInstrument chartInstrument, ChartDataIntradayTick tick) {
		double bid = tick.getBid();
		double ask = tick.getAsk();
		// Ignore ticks where the bid is above the ask
		if (bid <= ask) {
			// Check for volume change too
			double bidVolume = tick.getBidVolume();
			double askVolume = tick.getAskVolume();
			// The locals shadow the fields, so the fields are read through this. A repaint is
			// requested only when a price or a volume really changed.
			if (bidPrice != bid || askPrice != ask || this.bidVolume != bidVolume || this.askVolume != askVolume) {
				bidPrice = bid;
				askPrice = ask;
				// save volume for painting
				this.bidVolume = bidVolume;
				this.askVolume = askVolume;
				chartComponent.update(false);
			}
		}
	}

	/**
	 * ChartOrderBookListener. Invoked when order book has changed.
	 * 
	 * @param book
	 *            - the current order book rows (bid, bid volume, ask, ask
	 *            volume)
	 */
	@Override
	public void orderBookArrived(ChartInstrument instrument, double[][] book) {
		// save order book, revalidate
		orderBook = book;
		// The book is always stored, but a repaint is requested only when it would be shown.
		if ((isSelected() || activityEnabled) && orderBookEnabled)
			chartComponent.update(false);
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// Painting implementation

	private int adjustCoordinate(int coord, int shift) {
		if (coord < 0)
			coord -= shift;
		else if (coord > 0)
			coord += shift;
		return coord;
	}

	private int[][] buildPolygon(int[][] thePoly, int fromX, int fromY,
			int resize) {
		int nPoints = thePoly[0].length;
		int[][] thePolyToRet = new int[2][nPoints];

		for (int i = 0; i < nPoints; i++) {
			thePolyToRet[0][i] = fromX
					+ adjustCoordinate(thePoly[0][i], resize);
			thePolyToRet[1][i] = fromY
					+ adjustCoordinate(thePoly[1][i], resize);
		}

		return thePolyToRet;
	}

	/**
	 * Get graphics mode status. Abstract interface method. Should be overridden
	 * in order to show pecific paint mode status.
	 * 
	 * @return paint mode status
	 */
	@Override
	public String getPaintStatus() {
		// The status is shown only for a valid quote: both prices positive and bid strictly below
		// ask.
		return (bidPrice > 0 && askPrice > 0 && bidPrice < askPrice) ? super
				.getPaintStatus() : NLS.getNLS(getObjectId("No.Data"));
	}

	/**
	 * Interface method for each chart item to paint itself on the graphics
	 * presented to the chart. The chart scheme should be used for getting
	 * colors and other properties if needed.
	 * 
	 * @param chartComponent
	 *            - the chart component where the object is drawn
	 * @param gc
	 *            - the graphics use fro paint
	 * @param chartScheme
	 *            - the chart scheme
	 * @param startDateTime
	 *            - minimal visible date & time
	 * @param endDateTime
	 *            - maximal visible date & time
	 * @param chartWidth
	 *            - chart client area width
	 * @param chartHeight
	 *            - chart client area height
	 */
	@Override
	public void paint(ChartComponent chartComponent, Graphics2D gc, ChartScheme chartScheme,
			long startDateTime, long endDateTime, int chartWidth,
			int chartHeight) {
		try {
			// stopPaint runs in finally so the adapter is released even when painting throws.
			graphicsAdapter.startPaint(gc);
			Trend trend = (Trend) parent;
			ChartTickCache cache = (ChartTickCache) trend.getDataCache();
			ChartDataHistoricTick lastTick = cache.getLastTick();
			if (lastTick != null) {
				// setting up color
				gc.setColor(getColor());
				gc.setPaintMode();

				int startLineX = trend
						.convertDateTimeToScreen(lastTick.getEndDateTime());

				// A local copy keeps one array for the whole paint even if orderBookArrived
				// replaces the field meanwhile.
				double[][] orderBook = this.orderBook;
				// Fall back to the order book when no bid/ask tick is known
				if ((bidPrice <= 0 || askPrice <= 0)
						&& orderBook != null && orderBook.length > 0) {
					if (bidPrice <= 0 && orderBook[0][1] > 0)
						bidPrice = orderBook[0][0];
					if (askPrice <= 0 && orderBook[0][3] > 0)
						askPrice = orderBook[0][2];
				}
				if (bidPrice > 0 && askPrice > 0 && bidPrice < askPrice) {
					Composite composite = gc.getComposite();
					int bidY = trend.convertValueToScreen(bidPrice);
					int askY = trend.convertValueToScreen(askPrice);
					if (activityEnabled || isSelected()) {
						// At least two rows are needed because bars start at row 1 and take their
						// size from row i-1.
						if (orderBook != null && startLineX < chartWidth && orderBook.length > 1 && orderBookEnabled) {
							double maxVolume = 0;
							for (int i = 0; i < orderBook.length; i++) {
								maxVolume = ChartMath.max(orderBook[i][1],
										orderBook[i][3], maxVolume);
							}
							// minimal width of a volume bar (in pixels)
							int barDepth = 3;

							if (maxVolume > 0) {
								// ratio for the color intensity of a volume bar
								double axisStep = 70.0 / maxVolume;
								// The volume length is capped at 100 px or at the space right of
								// the last tick, whichever is smaller. For example, with 60 px
								// free and maxVolume 500 the ratio is 0.12 px per unit, so the
								// largest bar is 3 + 60 = 63 px wide.
								double screenRatio = Math.min(100, chartWidth
										- startLineX)
										/ maxVolume;

								gc.setComposite(AlphaComposite.getInstance(
										AlphaComposite.SRC_OVER, 0.5f));

								int[][] polygonPoints = new int[2][4];
								polygonPoints[0][0] = polygonPoints[0][3] = startLineX;

								double doubleBid = trend
										.convertValueToScreenDouble(orderBook[0][0]);
								double doubleAsk = trend
										.convertValueToScreenDouble(orderBook[0][2]);

								Color upColor = chartScheme.getUpDownColor(true,
										false);
								Color downColor = chartScheme.getUpDownColor(
										false, false);

								double chartBid = bidPrice;
								double chartAsk = askPrice;
								// Each iteration draws at most one ask bar and one bid bar. A
								// level counts only while asks keep rising and bids keep falling
								// from the last accepted level, and only if it is set and
								// positive. Each bar spans from the previous level's screen y to
								// this one, and its length comes from the previous row's volume.
								for (int i = 1; i < orderBook.length; i++) {
									if (orderBook[i][2] != -Double.MAX_VALUE
											&& orderBook[i][2] > 0
											&& orderBook[i][2] >= chartAsk) {
										chartAsk = orderBook[i][2];
										double levelY = trend
												.convertValueToScreenDouble(orderBook[i][2]);
										Color gradient = ChartDrawTools
												.mixColors(
														downColor,
														chartScheme
																.getCombineColor(),
														30 + (int) (orderBook[i - 1][3] * axisStep));
										gc.setColor(gradient);
										graphicsAdapter.fillRect(startLineX,
												(int) levelY,
												(int) (barDepth
														+ orderBook[i - 1][3] * screenRatio),
												(int) Math.floor(doubleAsk
														- (int) levelY))
													.setId(100 + i);
										doubleAsk = levelY;
									}
									if (orderBook[i][0] != -Double.MAX_VALUE
											&& orderBook[i][0] > 0
											&& orderBook[i][0] <= chartBid) {
										chartBid = orderBook[i][0];
										double levelY = trend
												.convertValueToScreenDouble(orderBook[i][0]);
										Color gradient = ChartDrawTools
												.mixColors(
														upColor,
														chartScheme
																.getCombineColor(),
														30 + (int) (orderBook[i - 1][1] * axisStep));
										gc.setColor(gradient);
										graphicsAdapter.fillRect(startLineX,
												(int) doubleBid,
												(int) (barDepth
														+ orderBook[i - 1][1] * screenRatio),
												(int) Math.ceil((int) levelY
														- doubleBid))
													.setId(200 + i);
										doubleBid = levelY;
									}
								}
							}
						}

						// restoring composite
						gc.setComposite(composite);
						gc.setPaintMode();
						gc.setColor(getColor());

						// draw bid/ask line
						if (startLineX < chartWidth && startLineX >= 0) {
							if (isPaintLine) {
								// Ids 1 and 2 on lines and arrows are the ids getTooltipAt
								// resolves to bid and ask.
								graphicsAdapter
										.drawHorizontalVerticalStrokedLine(
												startLineX, bidY, chartWidth,
												bidY, 3, 3).setId(1);
								graphicsAdapter
										.drawHorizontalVerticalStrokedLine(
												startLineX, askY, chartWidth,
												askY, 3, 3).setId(2);

							}

							// paint brackets
							// calculate absolute difference
							String diff = chartComponent
									.formatVertical(askPrice - bidPrice, false);
							// calculate percentage
							try {
								// get last value
								double lastValue = cache.getLastValue();
								if (lastValue == -Double.MAX_VALUE) {
									lastValue = (askPrice + bidPrice) * 0.5;
								}
								float diffPercent = 100f * (float) Math
										.abs((askPrice - bidPrice)
												/ lastValue);
								diff += " (" + chartComponent.formatVertical(
										diffPercent, true) + "%)";

								// A volume is appended only when both sides report the same
								// positive volume.
								if (askVolume == bidVolume && askVolume > 0) {
									diff += "  \u2195:"
											+ ChartDrawTools
													.doubleToString(askVolume);
								}
							} catch (Exception e) {
							}
							ChartDrawTools.drawVerticalBrackes(gc, startLineX,
									bidY, askY, 5, false, diff);
						}
					}

					// draw bid arrow
					gc.setColor(Color.yellow);
					// The arrows grow by 2 px outward when the indicator is selected.
					int dw = isSelected() ? 2 : 0;
					int[][] tempBidPolygon = buildPolygon(bidArrowShape,
							startLineX, bidY, dw);
					graphicsAdapter
							.fillPolygon(tempBidPolygon[0], tempBidPolygon[1],
									tempBidPolygon[0].length)
							.setId(1);

					// draw ask arrow
					int[][] tempAskPolygon = buildPolygon(askArrowShape,
							startLineX, askY, dw);
					graphicsAdapter.fillPolygon(tempAskPolygon[0],
							tempAskPolygon[1], tempAskPolygon[0].length)
							.setId(2);

					// draw polylines for arrows
					gc.setColor(Color.black);
					ChartDrawTools.drawPolyline(gc, tempBidPolygon);
					ChartDrawTools.drawPolyline(gc, tempAskPolygon);
				}
			}
		} finally {
			graphicsAdapter.stopPaint();
		}
	}

	/**
	 * Interface method for each chart item to paint itself on the vertical
	 * scale presented to the chart.
	 * 
	 * @param chartComponent
	 *            - the chart component
	 * @param scaleConvertor
	 *            - the scale convertor
	 * @param gc
	 *            - the graphics use fro paint
	 * @param chartScheme
	 *            - the chart scheme
	 * @param chartWidth
	 *            - chart client area width
	 * @param chartHeight
	 *            - chart client area height
	 */
	@Override
	public void paintVertcalScale(ChartComponent chartComponent, ChartScaleConvertor scaleConvertor, Graphics2D gc, ChartScheme chartScheme,
			int chartWidth, int chartHeight) {
		if (activityEnabled || isSelected()) {
			Trend trend = (Trend) parent;

			if (trend != null && ((ChartTickCache) trend.getDataCache()).getLastTick() != null) {
				if (bidPrice > 0 && askPrice > 0 && bidPrice < askPrice) {
					FontMetrics metrics = gc.getFontMetrics();
					int dy = ChartDrawTools.calculateHeight(metrics) >> 1;

					int bidY = trend.convertValueToScreen(bidPrice);
					int askY = trend.convertValueToScreen(askPrice);

					// This pushes the two scale labels apart when they are closer than one text
					// height. For example, with dy 6, bidY 105 and askY 100 the gap is 5, a = (12
					// - 5) >> 1 = 3, and the labels move to 108 and 97.
					if (bidY - askY < (dy << 1)) {
						int a = ((dy << 1) - bidY + askY) >> 1;
						bidY += a;
						askY -= a;
					}

					// paint bid and ask values
					double bidValue = bidPrice;
					double askValue = askPrice;
					if (chartComponent.getScaleType() == 2) {
						// convert the scale values back to prices
						bidValue = trend.convertVerticalScaleToValue(bidValue);
						askValue = trend.convertVerticalScaleToValue(askValue);
					}
					AbstractPaintObjectRenderer.paintValue(this, bidValue,
							bidY, trend, getColor(), chartComponent, scaleConvertor, gc,
							chartWidth, chartHeight, null);
					AbstractPaintObjectRenderer.paintValue(this, askValue,
							askY, trend, getColor(), chartComponent, scaleConvertor, gc,
							chartWidth, chartHeight, null);
				}
			}
		}
	}

	/**
	 * Correct the lowest and highest vertical range extrems according to the
	 * object.
	 * 
	 * @param chartComponent
	 *            - the chart component where the item is placed
	 * @param startDateTime
	 *            - the start date & time range limit
	 * @param endDateTime
	 *            - the end date & time range limit
	 * @param extrems
	 *            - the returning array to populate with the new range border
	 *            values where: extrems[0] is the lowest value border,
	 *            extrems[1] is the highest value border
	 */
	@Override
	public void correctRangeExtrems(ChartComponent chartComponent, long startDateTime, long endDateTime,
			double[] extrems) {
		Trend trend = (Trend) parent;
		ChartTickCache cache = (ChartTickCache) trend.getDataCache();
		ChartDataHistoricTick lastTick = cache.getLastTick();
		// The range is widened only for a valid quote (both prices positive and bid strictly below
		// ask) and only when the last tick ends before the visible end.
		if (lastTick != null && lastTick.getEndDateTime() < endDateTime
				&& bidPrice > 0 && askPrice > 0 && bidPrice < askPrice) {
			extrems[0] = Math.min(extrems[0],
					trend.convertValueToVerticalScale(bidPrice));
			extrems[1] = Math.max(extrems[1],
					trend.convertValueToVerticalScale(askPrice));

			double[][] orderBook = this.orderBook;
			long lastDateTime = cache.getLastTickEndDateTime();
			if (AbstractRangeFinder.isBelongs(lastDateTime, startDateTime,
					endDateTime)) {
				if (correctionEnabled && orderBook != null
						&& orderBook.length > 0 && orderBookEnabled
						&& (activityEnabled || isSelected())) {
					// check the minimal price
					int index = orderBook.length - 1;
					double limit = orderBook[index][0];
					while (index > 0 && limit <= 0)
						limit = orderBook[--index][0];
					if (limit > 0)
						extrems[0] = Math.min(extrems[0], trend
								.convertValueToVerticalScale(limit));

					// check the maximal price
					index = orderBook.length - 1;
					limit = orderBook[index][2];
					while (index > 0 && limit <= 0)
						limit = orderBook[--index][2];
					if (limit > 0)
						extrems[1] = Math.max(extrems[1], trend
								.convertValueToVerticalScale(limit));
				} else {
					extrems[0] = Math.min(extrems[0], trend
							.convertValueToVerticalScale(bidPrice));
					extrems[1] = Math.max(extrems[1], trend
							.convertValueToVerticalScale(askPrice));
				}
			}
		}
	}

	/**
	 * Gets tooltip text at the specified location.
	 * 
	 * @param chartComponent
	 *            - the chart component where the object is painted
	 * @param x
	 *            - current horizontal coordinate
	 * @param y
	 *            - current vertical coordinate
	 * @return the tooltip text
	 */
	@Override
	public String getTooltipAt(ChartComponent chartComponent, int x, int y) {
		int id = graphicsAdapter.getId(x, y);
		String ret = super.getTooltipAt(chartComponent, x, y);

		try {
			double[][] orderBook = this.orderBook;
			// Without a book, a one-row book is built from the current quote so the tooltip table
			// still has content.
			if (orderBook == null)
				orderBook = new double[][] { { bidPrice, bidVolume, askPrice,
						askVolume } };
			if (orderBook != null && id < 100)
				// transform id to the corresponding id of the first order book
				// row (1 -> bid, 2 -> ask)
				id = (3 - id) * 100 + 1;

			if (id == 1) {
				ret += " (" + NLS.getNLS("Indicator.BidAsk.Bid") + ":"
						+ chartComponent.formatVertical(bidPrice, false);
				if (bidVolume != -Double.MAX_VALUE)
					ret += ", " + NLS.getNLS("Indicator.BidAsk.Volume") + ":"
							+ chartComponent.formatVertical(bidVolume, false);
				ret += ")";
			} else if (id == 2) {
				ret += " (" + NLS.getNLS("Indicator.BidAsk.Ask") + ":"
						+ chartComponent.formatVertical(askPrice, false);
				if (askVolume != -Double.MAX_VALUE)
					ret += ", " + NLS.getNLS("Indicator.BidAsk.Volume") + ":"
							+ chartComponent.formatVertical(askVolume, false);
				ret += ")";
			} else if (id >= 100) {
				ChartScheme chartScheme = chartComponent.getChartPanel()
						.getScheme();
				int orderIndex;
				if (id >= 200)
					orderIndex = id - 201;
				else
					orderIndex = id - 101;
				if (orderBook != null) {
					StringBuffer sb = new StringBuffer();

					Color upColor = chartScheme.getUpDownColor(true, false);
					Color downColor = chartScheme.getUpDownColor(false, false);

					for (int i = 0; i < orderBook.length; i++) {
						// The table ends at the first row where neither side has a positive price.
						if (orderBook[i][0] <= 0 && orderBook[i][2] <= 0)
							break;
						String highlightOpen = "";
						String highlightClose = "";
						if (i == orderIndex) {
							highlightOpen = "<font color=blue>";
							highlightClose = "</font>";
						}
						// Row shading runs from 40 toward 90 as the depth grows. For example, with
						// 10 rows, row 4 gets 40 + 200 / 10 = 60.
						String bidColor = ChartDrawTools.encodeColor(ChartDrawTools.mixColors(Color.white, upColor, 40 + i * 50 / orderBook.length))
								+ ">";
						String askColor = ChartDrawTools.encodeColor(ChartDrawTools.mixColors(Color.white, downColor, 40 + i * 50 / orderBook.length))
								+ ">";
						sb.append("<tr><td align=right bgcolor=")
								.append(bidColor);
						// The highlight markup wraps only the side the hovered id belongs to: bid
						// columns for ids from 200, ask columns otherwise.
						sb.append(id >= 200 ? highlightOpen : "");
						sb.append(orderBook[i][1] > 0 ? ChartDrawTools.doubleToString(orderBook[i][1]) : "&nbsp");
						sb.append(id >= 200 ? highlightClose : "");
						sb.append("</td><td align=right bgcolor=")
								.append(bidColor);
						sb.append("<b>").append(id >= 200 ? highlightOpen : "");
						sb.append(orderBook[i][0] > 0 ? chartComponent
								.formatVertical(orderBook[i][0]) : "&nbsp");
						sb.append(id >= 200 ? highlightClose : "");
						sb.append("</b></td><td align=right bgcolor=").append(askColor);
						sb.append("<b>").append(id < 200 ? highlightOpen : "");
						sb.append(orderBook[i][2] > 0 ? chartComponent
								.formatVertical(orderBook[i][2]) : "&nbsp");
						sb.append(id < 200 ? highlightClose : "");
						sb.append("</b></td><td align=right bgcolor=").append(askColor);
						sb.append(id < 200 ? highlightOpen : "");
						sb.append(orderBook[i][3] > 0 ? ChartDrawTools
								.doubleToString(orderBook[i][3]) : "&nbsp");
						sb.append(id < 200 ? highlightClose : "");
						sb.append("</td></tr>");
					}
					sb.append("</table>").append("</html>");
					// The base tooltip text becomes the first table row, above the order book
					// rows.
					ret = "<html><table cellpadding=3 cellspacing=0 border=0 width=100%>"
							+ "<tr><td colspan=4>"
							+ ret
							+ "</td></tr>"
							+ sb.toString();
				}
			}
		} catch (Exception ex) {
			ILog.log(32, ex);
		}
		return ret;
	}

	public boolean isPaintLine() {
		return isPaintLine;
	}

	public void setPaintLine(boolean isPaintLine) {
		this.isPaintLine = isPaintLine;
	}

	// /////////////////////////////////////////////////////////////////////////////
	// Configuration support
	//

	/**
	 * Publishes the configurable parameters of this object.
	 * 
	 * @param parameters
	 *            - the parameters.
	 * @return true when there are some user defined parameters.
	 */
	@Override
	public boolean updateConfigurationParameters(
			ConfigurationParameters parameters) {
		boolean ret = super.updateConfigurationParameters(parameters);
		if (ret) {
			parameters.addParameter("Activity",
					new CheckBoxField(activityEnabled));
			parameters.addParameter("OrderBook",
					new CheckBoxField(orderBookEnabled));
			parameters.addParameter(
					"Correction",
					new CheckBoxField(correctionEnabled));
			parameters.addParameter("Line",
					new CheckBoxField(isPaintLine()));
		}
		return ret;
	}

	/**
	 * Accepts when users press OK button. Allows an object to process the
	 * configuration data on OK button.
	 * 
	 * @param parameters
	 *            - the parameters.
	 * @return true when the parameter values have been changed.
	 */
	@Override
	public boolean acceptConfigurationParameters(
			ConfigurationParameters parameters) {
		boolean ret = super.acceptConfigurationParameters(parameters);

		// The keys must match those published in updateConfigurationParameters. The method returns
		// true if any checkbox changed.
		boolean activityEnabled = ((CheckBoxField) parameters
				.getParameter("Activity"))
				.isSelected();
		if (activityEnabled != this.activityEnabled) {
			this.activityEnabled = !this.activityEnabled;
			ret = true;
		}
		boolean orderBookEnabled = ((CheckBoxField) parameters
				.getParameter("OrderBook"))
				.isSelected();
		if (orderBookEnabled != this.orderBookEnabled) {
			this.orderBookEnabled = !this.orderBookEnabled;
			ret = true;
		}
		boolean correctionEnabled = ((CheckBoxField) parameters
				.getParameter("Correction"))
				.isSelected();
		if (correctionEnabled != this.correctionEnabled) {
			this.correctionEnabled = !this.correctionEnabled;
			ret = true;
		}
		
		
		boolean isPaintLine = ((CheckBoxField) parameters
				.getParameter("Line")).isSelected();
		if (isPaintLine != this.isPaintLine()) {
			this.setPaintLine(!this.isPaintLine);
			ret = true;
		}
		return ret;
	}

	/**
	 * Reads the object properties from DOM element.
	 * 
	 * @param domElement
	 *            - the DOM element to read from
	 * @param version
	 *            - version of the chart item state
	 */
	@Override
	public void read(Element domElement, int version) {
		// A missing Activity attribute turns activity off, and a missing Line attribute keeps the
		// current setting. The own attributes are read before super.read.
		activityEnabled = DomHelper.getAttribute(domElement,
				"Activity", false);
		orderBookEnabled = DomHelper.getAttribute(domElement,
				"OrderBook", true);
		correctionEnabled = DomHelper.getAttribute(domElement,
				"Correction", true);
		setPaintLine(DomHelper.getAttribute(domElement, "Line",
				isPaintLine()));

		super.read(domElement, version);
	}

	/**
	 * Writes the object properties to a DOM element.
	 * 
	 * @param parentElement
	 *            - the parent element that contains this object definition
	 * @param version
	 *            - version of the chart item state
	 * @return the newly created element
	 */
	@Override
	public Element write(Element parentElement, int version) {
		Element ret = super.write(parentElement, version);
		// The attribute names must match those read in read.
		DomHelper.setAttribute(ret, "Activity",
				activityEnabled);
		DomHelper.setAttribute(ret,
				"OrderBook", orderBookEnabled);
		DomHelper.setAttribute(ret,
				"Correction", correctionEnabled);
		DomHelper
				.setAttribute(ret, "Line", isPaintLine());
		return ret;
	}
}
