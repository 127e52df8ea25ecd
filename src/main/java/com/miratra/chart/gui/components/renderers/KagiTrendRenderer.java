/*
 * Builds and draws a Kagi chart from the trend's tick cache, keeping the steps in the inherited
 * step list `zebra`. dataChanged turns each tick's close, or its low and high when `source` is 1,
 * into steps. A step changes direction only when price moves more than reverseSize against it, and
 * zero-width break steps mark intraday gaps. paint draws each step as a horizontal run at the
 * previous level and a vertical line to its own level, switching between up and down colours when
 * a move passes the last extreme in the same direction. getLineData exposes the same steps as
 * point pairs, and reverseSize is kept in the trend object's parameters, the configuration dialog
 * and the XML element.
 */
package com.miratra.chart.gui.components.renderers;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartDataTick;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartSignal;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.miratra.chart.data.core.NonProportionalStep;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.config.fields.DoubleField;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.primitives.CPoint;
import com.miratra.chart.gui.events.ChartStatusChangeEventImpl;
import com.miratra.gui.utils.GraphicsAdapter;
import com.miratra.log.ILog;
import com.miratra.xml.DomHelper;

import java.awt.Color;
import java.awt.Graphics2D;

import org.w3c.dom.Element;

public class KagiTrendRenderer extends AbstractSourceMultTickTrendRendererWithStepCalculator {
	private static Logger logger = Logger.getLogger(KagiTrendRenderer.class.getName());
	public static final String OBJECT_ID = "Renderer.Kagi";
	public static final String GROUP = "Renderer";
	private static final String REVERSE_SIZE_PARAM = "ReverseSize";
	private static final double DEFAULT_REVERSE_SIZE = 0.5;

	/**
	 * Price move against the current step that starts a new one; with 0.5, a rising step at 10
	 * reverses on a low below 9.5.
	 */
	private double reverseSize = DEFAULT_REVERSE_SIZE;

	/**
	 * Instances are made only here, so each one has its reverse size loaded before use.
	 */
	public static ChartTrendRenderer getInstance(ChartTrendObject trendObject, int id) {
		AbstractTrendRenderer trendRenderer = new KagiTrendRenderer(trendObject, id);
		trendRenderer.setDefaultParameters();

		return trendRenderer;
	}

	private KagiTrendRenderer(ChartTrendObject trendObject, int id) {
		super(trendObject, id);
	}

	@Override
	protected void setDefaultParameters() {
		super.setDefaultParameters();

		// If the stored parameter is missing, unboxing null throws, as does a wrong type; either
		// way the scheme's configuration is applied to this renderer instead.
		try {
			reverseSize = (Double) trendObject.getParameter(getInternalName(REVERSE_SIZE_PARAM, true));
		} catch (Exception ex) {
			try {
				trendObject.getChartTool().getScheme().assignConfiguration(this);
			} catch (Exception ex1) {
				logger.log(1, ex1);
			}
		}

	}

	/**
	 * Walks back from index, itself included, skipping null and break steps, and returns the
	 * back-th real step, or null when there are too few. For a non-break step at index, back 2
	 * gives the step before it and 3 the one before that.
	 */
	private KagiStep findStep(int index, int back) {
		KagiStep result = null;

		while (index >= 0) {
			result = (KagiStep) zebra.getStep(index--);

			if ((result != null) && (!result.isBreak()) && (--back == 0)) {
				break;
			}

			result = null;
		}

		return result;
	}

