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
import com.miratra.chart.gui.config.fields.ComboBoxField;
import com.miratra.chart.gui.config.fields.DoubleField;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.Scheme;
import com.miratra.chart.gui.core.primitives.CPoint;
import com.miratra.chart.gui.events.ChartStatusChangeEventImpl;
import com.miratra.gui.utils.DrawTools;
import com.miratra.gui.utils.GraphicsAdapter;
import com.miratra.gui.utils.NLS;
import com.miratra.log.ILog;
import com.miratra.xml.DomHelper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Renderer for renko trend.
 */
public class RenkoTrendRenderer extends AbstractSourceMultTickTrendRendererWithStepCalculator
{

	private static Logger logger = Logger.getLogger(RenkoTrendRenderer.class.getName());

	/**
	 * Object id.
	 */
	public static final String OBJECT_ID = "Renderer.Renko";
	/**
	 * Group id.
	 */
	public static final String GROUP = "Renderer";
	/**
	 * Block size parameter name.
	 */
	private static final String BLOCK_SIZE_PARAM = "BlockSize";
	/**
	 * Default block size.
	 */
	private static final double DEFAULT_BLOCK_SIZE = 0.2;
	/**
	 * Start on Open Price
	 */
	private static final int START_OPEN = 0;
	/**
	 * Start on the block, 
	 * adapted to the Open price. 
	 */
	private static final int START_BLOCK_ADAPTED = 1;
	/**
	 * Start with "0"
	 */
	private static final int START_ZERO = 2;
	/**
	 * Value mode names.
	 */
	private static final String[] START_VALUE_NAMES = { "Open", "BlockAdapted", "Zero" };
	/**
	 * Current block size.
	 */
	private double blockSize = DEFAULT_BLOCK_SIZE;
	/**
	 * Time period per block. 
	 */
	private long timePerBlock = 0;
	/**
	 * Start value mode.
	 */
	private int startValueMode = START_BLOCK_ADAPTED;

	/**
	 * @param trendObject
	 * @param source
	 */
	public static ChartTrendRenderer getInstance(ChartTrendObject trendObject, int source)
	{
		// Default parameters are applied only after construction, since they read the trend
		// object's scheme and stored parameters.
		AbstractTrendRenderer ret = new RenkoTrendRenderer(trendObject, source);

		// Sets default parameters:
		ret.setDefaultParameters();
		return ret;
	}

	/**
	 * Constructor.
	 * 
	 * @param trendObject
	 * @param source
	 */
	private RenkoTrendRenderer(ChartTrendObject trendObject, int source)
	{
		super(trendObject, source);
	}

	/**
	 * @see com.miratra.chart.gui.components.renderers.AbstractTrendRenderer#setDefaultParameters()
	 */
	protected void setDefaultParameters()
	{
		super.setDefaultParameters();

		// Creates parameter, if needed:
		try
		{
			// A failed configuration assignment is only logged, and setup goes on.
			trendObject.getChartTool().getScheme().assignConfiguration(this);
		}
		catch (Exception ignore)
		{
			logger.log(1, ignore);
		}

		// Gets parameters:
		try
		{
			// Missing or mistyped stored parameters leave the field defaults: BlockAdapted and
			// 0.2.
			startValueMode = ((Integer) trendObject.getParameter(getInternalName("StartValue", true))).intValue();
		}
		catch (Exception ignore) {}
		try
		{
			blockSize = ((Double) trendObject.getParameter(getInternalName(BLOCK_SIZE_PARAM, true))).doubleValue();
		}
		catch (Exception ignore) {}
	}

