/*
 * Registers each built-in chart object class when the class is loaded: tools, line and trend
 * indicators, renderers, moving-average calculators and tick filters. They go into the singleton
 * instance inherited from ChartControllerImpl, and the class also keeps static view defaults plus
 * per-compression names and date formats. Every lookup walks the inherited chartObjects list of
 * descriptors, either by exact id, by id prefix such as "Renderer.", "Tool." or "Calculator.", or
 * by assignable class. Ids are read through getObjectId from a public static OBJECT_ID field.
 * createInstanceById turns a found descriptor into a live object for a given component and paint
 * target.
 */
package com.miratra.chart.gui.core;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.miratra.chart.data.filters.EmptyTickFilter;
import com.miratra.chart.data.filters.HeikinAshiTickFilter;
import com.miratra.chart.data.indicators.calculators.DummyMACalculator;
import com.miratra.chart.data.indicators.calculators.EMACalculator;
import com.miratra.chart.data.indicators.calculators.SMACalculator;
import com.miratra.chart.data.indicators.calculators.SMMACalculator;
import com.miratra.chart.data.indicators.calculators.WMACalculator;
import com.miratra.chart.data.indicators.calculators.WWMACalculator;
import com.miratra.chart.gui.components.indicators.line.DoubleHorizontalLineIndicator;
import com.miratra.chart.gui.components.indicators.line.DoubleLineIndicator;
import com.miratra.chart.gui.components.indicators.line.DoubleTrendLineIndicator;
import com.miratra.chart.gui.components.indicators.line.FibonacciArcsIndicator;
import com.miratra.chart.gui.components.indicators.line.FibonacciFansIndicator;
import com.miratra.chart.gui.components.indicators.line.FibonacciRetracementsIndicator;
import com.miratra.chart.gui.components.indicators.line.HorizontalLineIndicator;
import com.miratra.chart.gui.components.indicators.line.LineIndicator;
import com.miratra.chart.gui.components.indicators.line.LinealRegressionLineIndicator;
import com.miratra.chart.gui.components.indicators.line.LinealRegressionParallelsLineIndicator;
import com.miratra.chart.gui.components.indicators.line.TrendLineIndicator;
import com.miratra.chart.gui.components.indicators.standart.BidAskTrendIndicator;
import com.miratra.chart.gui.components.indicators.standart.CandleStickPatternsIndicator;
import com.miratra.chart.gui.components.indicators.standart.FractalsPatternsIndicator;
import com.miratra.chart.gui.components.indicators.standart.ZigZagLineIndicator;
import com.miratra.chart.gui.components.indicators.tools.FibonacciTimeZonesIndicator;
import com.miratra.chart.gui.components.indicators.trend.comparative.AlphaTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.comparative.BetaTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.comparative.CRSTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.comparative.CorrelationTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.comparative.CovarianceTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.comparative.DeterminationTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.direction.ADXTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.direction.AroonTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.direction.DMITrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.direction.RaviTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.flow.AlligatorTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.flow.AverageTrueRangeIndicator;
import com.miratra.chart.gui.components.indicators.trend.flow.BearsPowerIndicator;
import com.miratra.chart.gui.components.indicators.trend.flow.BollingerBandsTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.flow.BullsPowerIndicator;
import com.miratra.chart.gui.components.indicators.trend.flow.CommodityChannelIndexIndicator;
import com.miratra.chart.gui.components.indicators.trend.flow.DeMarkerIndicator;
import com.miratra.chart.gui.components.indicators.trend.flow.EnvelopesTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.flow.IchimokuKinkoHyoIndicator;
import com.miratra.chart.gui.components.indicators.trend.flow.MACDTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.flow.MATrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.flow.MovingAverageGapIndicator;
import com.miratra.chart.gui.components.indicators.trend.flow.ParabolicSARTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.flow.PerfomanceTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.flow.PivotPointsIndicator;
import com.miratra.chart.gui.components.indicators.trend.flow.RandomWalkIndex;
import com.miratra.chart.gui.components.indicators.trend.flow.StarcBandsTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.flow.SuperTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.flow.SwingIndexIndicator;
import com.miratra.chart.gui.components.indicators.trend.flow.TrixTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.oscillator.AroonOscillatorIndicator;
import com.miratra.chart.gui.components.indicators.trend.oscillator.AwesomeOscillatorIndicator;
import com.miratra.chart.gui.components.indicators.trend.oscillator.CoppockIndicator;
import com.miratra.chart.gui.components.indicators.trend.oscillator.DSSTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.oscillator.MassIndexIndicator;
import com.miratra.chart.gui.components.indicators.trend.oscillator.MomentumIndicator;
import com.miratra.chart.gui.components.indicators.trend.oscillator.PriceOscillator;
import com.miratra.chart.gui.components.indicators.trend.oscillator.PriceRateOfChangeIndicator;
import com.miratra.chart.gui.components.indicators.trend.oscillator.RelativeStrengthIndexIndicator;
import com.miratra.chart.gui.components.indicators.trend.oscillator.StochasticIndicator;
import com.miratra.chart.gui.components.indicators.trend.oscillator.WilliamsRTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.volatility.ChaikinsVolatilityIndicator;
import com.miratra.chart.gui.components.indicators.trend.volatility.ExpotentialHistoricalVolatility;
import com.miratra.chart.gui.components.indicators.trend.volatility.HighLowHistoricalVolatility;
import com.miratra.chart.gui.components.indicators.trend.volatility.SimpleHistoricalVolatilityIndicator;
import com.miratra.chart.gui.components.indicators.trend.volume.AccumulationDistributionIndicator;
import com.miratra.chart.gui.components.indicators.trend.volume.EasyOfMovementValueIndicator;
import com.miratra.chart.gui.components.indicators.trend.volume.NegativeVolumeTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.volume.OnBalanceVolumeTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.volume.PositiveVolumeTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.volume.VolumePriceIndicator;
import com.miratra.chart.gui.components.indicators.trend.volume.VolumePriceTrendIndicator;
import com.miratra.chart.gui.components.indicators.trend.volume.VolumeTrendIndicator;
import com.miratra.chart.gui.components.renderers.BalkenTicksTrendRenderer;
import com.miratra.chart.gui.components.renderers.CandlesTicksTrendRenderer;
import com.miratra.chart.gui.components.renderers.EquiVolumeTrendRenderer;
import com.miratra.chart.gui.components.renderers.HighLowTrendRenderer;
import com.miratra.chart.gui.components.renderers.HistogramTrendRenderer;
import com.miratra.chart.gui.components.renderers.HorizontalLinesTrendRenderer;
import com.miratra.chart.gui.components.renderers.InvisibleTrendRenderer;
import com.miratra.chart.gui.components.renderers.KagiTrendRenderer;
import com.miratra.chart.gui.components.renderers.LayersMountainsTrendRenderer;
import com.miratra.chart.gui.components.renderers.LayersTrendRenderer;
import com.miratra.chart.gui.components.renderers.MountainsTrendRenderer;
import com.miratra.chart.gui.components.renderers.PointsAndFiguresTrendRenderer;
import com.miratra.chart.gui.components.renderers.PointsTrendRenderer;
import com.miratra.chart.gui.components.renderers.RenkoTrendRenderer;
import com.miratra.chart.gui.components.renderers.SimpleTrendRenderer;
import com.miratra.chart.gui.components.renderers.SuperTrendRenderer;
import com.miratra.chart.gui.components.renderers.ThreeLineBreakTrendRenderer;
import com.miratra.chart.gui.components.renderers.VolumeCandlesTicksTrendRenderer;
import com.miratra.chart.gui.components.tools.AlarmTool;
import com.miratra.chart.gui.components.tools.HelpStickersTool;
import com.miratra.chart.gui.components.tools.InstrumentInformationTool;
import com.miratra.chart.gui.components.tools.PercentageReferenceLineTool;
import com.miratra.chart.gui.components.tools.PointInfoTool;
import com.miratra.chart.gui.components.tools.PrintTool;
import com.miratra.chart.gui.components.tools.ScrollPinningTool;
import com.miratra.chart.gui.components.tools.VerticalInfoTool;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.gui.utils.NLS;
import com.miratra.log.ILog;
import com.miratra.processors.DelayedTasks;