	@Override
	public void paint(Trend trend, ChartComponent chartComponent, Graphics2D g2d, ChartScheme chartScheme, boolean isSnapShot,
		long from, long to, boolean doHighlight) {
		// Locks the step list so dataChanged cannot rebuild it while it is drawn.
		synchronized (zebra) {
			if (zebra.size() > 0) {
				ChartScaleConvertor scaleConverter = trend.getScaleConverter();
				// Starts three steps before the first visible one so lines entering the left edge
				// are drawn too.
				int firstVisible = Math.max(0, zebra.getFirstIndex(from) - 3);
				GraphicsAdapter adapter = trend.getGraphicsAdapter();
				double referenceValue = trend.getReferenceValue();
				Color up = ChartDrawTools.getDifferenceColor(chartScheme.getUpDownColor(true, false),
						chartScheme.getCombineColor());
				Color down = ChartDrawTools.getDifferenceColor(chartScheme.getUpDownColor(false, false),
						chartScheme.getCombineColor());

				if (firstVisible < zebra.size()) {
					// Right edge for the runs: nothing is drawn past the screen position of the
					// last tick's time.
					double maxX = trend.convertDateTimeToScreenDouble(zebra.getLastTickDateTime());
					Color _4_to_1_color = down;
					int _4_to_1_color_point = firstVisible;

					// Picks the starting colour from triples (step, one before, two before) going
					// back from firstVisible. If both later steps lie above the earliest, the up
					// colour is used; if the latest fell below the earliest after the middle one
					// rose above it, down is kept; otherwise it moves one step back. With
					// firstVisible at 0 or 1 it starts in the down colour.
					while (_4_to_1_color_point > 1) {
						KagiStep step1 = (KagiStep) zebra.getStep(_4_to_1_color_point--);
						KagiStep step2 = (KagiStep) zebra.getStep(_4_to_1_color_point);
						KagiStep step3 = (KagiStep) zebra.getStep(_4_to_1_color_point - 1);

						if ((step1.value > step3.value) && (step2.value > step3.value)) {
							_4_to_1_color = up;

							break;
						} else if ((step1.value < step3.value) && (step2.value > step3.value)) {
							break;
						}
					}

					g2d.setColor(_4_to_1_color);

					// 1 after a rise from the previous step, 0 after a fall; an equal value keeps
					// the last direction.
					int direction = 0;

					while (firstVisible < zebra.size()) {
						KagiStep step = (KagiStep) zebra.getStep(firstVisible);

						if (step.startDateTime > to) {
							break;
						}

						// Break steps are not drawn, and findStep skips them, so the step after a
						// gap links to the one before it.
						if (step.isBreak()) {
							++firstVisible;

							continue;
						}

						// Steps are placed by index, not time, each spanning startIndex to
						// endIndex rounded to the nearest pixel.
						int nextX = (int) Math.min(maxX, chartComponent.convertIndexToScreen(step.endIndex) + 0.5);
						int currentX = (int) (chartComponent.convertIndexToScreen(step.startIndex) + 0.5);
						int currentY = calculateYValue(step.value, referenceValue, scaleConverter);
						int vertY = currentY;
						int startVertY = currentY;
						int endVertY = 0;
						KagiStep prevStep = this.findStep(firstVisible, 2);

						Color alternativeColor = null;

						// vertY becomes the previous step's level. The first drawn step has no
						// predecessor and is drawn flat at its own level.
						if (prevStep != null) {
							if (prevStep.value < step.value) {
								direction = 1;
							} else if (prevStep.value > step.value) {
								direction = 0;
							}

							vertY = calculateYValue(prevStep.value, referenceValue, scaleConverter);

							startVertY = currentY;

							// oldStep is the last step in this step's direction; passing its level
							// flips the colour. With old 12, prev 9 and step 14, the vertical goes
							// 9 to 12 in the current colour and 12 to 14 in the up colour. When
							// oldStep does not lie beyond prevStep, the whole step switches colour
							// at once.
							KagiStep oldStep = this.findStep(firstVisible, 3);

							if (oldStep != null) {
								if (direction != 0) {
									if (oldStep.value < step.value) {
										endVertY = calculateYValue(oldStep.value, referenceValue, scaleConverter);
										alternativeColor = up;

										if (oldStep.value > prevStep.value) {
											currentY = endVertY;
										} else {
											g2d.setColor(alternativeColor);
											alternativeColor = null;
										}
									}
								} else if (oldStep.value > step.value) {
									endVertY = calculateYValue(oldStep.value, referenceValue, scaleConverter);
									alternativeColor = down;

									if (oldStep.value < prevStep.value) {
										currentY = endVertY;
									} else {
										g2d.setColor(alternativeColor);
										alternativeColor = null;
									}
								}
							}
						}

						int[][] lines = new int[][] { { currentX, nextX, nextX }, { vertY, vertY, currentY } };
						adapter.drawPolyline(lines[0], lines[1], 3);

						// Snapshots add a second copy one pixel up and left.
						if (isSnapShot) {
							g2d.translate(-1, -1);
							ChartDrawTools.drawPolyline(g2d, lines);
							g2d.translate(1, 1);
						}

						// Draws the part of the vertical beyond the crossed level in the new
						// colour, which stays set for the following steps.
						if (alternativeColor != null) {
							final Color fColor = alternativeColor;

							g2d.setColor(fColor);

							lines = new int[][] { { nextX, nextX }, { startVertY, endVertY } };
							adapter.drawPolyline(lines);

							if (isSnapShot) {
								g2d.translate(-1, -1);
								ChartDrawTools.drawPolyline(g2d, lines);
								g2d.translate(1, 1);
							}
						}

						firstVisible++;

						// Marks the latest step's level with a small filled block at its right
						// end.
						if (firstVisible >= zebra.size()) {
							if (isSnapShot) {
								adapter.fillRect(nextX - 2, startVertY, 4, 3);
							} else {
								adapter.fillRect(nextX - 1, startVertY, 3, 3);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public synchronized void dataChanged(long minStartDateTime) {
		// stopCalculation sits in finally so the component leaves calculation mode even if
		// building throws.
		try {
			trendObject.getChartComponent().startCalculation();

			ChartTickCache tickCache = (ChartTickCache) trendObject.getDataCache();

			synchronized (zebra) {
				zebra.clear();

				int index = tickCache.getFirstIndex(zebra.isEmpty() ? zebra.getStartPeriod() : zebra.getEndDateTime());

				if (!tickCache.isEmpty()) {
					zebra.setLastTickDateTime(tickCache.getLastTickEndDateTime());

					// Every step gets the same index width, a 64th of the ahead period; an ahead
					// period of 6400 gives steps 100 wide, whatever their time span.
					long periodLength = zebra.getAheadPeriod() >> 6;
					long barIndex = 0;
					KagiStep currentStep;
					// true while currentStep has not been added to zebra yet
					boolean isNewStep = false;
					boolean isRising = true;

					if (zebra.isEmpty()) {
						currentStep = new KagiStep();
						isNewStep = true;

						if (index < tickCache.size()) {
							currentStep.value = tickCache.getValue(index);
							currentStep.startDateTime = tickCache.getStartDateTime(index);
							currentStep.endDateTime = tickCache.getEndDateTime(index);
							currentStep.startIndex = barIndex;
							barIndex += periodLength;
							currentStep.endIndex = barIndex;
						}
					} else {
						// Continues from the last stored step, taking the direction from whether
						// it rose above the step before it.
						currentStep = (KagiStep) zebra.getStep(zebra.size() - 1);
						barIndex = currentStep.endIndex;
						isRising = zebra.size() > 1 ? ((KagiStep) zebra.getStep(zebra.size() - 2)).value < currentStep.value : true;
					}

					long minimalBreakSize = zebra.getMinimalBreakSize();

					for (int i = index; i < tickCache.size(); ++i) {
						ChartDataHistoricTick tick = tickCache.get(i);
						double low;
						double high;

						// Source 1 uses each tick's low and high, except the newest tick, which
						// uses its close; other sources use the close for both.
						switch (source) {
							case 1:

								if (i == tickCache.size() - 1) {
									low = high = tick.getClosePrice();
								} else {
									low = tick.getLowPrice();
									high = tick.getHighPrice();
								}

								break;

							default:
								low = high = tick.getClosePrice();

								break;
						}

						// A break applies only to intraday data, when the time from the current
						// step's end to this tick's start exceeds the minimal break size.
						boolean isBreak = ((tickCache.getStartDateTime(i) - currentStep.endDateTime) > minimalBreakSize) &&
							zebra.isIntraday();

						// With reverseSize 0.5 and a rising step at 10, a tick with low 9.4 and
						// high 9.8 passes (9.9 < 10). It starts a falling step at 9.4, since 9.8
						// does not exceed 10.5.
						if (
							(isRising && ((low + reverseSize) < currentStep.value)) ||
								(!isRising && (high > (currentStep.value + reverseSize))) || isBreak
						) {
							if (isNewStep) {
								addStep(currentStep);
							}

							// The break step holds the current level across the gap and has zero
							// index width.
							if (isBreak) {
								KagiStep breakStep = new KagiStep();
								breakStep.isUpTrend = currentStep.isUpTrend;
								breakStep.value = currentStep.value;
								breakStep.startDateTime = currentStep.endDateTime;
								breakStep.endDateTime = tickCache.getStartDateTime(i);
								breakStep.startIndex = currentStep.endIndex;
								breakStep.endIndex = currentStep.endIndex;
								breakStep.isBreak = true;

								addStep(breakStep);
							}

							// The new direction depends only on whether the high clears the old
							// level by more than reverseSize; if so the step starts at that high,
							// otherwise at the low.
							isRising = high > (currentStep.value + reverseSize);

							currentStep = new KagiStep();
							currentStep.value = (isRising) ? high : low;
							currentStep.startDateTime = tickCache.getStartDateTime(i);

							currentStep.startIndex = barIndex;
							barIndex += periodLength;
							currentStep.endIndex = barIndex;
							isNewStep = true;
						}

						// While a step continues, its value moves on to each new high when rising
						// or each new low when falling.
						currentStep.value = (isRising) ? Math.max(currentStep.value, high) : Math.min(currentStep.value, low);
						currentStep.endDateTime = tickCache.getEndDateTime(i);
					}

					// The last step is still open after the loop and is stored here.
					if (isNewStep) {
						addStep(currentStep);
					}
				}
			}
		} finally {
			trendObject.getChartComponent().stopCalculation(false);
		}
	}

	@Override
	public boolean updateConfigurationParameters(ConfigurationParameters configParams) {
		boolean isChanged = super.updateConfigurationParameters(configParams);

		// The field is added only when the base class reports a change. Its default is the
		// vertical resolution, or 0.5 when that is below 0.000001; a resolution of 0.01 gives
		// 0.01.
		if (isChanged) {
			double defaultReverseSize = trendObject.getVerticalResolution();
			defaultReverseSize = (defaultReverseSize < 0.000001d) ? DEFAULT_REVERSE_SIZE : defaultReverseSize;

			configParams.addParameter(getParameterName(REVERSE_SIZE_PARAM),
				new DoubleField(defaultReverseSize, 1000d, reverseSize, defaultReverseSize, 10d, defaultReverseSize));

		}

		return isChanged;
	}

	@Override
	public boolean acceptConfigurationParameters(ConfigurationParameters configParams) {
		boolean isChanged = super.acceptConfigurationParameters(configParams);

		DoubleField field = (DoubleField) configParams.getParameter(getParameterName(REVERSE_SIZE_PARAM));

		// Any failure reading the field, including a missing field, is swallowed and leaves
		// reverseSize unchanged.
		try {
			double newValue = field.getValue();

			if (newValue != reverseSize) {
				reverseSize = newValue;
				isChanged = true;
			}

			// Stored even when unchanged; setDefaultParameters reads it back from here.
			trendObject.setParameter(getInternalName(REVERSE_SIZE_PARAM, true), new Double(reverseSize));
		} catch (Exception ex) {
		}

		// A change or a hard refresh makes the step list reload from the data cache, then tells
		// the chart panel its status changed.
		if (isChanged || configParams.isHartRefresh()) {
			try {
				zebra.incraseActiveRequests(null);
				zebra.dataArrived((ChartDataTick) null, trendObject.getDataCache());

				ChartPanel tool = (ChartPanel) trendObject.getChartTool();

				tool.fireStatusChangedEvent(new ChartStatusChangeEventImpl(3, tool, null));
			} catch (Exception ex2) {
				ILog.log(4, ex2);
			}
		}

		return isChanged;
	}

	@Override
	public synchronized ChartPoint[][] getLineData(ChartDataCache dataCache, int firstVisible, int lastVisible) {
		// Returns one series with two points per step at its end time, capped at the last tick's
		// end. The first point holds the previous step's value and the second this step's, so the
		// pair traces the vertical line; the first pair repeats the first value.
		firstVisible = Math.max(0, firstVisible);
		lastVisible = Math.min(lastVisible, dataCache.size());

		if (((lastVisible - firstVisible) >= 1) && (zebra != null) && !zebra.isEmpty()) {
			// One extra step is taken on each side of the visible range, clamped to the list
			// bounds.
			int firstIndex = Math.max(0, zebra.getFirstIndex(dataCache.getStartDateTime(firstVisible)) - 1);
			lastVisible = Math.min(lastVisible, dataCache.size() - 1);

			int lastIndex = zebra.getFirstIndex(dataCache.getStartDateTime(lastVisible)) + 1;
			lastIndex = Math.min(zebra.size(), lastIndex);

			CPoint[][] result = new CPoint[1][(lastIndex - firstIndex) << 1];

			int pos = 0;
			long maxTime = dataCache.getLastTickEndDateTime();

			double currentValue = ((KagiStep) zebra.getStep(firstIndex)).value;

			for (int i = firstIndex; i < lastIndex; ++i) {
				long nextTime = Math.min(maxTime, zebra.getStep(i).getEndDateTime());
				result[0][pos++] = new CPoint(nextTime, currentValue);
				currentValue = ((KagiStep) zebra.getStep(i)).value;
				result[0][pos++] = new CPoint(nextTime, currentValue);
			}

			return result;
		}

		return new CPoint[0][0];
	}

	@Override
	public void read(Element element, int defaultObjectId) {
		super.read(element, defaultObjectId);

		try {
			reverseSize = DomHelper.getAttribute(element, getInternalName(REVERSE_SIZE_PARAM, false), reverseSize);
			// Mirrored onto the trend object so later default loading finds it.
			trendObject.setParameter(getInternalName(REVERSE_SIZE_PARAM, true), new Double(reverseSize));
		} catch (Exception ex) {
			ILog.log(4, ex);
		}
	}

	@Override
	public Element write(Element parent, int defaultObjectId) {
		Element result = super.write(parent, defaultObjectId);

		DomHelper.setAttribute(result, getInternalName(REVERSE_SIZE_PARAM, false), reverseSize);

		return result;
	}

	/**
	 * Chains steps in time: each stored step starts where the previous one ended, overriding any
	 * start time set earlier.
	 */
	private void addStep(KagiStep step) {
		if (zebra.size() > 0) {
			KagiStep prevStep = (KagiStep) zebra.getStep(zebra.size() - 1);
			step.startDateTime = prevStep.endDateTime;
		}

		zebra.addStep(step);
	}

	@Override
	public String toString() {
		try {
			StringBuffer buff = new StringBuffer();
			int i = 0;

			while (i < zebra.size()) {
				// One step per line, separated by CRLF.
				buff.append(zebra.getStep(i++)).append("\r\n");
			}

			return buff.toString();
		} catch (Exception ex) {
			return "Error by toString()";
		}
	}

	/**
	 * One Kagi segment, whose value is the price level it reaches; isUpTrend is set here only by
	 * copying it into break steps.
	 */
	private static class KagiStep extends NonProportionalStep implements ChartSignal {
		double value;
		boolean isUpTrend = true;

		@Override
		public String toString() {
			return super.toString() + ", " + value;
		}
	}
}