	/**
	 * @see com.cortalconsors.service.gui.ichart.ChartTrendRenderer
	 *           #paint(Trend trend,
	 *           ChartComponent component, Graphics2D graphics, ChartScheme
	 *           scheme, boolean selected, long startDateTime, long endDateTime,
	 *           boolean paintZebra)
	 */
	public void paint(Trend trend, ChartComponent component, Graphics2D graphics,
			com.cortalconsors.service.gui.ichart.ChartScheme scheme,
			boolean selected, long startDateTime, long endDateTime, boolean paintZebra) {
		// Shares the zebra lock with dataChanged, so the steps do not change while drawing.
		synchronized (zebra) {

			// No steps - avoid exceptions - return:
			if (zebra.size() <= 0)
				return;

			// Try to determine the first step before the beginning:
			int iStartZebraElement = zebra.getFirstIndex(startDateTime);

			// There is information before beginning - adjust:
			iStartZebraElement = Math.max(0, iStartZebraElement - 1);

			// Gets graphics adapter:
			GraphicsAdapter adapter = trend.getGraphicsAdapter();

			// Gets reference calue coordinate:
			double referenceValue = trend.getReferenceValue();

			// First element?
			boolean bFirstStep = true;

			// Previous group is positive?
			boolean bPreviousGroupPositive = true;

			// Coordinated storages:
			int[][] coords = null;

			// Spark line coordinate
			int coordFill = Integer.MAX_VALUE;

			// Size of the block on the screen:
			double blockSizeInPixel = 0;

			// Values cache:
			double value, higherY, lowerY;

			// X-Index cache:
			double xCoordValue = 0;

			// Color stuff: (Spark-Line)
			Color sparkLineColor = selected ? scheme.getColor(Scheme.SELECTED_BORDER)
					: scheme.getColor(Scheme.NORMAL_BORDER);

			// Fetches scale cnvertor in order to improve performance:
			ChartScaleConvertor convertor = trend.getScaleConverter();

			// The Colors for the block:
			Color cBlockFill, cBlockBorder;

			// Go through:
			while (iStartZebraElement < zebra.size())
			{
				RenkoStep step = (RenkoStep) zebra.getStep(iStartZebraElement);
				RenkoBrickGroup stepGroup = step.getOwner();

				// Gets the start index of the first multistep child:
				iStartZebraElement = stepGroup.getStartIndexInCache();

				// On the first run the size of the Block in Pixels must be calculated:
				if (bFirstStep)
				{
					// Do we have just one element?
					if (stepGroup.endIndex == stepGroup.startIndex)
					{
						// Ops, not what we can do here...
						iStartZebraElement += Math.max(stepGroup.childElements, 1);
						continue;
					}
					else
					{
						// One brick's width is the group's screen span divided by its brick count;
						// the two +0.5 terms cancel. For example, indexes mapping to 100 and 160
						// with 3 bricks give 20 pixels.
						blockSizeInPixel = (component.convertIndexToScreen(stepGroup.endIndex) + 0.5 - (component
								.convertIndexToScreen(stepGroup.startIndex) + 0.5))
								/ stepGroup.blocks;
					}

					// Start index in the cache:
					xCoordValue = component.convertIndexToScreen(stepGroup.startIndex) + 0.5;

					// No more first step:
					bFirstStep = false;
				}

				// Block is positive?
				boolean bBlockPositive = stepGroup.isPositive();
				cBlockFill = scheme.getUpDownColor(bBlockPositive, true);
				cBlockBorder = scheme.getUpDownColor(bBlockPositive, false);

				// General paint (simple):
				if (blockSizeInPixel > 1.4)
				{
					// Start painting:
					value = stepGroup.startValue;

					// Interpet value: (Block is positive)
					if (stepGroup.isPositive())
					{
						// Rising bricks stack upward from startValue, one block per brick, each
						// shifted right by one brick width.
						for (int i = 0; i < stepGroup.blocks; i++)
						{
							// Gets border color:
							graphics.setColor(selected ? cBlockFill : cBlockBorder);

							// Move to next field
							double tmp = value;
							value = tmp + blockSize;
							higherY = calculateYValue(value, referenceValue, convertor);
							lowerY = calculateYValue(tmp, referenceValue, convertor);

							// Fill rectangle:
							adapter.fillRect((int) (xCoordValue),
									(int) (higherY),
									(int) (blockSizeInPixel),
									(int) (lowerY - higherY));

							// Paint rectangle:
							if (blockSizeInPixel > 2)
							{
								if (selected)
								{
									graphics.setColor(ChartDrawTools.mixColors(sparkLineColor, cBlockFill, 50));
								}
								else
								{
									graphics.setColor(cBlockFill);
								}
								ChartDrawTools.drawRect(graphics, (int) (xCoordValue), (int) (higherY),
										(int) (blockSizeInPixel),
										(int) (lowerY - higherY));
							}

							// Next coordinate:
							xCoordValue += blockSizeInPixel;
						}
					}
					else
					{
						for (int i = 0; i < stepGroup.blocks; i++)
						{
							// Gets border color:
							graphics.setColor(selected ? cBlockFill : cBlockBorder);

							// Move to next field
							double tmp = value;
							value = tmp - blockSize;
							higherY = calculateYValue(tmp, referenceValue, convertor);
							lowerY = calculateYValue(value, referenceValue, convertor);
							// Falling bricks span from tmp down to value. lowerY - height equals
							// higherY, so the rectangle starts at the upper edge.
							int height = (int) (lowerY - higherY);

							// Fill rectangle:
							adapter.fillRect((int) xCoordValue,
									(int) lowerY - height,
									(int) (blockSizeInPixel),
									height);

							// Paint rectangle:
							if (blockSizeInPixel > 2)
							{
								if (selected)
								{
									graphics.setColor(ChartDrawTools.mixColors(sparkLineColor, cBlockFill, 50));
								}
								else
								{
									graphics.setColor(cBlockFill);
								}
								ChartDrawTools.drawRect(graphics, (int) xCoordValue, (int) lowerY - height,
										(int) (blockSizeInPixel),
										height);
							}

							// Next coordinate:
							xCoordValue += blockSizeInPixel;
						}
					}

				}
				else
				{
					// Use spark line optimizations...
					double xFinalCoordValue = xCoordValue + (stepGroup.blocks * blockSizeInPixel);
					int coordY1 = calculateYValue(stepGroup.startValue, referenceValue, convertor);
					int coordY2 = calculateYValue(stepGroup.endValue, referenceValue, convertor);
					int x1;

					// Try to put the index in the middle:
					x1 = (int) (xCoordValue + 0.5);

					// Paint the line:
					if (bPreviousGroupPositive != stepGroup.isPositive() || coordFill >= 10)
					{
						// End line:
						if (coordFill != Integer.MAX_VALUE && coordFill > 0)
							adapter.drawPolyline(coords[0], coords[1], coordFill);

						// New line:
						coords = new int[2][10];
						coordFill = 0;

						// Compute coordinates:
						coords[0][coordFill] = x1;
						coords[1][coordFill++] = coordY1;
						coords[0][coordFill] = (int) xFinalCoordValue;
						coords[1][coordFill++] = coordY2;
					}
					else
					{
						coords[0][coordFill] = (int) xFinalCoordValue;
						coords[1][coordFill++] = coordY2;

					}

					// Last positive state:
					bPreviousGroupPositive = stepGroup.isPositive();

					// Set the color:
					graphics.setColor(selected ? cBlockFill : cBlockBorder);

					// Next coordinate:
					xCoordValue = xFinalCoordValue;
				}

				// Except of spezial cases there is just one value for group!
				iStartZebraElement += Math.max(stepGroup.childElements, 1);

				// Skip rest of the fields:
				if (stepGroup.startDateTime > endDateTime)
				{
					break;
				}
			}

			if (coordFill > 0 && coordFill != Integer.MAX_VALUE)
				adapter.drawPolyline(coords[0], coords[1], coordFill);

			// If no more ticks available aktual tick is one tick in the future?
			// Paint line: _
			ChartTickCache tickCache = (ChartTickCache) trendObject.getDataCache();
			// Draws an 11-pixel horizontal mark at the last tick's end time and value.
			if (!tickCache.isEmpty())
			{
				graphics.setColor(sparkLineColor);
				int mx = trend.convertDateTimeToScreen(tickCache.getLastTickEndDateTime());
				int my = trend.convertValueToScreen(tickCache.getLastValue());
				DrawTools.drawLine(graphics, mx - 5, my, mx + 5, my);
			}
		}
	}