import java.awt.Color;
import java.awt.Font;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * All members are static and share the chartObjects list and the instance field, which this class
 * uses unqualified without declaring, so both come from ChartControllerImpl.
 */
public class ChartControllerManager extends ChartControllerImpl {
	private static Logger logger = Logger.getLogger(ChartControllerManager.class.getName());

	/**
	 * 28800000 ms is 8 hours (8 × 3600 × 1000).
	 */
	public static final long INTRADAY_BREAK_SIZE = 28800000L; //breaks can be more then 8 hours
	/**
	 * 86400000 ms is 24 hours (24 × 3600 × 1000).
	 */
	public static final long HISTORIC_BREAK_SIZE = 86400000L;
	public static final String VERSION = "6.0.1";
	public static final Color GRAY = new Color(100, 100, 100);

	/**
	 * As Long.MAX_VALUE this can never be less than a real millisecond timestamp, so a time set to
	 * it orders at or after every actual time.
	 */
	public static final long NOW_DATE_TIME = Long.MAX_VALUE;

	/**
	 * Indexed directly by compression type in getCompressionName, so valid types are 0 to 9; for
	 * example, 5 gives "Day". This table has ten entries while dateFormats has eleven.
	 */
	private static final String[] compressionNames = new String[] {
			"Tick",
			"Millisecond",
			"Second",
			"Minute",
			"Hour",
			"Day",
			"Week",
			"Month",
			"Quarter",
			"Year"
	};

