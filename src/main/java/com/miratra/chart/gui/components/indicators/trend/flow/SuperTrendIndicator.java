/*
 * Computes a supertrend line from each bar's median price and an ATR scaled by a multiplier, and
 * turns its changes of direction into buy and sell signals. SuperTrendCache reads the parent tick
 * cache together with an ATR cache that shares its parent and its offset. It stores one value and
 * one up/down flag per bar. BuySellSignalChecker listens to that cache and, on each data change,
 * walks the direction flags and adds a signal wherever they flip. The indicator forwards alarm
 * state and configuration to the checker and persists the multiplier and ATR settings through the
 * cache.
 */
package com.miratra.chart.gui.components.indicators.trend.flow;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.AlarmSource;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.SimpleDependenceCache;
import com.miratra.chart.data.indicators.ATRCache;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.renderers.SuperTrendRenderer;
import com.miratra.chart.gui.components.signals.AbstractBuySellSignalContainer;
import com.miratra.chart.gui.components.signals.BuySellSignal;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.config.fields.DoubleField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

public class SuperTrendIndicator extends SimpleTrendIndicator implements AlarmSource {
	private static final Logger LOGGER = Logger.getLogger(SuperTrendIndicator.class);

	public static final String OBJECT_ID = "TrendIndicator.Supertrend";
	public static final int ASSIGN_TYPE = 1;

	BuySellSignalChecker signals = new BuySellSignalChecker(chartComponent, this, "BuySell");

	public SuperTrendIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		super(chartComponent, null, null, Color.red);

		// The cache must exist before setParent, which casts dataCache and hands it the parent's
		// data.
		dataCache = new SuperTrendCache();

		chartComponent.update(false);

		setParent(parent);

		setSupportedRenderers(ChartControllerManager.getTrendRenderers(53));
		setRenderer(SuperTrendRenderer.class);

		setActivityType(ASSIGN_TYPE);

		// The checker starts hidden, inactive and parent-protected; setAlarmsActive later shows it
		// together with the alarms.
		signals.setHeaderPainted(false);
		signals.setVisible(false);
		signals.setOneSignalVisible(true);
		signals.setActive(false);
		signals.setParentProtected(true);
		signals.setInverse(true);