	/**
	 * @see com.cortalconsors.service.gui.ichart.ChartTrendRenderer
	 *           #paintIndicatorVertcalScale(com.cortalconsors.service.gui.ichart.ChartTrendObject,
	 *           com.cortalconsors.service.gui.ichart.ChartComponent,
	 *           com.cortalconsors.service.gui.ichart.ChartScaleConvertor,
	 *           Graphics2D, long pos, int x, int y)
	 */
	public void paintIndicatorVertcalScale(ChartTrendObject trendObject, ChartComponent component, ChartScaleConvertor convertor, Graphics2D graph,
			long pos, int y, int aHeight)
	{
		paintPoisitionInfoVertcalScale(trendObject, trendObject.getDataCache(), component, convertor, graph, pos, trendObject, trendObject.getColor(), y,
				aHeight, null);
	}

	/**
	 * @see com.miratra.chart.gui.components.renderers.AbstractTrendRenderer#dataChanged(long)
	 */
	public synchronized void dataChanged(long aStartDate)
	{
		try
		{
			// Locks the same monitor as paint, so painting never sees a half-rebuilt zebra.
			synchronized (zebra)
			{
				// We have a major change here:
				trendObject.getChartComponent().startCalculation();

				// Zebra group entries:
				ChartTickCache cache = (ChartTickCache) trendObject.getDataCache();
				int firstGroupEntry = 0;

				// First zebra entry available?
				if (!zebra.isEmpty())
				{
					// This is the cache start of the group owning the first step. The zebra is
					// cleared from there and rebuilt in full below.
					firstGroupEntry = ((RenkoStep) zebra.getStep(firstGroupEntry)).getOwner().getStartIndexInCache();
				}

				// Get first entry:
				int idx = cache.getFirstIndex(zebra.getStartPeriod());

				// Clear the zebra cache to this position:
				zebra.clearAfterIndex(firstGroupEntry);

				// Last available date time:
				long lastTickDateTime = cache.getLastTickEndDateTime();

				// Anything available at all - calculate renko:
				if (!cache.isEmpty())
				{
					// Transmit the last tick to the zebra cache:
					zebra.setLastTickDateTime(cache.getLastTickEndDateTime());

					// Dummy block bar:
					RenkoBrickGroup currentBlockBar = null;
					double highestValue = 0;
					double lowestValue = 0;
					long chartTickTime;
					long mapAheadTime;
					long indexOfPreviousBlockBar = 0;

					// Calculate time per bar:
					timePerBlock = zebra.getAheadPeriod() >> 8;

					// Try to fetch last element:
					if (idx != 0 && !zebra.isEmpty())
					{
						// Fetch last bar:
						RenkoBrickGroup bar = ((RenkoStep) zebra.getStep(zebra.size() - 1)).getOwner();
						if (bar.isPositive())
						{
							highestValue = bar.getEndValue();
							lowestValue = highestValue - blockSize;
						}
						else
						{
							lowestValue = bar.getEndValue();
							highestValue = lowestValue + blockSize;
						}
						chartTickTime = bar.getEndDateTime();
						mapAheadTime = bar.getEndDateTime();
						indexOfPreviousBlockBar = bar.getEndIndex();

					}
					else
					{
						// Fetch first tick:
						switch (startValueMode)
						{
							// Start by block size adapted to start value:
							case START_BLOCK_ADAPTED:
								// Floors the open price to a whole multiple of the block size,
								// using an int cast. For example, open 10.37 with block 0.2 gives
								// 51.85, then 51, so the start is about 10.2. The cast truncates
								// toward zero, so a negative price rounds up instead.
								lowestValue = highestValue = (int) (cache.get(idx).getOpenPrice() / blockSize) * blockSize;
								break;
							// Start on "Zero"
							case START_ZERO:
								lowestValue = highestValue = 0;
								break;
							// Start on "Open"
							default:
								lowestValue = highestValue = cache.get(idx).getOpenPrice();
						}
						chartTickTime = cache.getStartDateTime(idx);
						mapAheadTime = Math.min(lastTickDateTime, cache.getEndDateTime(idx));
						// Compensate artifical increase at start:
						if (idx == 0)
							idx++;
					}

					// Ignore spikes smaller than:
					long ignoreSpikesSmaller = zebra.getMinimalBreakSize();

					// Go through all available ticks:
					for (int i = idx; i < cache.size() + 1; i++)
					{
						// Artificially increase the cache size by ONE:
						ChartDataHistoricTick testTick = i < cache.size() ? cache.get(i) : cache
								.get(i - 1);
						double testHighValue;
						double testLowValue;

						// Interpret in the preferred way:
						switch (source)
						{
							case 1:
							{
								// On that extra pass only the close is used, even in high/low
								// mode.
								if (i == cache.size())
								{
									testHighValue = testLowValue = testTick.getClosePrice();
								}
								else
								{
									testHighValue = testTick.getHighPrice();
									testLowValue = testTick.getLowPrice();
								}
							}
								break;
							default:
								testHighValue = testLowValue = testTick.getClosePrice();
						}

						// Value from start to the end date time:
						long startDateTimeOfTestTick = testTick.getStartDateTime();
						long endDateTimeOfTestTick = Math.min(lastTickDateTime, testTick.getEndDateTime());

						// By default the block is positive:
						boolean bInTrendPositive = true;
						// The direction comes from the group owning the last step. With an empty
						// zebra the trend counts as rising.
						RenkoStep lastZebraGroup = (RenkoStep) zebra.getLastStep();

						// Last direction:
						if (lastZebraGroup != null)
							bInTrendPositive = lastZebraGroup.getOwner().isPositive();

						// Spike filter by distance to the last mapAheadTime:
						if ((startDateTimeOfTestTick - mapAheadTime) > ignoreSpikesSmaller)
						{
							// Create a group, if none is open:
							if (currentBlockBar == null)
							{
								currentBlockBar = new RenkoBrickGroup();

								// Represents the actual mapAheadTime and cache position:
								currentBlockBar.startDateTime = chartTickTime;
								// Set before any child is added, this is the zebra index of the
								// group's first segment. A group built with no open segments is
								// added itself at this index.
								currentBlockBar.startIndexInCache = zebra.size();
								currentBlockBar.startIndex = indexOfPreviousBlockBar;
							}

							// Property of the time span:
							currentBlockBar.timeDelta += Math.abs(mapAheadTime - chartTickTime);
							// A zero-length span adds no segment, so childElements counts only
							// real time spans.
							if (chartTickTime != mapAheadTime)
							{
								// Add a new chart step:
								RenkoSegment step = new RenkoSegment(currentBlockBar, chartTickTime, mapAheadTime);
								zebra.addStep(step);

								// Increment child element count:
								currentBlockBar.childElements++;
							}

							// Break up on a spike:
							if (lastZebraGroup != null && lastZebraGroup.isBreak())
							{
								lastZebraGroup.endDateTime = startDateTimeOfTestTick;
							}
							else
							{
								// Separate the spike:
								RenkoSegment step = new RenkoSegment(currentBlockBar, mapAheadTime, startDateTimeOfTestTick);
								step.isBreak = true;
								// After a break the mapped window restarts at this tick, so the
								// next segment begins after the gap.
								chartTickTime = startDateTimeOfTestTick;
								mapAheadTime = endDateTimeOfTestTick;
								zebra.addStep(step);
								lastZebraGroup = step;

								// Increment child element count:
								currentBlockBar.childElements++;
							}
						}

						// ###############
						// # NEGATIVE TREND
						// ###############

						// Last line is negative:
						if (!bInTrendPositive)
						{
							// The move must be strictly greater than one block, so a drop of
							// exactly one block adds no brick. For example, lowest 10.0, low 9.5
							// and block 0.2 give 2.5, which truncates to 2 bricks. The new band is
							// then 9.6 to 9.8.
							if ((lowestValue - testLowValue) > blockSize)
							{
								// Calculate the fields:
								int blocks = (int) ((lowestValue - testLowValue) / blockSize);

								// New lower value:
								double tmp = lowestValue - (blocks * blockSize);

								// We have a new block:
								if (currentBlockBar == null)
								{
									currentBlockBar = new RenkoBrickGroup(chartTickTime, endDateTimeOfTestTick, lowestValue, tmp, blocks);
									currentBlockBar.startIndexInCache = zebra.size();
									currentBlockBar.timeDelta = endDateTimeOfTestTick - chartTickTime;
									currentBlockBar.startIndex = indexOfPreviousBlockBar;
									zebra.addStep(currentBlockBar);
								}
								else
								{
									// Current Block exists, change the old values:
									currentBlockBar.endDateTime = endDateTimeOfTestTick;
									currentBlockBar.startValue = lowestValue;
									currentBlockBar.endValue = tmp;
									currentBlockBar.blocks = blocks;
									if (chartTickTime != endDateTimeOfTestTick)
									{
										// Add a new chart step:
										RenkoSegment step = new RenkoSegment(currentBlockBar, chartTickTime, endDateTimeOfTestTick);
										zebra.addStep(step);

										// Property of the time span:
										currentBlockBar.timeDelta += endDateTimeOfTestTick - chartTickTime;

										// Increment child element count:
										currentBlockBar.childElements++;
									}
								}

								// Points to the previous block:
								indexOfPreviousBlockBar = currentBlockBar.calculateEndIndex();

								// New block bar required:
								currentBlockBar = null;
								// After a fall the band is [tmp, tmp + blockSize]; reversals and
								// continuations are tested against its two edges.
								lowestValue = tmp;
								highestValue = tmp + blockSize;
								chartTickTime = endDateTimeOfTestTick;
							}
							else
							{
								// A reversal is measured from highestValue, which sits one block
								// above lowestValue. So in a falling trend the price must rise
								// more than two blocks above the last low before an up brick
								// appears.
								if ((testHighValue - highestValue) > blockSize)
								{
									// Trend reversal upwards:
									// Calculate the fields:
									int blocks = (int) ((testHighValue - highestValue) / blockSize);
									double tmp = highestValue + (blocks * blockSize);

									// We have a new block:
									if (currentBlockBar == null)
									{
										currentBlockBar = new RenkoBrickGroup(chartTickTime, endDateTimeOfTestTick, highestValue, tmp, blocks);
										currentBlockBar.startIndexInCache = zebra.size();
										currentBlockBar.timeDelta = endDateTimeOfTestTick - chartTickTime;
										currentBlockBar.startIndex = indexOfPreviousBlockBar;
										zebra.addStep(currentBlockBar);
									}
									else
									{
										// Current Block exists, change the old
										// values:
										currentBlockBar.endDateTime = endDateTimeOfTestTick;
										currentBlockBar.startValue = highestValue;
										currentBlockBar.endValue = tmp;
										currentBlockBar.blocks = blocks;
										if (chartTickTime != endDateTimeOfTestTick)
										{
											// Add a new chart step:
											RenkoSegment step = new RenkoSegment(currentBlockBar, chartTickTime, endDateTimeOfTestTick);
											zebra.addStep(step);

											// Property of the time span:
											currentBlockBar.timeDelta += endDateTimeOfTestTick - chartTickTime;

											// Increment child element count:
											currentBlockBar.childElements++;
										}
									}

									// Points to the previous block:
									indexOfPreviousBlockBar = currentBlockBar.calculateEndIndex();

									// New block bar required:
									currentBlockBar = null;
									highestValue = tmp;
									lowestValue = highestValue - blockSize;
									chartTickTime = endDateTimeOfTestTick;
								}
								else if (lastZebraGroup != null)
								{
									// Try to extend the group node:
									lastZebraGroup.getOwner().endDateTime = endDateTimeOfTestTick;
									lastZebraGroup.endDateTime = endDateTimeOfTestTick;
									chartTickTime = endDateTimeOfTestTick;
								}
							}

						} // inTrendPositive - Last line is positive:
						else
						{
							if ((testHighValue - highestValue) > blockSize)
							{
								// Calculate the fields:
								int blocks = (int) ((testHighValue - highestValue) / blockSize);
								double tmp = highestValue + (blocks * blockSize);

								// We have a new block:
								if (currentBlockBar == null)
								{
									currentBlockBar = new RenkoBrickGroup(chartTickTime, endDateTimeOfTestTick, highestValue, tmp, blocks);
									currentBlockBar.startIndexInCache = zebra.size();
									currentBlockBar.timeDelta = endDateTimeOfTestTick - chartTickTime;
									currentBlockBar.startIndex = indexOfPreviousBlockBar;
									zebra.addStep(currentBlockBar);
								}
								else
								{
									// Current Block exists, change the old values:
									currentBlockBar.endDateTime = endDateTimeOfTestTick;
									currentBlockBar.startValue = highestValue;
									currentBlockBar.endValue = tmp;
									currentBlockBar.blocks = blocks;
									if (chartTickTime != endDateTimeOfTestTick)
									{
										// Add a new chart step:
										RenkoSegment step = new RenkoSegment(currentBlockBar, chartTickTime, endDateTimeOfTestTick);
										zebra.addStep(step);

										// Property of the time span:
										currentBlockBar.timeDelta += endDateTimeOfTestTick - chartTickTime;

										// Increment child element count:
										currentBlockBar.childElements++;
									}
								}

								// Points to the previous block:
								indexOfPreviousBlockBar = currentBlockBar.calculateEndIndex();

								// New bar required:
								currentBlockBar = null;
								highestValue = tmp;
								lowestValue = highestValue - blockSize;
								chartTickTime = endDateTimeOfTestTick;
							}
							else
							{
								// This mirrors the falling case: a down reversal needs a fall of
								// more than one block below lowestValue, which is itself one block
								// under the last high.
								if ((lowestValue - testLowValue) > blockSize)
								{
									// Trend reversal downwards:
									// Calculate the diff to the last value:
									int blocks = (int) ((lowestValue - testLowValue) / blockSize);
									double tmp = lowestValue - (blocks * blockSize);

									// We have a new block:
									if (currentBlockBar == null)
									{
										currentBlockBar = new RenkoBrickGroup(chartTickTime, endDateTimeOfTestTick, lowestValue, tmp, blocks);
										currentBlockBar.startIndexInCache = zebra.size();
										currentBlockBar.timeDelta = endDateTimeOfTestTick - chartTickTime;
										currentBlockBar.startIndex = indexOfPreviousBlockBar;
										zebra.addStep(currentBlockBar);
									}
									else
									{
										// Current Block exists, change the old
										// values:
										currentBlockBar.endDateTime = endDateTimeOfTestTick;
										currentBlockBar.startValue = lowestValue;
										currentBlockBar.endValue = tmp;
										currentBlockBar.blocks = blocks;
										if (chartTickTime != endDateTimeOfTestTick)
										{
											// Add a new chart step:
											RenkoSegment step = new RenkoSegment(currentBlockBar, chartTickTime, endDateTimeOfTestTick);
											zebra.addStep(step);

											// Property of the time span:
											currentBlockBar.timeDelta += endDateTimeOfTestTick - chartTickTime;

											// Increment child element count:
											currentBlockBar.childElements++;
										}
									}

									// Points to the previous block:
									indexOfPreviousBlockBar = currentBlockBar.calculateEndIndex();

									// New block bar required:
									currentBlockBar = null;
									lowestValue = tmp;
									highestValue = lowestValue + blockSize;
									chartTickTime = endDateTimeOfTestTick;
								}
								else if (lastZebraGroup != null)
								{
									// Try to extend the group node:
									lastZebraGroup.getOwner().endDateTime = endDateTimeOfTestTick;
									lastZebraGroup.endDateTime = endDateTimeOfTestTick;
									chartTickTime = endDateTimeOfTestTick;
								}
							}
						}

						// Set the map ahead to the currect value:
						mapAheadTime = endDateTimeOfTestTick;
					}

					// Compensate final tick fields, the current bar may not be entirly drawn:
					if (currentBlockBar != null)
					{
						firstGroupEntry = currentBlockBar.getStartIndexInCache();
						zebra.clearAfterIndex(currentBlockBar.getStartIndexInCache());
					}

					// Only if any bar is available:
					if (!zebra.isEmpty())
					{
						// Extend last Break to the final position:
						RenkoStep lastZebraGroup = (RenkoStep) zebra.getLastStep();

						// Set break to false and calculate End:
						if (lastZebraGroup.isBreak())
							lastZebraGroup.isBreak = false;

						// Enlarge the last end bar value
						lastZebraGroup.endDateTime = cache.getLastTickEndDateTime();
						RenkoBrickGroup bar = lastZebraGroup.getOwner();
						bar.endDateTime = lastZebraGroup.endDateTime;
						bar.timeDelta = bar.endDateTime - bar.startDateTime;
					}
				}

				idx++;
			}

		}
		finally
		{
			// Pairs with startCalculation above, and runs even if the rebuild throws.
			trendObject.getChartComponent().stopCalculation(false);
		}
	}