	public final static int WEEK_START_DAY = Calendar.MONDAY;

	/**
	 * DateFormat patterns for every known type of compositions.
	 */
	private static SimpleDateFormat[] dateFormats = new SimpleDateFormat[] {
			new SimpleDateFormat("HH:mm:ss"), //TICK
			new SimpleDateFormat("HH:mm:ss"), //MILLISECOND
			new SimpleDateFormat("HH:mm:ss"), //SECOND
			new SimpleDateFormat("HH:mm"), //MINUTE
			new SimpleDateFormat("HH:mm"),
			new SimpleDateFormat("yyyy-MM-dd"),
			new SimpleDateFormat("yyyy-MM-dd (w)"),
			new SimpleDateFormat("yyyy-MM"),
			new SimpleDateFormat("yyyy-MM"), //QUARTER
			new SimpleDateFormat("yyyy"),
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
	};

	/**
	 * @return the intradayDefaultTradingDays
	 */
	public static int getIntradayDefaultTradingDays() {
		return intradayDefaultTradingDays;
	}

	/**
	 * @return the historicDefaultTradingDays
	 */
	public static int getHistoricDefaultTradingDays() {
		return historicDefaultTradingDays;
	}

	/**
	 * @return the isOffsetBased
	 */
	public static boolean isOffsetBased() {
		return isOffsetBased;
	}

	/**
	 * View and edit params.
	 */

	static boolean isDisplayLastTickAlways = false;
	static boolean isHideHorizontalScale = true;
	/**
	 * Only the wrong-tick filter flag and its two deltas have public setters; the other view
	 * defaults are package-private and can be changed only from this package.
	 */
	static boolean isFilterWrongTicks = true;
	static double maximumFilterDelta = 25;
	static double correctionFilterDelta = 7;


	/**
	 * These maximum type and size pairs are exposed only through getters in this class.
	 */
	static int historicTimePeriodMaximimType = 9;
	static int historicTimePeriodMaximimSize = 20;
	static int intradayTimePeriodMaximimType = 5;
	static int intradayTimePeriodMaximimSize = 5;
	/**
	 * Read through getCompressionName, type 5 gives "Day", and the intraday type 0 below gives
	 * "Tick".
	 */
	static int historicDefaultCompressionType = 5;
	static int historicDefaultCompressionSize = 1;
	static int historicDefaultTimePeriodType = 9;
	/**
	 * Integer.MAX_VALUE is the largest int, so no period size given as an int can exceed it.
	 */
	static int historicDefaultTimePeriodSize = Integer.MAX_VALUE;
	/**
	 * -1 has all 32 bits set, and the unsigned shift by 2 clears the top two, giving 0x3FFFFFFF =
	 * 1073741823, which stands for "all" trading days.
	 */
	static int historicDefaultTradingDays = -1 >>> 2; //all

	static int intradayDefaultCompressionType = 0;
	static int intradayDefaultCompressionSize = 1;
	static int intradayDefaultTimePeriodType = 5;
	static int intradayDefaultTimePeriodSize = 3;
	static int intradayDefaultTradingDays = 1; //last

	static boolean isOffsetBased = true;
	/**
	 * Ahead period
	 */
	static long intradayAheadPeriod = DateTimeController.getCompressionValue(4, 7);
	static long historicAheadPeriod = DateTimeController.getCompressionValue(5, 70);

	/**
	 * Base Font
	 */
	private static Font baseFont = new Font("Dialog", Font.PLAIN, 10);

	/**
	 * Access to any other static member would initialize the class too; init() does it without
	 * touching anything else.
	 */
	public static void init() {
		//loading the class runs the static registration below
	}

