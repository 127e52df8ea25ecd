/*
 * Builds a point-and-figure chart from a tick cache and paints it. dataChanged walks the ticks
 * once, grouping price moves into columns of boxes that turn around only after reverseSize boxes
 * against the trend, and appends each column's boxes to the inherited zebra step list. Columns are
 * not stored in zebra themselves: each Box points to its Column, and a column's boxes sit next to
 * each other, so paint and correctRangeExtrems skip from column to column by firstBoxIndex plus
 * boxCount. Box size comes from calculateStep, and the adapt mode chooses how a column position
 * becomes a plotted value, using the range fields and alpha that dataChanged refreshes. paint,
 * correctRangeExtrems and dataChanged all hold the zebra lock while reading or rebuilding it.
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
import com.miratra.chart.data.AbstractCache;
import com.miratra.chart.data.core.NonProportionalStep;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.config.fields.ComboBoxField;
import com.miratra.chart.gui.config.fields.DoubleField;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.primitives.CPoint;
import com.miratra.chart.gui.events.ChartStatusChangeEventImpl;
import com.miratra.gui.utils.GraphicsAdapter;
import com.miratra.gui.utils.NLS;
import com.miratra.log.ILog;
import com.miratra.xml.DomHelper;

import java.awt.Color;
import java.awt.Graphics2D;

import org.w3c.dom.Element;

/**
 * Created only through getInstance; zebra and source come from the base class.
 */
public class PointsAndFiguresTrendRenderer extends AbstractSourceMultTickTrendRendererWithStepCalculator
{
	private static Logger logger = Logger.getLogger(PointsAndFiguresTrendRenderer.class.getName());

  public static final String OBJECT_ID = "Renderer.PointsAndFigures";

	public static final String GROUP = "Renderer";

	private static final String REVERSE_SIZE_PARAM = "ReverseSize";
	private static final String DETAIL_PARAM = "Detail";
	private static final String ADAPT_PARAM = "Adapt";

	/**
	 * The index in this array is the stored adaptValue and the name is what write saves, so the
	 * order fixes the meaning of modes 0 to 3 in adapt.
	 */
	private static final String[] ADAPT_NAMES = { "Standart", "Dynamic", "Proportional",  "FixedSize" };

	private static final int FIXED_SIZE_ADAPT = 3;

	/**
	 * Scales every box: calculateStep divides the price by it to pick a tier and multiplies the
	 * tier size by it.
	 */
	private double detail = 1.0;
	/**
	 * Number of boxes against the current column's direction needed before dataChanged starts a
	 * new column.
	 */
	private int reverseSize = 3;

	/**
	 * Price range over all ticks and range of column positions. dataChanged resets them at the
	 * start, and Column.initPosition and extendPosition widen the position range.
	 */
	double minValue = Double.MAX_VALUE;
	double maxValue = - Double.MAX_VALUE;
	double minPosition = Double.MAX_VALUE;
	double maxPosition = - Double.MAX_VALUE;
	/**
	 * Value units per position unit, used by the Proportional adapt mode; for example prices
	 * 100..120 over positions 95..105 give 2.0.
	 */
	double alpha = 1;
	int adaptValue = 0;


	/**
	 * Parameters are loaded only after the constructor returns, so the base constructor runs with
	 * the field defaults.
	 */
	public static ChartTrendRenderer getInstance(ChartTrendObject trendObject, int is_object)
	{
		PointsAndFiguresTrendRenderer renderer = new PointsAndFiguresTrendRenderer(trendObject, is_object);
		renderer.setDefaultParameters();
    return renderer;
	}

	private PointsAndFiguresTrendRenderer(ChartTrendObject trendObject, int is_object)
	{
		super( trendObject,  is_object);
		// A non-zero source makes dataChanged use high and low prices, except on the last tick,
		// where the close is used; source 0 uses closes only.
		source = 1;
	}

	protected void setDefaultParameters()
	{
		super.setDefaultParameters();
		// If any of the three parameters is missing or has another type, the cast or unboxing
		// throws and the scheme configuration is applied instead; values read before the failure
		// stay set.
		try
		{
			reverseSize = ((Integer) trendObject.getParameter(getInternalName(REVERSE_SIZE_PARAM, true))).intValue();
			detail = ((Double) trendObject.getParameter(getInternalName(DETAIL_PARAM, true))).doubleValue();
			adaptValue = ((Integer) trendObject.getParameter(getInternalName(ADAPT_PARAM, true))).intValue();
		}
		catch (Exception er)
		{
			try
			{
				trendObject.getChartTool().getScheme().assignConfiguration(this);
			}
			catch (Exception e){logger.log(1, e);}
		}
	}