	/**
	 * @see com.cortalconsors.service.gui.ichart.ChartTrendRenderer
	 *           #getLineData(com.cortalconsors.service.gui.ichart.ChartDataCache,
	 *           int, int)
	 */
	public synchronized ChartPoint[][] getLineData(ChartDataCache cache, int fromIndex, int toIndex)
	{
		// Process:
		int start = Math.max(0, fromIndex);
		int end = Math.min(toIndex, cache.size());
		if (end - start >= 1 && zebra != null)
		{
			try
			{
				// Fetch startIndex:
				int zebraStart = Math.max(0, zebra.getFirstIndex(cache.getStartDateTime(start)) - 1);
				int zebraEnd = Math.min(end, cache.size() - 1);
				// Ends one step past the last requested tick, capped at the zebra size.
				zebraEnd = zebra.getFirstIndex(cache.getStartDateTime(zebraEnd)) + 1;
				zebraEnd = Math.min(zebra.size(), zebraEnd);

				// Compose:
				ArrayList<CPoint> lst = new ArrayList<CPoint>();
				RenkoBrickGroup prevGroup = null;
				RenkoBrickGroup firstGroup = ((RenkoStep) zebra.getStep(zebraStart)).getOwner();
				// The first group supplies both its start and end points; later points are group
				// ends only.
				lst.add(new CPoint(firstGroup.getStartDateTime(), firstGroup.getStartValue()));
				lst.add(new CPoint(firstGroup.getEndDateTime(), firstGroup.getEndValue()));
				prevGroup = firstGroup;

				for (int i = zebraStart; i < zebraEnd; i++)
				{
					RenkoStep group = (RenkoStep) zebra.getStep(i);
					// Several segments share one owner, so one point is added per distinct group.
					if (group.getOwner() != prevGroup)
					{
						prevGroup = group.getOwner();
						lst.add(new CPoint(prevGroup.getEndDateTime(), prevGroup.getEndValue()));
					}
				}

				CPoint[][] ret = new CPoint[1][lst.size()];
				lst.toArray(ret[0]);
				return ret;
			}
			catch (Exception e)
			{
				return new CPoint[0][0];
			}
		}
		else
			return new CPoint[0][0];
	}