	static {
		// The instance is assigned before the first addChartObject so that every getInstance()
		// call below registers into the same object. The unsorted lookups in this class walk
		// chartObjects by index.
		instance = new ChartControllerManager();
		//Tools
		getInstance().addChartObject(VerticalInfoTool.class);
		getInstance().addChartObject(PointInfoTool.class);
		getInstance().addChartObject(Trend.class);
		getInstance().addChartObject(HorizontalLineIndicator.class);

		getInstance().addChartObject(DoubleHorizontalLineIndicator.class);
		getInstance().addChartObject(LineIndicator.class);
		getInstance().addChartObject(DoubleLineIndicator.class);
		getInstance().addChartObject(TrendLineIndicator.class);
		getInstance().addChartObject(DoubleTrendLineIndicator.class);
		getInstance().addChartObject(LinealRegressionLineIndicator.class);
		getInstance().addChartObject(LinealRegressionParallelsLineIndicator.class);
		getInstance().addChartObject(FibonacciTimeZonesIndicator.class);
		getInstance().addChartObject(FibonacciRetracementsIndicator.class);
		getInstance().addChartObject(FibonacciArcsIndicator.class);
		getInstance().addChartObject(FibonacciFansIndicator.class);
		getInstance().addChartObject(HelpStickersTool.class);
		getInstance().addChartObject(InstrumentInformationTool.class);
		getInstance().addChartObject(PercentageReferenceLineTool.class);
		getInstance().addChartObject(AlarmTool.class);
		getInstance().addChartObject(ScrollPinningTool.class);
		getInstance().addChartObject(PrintTool.class);

		//Standart Indicators
		getInstance().addChartObject(SuperTrendIndicator.class);
		getInstance().addChartObject(IchimokuKinkoHyoIndicator.class);
		getInstance().addChartObject(BidAskTrendIndicator.class);

		getInstance().addChartObject(MATrendIndicator.class);
		getInstance().addChartObject(MACDTrendIndicator.class);
		getInstance().addChartObject(WilliamsRTrendIndicator.class);
		getInstance().addChartObject(VolumeTrendIndicator.class);
		getInstance().addChartObject(OnBalanceVolumeTrendIndicator.class);
		getInstance().addChartObject(NegativeVolumeTrendIndicator.class);
		getInstance().addChartObject(PositiveVolumeTrendIndicator.class);
		getInstance().addChartObject(VolumePriceTrendIndicator.class);
		getInstance().addChartObject(ParabolicSARTrendIndicator.class);
		getInstance().addChartObject(BollingerBandsTrendIndicator.class);
		getInstance().addChartObject(EnvelopesTrendIndicator.class);
		getInstance().addChartObject(StarcBandsTrendIndicator.class);
		getInstance().addChartObject(TrixTrendIndicator.class);
		getInstance().addChartObject(CommodityChannelIndexIndicator.class);
		getInstance().addChartObject(MomentumIndicator.class);
		getInstance().addChartObject(RelativeStrengthIndexIndicator.class);
		getInstance().addChartObject(PriceRateOfChangeIndicator.class);
		getInstance().addChartObject(StochasticIndicator.class);
		getInstance().addChartObject(CoppockIndicator.class);
		getInstance().addChartObject(DMITrendIndicator.class);
		getInstance().addChartObject(ADXTrendIndicator.class);
		getInstance().addChartObject(RaviTrendIndicator.class);
		getInstance().addChartObject(PriceOscillator.class);
		getInstance().addChartObject(AroonTrendIndicator.class);
		getInstance().addChartObject(AroonOscillatorIndicator.class);
		getInstance().addChartObject(DSSTrendIndicator.class);
		getInstance().addChartObject(ChaikinsVolatilityIndicator.class);
		getInstance().addChartObject(SimpleHistoricalVolatilityIndicator.class);
		getInstance().addChartObject(ExpotentialHistoricalVolatility.class);
		getInstance().addChartObject(HighLowHistoricalVolatility.class);
		getInstance().addChartObject(ZigZagLineIndicator.class);
		getInstance().addChartObject(VolumePriceIndicator.class);
		getInstance().addChartObject(AlligatorTrendIndicator.class);
		getInstance().addChartObject(PerfomanceTrendIndicator.class);
		getInstance().addChartObject(MovingAverageGapIndicator.class);
		getInstance().addChartObject(AverageTrueRangeIndicator.class);
		getInstance().addChartObject(AwesomeOscillatorIndicator.class);
		getInstance().addChartObject(DeMarkerIndicator.class);
		getInstance().addChartObject(EasyOfMovementValueIndicator.class);
		getInstance().addChartObject(RandomWalkIndex.class);
		getInstance().addChartObject(MassIndexIndicator.class);
		getInstance().addChartObject(SwingIndexIndicator.class);
		getInstance().addChartObject(BullsPowerIndicator.class);
		getInstance().addChartObject(BearsPowerIndicator.class);
		getInstance().addChartObject(PivotPointsIndicator.class);
		getInstance().addChartObject(AccumulationDistributionIndicator.class);
		getInstance().addChartObject(CandleStickPatternsIndicator.class);
		getInstance().addChartObject(FractalsPatternsIndicator.class);
		getInstance().addChartObject(CorrelationTrendIndicator.class);
		getInstance().addChartObject(CovarianceTrendIndicator.class);
		getInstance().addChartObject(AlphaTrendIndicator.class);
		getInstance().addChartObject(BetaTrendIndicator.class);
		getInstance().addChartObject(DeterminationTrendIndicator.class);
		getInstance().addChartObject(CRSTrendIndicator.class);


		//Renderers
		getInstance().addChartObject(SimpleTrendRenderer.class);
		getInstance().addChartObject(MountainsTrendRenderer.class);
		getInstance().addChartObject(LayersTrendRenderer.class);
		getInstance().addChartObject(LayersMountainsTrendRenderer.class);
		getInstance().addChartObject(HistogramTrendRenderer.class);
		getInstance().addChartObject(CandlesTicksTrendRenderer.class);
		getInstance().addChartObject(VolumeCandlesTicksTrendRenderer.class);
		getInstance().addChartObject(EquiVolumeTrendRenderer.class);
		getInstance().addChartObject(BalkenTicksTrendRenderer.class);
		getInstance().addChartObject(RenkoTrendRenderer.class);
		getInstance().addChartObject(PointsAndFiguresTrendRenderer.class);
		getInstance().addChartObject(ThreeLineBreakTrendRenderer.class);
		getInstance().addChartObject(KagiTrendRenderer.class);
		getInstance().addChartObject(PointsTrendRenderer.class);
		getInstance().addChartObject(HighLowTrendRenderer.class);
		getInstance().addChartObject(HorizontalLinesTrendRenderer.class);
		getInstance().addChartObject(SuperTrendRenderer.class);
		getInstance().addChartObject(InvisibleTrendRenderer.class);


		//Calculators
		getInstance().addChartObject(DummyMACalculator.class);
		getInstance().addChartObject(EMACalculator.class);
		getInstance().addChartObject(SMACalculator.class);
		getInstance().addChartObject(WMACalculator.class);
		getInstance().addChartObject(SMMACalculator.class);
		getInstance().addChartObject(WWMACalculator.class);

		// Tick filters register through the same path, but no prefix lookup in this class selects
		// them, so they are reached by id or through getClassesAssignableBy.
		getInstance().addChartObject(EmptyTickFilter.class);
		getInstance().addChartObject(HeikinAshiTickFilter.class);
	}