	/**
	 * Turns a column position x or box value y into the value plotted. Standart returns the
	 * position itself, which starts at the integer part of the first open price. Dynamic
	 * interpolates inside the column, and FixedSize plots y. Proportional maps positions linearly
	 * onto the price range: minPosition 95, minValue 100 and alpha 2 turn x = 98 into 106.
	 */
	protected double adapt(double x, double y, Column column)
	{
		switch (adaptValue)
		{
			case 1:
				return column.valueAtPosition(x);
			case 2:
				return (x - minPosition) * alpha + minValue;
			case FIXED_SIZE_ADAPT:
				return y;
			default:
				return x;
		}
	}

    /**
     * Draws each column that overlaps left..right as one line, one bar or one symbol per box,
     * depending on how many pixels the column and each box take.
     */
    public void paint(Trend trend, ChartComponent chartComponent, Graphics2D g, ChartScheme chartScheme, boolean isPrimalTrend, long left, long right, boolean isStraightChart)
    {
		try
		{
			synchronized (zebra)
			{
				if (zebra.size() > 0)
				{
					// Starts one step before the first step at left, so a column that begins
					// before the visible range is still drawn.
					int index = Math.max(0, zebra.getFirstIndex(left) - 1);

					GraphicsAdapter adapter = trend.getGraphicsAdapter();
                    double center = trend.getReferenceValue();

					Color plot_up_color = ChartDrawTools.getDifferenceColor(chartScheme.getUpDownColor(true, isPrimalTrend), chartScheme.getCombineColor());
					Color plot_down_color = ChartDrawTools.getDifferenceColor(chartScheme.getUpDownColor(false, isPrimalTrend), chartScheme.getCombineColor());

                    ChartScaleConvertor scaleConvertor = trend.getScaleConverter();

					while (index < zebra.size())
					{
						Box box = (Box) zebra.getStep(index);
						Column column = box.getParent();
						// Jumps past all boxes of this column; this works because addBox appends a
						// column's boxes one after another.
						index = column.firstBoxIndex + column.boxCount;
						if (column.getStartDateTime() > right)
						{
							break;
						}

						if (column.getBlockCount() > 0)
						{
							// x is the column's right edge and w its left edge, in screen pixels.
							double x = chartComponent.convertIndexToScreen(column.getEndIndex()) + 0.5;
							double w = chartComponent.convertIndexToScreen(column.getStartIndex()) + 0.5;

							g.setColor((column.isUp() ? plot_up_color : plot_down_color));

							int y1 = calculateYValue(adapt(column.getStartPosition(), column.getFirstValue(), column), center, scaleConvertor);

							int y2 = calculateYValue(adapt(column.getEndPosition(), column.getLastValue(), column), center, scaleConvertor);

							// A column at most one pixel wide is drawn as a single vertical line.
							if (x - w <= 1)
							{
								adapter.drawLine((int) w, y1, (int) w, y2);
							}
							else
							{
								if (column.getBlockCount() == 0)
								{
									continue;
								}
								// Average pixel height per box; below 3 pixels the whole column is
								// filled as a solid bar instead of separate symbols.
								int delta = Math.abs(y2 - y1) / column.getBlockCount();
                				if (delta < 3)
								{
									adapter.fillRect((int) w, Math.min(y2, y1), (int) (x - w), Math.abs(y2 - y1));
								}
								else
								{
									double position = column.getStartPosition();
									double value = column.getFirstValue();

									// For up columns the value starts one step above firstValue
									// while the position still starts at startPosition.
									if (column.isUp())
									{
										value += calculateStep(value);
									}

									// Each pass draws one box between the adapted values before
									// and after one position step. The step is recomputed from the
									// current value, so box size can change where the price
									// crosses a tier.
									for (int cigleCount = 0; cigleCount < column.getBlockCount(); cigleCount++)
									{
										y1 = calculateYValue(adapt(position, value, column),center, scaleConvertor);

										if (column.isUp())
										{
											position += 1.0;
											value += calculateStep(value);
										}
										else
										{
											position -= 1.0;
											value -= calculateStep(value);
										}

										y2 = calculateYValue(adapt(position, value, column), center, scaleConvertor);

										delta = Math.abs(y2 - y1);

										// Boxes taller than 2 pixels get a symbol: up columns two
										// crossing diagonals (an X), down columns an oval. 2-pixel
										// boxes are filled and thinner ones become a horizontal
										// line.
										if (delta > 2)
										{
											if (column.isUp())
											{
												adapter.drawPolyline(new int[][] {
													{ (int) w, (int) x }, { y2, y1 } });
												adapter.drawPolyline(new int[][] {
													{ (int) w, (int) x }, { y1, y2 } });

											}
											else
											{
												adapter.drawOval((int) w, y1, (int) (x - w) - 1, y2 - y1 - 1);
											}
										}
										else if (delta > 1)
										{
											adapter.fillRect((int) w, y1, (int) (x - w), Math.abs(y2 - y1));
										}
										else
										{
											adapter.drawLine((int) w, y1, (int) x, y1);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends painting of this trend for this call and is only logged.
			logger.log(1, e);
		}

    }

	/**
	 * When trendObject is a Trend but not the component's preferred trend object, the base class
	 * computes the range. Otherwise the extremes are widened by the adapted column ends, and the
	 * returned value is the price at the reference time. It is 0 for an empty cache and 1 when no
	 * bar starts by right.
	 */
	public double correctRangeExtrems(ChartTrendObject trendObject, ChartDataCache cache, ChartComponent chartComponent, long left, long right, double extrems[])
	{
		if (chartComponent.getPreferredTrendObject() != trendObject && trendObject instanceof Trend)
		{
			return super.correctRangeExtrems(trendObject, cache, chartComponent, left, right, extrems);
		}
		else
		{
			ChartTickCache chartTickCache = (ChartTickCache) cache;

			if (chartTickCache.isEmpty())
				return 0;

			long long_index = chartTickCache.getElementIndexForDateTime(left);
			boolean index_exists = AbstractCache.isPositionExist(long_index);
			int index = AbstractCache.extractPosition(long_index);

			// Without an exact match at left, one bar is stepped back so the bar before left is
			// used.
			if (!index_exists && index > 0)
			{
				index--;
			}

			ChartDataHistoricTick bar = chartTickCache.get(index++);

            if (bar == null || bar.getStartDateTime() > right)
				return 1;

			long referenceValue = chartComponent.getChartPanel().getReferenceDateTime();

            // The first visible bar's close is used when the reference time equals left. Otherwise
            // the bar at the reference time is used: its open if the time falls before the bar's
            // middle, its close after it, or 1 if no such bar exists.
            double min_y = (referenceValue == left)
				? bar.getClosePrice()
				: (bar = chartTickCache.get(chartTickCache.getExistingIndex(referenceValue))) == null
					? 1
					: referenceValue < bar.getMiddleDateTime()
						? bar.getOpenPrice()
						: bar.getClosePrice();

            // A hard reference value of -Double.MAX_VALUE makes the price found above the center
            // for percentage scaling.
            double center = ((Trend) trendObject).getHardReferenceValue() == -1.7976931348623157E308D
                    ? min_y
                    : trendObject.getReferenceValue();

			synchronized (zebra)
			{
			int columnCount = zebra.size();

			if (columnCount > 0)
			{
				int firstBox = Math.max(0, zebra.getFirstIndex(left) - 1);

				double min_y_value = Double.MAX_VALUE;
				double max_y_value = - Double.MAX_VALUE;

				while (firstBox < zebra.size())
				{
					Box box = (Box) zebra.getStep(firstBox);
					Column column = box.getParent();

					firstBox = column.firstBoxIndex + column.boxCount;

					if (column.getStartDateTime() > right)
					{
						break;
					}

					// Up columns run from their start value to their end value and down columns
					// the other way, so min and max are read from opposite ends.
					if (column.isUp())
					{
						min_y_value = Math.min(min_y_value, adapt(column.getStartPosition(), column.getFirstValue(), column));
						max_y_value = Math.max(max_y_value, adapt(column.getEndPosition(), column.getLastValue(), column));
					}
					else
					{
						min_y_value = Math.min(min_y_value, adapt(column.getEndPosition(), column.getLastValue(),  column));
						max_y_value = Math.max(max_y_value, adapt(column.getStartPosition(), column.getFirstValue(), column));
					}
				}

				if (chartComponent.isPercentage())
				{
					// In percentage mode each extreme is expressed relative to center; 105 with
					// center 100 becomes 105.0.
					extrems[0] = Math.min(extrems[0], min_y_value * 100.0 / center);
					extrems[1] = Math.max(extrems[1], max_y_value * 100.0 / center);
				}
				else
				{
					extrems[0] = Math.min(extrems[0], min_y_value);
					extrems[1] = Math.max(extrems[1], max_y_value);
				}
			}
			}

			return min_y;
        }
	}

	/**
	 * Paints position info on the vertical scale with the trend's own data cache and color.
	 */
	public void paintIndicatorVertcalScale(ChartTrendObject chartTrendObject, ChartComponent chartComponent, ChartScaleConvertor scaleConvertor, Graphics2D g, long x, int width, int height)
	{
		paintPoisitionInfoVertcalScale(chartTrendObject, chartTrendObject.getDataCache(), chartComponent, scaleConvertor, g, x, chartTrendObject, chartTrendObject.getColor(), width, height, null);
	}

	/**
	 * Box size for a price y. Except in FixedSize mode, y / detail picks a tier of 0.25, 0.5, 1 or
	 * 2, which is then multiplied by detail. With detail 1 a price of 50 gives 1.0 and 150 gives
	 * 2.0; with detail 0.5 a price of 8 gives 16, so 0.25 * 0.5 = 0.125. FixedSize returns detail
	 * itself.
	 */
	private double calculateStep(double y)
	{
		double step;
		switch (adaptValue)
		{
			case FIXED_SIZE_ADAPT:
				step = 1.0;
				break;
			default:
				if (y / detail < 5.0)
				{
					step = 0.25;
				}
				else if (y / detail < 20.0)
				{
					step = 0.5;
				}
				else if (y / detail < 100.0)
				{
					step = 1.0;
				}
				else
				{
					step = 2.0;
                }
			}
		return step * detail;
		}

	/**
	 * Rebuilds every column and box from the tick cache. Each tick first widens the price range.
	 * It then either extends the current column by whole boxes in its direction or, after moving
	 * at least reverseSize boxes the other way, closes the column and starts a reversed one.
	 * stopCalculation runs in the finally block even when an exception escapes.
	 */
	public synchronized void dataChanged(long new_tick_time)
	{

		try
		{
			synchronized (zebra)
			{
				trendObject.getChartComponent().startCalculation();
				Column current_column;
				Box current_box = null;
				minPosition = Double.MAX_VALUE;
				maxPosition = - Double.MAX_VALUE;

				minValue = Double.MAX_VALUE;
				maxValue = - Double.MAX_VALUE;

				ChartTickCache cache = (ChartTickCache) trendObject.getDataCache();

				// Each build starts from an empty zebra; nothing from the previous build is kept.
				zebra.clear();

				if (!cache.isEmpty())
				{
					int first_tick = cache.getFirstIndex(zebra.getStartPeriod());
					// Each column spans aheadPeriod / 64 index units (a right shift by 6);
					// updateBoxIndexes spreads its boxes over that span.
					long delta = zebra.getAheadPeriod() >> 6;

					ChartDataHistoricTick tick;

					zebra.setLastTickDateTime(cache.getLastTickEndDateTime());

					current_column = new Column();
					double value = 0;

					current_column.startIndex = 0;
					current_column.endIndex = delta;

					long break_size = zebra.getMinimalBreakSize();

					// Seeds the price range and the first column from the first tick. The column
					// starts with one box covering that tick, its first and last values equal to
					// the open price, and its position set to the open truncated to int.
					if (current_box == null && first_tick < cache.size())
					{
						tick = cache.get(first_tick);

						switch (source)
						{
							case 0:
								maxValue = minValue = tick.getClosePrice();
								break;
							default:
								if (first_tick == (cache.size() - 1))
								{
									maxValue = minValue = tick.getClosePrice();
								}
								else
								{
									maxValue = tick.getHighPrice();
									minValue = tick.getLowPrice();
								}
								break;
						}

						current_box = new Box();
						current_box.startDateTime = tick.getStartDateTime();
						current_box.endDateTime = tick.getEndDateTime();

						// addBox must come before setLastValue, which writes the end value of the
						// column's last box.
						current_column.addBox(current_box);
						current_column.setLastValue(tick.getOpenPrice());
						current_column.setFirstValue(tick.getOpenPrice());
						current_column.initPosition((int) tick.getOpenPrice());
					}

					boolean is_last;
					double current_value;

                    for (int t = first_tick; t < cache.size(); t++)
					{
						tick = cache.get(t);

					    is_last = t == (cache.size() - 1);

						switch (source)
						{
							case 0:
								minValue = Math.min(minValue, tick.getClosePrice());
								maxValue = Math.max(maxValue, tick.getClosePrice());
								break;
							default:
								if (is_last)
								{
									minValue = Math.min(minValue, tick.getClosePrice());
									maxValue = Math.max(maxValue, tick.getClosePrice());
								}
								else
								{
									minValue = Math.min(minValue, tick.getLowPrice());
									maxValue = Math.max(maxValue, tick.getHighPrice());
								}
								break;
						}

						// For intraday data, a gap longer than the minimal break size gets a break
						// box spanning it. A new box then starts at this tick, carrying the
						// column's current end value. updateBoxIndexes gives break boxes no width.
						if (cache.getStartDateTime(t) - current_box.getEndDateTime() > break_size
								&& zebra.isIntraday())
						{
							Box break_box = new Box();

							break_box.startDateTime = current_box.getEndDateTime();
							break_box.endDateTime = tick.getStartDateTime();

							break_box.isBreak = true;

							current_column.addBox(break_box);

							current_box = new Box();
							current_box.startDateTime = tick.getStartDateTime();
							current_box.endDateTime = tick.getEndDateTime();

							current_column.addBox(current_box);

							current_box.setEndValue(current_column.getLastValue());

						}

		                current_value = current_column.getLastValue();

		                // Whole boxes the price moved in the direction being tested for this tick.
		                int cigleCount = 0;

						// The up and down branches mirror each other: an up column tests the high,
						// or the close, for continuation and the low for reversal; a down column
						// does the opposite.
						if (current_column.isUp())
						{
							switch (source)
							{
								case 0:
									value = tick.getClosePrice();
									break;
								default:
									value = is_last ? tick.getClosePrice() : tick.getHighPrice();
									break;
							}

							// Continuation counts the whole steps that fit up to the tick price;
							// last 100, high 103.4 and step 1 give 3 boxes and a last value of
							// 103.
							if (value >= current_value)
							{
								current_box.endDateTime = tick.getEndDateTime();

								double step;

								while ((current_value + (step = calculateStep(current_value))) <= value)
								{
									cigleCount++;
									current_value += step;
								}

								current_column.extendPosition(cigleCount);

								current_column.setLastValue(current_value);

							}
							else
							{
								switch (source)
								{
									case 0:
										value = tick.getClosePrice();
										break;
									default:
										value = is_last ? tick.getClosePrice() : tick.getLowPrice();
										break;
								}

								// getReverseValue adds and subtracts the same step, so counting
								// starts from lastValue apart from floating rounding.
								current_value = current_column.getReverseValue();

								double step;

								while ((current_value - (step = calculateStep(current_value))) >= value)
								{
									cigleCount++;
									current_value += -step;
								}

								// A smaller move against the column only stretches the current box
								// in time: with reverseSize 3, last 103, low 100.5 and step 1, the
								// count is 2 and no reversal happens.
								if (cigleCount >= reverseSize)
								{

									// A column without blocks is turned around in place. Otherwise
									// the finished column gets its box layout, and a new column
									// starts at its last value, one position past its end, right
									// after it in index space.
									if (current_column.getBlockCount() != 0)
									{
										current_column.updateBoxIndexes();

										Column reversed_column = new Column();

										reversed_column.setFirstValue(current_column.getLastValue());
										reversed_column.initPosition(current_column.getReversePosition());
										reversed_column.startIndex = current_column.endIndex;
										reversed_column.endIndex =  reversed_column.startIndex + delta;
										current_column = reversed_column;
									}

									current_column.extendPosition(-cigleCount);

									// The reversing tick opens a new box starting where the
									// previous box ended, so box times stay continuous.
									Box new_current_box = new Box();
									new_current_box.startDateTime = current_box.getEndDateTime();
									new_current_box.endDateTime = tick.getEndDateTime();

									current_box = new_current_box;

									current_column.addBox(current_box);

									current_column.setLastValue(current_value);
								}
								else
								{
									current_box.endDateTime = tick.getEndDateTime();
								}
							}
						}
						else
						{
							switch (source)
							{
								case 0:
									value = tick.getClosePrice();
									break;
								default:
									value = is_last ? tick.getClosePrice() : tick.getLowPrice();
									break;
							}

							// Lower prices extend the down column; higher prices are counted
							// toward a reversal.
							if (value <= current_value)
							{
								current_box.endDateTime = tick.getEndDateTime();
								double step;

								while ((current_value - (step = calculateStep(current_value)))  >= value)
								{
									cigleCount++;
									current_value +=-step;
								}

								current_column.extendPosition(-cigleCount);

								current_column.setLastValue(current_value);
							}
							else
							{
								switch (source)
								{
									case 0:
										value = tick.getClosePrice();
										break;
									default:
										value = is_last ? tick.getClosePrice() : tick.getHighPrice();
										break;
								}

								current_value = current_column.getReverseValue();

								double step;

								while ((current_value + (step = calculateStep(current_value))) <= value)
								{
									cigleCount++;
									current_value += step;
								}

								if (cigleCount >= reverseSize)
								{

									if (current_column.getBlockCount() != 0)
									{
										current_column.updateBoxIndexes();

										Column reversed_column = new Column();

										reversed_column.setFirstValue(current_column.getLastValue());
										reversed_column.initPosition(current_column.getReversePosition());
										reversed_column.startIndex = current_column.endIndex;
										reversed_column.endIndex = reversed_column.startIndex + delta;

										current_column = reversed_column;
									}

									current_column.extendPosition(cigleCount);

									Box new_current_box = new Box();
									new_current_box.startDateTime = current_box.getEndDateTime();
									new_current_box.endDateTime = tick.getEndDateTime();

									current_box = new_current_box;

									current_column.addBox(current_box);

									current_column.setLastValue(current_value);
								}
								else
								{
									current_box.endDateTime = tick.getEndDateTime();
								}
							}
						}
					}
					// The last column never reaches a reversal, so its box indexes are laid out
					// here.
					current_column.updateBoxIndexes();

					// The last box is stretched to the cache's last tick end so the chart reaches
					// the newest data.
					if (!zebra.isEmpty())
					{
						((Box)zebra.getLastStep()).endDateTime = cache.getLastTickEndDateTime();
					}
					// Computed only after the loop, since initPosition and extendPosition keep
					// widening the position range while columns are built.
					alpha = (maxValue - minValue) / (maxPosition - minPosition);
				}
			}
		}
		finally
		{
			trendObject.getChartComponent().stopCalculation(false);
	}
	}



	/**
	 * For the preferred trend object, labels are drawn at the start and end positions of the
	 * column under xTime; any other trend gets the base class scale.
	 */
	public void paintIndicatorVertcalScale(ChartTrendObject chartTrendObject, ChartComponent chartComponent, ChartScaleConvertor scaleConvertor, Graphics2D graphic2D, ChartScheme chartScheme, long xTime, int width, int height)
	{
		if (chartComponent.getPreferredTrendObject() != chartTrendObject)
		{
			super.paintIndicatorVertcalScale(chartTrendObject, chartComponent, scaleConvertor, graphic2D, chartScheme, xTime, width, height);
		}
		else
		{
			// Nothing is drawn when no box lies at that index.
			Box abstractStep = (Box)zebra.getStepByIndex(chartComponent.convertDateTimeToIndex(xTime));

			if (abstractStep != null)
			{
				Column column = abstractStep.getParent();

				paintValue(chartTrendObject, column.getStartPosition(), chartTrendObject, chartTrendObject.getColor(), chartComponent, scaleConvertor, graphic2D, width, height, null);
				paintValue(chartTrendObject, column.getEndPosition(), chartTrendObject, chartTrendObject.getColor(), chartComponent, scaleConvertor, graphic2D, width, height, null);
			}
		}
	}
	
	


	/**
	 * The three renderer fields are added only when the base class reported an update.
	 */
	public boolean updateConfigurationParameters(ConfigurationParameters cPar)
	{
		boolean updated = super.updateConfigurationParameters(cPar);
		if (updated)
		{

			cPar.addParameter(getParameterName(REVERSE_SIZE_PARAM), new IntegerField(1, 20, reverseSize, 0, 100));

			// Resolutions below 1e-6 are replaced by 3 before they configure the detail field.
			double detail_val = trendObject.getVerticalResolution();
			if (detail_val < 0.000001)
			{
				detail_val = 3;
			}

			cPar.addParameter(getParameterName(DETAIL_PARAM), new DoubleField(detail_val, 200.0, detail, detail_val, 2.0, detail_val));

			String values[] = new String[ADAPT_NAMES.length];
			String defaultValue = "";
			// Each label is localized. The entry at adaptValue becomes the preselected one, and an
			// adaptValue outside the list leaves it empty.
			for (int i = 0; i < ADAPT_NAMES.length; i++)
			{
				values[i] = NLS.getNLS( getParameterName("Adapt." + ADAPT_NAMES[i]) );
				if (i == adaptValue)
				{
					defaultValue = values[i];
				}
			}
			ComboBoxField combo = new ComboBoxField(values, defaultValue);
			cPar.addParameter(getParameterName(ADAPT_PARAM), combo);
		}
		return updated;
	}

	/**
	 * Copies changed field values into the settings and writes all three back to the trend object
	 * every time. A change or a hard refresh restarts the zebra calculation and fires a status
	 * change event. Any exception while reading fields ends the method quietly, returning what was
	 * collected so far.
	 */
	public boolean acceptConfigurationParameters(ConfigurationParameters cPar)
	{
		boolean updated = super.acceptConfigurationParameters(cPar);

		IntegerField reverseSizeField=(IntegerField) (cPar.getParameter(getParameterName(REVERSE_SIZE_PARAM)));
		try
		{
			int value = reverseSizeField.getValue();
			if (value != reverseSize)
			{
				reverseSize = value;
				updated = true;
			}

			double detailValue = ((DoubleField) (cPar.getParameter(getParameterName(DETAIL_PARAM)))).getValue();

			if (detailValue != detail)
			{
				detail = detailValue;
				updated = true;
			}

			value = ((ComboBoxField) (cPar.getParameter(getParameterName(ADAPT_PARAM)))).getSelectedIndex();

			if (value != adaptValue)
			{
				adaptValue = value;
				updated = true;
			}

			trendObject.setParameter(getInternalName(REVERSE_SIZE_PARAM, true), new Integer(reverseSize));
			trendObject.setParameter(getInternalName(DETAIL_PARAM, true), new Double(detail));
			trendObject.setParameter(getInternalName(ADAPT_PARAM, true), new Integer(adaptValue));

			if (updated || cPar.isHartRefresh())
			{
				zebra.incraseActiveRequests(null);
				zebra.dataArrived((ChartDataTick) null, trendObject.getDataCache());
				ChartPanel tool = (ChartPanel) trendObject.getChartTool();
				tool.fireStatusChangedEvent(new ChartStatusChangeEventImpl(3, tool, null));
			}
		}
		catch (Exception e)
		{
		}

		return updated;
	}

	/**
	 * Attributes default to the current settings. The adapt mode is stored by name and mapped back
	 * to its index, with the first name as default. Results are mirrored into the trend object's
	 * parameters, the same keys setDefaultParameters reads.
	 */
	public void read(Element element, int version)
	{
		super.read(element, version);
		try
		{
			reverseSize = DomHelper.getAttribute(element, getInternalName(REVERSE_SIZE_PARAM, false), reverseSize);
			detail = DomHelper.getAttribute(element, getInternalName(DETAIL_PARAM, false), detail);
			adaptValue = DomHelper.mapValueToIndex(DomHelper.getAttribute(element, getInternalName(ADAPT_PARAM, false), ADAPT_NAMES[0]), ADAPT_NAMES);

			trendObject.setParameter(getInternalName(REVERSE_SIZE_PARAM, true), new Integer(reverseSize));
			trendObject.setParameter(getInternalName(DETAIL_PARAM, true), new Double(detail));
			trendObject.setParameter(getInternalName(ADAPT_PARAM, true), new Integer(adaptValue));
		}
		catch (Exception e)
		{
			ILog.log(4, e);
		}
	}

	/**
	 * Writes the attributes that read expects, with the adapt mode saved as its name.
	 */
	public Element write(Element element, int version)
	{
		element = super.write(element, version);
		DomHelper.setAttribute(element, getInternalName(REVERSE_SIZE_PARAM, false), reverseSize);
		DomHelper.setAttribute(element, getInternalName(DETAIL_PARAM, false), detail);
		DomHelper.setAttribute(element, getInternalName(ADAPT_PARAM, false), DomHelper.mapIndexToValue(adaptValue, ADAPT_NAMES));
		return element;
	}

	/**
	 * One line per zebra step, CRLF-separated; any exception yields an error text instead.
	 */
	public String toString()
	{
		try
		{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < zebra.size(); i++)
			{
				sb.append(zebra.getStep(i)).append("\r\n");
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			return "Error by toString(): " + e.getMessage();
		}
	}

	/**
	 * This renderer supplies no line data, so the array is empty.
	 */
	public ChartPoint[][] getLineData(ChartDataCache cache, int left, int right)
	{
		return new CPoint[0][0];
	}

	/**
	 * A run of boxes in one direction. Positions are integer box counts and values are prices. The
	 * column owns zebra steps firstBoxIndex to firstBoxIndex + boxCount - 1 and, as an inner
	 * class, widens the renderer's minPosition and maxPosition as it moves.
	 */
	private class Column extends NonProportionalStep
	{

		private double lastValue;

		private double firstValue;

    	/**
    	 * startPosition <= endPosition means an up column, and the distance between them is the
    	 * block count.
    	 */
    	int startPosition;

		int endPosition;

		int firstBoxIndex = 0;
		int boxCount = 0;

        public double getFirstValue()
		{
			return firstValue;
		}

        public void setFirstValue(double value)
		{
			firstValue = value;
		}

		public int getEndPosition()
        {
			return endPosition;
		}

		/**
		 * One box beyond the end, against the current direction; dataChanged starts a reversed
		 * column here.
		 */
		public int getReversePosition()
        {
			return isUp() ? endPosition - 1: endPosition + 1;
		}

		public double getReverseValue()
		{
			return isUp() ? lastValue + calculateStep(lastValue) - calculateStep(lastValue) : lastValue - calculateStep(lastValue) + calculateStep(lastValue);
		}

		public double getStartPosition()
		{
			return startPosition;
		}

		public void initPosition(int position)
		{
			minPosition = Math.min(minPosition, position);
			maxPosition = Math.max(maxPosition, position);

			startPosition = endPosition = position;
		}

		private void extendPosition(int points)
		{
			endPosition += points;
			minPosition = Math.min(minPosition, endPosition);
			maxPosition = Math.max(maxPosition, endPosition);
		}

		/**
		 * Linear interpolation between firstValue and lastValue with a one-box offset. Up, start
		 * 10, end 13, values 100 to 104: slope 4/4 = 1, so position 13 gives 104 and position 10
		 * gives 101. Down, start 12, end 9, values 104 to 101: slope -3/-4 = 0.75, so position 9
		 * gives 101.
		 */
		public double valueAtPosition(double position)
		{
			if (isUp())
			{
				double r_position = (lastValue - firstValue) / (endPosition - startPosition + 1);

				return r_position * (position - startPosition + 1) + firstValue;
			}
			else
			{
				double r_position = (lastValue - firstValue) / (endPosition - startPosition - 1);

				return r_position * (position - startPosition - 1) + firstValue;
			}
		}

		public int getBlockCount()
		{
			return Math.abs(startPosition - endPosition);
		}

		private boolean isUp()
		{
			return startPosition <= endPosition;
		}

		/**
		 * Spreads the column's index span over its boxes in proportion to each box's value change.
		 * Break boxes get zero width, and the last box absorbs truncation.
		 */
		private void updateBoxIndexes()
		{
			// Re-stamps the last box's end value from lastValue before the end values are read.
			setLastValue(getLastValue());

			// The threshold becomes 1% of the largest change between consecutive non-break boxes,
			// giving even flat boxes some width.
			double removeNoiseThreshold = 0;

			double previosEndValue = firstValue;

			int processedSteps = 0;

			for (int i = 0; i < boxCount; i++)
			{
				Box currenеBox = (Box) zebra.getStep(i + firstBoxIndex);

				if (!currenеBox.isBreak())
				{
                    removeNoiseThreshold = Math.max(removeNoiseThreshold, Math
                        .abs(currenеBox.getEndValue() - previosEndValue));

					processedSteps++;

					previosEndValue = currenеBox.getEndValue();
				}
			}

			removeNoiseThreshold *= 0.01;

			// Example: span 0..64, first value 10, box end values 11 and 13. Threshold 0.02 and
			// valueDelta 3.04 give widths (long)(1.02*64/3.04) = 21 and (long)(2.02*64/3.04) = 42.
			// The last box ends at 63 before being set to 64.
			double valueDelta = Math.abs(lastValue - firstValue) + removeNoiseThreshold * processedSteps;

			long timeDelta = endIndex - startIndex;

			long previosIndex = startIndex;

			previosEndValue = firstValue;

			for (int i = 0; i < boxCount; i++)
			{
				Box currentBox = (Box) zebra.getStep(i + firstBoxIndex);

				currentBox.startIndex = previosIndex;

				double currentDelta = 0;

				if (!currentBox.isBreak())
				{

					currentDelta = Math.abs(currentBox.getEndValue() - previosEndValue) + removeNoiseThreshold;
					previosEndValue = currentBox.getEndValue();

					previosIndex += (long) (currentDelta * timeDelta / valueDelta);
				}
				currentBox.endIndex = previosIndex;
			}

			// set correct value for possible layout errors
			((Box) zebra.getStep(firstBoxIndex + boxCount - 1)).endIndex = endIndex;

		}

		/**
		 * Records the zebra index of the column's first box, so the column's boxes stay together
		 * only while no other column adds boxes in between.
		 */
		private void addBox(Box box)
		{
			box.parent= this;
			zebra.addStep(box);

			if (boxCount == 0)
			{
				firstBoxIndex = zebra.size() - 1;
			}

			boxCount++;
		}

        public double getLastValue()
		{
			return lastValue;
		}

        /**
         * Also writes the value to the last box, so at least one box must have been added.
         */
        public void setLastValue(double value)
		{
			lastValue = value;

			((Box)zebra.getStep(firstBoxIndex + boxCount - 1)).setEndValue(value);
        }

        public String toString()
        {
			return "Points: " + ChartDrawTools.doubleToString(getStartPosition()) + " -> " + ChartDrawTools.doubleToString(getEndPosition())+", "+
				   "Values: " + ChartDrawTools.doubleToString(getFirstValue()) + " -> " + ChartDrawTools.doubleToString(getLastValue())+", "+
				   "Blocks: "+getBlockCount()+", "+
				   "Size: "+boxCount+", "+
				   "Direction: "+isUp()+", "+
				   "ReverseValue: "+getReverseValue()+", "+
				   "ReversePoint: "+getReversePosition()+", "+
				   "IndexesDelta: "+(endIndex - startIndex);
		}

		/**
		 * A column's times are those of its first and last boxes.
		 */
		public long getEndDateTime()
		{
			return zebra.getStep(firstBoxIndex + boxCount-1).getEndDateTime();
		}

		public long getStartDateTime()
		{
			return zebra.getStep(firstBoxIndex).getStartDateTime();
		}
	}

	/**
	 * One time span in zebra, either a price box or a break between ticks. endValue is the column
	 * value at its end, and parent links back to the owning column.
	 */
	private static class Box extends NonProportionalStep implements ChartSignal
	{

		Column parent = null;

		double endValue;

		public double getEndValue()
		{
			return endValue;
		}

		public void setEndValue(double endValue)
		{
			this.endValue = endValue;
		}

        /**
         * The column summary is appended for boxes whose startIndex equals the column's, which
         * includes its first box after updateBoxIndexes.
         */
        public String toString()
		{
			String result = super.toString() + ", " + ChartDrawTools.doubleToString(getEndValue());

			if (parent.startIndex == startIndex)
			{
				result += ", [" + parent + "]";
			}

			return result;
		}

		public Column getParent()
		{
			return parent;
		}
	}
}