	/**
	 * @see com.cortalconsors.service.gui.ichart.ChartRenderer#updateConfigurationParameters(com.cortalconsors.service.gui.ichart.ConfigurationParameters)
	 */
	public boolean updateConfigurationParameters(com.cortalconsors.service.gui.ichart.ConfigurationParameters params)
	{
		boolean ret = super.updateConfigurationParameters(params);
		if (ret)
		{
			String blockVal = "";
			String blockNames[] = new String[START_VALUE_NAMES.length];
			for (int i = 0; i < START_VALUE_NAMES.length; i++)
			{
				blockNames[i] = NLS.getNLS(getParameterName("StartValue." + START_VALUE_NAMES[i]));
				if (i == startValueMode)
				{
					blockVal = blockNames[i];
				}
			}
			ComboBoxField cbfValueMode = new ComboBoxField(blockNames, blockVal);
			params.addParameter(getParameterName("StartValue"), cbfValueMode);
			double minDiff = trendObject.getVerticalResolution();

			// A resolution below 1E-06 is taken as not yet computed, and the default block size is
			// used as the minimum.
			if (minDiff < 1E-06)
			{
				// This can happen, if the resolution is not yet calculated:
				minDiff = DEFAULT_BLOCK_SIZE;
			}
			DoubleField param = new DoubleField(minDiff, 1000, blockSize, minDiff, 10, minDiff);
			params.addParameter(getParameterName(BLOCK_SIZE_PARAM), param);
		}
		return ret;
	}