	/**
	 * @return the filterWrongTicks
	 */
	public static boolean isFilterWrongTicks() {
		return isFilterWrongTicks;
	}

	/**
	 * @param filterWrongTicks the filterWrongTicks to set
	 */
	public static void setFilterWrongTicks(boolean filterWrongTicks) {
		// The flag is stored without any further action; later readers of isFilterWrongTicks see
		// the new value.
		isFilterWrongTicks = filterWrongTicks;
	}

	/**
	 * @return the maximumFilterDelta
	 */
	public static double getMaximumFilterDelta() {
		return maximumFilterDelta;
	}

	/**
	 * @param maximumFilterDelta the maximumFilterDelta to set
	 */
	public static void setMaximumFilterDelta(double maximumFilterDelta) {
		// No range check is made, so any double, including a negative value or NaN, is stored as
		// given.
		ChartControllerManager.maximumFilterDelta = maximumFilterDelta;
	}

	/**
	 * @return the correctionFilterDelta
	 */
	public static double getCorrectionFilterDelta() {
		return correctionFilterDelta;
	}

	/**
	 * @param correctionFilterDelta the correctionFilterDelta to set
	 */
	public static void setCorrectionFilterDelta(double correctionFilterDelta) {
		ChartControllerManager.correctionFilterDelta = correctionFilterDelta;
	}

	/**
	 * @return the baseFont
	 */
	public static Font getBaseFont() {
		return baseFont;
	}

	/**
	 * @return the historicTimePeriodMaximimSize
	 */
	public static int getHistoricTimePeriodMaximimSize() {
		return historicTimePeriodMaximimSize;
	}

	/**
	 * @return the historicTimePeriodMaximimType
	 */
	public static int getHistoricTimePeriodMaximimType() {
		return historicTimePeriodMaximimType;
	}

	/**
	 * @return the intradayTimePeriodMaximimSize
	 */
	public static int getIntradayTimePeriodMaximimSize() {
		return intradayTimePeriodMaximimSize;
	}

	/**
	 * @return the intradayTimePeriodMaximimType
	 */
	public static int getIntradayTimePeriodMaximimType() {
		return intradayTimePeriodMaximimType;
	}

	/**
	 * @return the isDisplayLastTickAlways
	 */
	public static boolean isDisplayLastTickAlways() {
		return isDisplayLastTickAlways;
	}

	/**
	 * @return the isHideHorizontalScale
	 */
	public static boolean isHideHorizontalScale() {
		return isHideHorizontalScale;
	}

	/**
	 * @return the historicAheadPeriod
	 */
	public static long getHistoricAheadPeriod() {
		return historicAheadPeriod;
	}

	/**
	 * @return the intradayAheadPeriod
	 */
	public static long getIntradayAheadPeriod() {
		return intradayAheadPeriod;
	}

	/**
	 * @return the historicDefaultCompressionSize
	 */
	public static int getHistoricDefaultCompressionSize() {
		return historicDefaultCompressionSize;
	}