		// Each data change of the supertrend reaches the checker, which then rescans for direction
		// flips.
		dataCache.addDataChangeListener(signals);
	}

	@Override
	protected boolean isObjectSupported(ChartMultiPaintObject obj) {
		// Only Trend objects, or no parent at all, are accepted as parents.
		return super.isObjectSupported(obj) && (obj == null || obj instanceof Trend);
	}

	@Override
	public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		parent = super.setParent(parent);
		if (parent != null) {
			((SuperTrendCache)dataCache).setParentCache(((ChartTrendObject) parent).getDataCache());
		} else {
			((SuperTrendCache)dataCache).setParentCache(null);
		}

		return parent;
	}

	@Override
	public String getName(boolean editMode) {
		return super.getName(editMode) + parametersAsString(((SuperTrendCache)dataCache).multiplier, ((SuperTrendCache)dataCache).atrCache.getPeriod());
	}

	public void clearAlarms() {
		signals.clearAlarms();
	}

	@Override
	public boolean isAlarmSource() {
		return true;
	}

	@Override
	public boolean isAlarmsActive() {
		if (signals == null) {
			return super.isAlarmsActive();
		}
		return signals.isAlarmsActive();
	}

	@Override
	public void setAlarmsActive(boolean active) {
		if (signals == null) {
			super.setAlarmsActive(active);
		} else {
			signals.setAlarmsActive(active);
			// Signals are visible exactly while alarms are active, and setVisible itself triggers
			// a full recheck.
			signals.setVisible(active);
		}
	}

	@Override
	public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
		boolean result = super.updateConfigurationParameters(parameters);
		signals.updateConfigurationParameters(parameters);
		return result;
	}

	@Override
	public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
		boolean result = super.acceptConfigurationParameters(parameters);
		signals.acceptConfigurationParameters(parameters);
		return result;
	}

	/**
	 * Supertrend line built from the median price and the ATR times the multiplier.
	 */
	private class SuperTrendCache extends SimpleDependenceCache {
		/**
		 * The ATR's offset is copied into the supertrend cache so index i means the same bar in
		 * both, as calculate reads atrCache.getValue(i) next to tick i + getOffset().
		 */
		ATRCache atrCache = new ATRCache() {
			@Override
			public void setOffset(int dataOffset) {
				super.setOffset(dataOffset);
				SuperTrendCache.this.setOffset(dataOffset);
			}
		};
		/**
		 * Direction flag per stored value, true for an uptrend; extendData keeps it the same
		 * length as the values.
		 */
		boolean[] trendData = new boolean[0];

		public SuperTrendCache() {
			atrCache.addDataChangeListener(this);
		}

		@Override
		public int getTrendDirection(int index) {
			// Maps the flag to 1 for up and -1 for down, the values the signal checker compares.
			return trendData[index] ? 1 : -1;
		}

		@Override
		public void setParentCache(ChartDataCache parent) {
			atrCache.setParentCache(parent);
			super.setParentCache(parent);
		}

		@Override
		protected void extendData(int newSize, boolean copyData) {
			super.extendData(newSize, copyData);
			// Existing flags are copied only when the value storage keeps its data, so flags stay
			// aligned with the values.
			boolean[] nt = new boolean[newSize];
			if (copyData) {
				System.arraycopy(trendData, 0, nt, 0, Math.min(size(), trendData.length));
			}
			trendData = nt;
		}

		@Override
		protected int calculate(long since) {
			// The whole range is recomputed on every call; since is not used.
			int startIndex = 0;
			int endIndex = parentSize() - getOffset();

			// The parent must be a tick cache, because high, low and close are read directly from
			// its ticks.
			ChartTickCache tickCache = (ChartTickCache) parentCache;

			// Previous lower and upper bands start at 0, so on the first bar any close above 0
			// starts an uptrend.
			double l = 0;
			double h = 0;

			boolean trend = false;

			for (int i = startIndex; i < endIndex; i++) {
				ChartDataHistoricTick tick = tickCache.get(i + getOffset());
				double highValue = tick.getHighPrice();
				double lowValue = tick.getLowPrice();
				double closeVal = tick.getClosePrice();
				// Example: high 12 and low 8 give a median of 10; with an ATR of 1 and multiplier
				// 1 the raw bands are 11 and 9.
				double m = (highValue + lowValue) * 0.5;
				double atr = atrCache.getValue(i);
				double uBand = m + multiplier * atr;
				double lBand = m - multiplier * atr;
				// Direction turns up when the close breaks above the previous upper band and down
				// when it falls below the previous lower band; otherwise it is kept.
				if (closeVal > h) {
					trend = true;
				} else if (closeVal < l) {
					trend = false;
				}

				// In an uptrend the lower band never falls: with a previous lower band of 9.5 and
				// a raw one of 9, 9.5 is used.
				if (trend && lBand < l) {
					lBand = l;
				}

				// In a downtrend the upper band never rises above the previous upper band.
				if (!trend && uBand > h) {
					uBand = h;
				}
				if (trend && !trend) {
					lBand = m - multiplier * atr;
				}
				if (!trend && trend) {
					uBand = m + multiplier * atr;
				}
				// The line follows the lower band in an uptrend and the upper band in a downtrend,
				// and both bands, clamped or not, seed the next bar.
				setValue(i, trend ? lBand : uBand);
				trendData[i] = trend;
				l = lBand;
				h = uBand;
			}
			return endIndex;
		}

		private double multiplier = 1;

		@Override
		public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
			boolean result = super.updateConfigurationParameters(parameters);

			if (result) {
				// The field key is built from the object id, and acceptConfigurationParameters
				// must use the same key to read it back.
				parameters.addParameter(SuperTrendIndicator.this.getObjectId("Multiplier"), new DoubleField(0.01, 10, multiplier, 0.01, 5, 0.01));
			}
			atrCache.updateConfigurationParameters(parameters);

			return result;
		}

		@Override
		public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
			boolean result = super.acceptConfigurationParameters(parameters);

			double newMultiplier = ((DoubleField) parameters.getParameter(SuperTrendIndicator.this.getObjectId("Multiplier"))).getValue();
			if (multiplier != newMultiplier) {
				multiplier = newMultiplier;
				result = true;
			}

			result |= atrCache.acceptConfigurationParameters(parameters);

			if (result) {
				// A change to either the multiplier or the ATR is enough to rebuild dependents.
				fireDependenceEvent();
			}

			return result;
		}

		@Override
		public void read(Element element, int version) {
			super.read(element, version);
			// The ATR settings are read from and written to the same element as the multiplier,
			// not a child element.
			atrCache.read(element, version);
			multiplier = DomHelper.getAttribute(element, "Multiplier", multiplier);
		}

		@Override
		public Element write(Element element, int version) {
			Element res = super.write(element, version);
			atrCache.write(res, version);
			DomHelper.setAttribute(res, "Multiplier", multiplier);
			return res;
		}
	}

	/**
	 * Emits buy/sell signals where the supertrend direction changes.
	 */
	private class BuySellSignalChecker extends AbstractBuySellSignalContainer {
		public BuySellSignalChecker(ChartComponent chartComponent, ChartMultiPaintObject parentObject, String id) throws UnsupportedPaintObjectException {
			super(chartComponent, parentObject, id);
		}

		@Override
		public void setVisible(boolean isVisible) {
			super.setVisible(isVisible);
			// Long.MIN_VALUE makes checkSignals do a full rebuild, so a visibility change rescans
			// all bars.
			checkSignals(Long.MIN_VALUE);
		}

		@Override
		protected void checkSignals(long time) {
			// Nothing is computed while the checker is inactive, hidden and without alarms.
			if (!super.isActive() && !isVisible() && !isAlarmsActive())
				return;

			if (SuperTrendIndicator.this.getDataCache().isEmpty()) {
				signalsCache.clear();
				return;
			}
			long since = time;
			getChartComponent().startCalculation();

			try {
				// A time at or next to Long.MIN_VALUE means a full rescan, so old signals are
				// cleared and the alarm check time is reset.
				if (time <= Long.MIN_VALUE + 1) {
					clear();
					setAlarmCheckTime(time);
				}

				// Starts one bar before the first updated index so the direction just before the
				// update is known.
				int startIndex = Math.max(0, SuperTrendIndicator.this.dataCache.getUpdateSinceIndex(time) - 1);

				// Without earlier bars the starting direction is taken as up, so a first bar in a
				// downtrend yields a sell-side signal when sells are active.
				int trend = (startIndex > 0) ? SuperTrendIndicator.this.dataCache.getTrendDirection(startIndex) : 1;

				for (int i = startIndex; i < SuperTrendIndicator.this.dataCache.size(); i++) {
					int n = SuperTrendIndicator.this.dataCache.getTrendDirection(i);
					if (trend != n) {

						double value = SuperTrendIndicator.this.dataCache.getValue(i);
						double priceCopy = ((SuperTrendCache) SuperTrendIndicator.this.dataCache).getParentValue(i);
						// The last bar is stamped with its last tick time, any other bar with its
						// middle time.
						long signalTime = (i == SuperTrendIndicator.this.dataCache.size() - 1) ? SuperTrendIndicator.this.dataCache.getLastTickDateTime(i) : SuperTrendIndicator.this.dataCache.getMiddleDateTime(i);

						// A flip away from -1 is added only when buys are active and a flip away
						// from 1 only when sells are active, with code 2 after an uptrend and 1
						// after a downtrend.
						if (trend == -1 && isBuyActive() || trend == 1 && isSellActive())
							updateCache.addElement(new BuySellSignal(this, signalTime, value, priceCopy, (trend == 1 ? 2 : 1)));

						// The direction is updated even when no signal was added, so the next flip
						// is measured from the current state.
						trend = SuperTrendIndicator.this.dataCache.getTrendDirection(i);
					}
				}
				adaptSince(time, since);
			} catch (Exception e) {
				LOGGER.log(1, e);
			} finally {
				// stopCalculation runs in finally, so the startCalculation above is paired even
				// when an exception is logged.
				getChartComponent().stopCalculation(true);
			}
		}
	}
}