	/**
	 * @see com.cortalconsors.service.gui.ichart.ChartRenderer#acceptConfigurationParameters(com.cortalconsors.service.gui.ichart.ConfigurationParameters)
	 */
	public boolean acceptConfigurationParameters(com.cortalconsors.service.gui.ichart.ConfigurationParameters params)
	{
		// Init:
		boolean bNeedRepaint = super.acceptConfigurationParameters(params);

		// Cached block size:
		DoubleField param = (DoubleField) params.getParameter(getParameterName(BLOCK_SIZE_PARAM));

		// Set double value:
		try
		{
			ComboBoxField cbfValueMode = (ComboBoxField) params.getParameter(getParameterName("StartValue"));
			// Only an actual change of start mode forces a rebuild.
			if (cbfValueMode != null && cbfValueMode.getSelectedIndex() != startValueMode)
			{
				startValueMode = cbfValueMode.getSelectedIndex();
				bNeedRepaint = true;
			}

			double dVal = param.getValue();
			if (dVal != blockSize)
			{
				blockSize = dVal;
				bNeedRepaint = true;
			}
			// The block size is written back to the trend object even when unchanged. Any
			// exception in this block, such as a missing field, is swallowed, and a start mode
			// already changed stays changed.
			trendObject.setParameter(getInternalName(BLOCK_SIZE_PARAM, true), new Double(blockSize));
		}
		catch (Exception e)
		{

		}

		// Update required?
		if (bNeedRepaint || params.isHartRefresh())
		{
			try
			{
				// Rebuilds the zebra from the full data cache, then fires a status event so the
				// chart updates.
				zebra.incraseActiveRequests(null);
				zebra.dataArrived((ChartDataTick) null, trendObject.getDataCache());
				ChartPanel tool = (ChartPanel) trendObject.getChartTool();
				tool.fireStatusChangedEvent(new ChartStatusChangeEventImpl(3, tool, null));
			}
			catch (Exception e)
			{
				ILog.log(4, getClass(), e);
			}
		}

		return bNeedRepaint;
	}