	/**
	 * @return the historicDefaultCompressionType
	 */
	public static int getHistoricDefaultCompressionType() {
		return historicDefaultCompressionType;
	}

	/**
	 * @return the historicDefaultTimePeriodSize
	 */
	public static int getHistoricDefaultTimePeriodSize() {
		return historicDefaultTimePeriodSize;
	}

	/**
	 * @return the historicDefaultTimePeriodType
	 */
	public static int getHistoricDefaultTimePeriodType() {
		return historicDefaultTimePeriodType;
	}

	/**
	 * @return the intradayDefaultCompressionSize
	 */
	public static int getIntradayDefaultCompressionSize() {
		return intradayDefaultCompressionSize;
	}

	/**
	 * @return the intradayDefaultTimePeriodType
	 */
	public static int getIntradayDefaultTimePeriodType() {
		return intradayDefaultTimePeriodType;
	}

	/**
	 * @return the intradayDefaultTimePeriodSize
	 */
	public static int getIntradayDefaultTimePeriodSize() {
		return intradayDefaultTimePeriodSize;
	}

	/**
	 * @return the intradayDefaultCompressionType
	 */
	public static int getIntradayDefaultCompressionType() {
		return intradayDefaultCompressionType;
	}

	/**
	 * A linear scan compares ids with equals, so the first registered descriptor with a matching
	 * id wins over any later duplicate. A null id skips the scan and returns null, as does an id
	 * that matches nothing.
	 */
	public static ChartObjectDescriptor getDescriptorById(String objectId) {
		if (objectId != null) {
			for (ChartObjectDescriptor descriptor : (ArrayList<ChartObjectDescriptor>)chartObjects) {
				if (objectId.equals(descriptor.getObjectId())) {
					return descriptor;
				}
			}
		}
		return null;
	}

	/**
	 * The id is resolved through getObjectId, which accepts a descriptor, a Class or an instance,
	 * and is then looked up. An object with no readable OBJECT_ID yields a null id and therefore a
	 * null descriptor.
	 */
	public static ChartObjectDescriptor getDescriptorByObject(Object object) {
		String objectId = getObjectId(object);
		return getDescriptorById(objectId);
	}

	/**
	 * Collects the registered entries whose id starts with prefix, in list order, skipping entries
	 * whose id is null. An empty prefix matches every entry with an id, since every string starts
	 * with "". Callers treat the collected entries as ChartObjectDescriptor.
	 */
	protected static List getObjectsById(String prefix) {
		List result = new ArrayList();
		Object nextObject;
		for (int objectIndex = 0; objectIndex < chartObjects.size(); objectIndex++) {
			nextObject = chartObjects.get(objectIndex);
			String id = getObjectId(nextObject);
			if (id != null && id.startsWith(prefix)) {
				result.add(nextObject);
			}
		}
		return result;
	}

	/**
	 * Creates instance of a registered chart object
	 *
	 * @param id         - search key
	 * @param component  - parent component
	 * @param targetRoot - target paint object
	 * @return new instance
	 */
	public static ChartObject createInstanceById(String id, ChartComponent component, ChartMultiPaintObject targetRoot) {
		// The two array elements reach the descriptor's createObject in this order: component,
		// then paint target. An unknown id prints to standard error and returns null, and any
		// exception while creating is logged and also gives null, so callers must test for null
		// rather than catch.
		try {
			ChartObjectDescriptor descriptor = getDescriptorById(id);
			if (descriptor == null) {
				System.err.println("ObjectId:" + id + " not found");
				return null;
			}
			return descriptor.createObject(new Object[] {component, targetRoot});
		} catch (InvocationTargetException e) {
			logger.log(1, "ObjectId:" + id, e);
		} catch (Exception e) {
			logger.log(1, "ObjectId:" + id, e);
		}
		return null;
	}


	public static String getObjectName(Object object, boolean isShort) {
		// The key is the object id, or the id plus ".short" for the short form (id "X" gives
		// "X.short"), and it is translated through NLS.getNLS. With isShort false, a null id is
		// returned as null without a lookup.
		String fullObjectId = isShort ? getObjectId(object) + ".short" : getObjectId(object);
		if (fullObjectId != null) {
			fullObjectId = NLS.getNLS(fullObjectId);
		}
		return fullObjectId;
	}


	public static void addBackgroundTask(Runnable aTask) {
		// Uses a default delay of 10, in whatever unit DelayedTasks.rescheduleTask takes.
		addBackgroundTask(aTask, 10);
	}

	public static void addBackgroundTask(Runnable aTask, long delay) {
		DelayedTasks.rescheduleTask(aTask, delay);
	}

