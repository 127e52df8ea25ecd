/*
 * Scans a chart's cached candles for named candlestick patterns spanning two to five candles and
 * records each match as a CandlePatternSignal. Each pattern can be switched on or off per
 * direction. setParent and setParentCache attach the indicator to the parent trend's tick cache as
 * a data-change listener. checkSignals then walks the candles from a start index derived from the
 * requested time, tests the patterns in a fixed priority order, pushes each match through
 * addSignal and skips the candles the match used. The disabled patterns, stored as "name.true" or
 * "name.false" strings, are shared by the scanner, the configuration panels and the "Format"
 * attribute that write and read exchange.
 */
package com.miratra.chart.gui.components.indicators.standart;

import com.cortalconsors.service.gui.ichart.AlarmSource;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.signals.CandlePatternSignal;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.config.ColumnsLayout;
import com.miratra.chart.gui.config.fields.CheckBoxField;
import com.miratra.gui.utils.NLS;

import java.awt.Color;
import java.awt.Container;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Element;

/**
 * Relies on inherited state from AbstractSignalContainer. signalsCache holds the signals already
 * computed. updateCache receives new ones, and adaptSince, dataChanged and the alarm methods are
 * called on the superclass.
 */
public class CandleStickPatternsIndicator
		extends
			AbstractSignalContainer
{
	public static final String OBJECT_ID = "Indicator.CandleStickPatternsIndicator";
	public static final int ASSIGN_TYPE = 1;
	public static final String GROUP = "Info";
	/**
	 * Flat list of pairs: each even index holds a pattern key and the next entry holds "Up" or
	 * "Down". Loops step by two and treat only "Up" as bullish. The key is both the NLS label
	 * suffix and the prefix of inactivePatterns entries. It must therefore equal the string
	 * checkSignals passes to isPatternActive, or its checkbox switches nothing. A key appears once
	 * for each direction it can signal in.
	 */
	private static String[] patternDirections = { "RisingThreeMethods",
			"Up","FallingThreeMethods","Down","AbadonedBaby",
			"Up","AbadonedBaby","Down","MorningDojiStar",
			"Up","EveningDojiStar","Down","MorningStar",
			"Up","EveningStar","Down","ThreeInsideUp",
			"Up","ThreeInsideDown","Down","ThreeOutsideUp",
			"Up","ThreeOutsideDown","Down","Kicking",
			"Up","Kicking","Down","Breakaway","Up",
			"Breakaway","Down","UpwardGapTasuki",
			"Up","DownwardGapTasuki","Down",
			"ThreeStar","Up","ThreeStar","Down","EngulfingPattern",
			"Up","EngulfingPattern","Down","DojiStar",
			"Up","DojiStar","Down","SideBySideWhiteLines","Up",
			"SideBySideWhiteLines","Down","MeetingLines","Up",
			"MeetingLines","Down","UpsideGapThreeMethods","Up","DownsideGapThreeMethods",
			"Down","ThreeLineStrike","Up","ThreeLineStrike","Down",
			"SeparatingLines","Up","SeparatingLines","Down",
			"HaramiPattern","Up","HaramiPattern","Down",
			"ThreeWhiteSoldiers","Up","ThreeBlackCrows","Down",
			"InvertedHammer","Up","HangingMan","Down", "ThreeStarInTheSouth", "Up", "IdenticalThreeCrows", "Down", "UpsideGapTwoCrows", "Down", "DarkCloudCover", "Down", 
			"LadderBottom", "Up", "ConcealingBabySwallow", "Up", "AdvanceBlock", "Down", "Deliberation",
			"Down", "StickSandwich", "Up", "UniqueThreeRiverBottom", "Up", "TwoCrows", "Down", "PiercingPattern", "Up", "HomingPigeon", "Up",
			"MatchingLow", "Up", "InNeck", "Down", "OnNeck", "Down", "Thrusting", "Down", "Hammer", "Up", "ShootingStar", "Down",
			"MatHold", "Up"};

	// entries have the form "<pattern>.<bullish>"
	HashSet inactivePatterns = new HashSet();
	/**
	 * Tick cache of the parent trend. It is null while detached, and checkSignals then returns at
	 * once. It is replaced only through setParentCache, so the data-change listener always follows
	 * it.
	 */
	ChartTickCache dataCache;

	/**
	 * Checkbox panels built by updateConfigurationParameters, holding one CheckBoxField per
	 * pattern of that direction in patternDirections order. acceptConfigurationParameters reads
	 * them and then sets both to null.
	 */
	JPanel bullish;
	JPanel bearish;

	/**
	 * Starts at Long.MIN_VALUE and only grows. addSignal raises it to one time unit before the
	 * start of the latest-starting signal added so far.
	 */
	long lastCandleTime = Long.MIN_VALUE;

	/**
	 * Starts with setOneSignalVisible(false). In checkSignals this selects the branches that
	 * rescan from index 0 or from the candle of a cached signal, rather than from the last signal.
	 * No tick cache is attached until setParent runs.
	 */
	public CandleStickPatternsIndicator(ChartComponent chart, ChartMultiPaintObject parent)
			throws UnsupportedPaintObjectException
	{
		super(chart, null, null);
		this.setOneSignalVisible(false);

		dynamicIcon = null;

		color = Color.blue;
	}

	/**
	 * A pattern counts as active unless its key, a dot and the boolean are in inactivePatterns. A
	 * fresh indicator therefore has every pattern on. Example: ("Hammer", true) looks up
	 * "Hammer.true". Entries read from XML that match no key have no effect here.
	 */
	private boolean isPatternActive(String pattern, boolean bull)
	{
		return !inactivePatterns.contains(pattern + "." + bull);
	}

	/**
	 * The return value is computed before the set is touched, so it reports whether the state
	 * really changed. acceptConfigurationParameters relies on it to rescan only when some box
	 * differs. Adding a present key or removing an absent one leaves the HashSet unchanged.
	 */
	private boolean setPatternActive(String pattern, boolean bull, boolean active)
	{
		boolean changed = isPatternActive(pattern, bull) != active;
		if (active)
			inactivePatterns.remove(pattern + "." + bull);
		else
			inactivePatterns.add(pattern + "." + bull);

		return changed;
	}

	@Override
	public ChartMultiPaintObject setParent(ChartMultiPaintObject parent)
			throws UnsupportedPaintObjectException
	{
		ChartMultiPaintObject p = super.setParent(parent);

		// A non-null parent returned by the superclass is cast to Trend to reach its data cache,
		// so only a Trend can serve as parent. A null result detaches the cache.
		if (p == null)
			setParentCache(null);
		else
			setParentCache((ChartTickCache) ((Trend) p).getDataCache());

		return p;
	}

	/**
	 * Order matters when switching. The old cache's signals are dropped and its listener removed
	 * before the new cache is registered, so no signals or events from the old series survive.
	 * dataChanged is called in every case, including a detach with null.
	 */
	public void setParentCache(ChartTickCache dataCache)
	{
		if (this.dataCache != null)
		{
			// Signals are cleared only when a previous cache existed. On the first attach,
			// signalsCache is left as it is.
			signalsCache.clear();
			this.dataCache.removeDataChangeListener(this);
		}

		this.dataCache = dataCache;

		if (this.dataCache != null)
			this.dataCache.addDataChangeListener(this);

		dataChanged();
	}

	/**
	 * Gives -1, 0 or 1 from a halving weighted sum of rises (later value minus earlier) over the
	 * candles just before firstCandle. Example: firstCandle 10, offset -3, values 12, 10, 8 at 6,
	 * 7, 8: after i=7, trendVal = 0.5*-2 = -1; after i=8, (-1-2)*0.5 = -1.5, so the result is -1. An
	 * empty cache gives 0.
	 */
	private int getTrendDirection(ChartTickCache dataCache, int firstCandle, int offset)
	{
		if (!dataCache.isEmpty())
		{
			// Clamping lets callers pass i or i - 1 without bounds checks. An index past the end
			// is pulled back to the last candle.
			firstCandle = Math.max(0, Math.min(dataCache.size() - 1, firstCandle));
			double trendVal = 0;
			// The lower bound never drops below 1, so getValue(i - 1) stays in range. Each step
			// halves the running sum, so the latest rise weighs most. With offset -3 at most two
			// rises are used, with -4 at most three. The candle at firstCandle - 1 never
			// contributes.
			for (int i = Math.max(1, firstCandle + offset); i < firstCandle - 1; ++i)
			{
				trendVal = (trendVal + dataCache.getValue(i) - dataCache.getValue(i - 1)) * 0.5;
			}

			// The threshold 1 is in price units, not relative, so the same moves give different
			// answers at different price scales. A trendVal from -1 to 1, as 0 from an empty
			// loop, yields 0.
			return (trendVal < -1) ? -1 : (trendVal > 1) ? 1 : 0;
		}

		return 0;
	}

	/**
	 * Mean absolute open-close distance over up to 20 candles just before firstCandle, not
	 * counting firstCandle itself. Example: firstCandle 25 averages indices 5 to 24, and
	 * firstCandle 3 averages 0 to 2. At firstCandle 0 the loop is empty and 0.0 / 0 gives NaN.
	 * Every comparison with NaN is false, so the thresholds built on it fail for the first candle.
	 */
	private double averageBodySize(int firstCandle)
	{
		double res = 0;
		int avCount = 0;
		for (int i = Math.max(0, firstCandle - 20); i < firstCandle; ++i)
		{
			res += bodySize(dataCache.get(i));
			++avCount;
		}

		return res / avCount;
	}

	/**
	 * Same twenty-candle window as averageBodySize, averaging high minus low instead. It also
	 * yields NaN at index 0.
	 */
	private double averageRange(int firstCandle)
	{
		double res = 0;
		int avCount = 0;
		for (int i = Math.max(0, firstCandle - 20); i < firstCandle; ++i)
		{
			ChartDataHistoricTick c = dataCache.get(i);
			res += c.getHighPrice() - c.getLowPrice();
			++avCount;
		}

		return res / avCount;
	}

	private static boolean	isBearish(ChartDataHistoricTick candle)
	{
		return candle.getClosePrice() < candle.getOpenPrice();
	}

	private static boolean	isBullish(ChartDataHistoricTick candle)
	{
		return candle.getClosePrice() > candle.getOpenPrice();
	}

	/**
	 * All three tests use exact comparisons. Only a candle whose close equals its open counts as a
	 * doji, and any non-zero body, however tiny, is bullish or bearish.
	 */
	private static boolean	isDoji(ChartDataHistoricTick candle)
	{
		return candle.getClosePrice() == candle.getOpenPrice();
	}

	/**
	 * Strict at both ends and independent of argument order. Example: isBetween(5, 7, 3) is true,
	 * but isBetween(3, 7, 3) is false, and left == right always gives false.
	 */
	private static boolean	isBetween(double value, double left, double right)
	{
		return (left < value && value < right) || (right < value && value < left);
	}

	/**
	 * True when c1's whole high-low range lies above c2's. checkSignals passes the earlier candle
	 * first, so hasGapUp(candles[0], candles[1]) means the later candle traded entirely below the
	 * earlier one.
	 */
	private static boolean hasGapUp(ChartDataHistoricTick c1, ChartDataHistoricTick c2)
	{
		return c1.getLowPrice() > c2.getHighPrice();
	}

	/**
	 * True when c1's whole range lies below c2's. With the earlier candle first, it means the
	 * later candle traded entirely above the earlier one.
	 */
	private static boolean hasGapDown(ChartDataHistoricTick c1, ChartDataHistoricTick c2)
	{
		return c1.getHighPrice() < c2.getLowPrice();
	}

	/**
	 * Compares bodies only and ignores shadows. It holds when c1's upper body edge is strictly
	 * under c2's lower body edge, so the two bodies do not even touch.
	 */
	private static boolean isBodyBelow(ChartDataHistoricTick c1, ChartDataHistoricTick c2)
	{
		return Math.max(c1.getOpenPrice(), c1.getClosePrice()) < Math.min(c2.getOpenPrice(), c2.getClosePrice());
	}

	/**
	 * Mirror of isBodyBelow: c1's lower body edge is strictly over c2's upper body edge.
	 */
	private static boolean isBodyAbove(ChartDataHistoricTick c1, ChartDataHistoricTick c2)
	{
		return Math.min(c1.getOpenPrice(), c1.getClosePrice()) > Math.max(c2.getOpenPrice(), c2.getClosePrice());
	}

	/**
	 * Strict test against multiple times the average. Example: body 2.5, multiple 0.6, average 4
	 * gives 2.5 > 2.4, true. Some calls pass the average second and the factor third, which gives
	 * the same product. Others pass averageRange, so the body is measured against the mean
	 * high-low span instead.
	 */
	private static boolean hasLongBody(ChartDataHistoricTick c1, double multiple, double averageBody)
	{
		return Math.abs(c1.getClosePrice() - c1.getOpenPrice()) > multiple * averageBody;
	}

	/**
	 * Strict less-than counterpart of hasLongBody. A NaN average makes it false as well.
	 */
	private static boolean hasShortBody(ChartDataHistoricTick c1, double multiple, double averageBody)
	{
		return Math.abs(c1.getClosePrice() - c1.getOpenPrice()) < multiple * averageBody;
	}

	/**
	 * Inherits isBetween's strictness. A price equal to the open or close is not inside the body,
	 * and a doji's body contains no price at all.
	 */
	private static boolean isPriceInBody(ChartDataHistoricTick candle, double price)
	{
		return isBetween(price, candle.getClosePrice(), candle.getOpenPrice());
	}

	/**
	 * Both the open and close of small must lie strictly within big's body. Identical bodies
	 * therefore do not count as inside each other.
	 */
	private static boolean isBodyInsideBody(ChartDataHistoricTick small, ChartDataHistoricTick big)
	{
		return isPriceInBody(big, small.getOpenPrice()) && isPriceInBody(big, small.getClosePrice());
	}

	/**
	 * Unlike isBodyInsideBody, this includes the shadows: small's high and low must both lie
	 * strictly within big's body.
	 */
	private static boolean isRangeInsideBody(ChartDataHistoricTick small, ChartDataHistoricTick big)
	{
		return isPriceInBody(big, small.getHighPrice()) && isPriceInBody(big, small.getLowPrice());
	}

	/**
	 * Requires no shadow on either side, checked with exact double equality, and a non-zero range.
	 * A flat candle with high, low, open and close all equal is therefore excluded.
	 */
	private static boolean isMarubozu(ChartDataHistoricTick candle)
	{
		return candle.getHighPrice() != candle.getLowPrice() && candle.getHighPrice() == bodyTop(candle)
				&& candle.getLowPrice() == bodyBottom(candle);
	}

	/**
	 * Compares multiple times small's body with the distance from small's lower body edge up to
	 * big's upper body edge. Example: small open 14 close 10 (body 4), multiple 0.5, big open 9
	 * close 12.5 gives 2 < 12.5 - 10 = 2.5, so true. Used where the later candle must climb far
	 * back into a bearish candle's body.
	 */
	private static boolean isBodySmallerThanSpan(ChartDataHistoricTick small, ChartDataHistoricTick big, double multiple)
	{
		return Math.abs(small.getClosePrice() - small.getOpenPrice()) * multiple < Math
				.max(big.getOpenPrice(), big.getClosePrice()) - Math.min(small.getOpenPrice(), small.getClosePrice());
	}

	/**
	 * Mirror of isBodySmallerThanSpan, measuring from small's upper body edge down to big's lower
	 * body edge. Example: small open 10 close 14 (body 4), multiple 0.5, big close 11.5 gives 2 <
	 * 2.5, true. A close at 12.5 gives 1.5, false.
	 */
	private static boolean isBodySmallerThanOtherSpan(ChartDataHistoricTick small, ChartDataHistoricTick big, double multiple)
	{
		return Math.abs(small.getClosePrice() - small.getOpenPrice()) * multiple < Math
				.max(small.getOpenPrice(), small.getClosePrice()) - Math.min(big.getOpenPrice(), big.getClosePrice());
	}

	private static double bodySize(ChartDataHistoricTick c)
	{
		return Math.abs(c.getOpenPrice() - c.getClosePrice());
	}

	private static double range(ChartDataHistoricTick c)
	{
		return c.getHighPrice() - c.getLowPrice();
	}

	/**
	 * Shadows are measured from the body edges, not from open or close directly. For a consistent
	 * candle with low ≤ open, close ≤ high they are zero or positive.
	 */
	private static double upperShadow(ChartDataHistoricTick candle)
	{
		return candle.getHighPrice() - bodyTop(candle);
	}

	private static double lowerShadow(ChartDataHistoricTick candle)
	{
		return bodyBottom(candle) - candle.getLowPrice();
	}

	private static double bodyTop(ChartDataHistoricTick candle)
	{
		return Math.max(candle.getOpenPrice(), candle.getClosePrice());
	}

	private static double bodyBottom(ChartDataHistoricTick candle)
	{
		return Math.min(candle.getOpenPrice(), candle.getClosePrice());
	}

	/**
	 * Minimum low over candles[0] to candles[n - 1]. n must be at least 1, since candles[0] is
	 * read unconditionally. It must not exceed the number of slots filled for the current window,
	 * because the reused array keeps older candles in higher slots.
	 */
	private static double lowestLow(ChartDataHistoricTick candles[], int n)
	{
		double res = candles[0].getLowPrice();
		for (int i = 1; i < n; ++i)
			res = Math.min(res, candles[i].getLowPrice());

		return res;
	}

	/**
	 * Maximum high over the first n slots, with the same precondition on n as lowestLow. Both
	 * results are passed to every multi-candle CandlePatternSignal.
	 */
	private static double highestHigh(ChartDataHistoricTick candles[], int n)
	{
		double res = candles[0].getHighPrice();
		for (int i = 1; i < n; ++i)
			res = Math.max(res, candles[i].getHighPrice());

		return res;
	}

	/**
	 * Recomputes pattern signals from a given time. since selects the restart point: a value at or
	 * below Long.MIN_VALUE + 1 rescans everything. Otherwise the restart index depends on whether
	 * signals are already cached and on isOneSignalVisible. Synchronized, so two rescans of this
	 * indicator never interleave.
	 */
	@Override
	protected synchronized void checkSignals(long since)
	{
		if (dataCache == null)
			return;

		// since is rewritten below, and adaptSince at the end needs both the rewritten and the
		// caller's value.
		long origSince = since;

		// Paired with stopCalculation(true) in the finally block, so calculation mode ends even if
		// a cache lookup throws.
		getChartComponent().startCalculation();
		try
		{
			// Starts one cached signal before the update position, so a signal overlapping since
			// is recomputed. Math.max keeps the index at 0 or above. Most branches below replace
			// this value.
			int idx = Math.max(0, signalsCache.getUpdateSinceIndex(since) - 1);

			// Long.MIN_VALUE and Long.MIN_VALUE + 1 request a full recalculation
			if (since <= -9223372036854775807L)
			{
				since = Long.MIN_VALUE;

				clearAlarms();

				// With more than five candles, the alarm check time becomes the start of the
				// sixth-last candle; with 100 candles that is index 94. With five or fewer
				// candles, Long.MIN_VALUE is used.
				setAlarmCheckTime(
						dataCache.size() > 5 ? dataCache.getStartDateTime(dataCache.size() - 6) : Long.MIN_VALUE);
				idx = 0;
			}
			else
			{
				// With nothing cached, one-signal mode restarts five candles before since, so a
				// pattern of up to five candles ending after since is still found. The other mode
				// rescans from the first candle.
				if (signalsCache.isEmpty())
				{
					if (isOneSignalVisible())
						idx = Math.max(0, dataCache.getFirstIndex(since) - 5);
					else
						idx = 0;
				}
				else
				{
					// With signals cached, one-signal mode keeps idx from getUpdateSinceIndex and
					// moves since to the last signal's start. The other mode maps the signal at
					// idx to a candle index through its start time and sets since to that candle's
					// end.
					if (isOneSignalVisible())
						since = signalsCache.getLast().getStartDateTime();
					else
					{
						long t = signalsCache.getStartDateTime(idx);
						idx = Math.max(0, dataCache.getFirstIndex(t));
						since = dataCache.getEndDateTime(idx);
					}
				}
			}

			// last is the candle count. Windows starting within four candles of the end hold fewer
			// than five candles, and only patterns that fit are tested there.
			int last = dataCache.size();

			// One five-slot window is reused for every start index i, with slot k holding candle i
			// + k. Slots at n and beyond keep candles from earlier iterations, which is why every
			// group checks n before reading them.
			ChartDataHistoricTick[] candles = new ChartDataHistoricTick[5];
			for (int i = idx; i < last; ++i)
			{
				int n = 0;
				// The window is filled from the last available index backwards, and n ends as
				// min(5, last - i). Example: last 10 and i 7 give j = 9, 8, 7 and n = 3.
				for (int j = Math.min(last - 1, i + 4); j >= i; --j)
				{
					candles[j - i] = dataCache.get(j);
					++n;
				}

				// Both averages cover up to twenty candles before i, not the window itself, so the
				// candles being tested do not shift their own thresholds.
				double averageBody = averageBodySize(i);
				double averageRange = averageRange(i);

				// 5-candle patterns
				if (n > 4)
				{
					// Tests run in a fixed priority order. The first matching active pattern adds
					// a signal and moves i to the pattern's last candle, and the loop's ++i then
					// steps past it. Patterns therefore never share candles, and lower-priority
					// tests at the same start are skipped. Besides the three-methods shape,
					// MatHold requires candle 1's body to lie fully under candle 0's.
					if (isBullish(candles[0]) && isBearish(candles[1]) && isBearish(candles[3]) && isBullish(candles[4]) && isBodyBelow(candles[1], candles[0]) && candles[1].getClosePrice() > bodyBottom(candles[2]) && bodyBottom(candles[2]) > candles[3].getClosePrice()
						&& candles[3].getClosePrice() > candles[0].getOpenPrice() && candles[4].getClosePrice() > candles[0].getClosePrice() && hasLongBody(candles[0], 0.6, averageBody) && isPatternActive("MatHold", true))
					{
						// Arguments: key, owner, first candle's start, last candle's end, last
						// close, highest high and lowest low, then 1 where the pattern is checked
						// with the bullish flag and 2 with the bearish one. The final number is 3
						// in the earlier tests, 2 in the middle ones and 1 in the last ones.
						addSignal(new CandlePatternSignal(
								"MatHold", this, candles[0].getStartDateTime(), candles[4].getEndDateTime(), candles[4].getClosePrice(), highestHigh(candles, 5), lowestLow(candles, 5),
								1, 3));
						i += 4;
						continue;
					}
					else if (isBullish(candles[0]) && isBearish(candles[1]) && isBearish(candles[3]) && isBullish(candles[4]) && candles[1].getClosePrice() > bodyBottom(candles[2]) && bodyBottom(candles[2]) > candles[3].getClosePrice()
						&& candles[3].getClosePrice() > candles[0].getOpenPrice() && candles[4].getClosePrice() > candles[0].getClosePrice() && hasLongBody(candles[0], 0.6, averageBody) && isPatternActive("RisingThreeMethods", true))
					{
						// Repeats the MatHold conditions without the body-below test. It is
						// reached only when MatHold did not match or is switched off.
						addSignal(new CandlePatternSignal(
								"RisingThreeMethods", this, candles[0].getStartDateTime(), candles[4].getEndDateTime(), candles[4].getClosePrice(), highestHigh(candles, 5), lowestLow(candles, 5),
								1, 3));
						i += 4;
						continue;
					}
					else if (isBearish(candles[0]) && isBullish(candles[1]) && isBullish(candles[3]) && isBearish(candles[4]) && candles[1].getClosePrice() < bodyTop(candles[2]) && bodyTop(candles[2]) < candles[3].getClosePrice()
						&& candles[3].getClosePrice() < candles[0].getOpenPrice() && candles[4].getClosePrice() < candles[0].getClosePrice() && hasLongBody(candles[0], 0.6, averageBody) && isPatternActive("FallingThreeMethods", false))
					{
						// Bearish mirror: a long bearish candle 0, bullish candles 1 and 3, and
						// closes rising from candle 1 past candle 2's body top to candle 3. Candle
						// 3 stays under candle 0's open, and candle 4 closes below candle 0's
						// close.
						addSignal(new CandlePatternSignal(
								"FallingThreeMethods", this, candles[0].getStartDateTime(), candles[4].getEndDateTime(), candles[4].getClosePrice(), highestHigh(candles, 5), lowestLow(candles, 5),
								2, 3));
						i += 4;
						continue;
					}
				}

				// 3-candle patterns
				if (n > 2)
				{
					// Star group: a long bearish candle 0, a middle body wholly below it, and a
					// bullish candle 2 whose body top rises more than 0.4 of candle 0's body above
					// candle 0's close. A falling trend before i is also required. The middle
					// candle sets the name: a doji under both neighbours' ranges gives
					// AbadonedBaby, another doji MorningDojiStar, any other body MorningStar.
					if (isBearish(candles[0]))
					{
						if (isBullish(candles[2])
							&& isBodyAbove(candles[0], candles[1])
							&& hasLongBody(candles[0], averageBody, 0.4) && isBodySmallerThanSpan(candles[0], candles[2], 0.4) && getTrendDirection(dataCache, i, -3) < 0)
						{
							double low = lowestLow(candles, 3);
							double high = highestHigh(candles, 3);

							CandlePatternSignal signal = null;
							if (isDoji(candles[1]))
							{
								if (hasGapUp(candles[0], candles[1]) && hasGapUp(candles[2], candles[1]))
								{
									if (isPatternActive("AbadonedBaby", true))
										signal = new CandlePatternSignal(
												"AbadonedBaby", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), high, low,
												1,
												3);
								}
								else
								{
									if (isPatternActive("MorningDojiStar", true))
										signal = new CandlePatternSignal(
												"MorningDojiStar", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), high, low,
												1,
												3);
								}
							}
							else
							{
								if (isPatternActive("MorningStar", true))
									signal = new CandlePatternSignal(
											"MorningStar", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), high, low,
											1, 3);
							}
							// When the chosen pattern is switched off, signal stays null and
							// control falls through to the remaining three-candle tests at the
							// same i, unlike the evening block below.
							if (signal != null)
							{
								addSignal(signal);
								i += 2;
								continue;
							}
						}
					}
					else if (isBullish(candles[0])
						&& isBearish(candles[2])
						&& isBodyBelow(candles[0], candles[1])
						&& hasLongBody(candles[0], averageBody, 0.4) && isBodySmallerThanOtherSpan(candles[0], candles[2], 0.4) && getTrendDirection(dataCache, i - 1, -3) > 0)
					{
						// Bullish mirror of the star group, with the trend measured up to i - 1
						// instead of i. The middle body must lie wholly above candle 0's body, and
						// candle 2's body bottom must fall more than 0.4 of candle 0's body below
						// candle 0's close.
						double low = lowestLow(candles, 3);
						double high = highestHigh(candles, 3);

						CandlePatternSignal signal = null;
						if (isDoji(candles[1]))
						{
							// Here the doji must trade entirely above both neighbours' ranges for
							// AbadonedBaby. A doji that overlaps either neighbour gives
							// EveningDojiStar.
							if (hasGapDown(candles[0], candles[1]) && hasGapDown(candles[2], candles[1]))
							{
								if (isPatternActive("AbadonedBaby", false))
									signal = new CandlePatternSignal(
											"AbadonedBaby", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), high, low, 2,
											3);
							}
							else
							{
								if (isPatternActive("EveningDojiStar", false))
									signal = new CandlePatternSignal(
											"EveningDojiStar", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), high, low,
											2, 3);
							}
						}
						else
						{
							if (isPatternActive("EveningStar", false))
								signal = new CandlePatternSignal(
										"EveningStar", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), high, low,
										2, 3);
						}
						if (signal != null)
						{
							addSignal(signal);
							i += 2;
						}
						// continue runs whether or not a signal was added. A match whose pattern
						// is switched off still ends all tests for this i, so no other pattern can
						// start at this candle.
						continue;
					}

					// Three bearish candles with falling closes. Each opens within 0.7 of the
					// average range of the previous close, on either side, and each body exceeds
					// half the average body.
					if (isBearish(candles[0]) && isBearish(candles[1]) && isBearish(candles[2])
						&& candles[1].getClosePrice() < candles[0].getClosePrice() && candles[2].getClosePrice() < candles[1].getClosePrice()
						&& Math.abs(candles[0].getClosePrice() - candles[1].getOpenPrice()) < 0.7 * averageRange && Math
								.abs(candles[1].getClosePrice() - candles[2].getOpenPrice()) < 0.7 * averageRange
						&& hasLongBody(candles[0], 0.5, averageBody) && hasLongBody(candles[1], 0.5, averageBody) && hasLongBody(candles[2], 0.5, averageBody)
						&& isPatternActive("IdenticalThreeCrows", false))
					{
						addSignal(new CandlePatternSignal(
								"IdenticalThreeCrows", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), highestHigh(candles, 3),
								lowestLow(candles, 3), 2, 3));
						i += 2;
						continue;
					}
					else if (isBearish(candles[0]) && isBullish(candles[1]) && isBodyInsideBody(candles[1], candles[0])
						&& hasLongBody(candles[0], 0.8, averageRange) && isBullish(candles[2]) && candles[2].getClosePrice() > candles[1].getClosePrice() && isPatternActive(
								"ThreeInsideUp",
								true))
					{
						// Candle 1's body lies strictly inside a bearish candle 0 whose body
						// exceeds 0.8 of the average range, not the average body. Candle 2 is
						// bullish and closes above candle 1's close.
						addSignal(new CandlePatternSignal(
								"ThreeInsideUp", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), highestHigh(candles, 3),
								lowestLow(candles, 3),
								1, 3));
						i += 2;
						continue;
					}
					else if (isBullish(candles[0]) && isBearish(candles[1]) && isBodyInsideBody(candles[1], candles[0])
						&& hasLongBody(candles[0], 0.8, averageRange) && isBearish(candles[2]) && candles[2].getClosePrice() < candles[1].getClosePrice() && isPatternActive(
								"ThreeInsideDown",
								false))
					{
						// Mirror of ThreeInsideUp: a bearish body inside a long bullish one, then
						// a bearish candle closing lower.
						addSignal(new CandlePatternSignal(
								"ThreeInsideDown", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), highestHigh(candles, 3),
								lowestLow(candles, 3),
								2, 3));
						i += 2;
						continue;
					}
					else if (isBearish(candles[0]) && isBullish(candles[1]) && isBodyInsideBody(candles[0], candles[1])
						&& hasLongBody(candles[0], 0.5, averageBody) && isBullish(candles[2]) && candles[2].getClosePrice() > candles[1].getClosePrice() && isPatternActive(
								"ThreeOutsideUp",
								true))
					{
						// Reverses the inside test: candle 0's body lies strictly inside candle
						// 1's, and candle 0's body must exceed half the average body. Candle 2 is
						// bullish and closes above candle 1.
						addSignal(new CandlePatternSignal(
								"ThreeOutsideUp", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), highestHigh(candles, 3),
								lowestLow(candles, 3),
								1, 3));
						i += 2;
						continue;
					}
					else if (isBullish(candles[0]) && isBearish(candles[1]) && isBodyInsideBody(candles[0], candles[1])
						&& hasLongBody(candles[0], 0.5, averageBody) && isBearish(candles[2]) && candles[2].getClosePrice() < candles[1].getClosePrice() && isPatternActive(
								"ThreeOutsideDown",
								false))
					{
						// Mirror of ThreeOutsideUp, with bearish candles 1 and 2 and a falling
						// final close.
						addSignal(new CandlePatternSignal(
								"ThreeOutsideDown", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), highestHigh(candles, 3),
								lowestLow(candles, 3),
								2, 3));
						i += 2;
						continue;
					}

					else if (isBullish(candles[0]) && isBullish(candles[1]) && isBullish(candles[2])
						&& hasGapDown(candles[0], candles[1]) && Math
								.abs(bodySize(candles[1]) - bodySize(candles[2])) < 0.4 * averageBody
						&& Math.abs(candles[2].getClosePrice() - candles[1].getClosePrice()) < 0.1 * averageBody
						&& candles[1].getLowPrice() < candles[2].getLowPrice() && isPatternActive("SideBySideWhiteLines", true))
					{
						// Three bullish candles, candle 1 trading entirely above candle 0. Candles
						// 1 and 2 have bodies within 0.4 average bodies of each other and closes
						// within 0.1 average bodies. Candle 1's low must be under candle 2's.
						addSignal(new CandlePatternSignal(
								"SideBySideWhiteLines", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), highestHigh(candles, 3),
								lowestLow(candles, 3),
								1, 3));
						i += 2;
						continue;
					}
					else if (isBullish(candles[0]) && isBullish(candles[1]) && isBullish(candles[2])
						&& isPriceInBody(candles[0], candles[1].getOpenPrice())
						&& isPriceInBody(candles[1], candles[2].getOpenPrice()) && candles[0].getClosePrice() < candles[1].getClosePrice()
						&& candles[1].getClosePrice() < candles[2].getClosePrice() && hasLongBody(candles[0], 0.4, averageBody) && hasLongBody(candles[1], 0.4, averageBody)
						&& hasLongBody(candles[2], 0.4, averageBody) && upperShadow(candles[0]) < 0.3 * bodySize(candles[0]) && upperShadow(candles[1]) < 0.3
								* bodySize(candles[1]) && upperShadow(candles[2]) < 0.3 * bodySize(candles[2]) && isPatternActive(
										"ThreeWhiteSoldiers", true))
					{
						// Each candle opens strictly inside the previous body and closes higher.
						// Each body exceeds 0.4 average bodies, and each upper shadow is below 30%
						// of its own body. Example: a body of 2 allows an upper shadow under 0.6.
						addSignal(new CandlePatternSignal(
								"ThreeWhiteSoldiers", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), highestHigh(candles, 3),
								lowestLow(candles, 3),
								1, 3));
						i += 2;
						continue;
					}
					else if (isBearish(candles[0]) && isBearish(candles[1]) && isBearish(candles[2])
						&& isPriceInBody(candles[0], candles[1].getOpenPrice())
						&& isPriceInBody(candles[1], candles[2].getOpenPrice()) && candles[0].getClosePrice() > candles[1].getClosePrice()
						&& candles[1].getClosePrice() > candles[2].getClosePrice() && hasLongBody(candles[0], 0.4, averageBody) && hasLongBody(candles[1], 0.4, averageBody)
						&& hasLongBody(candles[2], 0.4, averageBody) && lowerShadow(candles[0]) < 0.3 * bodySize(candles[0]) && lowerShadow(candles[1]) < 0.3
								* bodySize(candles[1]) && lowerShadow(candles[2]) < 0.3 * bodySize(candles[2]) && isPatternActive(
										"ThreeBlackCrows", false))
					{
						// Mirror of ThreeWhiteSoldiers with falling closes, where the lower
						// shadows are limited to 30% of each body.
						addSignal(new CandlePatternSignal(
								"ThreeBlackCrows", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), highestHigh(candles, 3),
								lowestLow(candles, 3),
								2, 3));
						i += 2;
						continue;
					}
					else if (isBullish(candles[0]) && isBearish(candles[1]) && isBearish(candles[2])
						&& hasGapDown(candles[0], candles[1]) && isBodyInsideBody(candles[1], candles[2])
						&& candles[1].getClosePrice() < candles[2].getClosePrice() && hasLongBody(candles[0], 0.7, averageBody) && isPatternActive("UpsideGapTwoCrows", false))
					{
						// A long bullish candle 0 and a bearish candle 1 trading entirely above
						// it. Candle 1's body lies strictly inside candle 2's body and closes
						// below candle 2's close.
						addSignal(new CandlePatternSignal(
								"UpsideGapTwoCrows", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), highestHigh(candles, 3),
								lowestLow(candles, 3),
								2, 3));
						i += 2;
						continue;
					}
				}

				// 2-candle patterns
				if (n > 1)
				{
					// Candle 1 opens above candle 0's high and closes strictly inside its body.
					// Through isBodySmallerThanOtherSpan with 0.5, it must close more than halfway
					// down that body. The trend measured up to i must be rising.
					if (isBullish(candles[0]) && isBearish(candles[1]) && candles[1].getOpenPrice() > candles[0].getHighPrice()
						&& isPriceInBody(candles[0], candles[1].getClosePrice()) && hasLongBody(candles[0], 0.7, averageBody) && isBodySmallerThanOtherSpan(candles[0], candles[1],
								0.5)
						&& getTrendDirection(dataCache, i, -3) > 0 && isPatternActive("DarkCloudCover", false))
					{
						addSignal(new CandlePatternSignal(
								"DarkCloudCover", this, candles[0].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(), highestHigh(candles, 2),
								lowestLow(candles, 2),
								2, 3));
						i += 1;
						continue;
					}

					else if (isBearish(candles[0]) && isBullish(candles[1]) && isMarubozu(candles[0])
						&& isMarubozu(candles[1]) && hasGapDown(candles[0], candles[1]) && isPatternActive("Kicking", true))
					{
						// Two marubozu candles, bearish then bullish, with candle 1's whole range
						// above candle 0's.
						addSignal(new CandlePatternSignal(
								"Kicking", this, candles[0].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(), highestHigh(candles, 2),
								lowestLow(candles, 2),
								1, 3));
						i += 1;
						continue;
					}
					else if (isBullish(candles[0]) && isBearish(candles[1]) && isMarubozu(candles[0])
						&& isMarubozu(candles[1]) && hasGapUp(candles[0], candles[1]) && isPatternActive("Kicking", false))
					{
						// Bearish counterpart: a bullish marubozu followed by a bearish one
						// trading entirely below it.
						addSignal(new CandlePatternSignal(
								"Kicking", this, candles[0].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(), highestHigh(candles, 2),
								lowestLow(candles, 2),
								2, 3));
						i += 1;
						continue;
					}
				}

				// A second five-candle group follows the two-candle tests. DarkCloudCover, Kicking
				// and every earlier pattern at i therefore take priority over Breakaway and
				// LadderBottom.
				if (n > 4)
				{
					// Bearish candles 0, 1 and 3 and a bullish candle 4, with candle 1 entirely
					// below candle 0 and closes falling over candles 1 to 3. Candle 4 closes
					// between candle 1's open and candle 0's close. Candle 2's colour is not
					// tested.
					if (isBearish(candles[0]) && isBearish(candles[1]) && isBearish(candles[3]) && isBullish(candles[4])
						&& hasGapUp(candles[0], candles[1]) && candles[1].getClosePrice() > candles[2].getClosePrice() && candles[2].getClosePrice() > candles[3].getClosePrice()
						&& candles[4].getClosePrice() < candles[0].getClosePrice() && candles[1].getOpenPrice() < candles[4].getClosePrice() && isPatternActive("Breakaway", true))
					{
						addSignal(new CandlePatternSignal(
								"Breakaway", this, candles[0].getStartDateTime(), candles[4].getEndDateTime(), candles[4].getClosePrice(), highestHigh(candles, 5), lowestLow(candles, 5),
								1, 2));
						i += 4;
						continue;
					}
					else if (isBullish(candles[0]) && isBullish(candles[1]) && isBullish(candles[3]) && isBearish(candles[4])
						&& hasGapDown(candles[0], candles[1]) && candles[1].getClosePrice() < candles[2].getClosePrice() && candles[2].getClosePrice() < candles[3].getClosePrice()
						&& candles[4].getClosePrice() > candles[0].getClosePrice() && candles[1].getOpenPrice() > candles[4].getClosePrice() && isPatternActive("Breakaway", false))
					{
						// Mirror of the bullish Breakaway: candle 1 entirely above candle 0,
						// rising closes, and candle 4 closing between candle 0's close and candle
						// 1's open.
						addSignal(new CandlePatternSignal(
								"Breakaway", this, candles[0].getStartDateTime(), candles[4].getEndDateTime(), candles[4].getClosePrice(), highestHigh(candles, 5), lowestLow(candles, 5),
								2, 2));
						i += 4;
						continue;
					}
					else if (isBearish(candles[0]) && isBearish(candles[1]) && isBearish(candles[2])
						&& isBearish(candles[3])
						&& candles[1].getOpenPrice() < candles[0].getOpenPrice() && candles[1].getClosePrice() < candles[0].getClosePrice() && candles[2].getOpenPrice() < candles[1]
								.getOpenPrice() && candles[2].getClosePrice() < candles[1].getClosePrice() && candles[3].getLowPrice() - candles[3].getClosePrice() < 0.1 * averageBody
						&& upperShadow(candles[3]) > 0.2 * averageBody && isBullish(candles[4]) && candles[3].getOpenPrice() < candles[4].getOpenPrice() && isPatternActive(
								"LadderBottom",
								true))
					{
						// Three bearish candles with opens and closes stepping down, and a bearish
						// candle 3 whose upper shadow exceeds 0.2 average bodies. Then a bullish
						// candle 4 opens above candle 3's open.
						addSignal(new CandlePatternSignal(
								"LadderBottom", this, candles[0].getStartDateTime(), candles[4].getEndDateTime(), candles[4].getClosePrice(), highestHigh(candles, 5), lowestLow(candles, 5),
								1, 2));
						i += 4;
						continue;
					}
				}
				if (n > 3)
				{
					// Four bearish candles, where candles 0, 1 and 3 are marubozu. Candle 2's body
					// lies wholly below candle 1's body and inside candle 3's, while candle 2's
					// high reaches strictly into candle 1's body.
					if (isBearish(candles[0]) && isBearish(candles[1]) && isBearish(candles[2])
						&& isBearish(candles[3]) && isMarubozu(candles[0]) && isMarubozu(candles[1]) && isMarubozu(candles[3])
						&& isBodyInsideBody(candles[2], candles[3]) && isBodyAbove(candles[1], candles[2])
						&& isPriceInBody(candles[1], candles[2].getHighPrice()) && isPatternActive("ConcealingBabySwallow", true))
					{
						addSignal(new CandlePatternSignal(
								"ConcealingBabySwallow", this, candles[0].getStartDateTime(), candles[3].getEndDateTime(), candles[3].getClosePrice(), highestHigh(candles, 4),
								lowestLow(candles, 4), 1, 2));
						i += 3;
						continue;
					}
				}
				if (n > 2)
				{
					// Candle 1 trades entirely above candle 0. Bearish candle 2 opens inside
					// candle 1's body and closes strictly between candle 0's close and candle 1's
					// open. The trend up to i - 1 must be rising.
					if (isBullish(candles[0]) && isBullish(candles[1]) && isBearish(candles[2])
						&& hasGapDown(candles[0], candles[1]) && isPriceInBody(candles[1], candles[2].getOpenPrice())
						&& isBetween(candles[2].getClosePrice(), candles[0].getClosePrice(), candles[1].getOpenPrice())
						&& getTrendDirection(dataCache, i - 1, -3) > 0 && isPatternActive("UpwardGapTasuki", true))
					{
						addSignal(new CandlePatternSignal(
								"UpwardGapTasuki", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), highestHigh(candles, 3),
								lowestLow(candles, 3),
								1, 2));
						i += 2;
						continue;
					}
					else if (isBearish(candles[0]) && isBearish(candles[1]) && isBullish(candles[2])
						&& hasGapUp(candles[0], candles[1]) && isPriceInBody(candles[1], candles[2].getOpenPrice())
						&& isBetween(candles[2].getClosePrice(), candles[0].getClosePrice(), candles[1].getOpenPrice())
						&& getTrendDirection(dataCache, i - 1, -3) < 0 && isPatternActive("DownwardGapTasuki", false))
					{
						// Mirror of UpwardGapTasuki: candle 1 entirely below candle 0, a bullish
						// candle 2 closing in the same in-between zone, and a falling trend.
						addSignal(new CandlePatternSignal(
								"DownwardGapTasuki", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), highestHigh(candles, 3),
								lowestLow(candles, 3),
								2, 2));
						i += 2;
						continue;
					}
					else if (isBullish(candles[0]) && isBullish(candles[1]) && isBullish(candles[2])
						&& isPriceInBody(candles[0], candles[1].getOpenPrice()) && isPriceInBody(candles[1], candles[2].getOpenPrice())
						&& candles[0].getClosePrice() < candles[1].getClosePrice() && candles[1].getClosePrice() < candles[2].getClosePrice()
						&& bodySize(candles[0]) * 0.8 > bodySize(candles[1]) && bodySize(candles[1]) * 0.8 > bodySize(candles[2])
						&& hasLongBody(candles[0], 0.7, averageRange) && upperShadow(candles[1]) > 0.3 * bodySize(candles[1])
						&& upperShadow(candles[2]) > 0.4 * bodySize(candles[2])
						&& getTrendDirection(dataCache, i - 1, -3) > 0 && isPatternActive("AdvanceBlock", false))
					{
						// Each candle opens inside the previous body and closes higher, while each
						// body is less than 80% of the one before. Example: 5, 3.9, 3.0 passes
						// because 4 > 3.9 and 3.12 > 3.0. The upper shadows of candles 1 and 2
						// must exceed 30% and 40% of their own bodies.
						addSignal(new CandlePatternSignal(
								"AdvanceBlock", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), highestHigh(candles, 3),
								lowestLow(candles, 3),
								2, 2));
						i += 2;
						continue;
					}
					else if (isBullish(candles[0]) && isBullish(candles[1]) && isBullish(candles[2])
						&& candles[1].getClosePrice() > candles[0].getClosePrice()
						&& hasLongBody(candles[0], 0.6, averageBody) && hasLongBody(candles[1], 0.6, averageBody)
						&& isBodyBelow(candles[1], candles[2]) && bodySize(candles[2]) < 0.3 * upperShadow(candles[2])
						&& bodySize(candles[2]) < 0.3 * lowerShadow(candles[2]) && isPatternActive(
								"Deliberation",
								false))
					{
						// Two long bullish candles with a rising close, then a bullish candle 2
						// whose body lies wholly above candle 1's. Candle 2's body must be under
						// 30% of each of its shadows.
						addSignal(new CandlePatternSignal(
								"Deliberation", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), highestHigh(candles, 3),
								lowestLow(candles, 3),
								2, 2));
						i += 2;
						continue;
					}
					else if (isBearish(candles[0]) && isBullish(candles[1])
						&& isBearish(candles[2])
						&& candles[0].getClosePrice() == candles[2].getClosePrice()
						&& candles[1].getLowPrice() > candles[0].getClosePrice() && isPatternActive("StickSandwich", true))
					{
						// Exact double equality of candle 0's and candle 2's closes is required.
						// Candle 1's low must also stay above that shared close.
						addSignal(new CandlePatternSignal(
								"StickSandwich", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), highestHigh(candles, 3),
								lowestLow(candles, 3),
								1, 2));
						i += 2;
						continue;
					}
					else if (isBearish(candles[0]) && isBearish(candles[1])
						&& isBearish(candles[2])
						&& hasLongBody(candles[0], 0.5, averageBody)
						&& lowerShadow(candles[0]) > 0.5 * averageBody
						&& hasLongBody(candles[1], 0.3, averageBody)
						&& lowerShadow(candles[1]) > 0.3 * averageBody
						&& candles[1].getLowPrice() > candles[0].getLowPrice()
						&& isMarubozu(candles[2])
						&& candles[2].getHighPrice() < candles[1].getHighPrice()
						&& candles[2].getLowPrice() > candles[1].getLowPrice()
						&& isPatternActive("ThreeStarInTheSouth", true))
					{
						// Candle 0 needs a body and lower shadow both over half the average body,
						// and candle 1 needs both over 0.3 of it, with a higher low. Candle 2 is a
						// marubozu whose range sits strictly inside candle 1's range.
						addSignal(new CandlePatternSignal(
								"ThreeStarInTheSouth", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), highestHigh(candles, 3), lowestLow(candles, 3),
								1, 2));
						i += 2;
						continue;
					}
					else if (isDoji(candles[0])
						&& isDoji(candles[1])
						&& isDoji(candles[2])
						&& hasGapUp(candles[0], candles[1])
						&& hasGapDown(candles[1], candles[2])
						&& range(candles[0]) + range(candles[1]) + range(candles[2]) > 0)
					{
						// Three dojis with candle 1 entirely below both neighbours. The range sum
						// must be positive, so three flat candles do not match. continue runs even
						// when the pattern is switched off, so every later test at this i is
						// skipped.
						if (isPatternActive("ThreeStar", true))
						{
							addSignal(new CandlePatternSignal(
									"ThreeStar", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), highestHigh(candles, 3), lowestLow(candles, 3),
									1, 2));
							i += 2;
						}
						continue;
					}
					else if (isDoji(candles[0])
						&& isDoji(candles[1])
						&& isDoji(candles[2])
						&& hasGapDown(candles[0], candles[1])
						&& hasGapUp(candles[1], candles[2])
						&& range(candles[0]) + range(candles[1]) + range(candles[2]) > 0
						&& isPatternActive("ThreeStar", false))
					{
						// Only the gap direction differs from the bullish ThreeStar: candle 1
						// trades entirely above both neighbouring dojis.
						addSignal(new CandlePatternSignal(
								"ThreeStar", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), highestHigh(candles, 3), lowestLow(candles, 3),
								2, 2));
						i += 2;
						continue;
					}
					else if (isBearish(candles[0])
						&& isBullish(candles[1])
						&& isBullish(candles[2])
						&& hasGapUp(candles[0], candles[1])
						&& Math.abs(bodySize(candles[1]) - bodySize(candles[2])) < 0.4 * averageBody
						&& Math.abs(candles[2].getClosePrice() - candles[1].getClosePrice()) < 0.1 * averageBody
						&& isPatternActive("SideBySideWhiteLines", false))
					{
						// Bearish variant: bearish candle 0, then two bullish candles trading
						// below it whose bodies and closes are close, as in the bullish
						// SideBySideWhiteLines, without the low comparison.
						addSignal(new CandlePatternSignal(
								"SideBySideWhiteLines", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), highestHigh(candles, 3), lowestLow(candles, 3),
								2, 2));
						i += 2;
						continue;
					}
					else if (isBullish(candles[0])
						&& isBullish(candles[1])
						&& isBearish(candles[2])
						&& hasLongBody(candles[0], 0.6, averageBody)
						&& hasLongBody(candles[1], 0.6, averageBody)
						&& hasGapDown(candles[0], candles[1])
						&& isPriceInBody(candles[0], candles[2].getClosePrice())
						&& isPriceInBody(candles[1], candles[2].getOpenPrice())
						&& isPatternActive("UpsideGapThreeMethods", true))
					{
						// Two long bullish candles with candle 1 entirely above candle 0. A
						// bearish candle 2 opens strictly inside candle 1's body and closes
						// strictly inside candle 0's body.
						addSignal(new CandlePatternSignal(
								"UpsideGapThreeMethods", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), highestHigh(candles, 3), lowestLow(candles, 3),
								1, 2));
						i += 2;
						continue;
					}
					else if (isBearish(candles[0])
						&& isBearish(candles[1])
						&& isBullish(candles[2])
						&& hasLongBody(candles[0], 0.6, averageBody)
						&& hasLongBody(candles[1], 0.6, averageBody)
						&& hasGapUp(candles[0], candles[1])
						&& isPriceInBody(candles[0], candles[2].getClosePrice())
						&& isPriceInBody(candles[1], candles[2].getOpenPrice())
						&& isPatternActive(
								"DownsideGapThreeMethods", false))
					{
						// Mirror of UpsideGapThreeMethods, with candle 1 entirely below candle 0
						// and a bullish candle 2 reaching back into candle 0's body.
						addSignal(new CandlePatternSignal(
								"DownsideGapThreeMethods", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), highestHigh(candles, 3),
								lowestLow(candles, 3),
								2, 2));
						i += 2;
						continue;
					}
					else if (isBearish(candles[0])
						&& isBearish(candles[1])
						&& isBullish(candles[2])
						&& hasLongBody(candles[0], 0.7, averageBody)
						&& isBodyInsideBody(candles[1], candles[0])
						&& candles[0].getLowPrice() > candles[1].getLowPrice()
						&& candles[2].getClosePrice() < candles[1].getClosePrice()
						&& hasShortBody(candles[2], 0.4, averageBody)
						&& isPatternActive(
								"UniqueThreeRiverBottom", true))
					{
						// A long bearish candle 0 holding candle 1's body strictly inside, while
						// candle 1's low goes under candle 0's. A short bullish candle 2, under
						// 0.4 average bodies, closes below candle 1's close.
						addSignal(new CandlePatternSignal(
								"UniqueThreeRiverBottom", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), highestHigh(candles, 3),
								lowestLow(candles, 3),
								1, 2));
						i += 2;
						continue;
					}
					else if (isBullish(candles[0])
						&& isBearish(candles[1])
						&& isBearish(candles[2])
						&& hasGapDown(candles[0], candles[1])
						&& isPriceInBody(candles[0], candles[2].getClosePrice())
						&& isPriceInBody(candles[1], candles[2].getOpenPrice())
						&& hasLongBody(candles[0], 0.7, averageBody)
						&& isPatternActive("TwoCrows", false))
					{
						// Same geometry as UpsideGapThreeMethods, except that candle 1 is bearish
						// and candle 0's body must exceed 0.7 average bodies.
						addSignal(new CandlePatternSignal(
								"TwoCrows", this, candles[0].getStartDateTime(), candles[2].getEndDateTime(), candles[2].getClosePrice(), highestHigh(candles, 3),
								lowestLow(candles, 3),
								2, 2));
						i += 2;
						continue;
					}
				}
				// Two-candle tests in priority order. Most exit with continue, but a switched-off
				// engulfing match falls through to the later tests at the same i.
				if (n > 1)
				{
					// Candle 0's body must lie strictly inside candle 1's and exceed 0.2 average
					// bodies. The colours and the trend then pick the direction.
					if (isBodyInsideBody(candles[0], candles[1]) && hasLongBody(candles[0], 0.2, averageBody))
					{
						if (isBearish(candles[0]) && isBullish(candles[1]) && getTrendDirection(dataCache, i,
								-3) < 0)
						{
							if (isPatternActive("EngulfingPattern", true))
							{
								addSignal(new CandlePatternSignal(
										"EngulfingPattern", this, candles[0].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(), highestHigh(candles, 2),
										lowestLow(candles, 2),
										1, 2));
								i += 1;
								continue;
							}
						}
						else if (isBullish(candles[0]) && isBearish(candles[1])
							&& getTrendDirection(dataCache, i, -3) > 0 && isPatternActive("EngulfingPattern", false))
						{
							addSignal(new CandlePatternSignal(
									"EngulfingPattern", this, candles[0].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(), highestHigh(candles, 2),
									lowestLow(candles, 2),
									2, 2));
							i += 1;
							continue;
						}
					}

					// A long bearish candle 0 followed by a doji whose single body price sits
					// below candle 0's body. The doji's whole range must be under 0.7 average
					// bodies, and a falling trend is required.
					if (isBearish(candles[0]) && hasLongBody(candles[0], 0.7, averageBody) && isDoji(candles[1])
						&& isBodyAbove(candles[0], candles[1]) && range(candles[1]) < 0.7 * averageBody
						&& getTrendDirection(dataCache, i, -3) < 0 && isPatternActive("DojiStar", true))
					{
						addSignal(new CandlePatternSignal(
								"DojiStar", this, candles[0].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(), highestHigh(candles, 2),
								lowestLow(candles, 2),
								1, 2));
						i += 1;
						continue;
					}
					else if (isBullish(candles[0]) && hasLongBody(candles[0], 0.7, averageBody) && isDoji(candles[1])
						&& isBodyBelow(candles[0], candles[1]) && range(candles[1]) < 0.7 * averageBody
						&& getTrendDirection(dataCache, i, -3) > 0 && isPatternActive("DojiStar", false))
					{
						// Mirror of the bullish DojiStar: a long bullish candle 0 with the doji
						// above its body and a rising trend.
						addSignal(new CandlePatternSignal(
								"DojiStar", this, candles[0].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(), highestHigh(candles, 2),
								lowestLow(candles, 2),
								2, 2));
						i += 1;
						continue;
					}
					else if (isBearish(candles[0]) && isBullish(candles[1])
						&& candles[1].getOpenPrice() < candles[0].getLowPrice()
						&& isPriceInBody(candles[0], candles[1].getClosePrice())
						&& hasLongBody(candles[0], 0.7, averageBody)
						&& isBodySmallerThanSpan(candles[0], candles[1], 0.5)
						&& getTrendDirection(dataCache, i, -3) < 0 && isPatternActive("PiercingPattern", true))
					{
						// Candle 1 opens below candle 0's low and closes strictly inside its body.
						// Through isBodySmallerThanSpan with 0.5, it must close more than halfway
						// up that body. Mirror of DarkCloudCover.
						addSignal(new CandlePatternSignal(
								"PiercingPattern", this, candles[0].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(), highestHigh(candles, 2),
								lowestLow(candles, 2),
								1, 2));
						i += 1;
						continue;
					}

					else if (isBearish(candles[0]) && isBearish(candles[1])
						&& isRangeInsideBody(candles[1], candles[0])
						&& getTrendDirection(dataCache, i, -3) < 0 && isPatternActive("HomingPigeon", true))
					{
						// Candle 1's whole high-low range, shadows included, must lie strictly
						// inside bearish candle 0's body.
						addSignal(new CandlePatternSignal(
								"HomingPigeon", this, candles[0].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(), highestHigh(candles, 2),
								lowestLow(candles, 2),
								1, 2));
						i += 1;
						continue;
					}
					else if (isBearish(candles[0]) && isBearish(candles[1])
						&& hasLongBody(candles[0], 0.7, averageRange)
						&& candles[0].getClosePrice() == candles[1].getClosePrice() && isPatternActive("MatchingLow", true))
					{
						// Needs exactly equal closes on two bearish candles, candle 0's body
						// exceeding 0.7 of the average range. No trend is tested.
						addSignal(new CandlePatternSignal(
								"MatchingLow", this, candles[0].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(), highestHigh(candles, 2),
								lowestLow(candles, 2),
								1, 2));
						i += 1;
						continue;
					}
					else if (isBearish(candles[0]) && isBullish(candles[1])
						&& hasLongBody(candles[0], 0.7, averageRange)
						&& candles[0].getClosePrice() == candles[1].getClosePrice() && getTrendDirection(
								dataCache,
								i,
								-3) < 0 && isPatternActive("MeetingLines", true))
					{
						// Opposite colours with exactly equal closes; the bullish variant needs a
						// falling trend.
						addSignal(new CandlePatternSignal(
								"MeetingLines", this, candles[0].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(), highestHigh(candles, 2),
								lowestLow(candles, 2),
								1, 2));
						i += 1;
						continue;
					}
					else if (isBullish(candles[0]) && isBearish(candles[1])
						&& hasLongBody(candles[0], 0.7, averageRange)
						&& candles[0].getClosePrice() == candles[1].getClosePrice() && getTrendDirection(
								dataCache,
								i,
								-3) > 0 && isPatternActive("MeetingLines", false))
					{
						// Mirror of the bullish MeetingLines: bullish then bearish candle, equal
						// closes, and a rising trend.
						addSignal(new CandlePatternSignal(
								"MeetingLines", this, candles[0].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(), highestHigh(candles, 2),
								lowestLow(candles, 2),
								2, 2));
						i += 1;
						continue;
					}
					else if (isBearish(candles[0]) && isBullish(candles[1])
						&& hasLongBody(candles[0], 0.7, averageRange)
						&& candles[1].getOpenPrice() < candles[0].getLowPrice()
						&& candles[1].getClosePrice() >= candles[0].getClosePrice()
						&& candles[1].getClosePrice() - candles[0].getClosePrice() <= 0.1 * averageBody
						&& getTrendDirection(dataCache, i, -3) < 0 && isPatternActive("InNeck", false))
					{
						// Candle 1 opens below candle 0's low and closes at or above candle 0's
						// close by at most 0.1 average bodies. Example: average body 2 allows a
						// close up to 0.2 above.
						addSignal(new CandlePatternSignal(
								"InNeck", this, candles[0].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(), highestHigh(candles, 2), lowestLow(candles, 2),
								2, 2));
						i += 1;
						continue;
					}

					else if (isBearish(candles[0]) && isBullish(candles[1])
						&& hasLongBody(candles[0], 0.7, averageRange)
						&& candles[1].getOpenPrice() < candles[0].getLowPrice()
						&& candles[1].getClosePrice() < candles[0].getClosePrice()
						&& candles[0].getClosePrice() - candles[1].getClosePrice() < 0.1 * averageBody
						&& getTrendDirection(dataCache, i, -3) < 0 && isPatternActive("OnNeck", false))
					{
						// Like InNeck, but candle 1 closes strictly below candle 0's close by less
						// than 0.1 average bodies.
						addSignal(new CandlePatternSignal(
								"OnNeck", this, candles[0].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(), highestHigh(candles, 2), lowestLow(candles, 2),
								2, 2));
						i += 1;
						continue;
					}
				}
				if (n > 3)
				{
					// Three bullish candles with rising closes, then a bearish candle 3 opening
					// above candle 2's close and closing below candle 0's open. This is checked
					// with the bullish flag.
					if (isBullish(candles[0]) && isBullish(candles[1]) && isBullish(candles[2])
						&& isBearish(candles[3])
						&& candles[1].getClosePrice() > candles[0].getClosePrice()
						&& candles[2].getClosePrice() > candles[1].getClosePrice()
						&& candles[3].getOpenPrice() > candles[2].getClosePrice()
						&& candles[3].getClosePrice() < candles[0].getOpenPrice()
						&& isPatternActive("ThreeLineStrike", true))
					{
						addSignal(new CandlePatternSignal(
								"ThreeLineStrike", this, candles[0].getStartDateTime(), candles[3].getEndDateTime(), candles[3].getClosePrice(), highestHigh(candles, 4),
								lowestLow(candles, 4), 1,
								1));
						i += 3;
						continue;
					}
					else if (isBearish(candles[0]) && isBearish(candles[1]) && isBearish(candles[2])
						&& isBullish(candles[3])
						&& candles[1].getClosePrice() < candles[0].getClosePrice()
						&& candles[2].getClosePrice() < candles[1].getClosePrice()
						&& candles[3].getOpenPrice() < candles[2].getClosePrice()
						&& candles[3].getClosePrice() > candles[0].getOpenPrice()
						&& isPatternActive("ThreeLineStrike", false))
					{
						// Mirror of the bullish ThreeLineStrike: three falling bearish candles,
						// then a bullish candle 3 that opens below candle 2's close and closes
						// above candle 0's open.
						addSignal(new CandlePatternSignal(
								"ThreeLineStrike", this, candles[0].getStartDateTime(), candles[3].getEndDateTime(), candles[3].getClosePrice(), highestHigh(candles, 4),
								lowestLow(candles, 4), 2,
								1));
						i += 3;
						continue;
					}
				}
				if (n > 1)
				{
					// The remaining branches omit continue because nothing in the loop body runs
					// after this if-else chain. Here candle 1's body must lie inside candle 0's,
					// with both bodies compared against the average range.
					if (isBearish(candles[0]) && isBullish(candles[1])
						&& isBodyInsideBody(candles[1], candles[0])
						&& hasLongBody(candles[0], 0.6, averageRange)
						&& hasLongBody(candles[1], 0.2, averageRange)
						&& getTrendDirection(dataCache, i, -3) < 0 && isPatternActive("HaramiPattern", true))
					{
						addSignal(new CandlePatternSignal(
								"HaramiPattern", this, candles[0].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(), highestHigh(candles, 2),
								lowestLow(candles, 2),
								1,
								1));
						i += 1;
					}
					else if (isBullish(candles[0]) && isBearish(candles[1])
						&& isBodyInsideBody(candles[1], candles[0])
						&& hasLongBody(candles[0], 0.6, averageRange)
						&& hasLongBody(candles[1], 0.2, averageRange)
						&& getTrendDirection(dataCache, i, -3) > 0 && isPatternActive("HaramiPattern", false))
					{
						addSignal(new CandlePatternSignal(
								"HaramiPattern", this, candles[0].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(), highestHigh(candles, 2),
								lowestLow(candles, 2),
								2,
								1));
						i += 1;
					}
					else if (isBearish(candles[0]) && isBullish(candles[1])
						&& candles[0].getOpenPrice() == candles[1].getOpenPrice()
						&& getTrendDirection(dataCache, i, -3) > 0 && isPatternActive("SeparatingLines", true))
					{
						// Requires exactly equal opens. The bullish variant needs a rising trend,
						// while the bearish one below needs a falling trend.
						addSignal(new CandlePatternSignal(
								"SeparatingLines", this, candles[0].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(), highestHigh(candles, 2),
								lowestLow(candles, 2),
								1, 1));
						i += 1;
					}
					else if (isBullish(candles[0]) && isBearish(candles[1])
						&& candles[0].getOpenPrice() == candles[1].getOpenPrice()
						&& getTrendDirection(dataCache, i, -3) < 0 && isPatternActive("SeparatingLines", false))
					{
						addSignal(new CandlePatternSignal(
								"SeparatingLines", this, candles[0].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(), highestHigh(candles, 2),
								lowestLow(candles, 2),
								2, 1));
						i += 1;
					}

					else if (isBearish(candles[0]) && isBullish(candles[1])
						&& hasLongBody(candles[0], 0.5, averageBody)
						&& candles[1].getOpenPrice() < candles[0].getLowPrice()
						&& isPriceInBody(candles[0], candles[1].getClosePrice())
						&& (candles[1].getClosePrice() - candles[0].getClosePrice()) * 2.0 < bodySize(candles[0])
						&& isPatternActive("Thrusting", false))
					{
						// Candle 1 opens below candle 0's low and closes inside its body, but its
						// rise from candle 0's close stays under half of candle 0's body.
						addSignal(new CandlePatternSignal(
								"Thrusting", this, candles[0].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(), highestHigh(candles, 2),
								lowestLow(candles, 2),
								2, 1));
						i += 1;
					}
					else
					{
						// Reached only when nothing above matched. c2r is candle 1's high-low
						// range, the base for the single-candle shape tests.
						double c2r = range(candles[1]);

						// Example: average range 2 and candle 1 with range 2.4, body 0.5 and upper
						// shadow 0.2. Then 1.6 < 2.4, 2.0 < 2.4 and 2.0 < 2.4, so the test passes.
						// An upper shadow of 0.3 gives 3.0 and fails.
						if (averageRange * 0.8 < c2r
							&& bodySize(candles[1]) * 4 < c2r
							&& upperShadow(candles[1]) * 10 < c2r
							&& hasLongBody(candles[0], 0.5, averageBody))
						{
							// A falling trend gives Hammer and a rising one HangingMan. A flat 0
							// or a switched-off pattern adds nothing, and the long-upper-shadow
							// test below still runs.
							int signif = getTrendDirection(dataCache, i, -3);
							if (signif < 0)
							{
								if (isPatternActive("Hammer", true))
								{
									addSignal(new CandlePatternSignal(
											"Hammer", this, candles[1].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(), candles[1].getHighPrice(),
											candles[1]
													.getLowPrice(),
											1,
											1));
									i += 1;
									continue;
								}
							}
							else if (signif > 0)
							{
								if (isPatternActive("HangingMan", false))
								{
									addSignal(new CandlePatternSignal(
											"HangingMan", this, candles[1].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(), candles[1].getHighPrice(),
											candles[1]
													.getLowPrice(),
											2,
											1));
									i += 1;
									continue;
								}
							}
						}
						// Mirror shape test: a long upper shadow, with the lower shadow limited to
						// a tenth of the range.
						if (averageRange * 0.8 < c2r
							&& bodySize(candles[1]) * 4 < c2r
							&& lowerShadow(candles[1]) * 10 < c2r)
						{
							// Uses a longer look-back, offset -4 with up to three rises. Both
							// signif < 1 and signif > -1 admit 0, so with a flat trend the colour
							// and position of candle 0 decide.
							int signif = getTrendDirection(dataCache, i, -4);
							if (signif < 1 && isBearish(candles[0]) && isBodyAbove(candles[0], candles[1])
								&& hasLongBody(candles[0], 0.5, averageBody))
							{
								if (isPatternActive("InvertedHammer", true))
								{
									addSignal(new CandlePatternSignal(
											"InvertedHammer", this, candles[1].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(),
											candles[1].getHighPrice(),
											candles[1].getLowPrice(), 1, 1));
									i += 1;
								}
							}
							else if (signif > -1 && isBullish(candles[0]) && isBodyBelow(candles[0], candles[1])
								&& hasLongBody(candles[0], 0.5, averageBody) && isPatternActive("ShootingStar", false))
							{
								// Needs a long bullish candle 0 whose body lies wholly under
								// candle 1's body. Only candle 1's times and prices go into the
								// signal.
								addSignal(new CandlePatternSignal(
										"ShootingStar", this, candles[1].getStartDateTime(), candles[1].getEndDateTime(), candles[1].getClosePrice(),
										candles[1].getHighPrice(),
										candles[1].getLowPrice(), 2, 1));
								i += 1;
							}
						}
					}
				}
			}

			adaptSince(since, origSince);
		}
		finally
		{
			getChartComponent().stopCalculation(true);
		}
	}

	/**
	 * New signals are queued in the inherited updateCache, not signalsCache.
	 */
	private void addSignal(CandlePatternSignal signal)
	{
		updateCache.addElement(signal);
		lastCandleTime = Math.max(lastCandleTime, signal.getStartDateTime() - 1);
	}

	/**
	 * Builds the Patterns group: two master checkboxes, then a bullish and a bearish panel of
	 * per-pattern CheckBoxFields, each preset from inactivePatterns. The panels stay in fields for
	 * acceptConfigurationParameters. Each master box starts checked when at least one pattern of
	 * its direction is active.
	 */
	@Override
	public boolean updateConfigurationParameters(ConfigurationParameters parameters)
	{
		boolean res = super.updateConfigurationParameters(parameters);

		ConfigurationParameters.ConfigurationParametersGroup group = parameters
				.createGroup(NLS.getNLS(getObjectId("Patterns")));
		ColumnsLayout layout = new ColumnsLayout(2, 0, 0);
		bullish = new JPanel(layout);
		bearish = new JPanel(layout);
		bullish.setOpaque(false);
		bearish.setOpaque(false);
		Border border = BorderFactory.createLineBorder(Color.gray);
		bullish.setBorder(border);
		bearish.setBorder(border);

		parameters.add(group);
		JCheckBox bullishChecker = new JCheckBox(NLS.getNLS(getObjectId("Bullish")));
		JCheckBox bearishChecker = new JCheckBox(NLS.getNLS(getObjectId("Bearish")));
		bullishChecker.setOpaque(false);
		bearishChecker.setOpaque(false);
		group.add(bullishChecker);
		group.add(bearishChecker);

		boolean hasBullishActive = false;
		boolean hasBearishActive = false;
		for (int i = 0; i < patternDirections.length; i += 2)
		{
			boolean bull = patternDirections[i + 1].equals("Up");
			boolean active = isPatternActive(patternDirections[i], bull);
			CheckBoxField checker = new CheckBoxField(active);
			// The label is the NLS text for the pattern key. acceptConfigurationParameters finds
			// the box again by this text, so both lookups must yield the same string.
			checker.setText(NLS.getNLS(getObjectId(patternDirections[i])));
			if (bull)
			{
				hasBullishActive |= active;
				bullish.add(checker);
			}
			else
			{
				hasBearishActive |= active;
				bearish.add(checker);
			}
		}
		group.add(bullish);
		group.add(bearish);

		bullishChecker.setSelected(hasBullishActive);
		bearishChecker.setSelected(hasBearishActive);

		bullishChecker.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				// The panel is found by position in the checkbox's parent, relying on the add
				// order above: bullishChecker, bearishChecker, bullish, bearish. Reordering those
				// adds changes which panel each master box controls.
				Container par = ((JCheckBox) e.getSource()).getParent();
				JPanel box = (JPanel) par.getComponent(2);

				boolean cl = ((JCheckBox) e.getSource()).isSelected();

				// Every child CheckBoxField is set to the master state, overriding individual
				// choices in that panel. The panel is hidden during the loop and shown again
				// afterwards.
				box.setVisible(false);
				for (int i = box.getComponentCount() - 1; i >= 0; --i)
					((CheckBoxField) box.getComponent(i)).setSelected(cl);

				box.setVisible(true);
			}
		});
		bearishChecker.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				Container par = ((JCheckBox) e.getSource()).getParent();
				// Same lookup for the bearish panel, the fourth component added to the group.
				JPanel box = (JPanel) par.getComponent(3);

				boolean cl = ((JCheckBox) e.getSource()).isSelected();

				box.setVisible(false);
				for (int i = box.getComponentCount() - 1; i >= 0; --i)
					((CheckBoxField) box.getComponent(i)).setSelected(cl);

				box.setVisible(true);
			}
		});

		return res;
	}

	/**
	 * Linear search by displayed text that returns the first match or null. Every child must be a
	 * CheckBoxField for the cast. container is only set between updateConfigurationParameters and
	 * the end of acceptConfigurationParameters.
	 */
	private CheckBoxField findCheckBox(JPanel container, String name)
	{
		for (int i = 0; i < container.getComponentCount(); ++i)
		{
			CheckBoxField c = (CheckBoxField) container.getComponent(i);
			if (c.getText().equals(name))
				return c;
		}

		return null;
	}

	/**
	 * Copies each panel checkbox into inactivePatterns; a pattern whose box is not found keeps its
	 * state. Any change triggers checkSignals(Long.MIN_VALUE), a full rescan with alarms cleared.
	 * The panels are released afterwards, so another accept needs a fresh
	 * updateConfigurationParameters.
	 */
	@Override
	public boolean acceptConfigurationParameters(ConfigurationParameters parameters)
	{
		boolean res = super.acceptConfigurationParameters(parameters);

		boolean changed = false;
		for (int i = 0; i < patternDirections.length; i += 2)
		{
			boolean bull = patternDirections[i + 1].equals("Up");
			CheckBoxField c;
			if (bull)
				c = findCheckBox(bullish, NLS.getNLS(getObjectId(patternDirections[i])));
			else
				c = findCheckBox(bearish, NLS.getNLS(getObjectId(patternDirections[i])));

			if (c != null)
			{
				changed |= setPatternActive(patternDirections[i], bull, c.isSelected());
			}
		}

		if (changed)
			checkSignals(Long.MIN_VALUE);

		bearish = null;
		bullish = null;

		return res | changed;
	}

	@Override
	public void read(Element node, int modVersion)
	{
		super.read(node, modVersion);

		// Tokens are stored unchecked, so they must already have the name.true or name.false form
		// that isPatternActive builds. Tokens matching no pattern are kept but never consulted.
		String format = node.getAttribute("Format");
		inactivePatterns.clear();
		for (StringTokenizer t = new StringTokenizer(format, ","); t.hasMoreTokens();)
			inactivePatterns.add(t.nextToken());

		// As in setParentCache, dataChanged follows the change of inactive patterns.
		dataChanged();
	}

	@Override
	public Element write(Element node, int modVersion)
	{
		Element res = super.write(node, modVersion);

		// Joins the inactive entries with commas, the inverse of read. HashSet iteration order is
		// unspecified, so writes of the same set can order tokens differently. Pattern keys
		// contain no commas, which keeps the split in read unambiguous.
		StringBuffer b = new StringBuffer();
		for (Iterator i = inactivePatterns.iterator(); i.hasNext();)
		{
			if (b.length() > 0)
				b.append(',');

			b.append(i.next());
		}

		res.setAttribute("Format", b.toString());

		return res;
	}

	@Override
	public AlarmSource getSignalsSource()
	{
		return this;
	}

}