	/**
	 * @see com.cortalconsors.service.gui.ichart.ChartRenderer#read(org.w3c.dom.Element,
	 *      int)
	 */
	public void read(Element anElement, int version)
	{
		super.read(anElement, version);
		try
		{
			// A missing attribute gives the default block size of 0.2.
			blockSize = DomHelper.getAttribute(anElement, getInternalName(BLOCK_SIZE_PARAM, false), DEFAULT_BLOCK_SIZE);
			trendObject.setParameter(getInternalName(BLOCK_SIZE_PARAM, true), new Double(blockSize));

			// A missing start value attribute falls back to the name of the current mode.
			startValueMode =
					DomHelper.mapValueToIndex(DomHelper.getAttribute(anElement, getInternalName("StartValue", false),
							START_VALUE_NAMES[startValueMode]), START_VALUE_NAMES);
			trendObject.setParameter(getInternalName("StartValue", true), new Integer(startValueMode));
		}
		catch (Exception e)
		{
			ILog.log(4, this.getClass(), e);
		}
	}

	/**
	 * @see com.cortalconsors.service.gui.ichart.ChartRenderer#write(org.w3c.dom.Element,
	 *      int)
	 */
	public Element write(Element anElement, int version)
	{
		Element renderer = super.write(anElement, version);
		DomHelper.setAttribute(renderer, getInternalName(BLOCK_SIZE_PARAM, false), blockSize);
		DomHelper.setAttribute(renderer, getInternalName("StartValue", false),
				DomHelper.mapIndexToValue(startValueMode, START_VALUE_NAMES));
		return renderer;
	}