	/**
	 * Prefixes fullObjectId with the object's id and a dot, so id "X" and key "color" give
	 * "X.color". An empty id leaves the key unchanged.
	 */
	public static String getObjectId(Object object, String fullObjectId) {
		String objectId = getObjectId(object);
		if (objectId.length() > 0) {
			fullObjectId = objectId + "." + fullObjectId;
		}
		return fullObjectId;
	}

	public static String getObjectId(Object object) {
		try {
			// A descriptor answers with its own id without reflection; a Class is inspected
			// directly, and any other object is inspected through its runtime class.
			if (object instanceof ChartObjectDescriptor) {
				return ((ChartObjectDescriptor)object).getObjectId();
			} else {
				Class objectClass;
				if (object instanceof Class) {
					objectClass = (Class)object;
				} else {
					objectClass = object.getClass();
				}
				// getField finds only public fields, inherited ones included, and get(null) reads
				// the value as a static field. A class without such a field throws, and the catch
				// below logs that and returns null.
				String objectId = (String)objectClass.getField("OBJECT_ID").get(null);
				// This is a reference comparison: it matches when the field holds the interned
				// literal "ObjectId", as any compile-time constant with that text does. Such a
				// value is reported as no id.
				if (objectId == "ObjectId") {
					objectId = null;
				}
				return objectId;
			}
		} catch (Exception e) {
			// Any exception, including the one a null object raises at getClass, is logged here
			// and gives a null id.
			ILog.log(32, e);
		}
		return null;
	}

	public static void addNLS(String resourceBundleKey, ClassLoader classLoader) {
		try {
			// Failures to add the property source are logged and not rethrown, so the caller
			// cannot tell whether the bundle was added.
			NLS.addPropertySource(resourceBundleKey, classLoader);
		} catch (Exception e) {
			logger.log(1, e);
		}
	}

	public static ChartObjectDescriptor[] getTrendRenderers(final int drawType) {
		LinkedList renderers = new LinkedList();
		List checkedRenderers = getObjectsById("Renderer.");
		for (ChartObjectDescriptor aDescriptor:(List<ChartObjectDescriptor>)checkedRenderers) {
			try {
				// Each renderer's public static int DRAW_TYPE is treated as a bit mask and kept
				// when it shares a bit with drawType; DRAW_TYPE 6 (binary 110) matches drawType 2
				// but not 1. A shared sign bit makes the result negative, which fails the > 0
				// test. A renderer without DRAW_TYPE is logged and left out.
				if ((aDescriptor.getChartObjectClass().getField("DRAW_TYPE").getInt(null) &
						drawType) > 0) {
					renderers.add(aDescriptor);
				}
			} catch (Exception e) {
				ILog.log(32, e);
			}
		}
		// The array is sized from the collected list and filled from it so that callers receive a
		// typed descriptor array.
		ChartObjectDescriptor[] rendererArray = new ChartObjectDescriptor[renderers.size()];
		renderers.toArray(rendererArray);
		return rendererArray;
	}

	public static ChartObjectDescriptor[] getTrendRenderers(ChartTrendObject trendObject) {
		List renderers = new ArrayList();
		List checkedRenderers = getObjectsById("Renderer.");
		for (ChartObjectDescriptor aDescriptor:(List<ChartObjectDescriptor>)checkedRenderers) {
			try {
				// The trend object decides for each renderer class. Any exception from the check,
				// including the one a null trendObject raises, drops that renderer, so a null
				// trendObject yields an empty array.
				if (trendObject.isRendererSupported(aDescriptor.getChartObjectClass())) {
					renderers.add(aDescriptor);
				}
			} catch (Exception e) {
				//renderers that fail the check are skipped
			}
		}
		ChartObjectDescriptor[] rendererArray = new ChartObjectDescriptor[renderers.size()];
		renderers.toArray(rendererArray);
		return rendererArray;
	}

	/**
	 * Returns array of descriptors, that satisfy specified type
	 * @param type - type prefix of the object id
	 * @param needSort - sort or not
	 * @return array of available objects of this type
	 */
	public static ChartObjectDescriptor[] getDescriptorsByType(String type, boolean needSort) {
		List descriptors = getObjectsById(type);
		ChartObjectDescriptor[] result = new ChartObjectDescriptor[descriptors.size()];
		descriptors.toArray(result);
		if (needSort) {
			// Sorts by getName(false), and Arrays.sort on objects is stable, so descriptors with
			// equal names keep their registration order.
			Arrays.sort(result, new Comparator() {
				public int compare(Object o1, Object o2) {
					return((ChartObjectDescriptor)o1).getName(false).compareTo(((ChartObjectDescriptor)o2).getName(false));
				}
			});
		}
		return result;
	}