	/**
	 * @see com.cortalconsors.service.gui.ichart.ChartRenderer#toString()
	 */
	public String toString()
	{
		try
		{
			StringBuffer strBuf = new StringBuffer();
			for (int i = 0; i < zebra.size();)
			{
				RenkoStep step = (RenkoStep) zebra.getStep(i);
				RenkoBrickGroup group = step.getOwner();
				strBuf.append(group).append("\r\n");
				// Jumps from group to group, skipping each group's child segments, with at least 1
				// step for a group stored as its own step.
				i += Math.max(group.childElements, 1);
			}
			return strBuf.toString();
		}
		catch (Exception e)
		{
			return "Error by toString()";
		}
	}

	/**
	 * Base step of the renko renderer.
	 */
	private static abstract class RenkoStep extends NonProportionalStep implements ChartSignal
	{
		protected double blocks;

		public abstract RenkoBrickGroup getOwner();

		public RenkoStep(long startDateTime, long endDateTime)
		{
			this.startDateTime = startDateTime;
			this.endDateTime = endDateTime;
		}

		public String toString()
		{
			return super.toString() + ", " + blocks;
		}
	}

	/**
	 * Class describes the continous trend step.
	 */
	private static class RenkoSegment extends RenkoStep
	{
		RenkoBrickGroup owner;

		public RenkoSegment(RenkoBrickGroup owner, long startDateTime, long endDateTime)
		{
			super(startDateTime, endDateTime);
			this.owner = owner;
		}

		@Override
		public RenkoBrickGroup getOwner()
		{
			return owner;
		}

	}

	/**
	 * Class describes renko brick.
	 */
	private class RenkoBrickGroup extends RenkoStep
	{

		/**
		 * Start index in cache.
		 */
		int startIndexInCache = 0;
		/**
		 * Count of child steps of renko brick.
		 */
		int childElements = 0;
		/**
		 * Time delta.
		 */
		long timeDelta;
		/**
		 * Start value.
		 */
		double startValue;
		/**
		 * End value.
		 */
		double endValue;

		/**
		 * Constructor for default initialization.
		 */
		public RenkoBrickGroup()
		{
			super(0L, 0L);
		}

		/**
		 * Constructor.
		 * 
		 * @param startDateTime
		 * @param endDateTime
		 * @param startValue
		 * @param endValue
		 * @param blocks
		 */
		public RenkoBrickGroup(long startDateTime, long endDateTime, double startValue, double endValue, double blocks)
		{
			super(startDateTime, endDateTime);
			this.startValue = startValue;
			this.endValue = endValue;
			this.blocks = blocks;
		}

		/**
		 * Returns start index in cache.
		 * 
		 * @return start index in cache.
		 */
		public int getStartIndexInCache()
		{
			return startIndexInCache;
		}

		public RenkoBrickGroup getOwner()
		{
			return this;
		}

		/**
		 * Returns end value.
		 * 
		 * @return end value.
		 */
		public double getEndValue()
		{
			return endValue;
		}

		/**
		 * Returns start value.
		 * 
		 * @return start value.
		 */
		public double getStartValue()
		{
			return startValue;
		}

		/**
		 * Returns text representation.
		 */
		public String toString()
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append(super.toString()).append(", ");
			buffer.append("{").append(startValue).append(" / ").append(endValue).append(", ").append(isPositive())
					.append(", ").append(timeDelta).append("}");
			return buffer.toString();
		}

		/**
		 * Returns <code>true</code> if the value is positive,
		 * <code>false</code> otherwise.
		 * 
		 * @return <code>true</code> if the value is positive,
		 *         <code>false</code> otherwise.
		 */
		public boolean isPositive()
		{
			// Equal start and end values count as falling.
			return startValue < endValue;
		}

		/**
		 * Calculates the end index of the block bar
		 */
		protected long calculateEndIndex()
		{
			long ret = startIndex;
			if (this.childElements > 0)
			{
				int cacheIdx = startIndexInCache;
				for (int i = 0; i < childElements; i++)
				{
					// The children sit one after another from startIndexInCache. Each one's index
					// range starts where the previous one ended.
					RenkoSegment child = (RenkoSegment) zebra.getStep(cacheIdx);
					child.startIndex = ret;
					if (!child.isBreak())
					{
						// A non-break child gets a share of the group's bricks in proportion to
						// its share of the group's time. For example, a child spanning 30 of a
						// timeDelta of 120 in a 4-brick group gets 1 brick, which advances the
						// index by 1 * timePerBlock.
						child.blocks = (((child.getEndDateTime() - child.getStartDateTime()) * this.blocks) / timeDelta);
						ret += ((long) (child.blocks * timePerBlock));
					}
					else
					{
						// A break child always advances the index by the fixed break capacity,
						// whatever its time span.
						ret += zebra.getBreakCapacity();
					}
					child.endIndex = ret;
					cacheIdx++;
				}
			}
			else
			{
				// With no child segments, the index advances by the whole brick count times
				// timePerBlock. The cast truncates blocks before the multiply.
				long increase = (long) this.blocks * timePerBlock;
				ret = startIndex + increase;
			}
			endIndex = ret;
			return endIndex;
		}

	}
}