	/**
	 * Returns array of descriptors whose classes are assignable to the given class
	 * @param baseClass - class to check against
	 * @return array of matching descriptors
	 */
	public static ChartObjectDescriptor[] getClassesAssignableBy(Class baseClass) {
		ArrayList assignableClasses = new ArrayList();
		Object nextObject;
		for (int classIndex = 0; classIndex < chartObjects.size(); classIndex++) {
			// Every entry is cast to ChartObjectDescriptor, so this scan expects the list to hold
			// only descriptors.
			nextObject = chartObjects.get(classIndex);
			ChartObjectDescriptor descriptor = (ChartObjectDescriptor)nextObject;
			// isAssignableFrom accepts baseClass itself, its subclasses and, for an interface,
			// implementing classes, so passing Object.class returns every entry.
			if (baseClass.isAssignableFrom(descriptor.getChartObjectClass())) {
				assignableClasses.add(descriptor);
			}
		}
		ChartObjectDescriptor[] result = new ChartObjectDescriptor[assignableClasses.size()];
		assignableClasses.toArray(result);
		return result;
	}

	/**
	 * Results are concatenated in the order of types with no duplicates removed, so overlapping
	 * prefixes such as "Tool." and "Tool.A" list a matching descriptor twice.
	 */
	public static ChartObjectDescriptor[] getDescriptorsByTypes(String[] types) {
		List descriptors = new LinkedList();
		for (int i = 0; i < types.length; i++) {
			descriptors.addAll(getObjectsById(types[i]));
		}
		ChartObjectDescriptor[] result = new ChartObjectDescriptor[descriptors.size()];
		descriptors.toArray(result);
		return result;
	}

	/**
	 * Return a calculators array
	 * @param needSort - sort needed or not
	 * @param needDummy - dymmy calulator needed or not
	 * @return array of calculator descriptors
	 */
	public static ChartObjectDescriptor[] getCalculators(boolean needSort, boolean needDummy) {
		//sort
		ChartObjectDescriptor[] cdArray = getDescriptorsByType("Calculator.", needSort);
		// When the dummy is wanted but no sort was asked for, it stays wherever registration order
		// put it.
		if (needDummy) {
			//push dummy in top of list
			if (needSort) {
				ChartObjectDescriptor dummy = null;
				// Walks from the end: entries after the dummy stay put, and once the dummy is
				// found each earlier entry shifts one slot right, overwriting the dummy's slot,
				// before slot 0 takes the dummy. For [A, Dummy, B], index 2 is untouched, index 1
				// is found, index 0 is copied to give [A, A, B], and then [Dummy, A, B] results,
				// with the rest still sorted.
				for (int aIndex = cdArray.length; --aIndex >= 0; ) {
					if (null == dummy) {
						if (cdArray[aIndex].getChartObjectClass() == DummyMACalculator.class) {
							dummy = cdArray[aIndex];
						}
					} else {
						cdArray[aIndex + 1] = cdArray[aIndex];
					}
				}
				cdArray[0] = dummy;
			}
		} else {
			int aIndex = 0;
			// The result is one slot shorter than cdArray, so this branch needs exactly one
			// DummyMACalculator descriptor among the calculators, as the static block registers.
			// Four calculators including the dummy yield three.
			ChartObjectDescriptor[] result = new ChartObjectDescriptor[cdArray.length - 1];
			for (int i = 0; i < cdArray.length; i++) {
				if (cdArray[i].getChartObjectClass() != DummyMACalculator.class) { //skip dummy calculator
					result[aIndex++] = cdArray[i];
				}
			}
			cdArray = result;
		}
		return cdArray;
	}

	/**
	 * Returns array of tools
	 * @return array of tools
	 */
	public static ChartObjectDescriptor[] getTools() {
		// The same prefix scan with "Tool." returns tools in registration order, unsorted.
		List tools = getObjectsById("Tool.");
		ChartObjectDescriptor[] result = new ChartObjectDescriptor[tools.size()];
		tools.toArray(result);
		return result;
	}


	/**
	 * Returns name of compression for the specified constant
	 * @param compressionType compression type constant
	 * @return Name
	 */
	public static String getCompressionName(int compressionType) {
		// There is no range check, so a type outside 0 to 9 throws ArrayIndexOutOfBoundsException.
		return compressionNames[compressionType];
	}

	/**
	 * Returns DateFormat for the specified constant
	 * @param compressionType compression type constant
	 * @return Date format
	 */
	public static SimpleDateFormat getDateFormat(int compressionType) {
		// Each compression type has one shared SimpleDateFormat in dateFormats, and its time zone
		// is reset to zero-offset GMT on every call, replacing any zone a caller set on it before.
		// Index 10 holds a full date-time pattern with no matching entry in compressionNames, and
		// indices past 10 throw.
		dateFormats[compressionType].setTimeZone(TimeZone.getTimeZone("GMT-0"));
		return dateFormats[compressionType];
	}
}
