/*
 * Computes two random walk index lines for the parent's ticks. For each tick, windows of 2 up to
 * the period ticks are scored by the price span across the window, multiplied by sqrt(n) and
 * divided by the average true range, and the highest and lowest scores are kept. RandomWalkCache
 * recomputes both series in dataChanged and writes them into two RwiLineCache children, which feed
 * the high and low child lines. The period, 14 by default, is stored as offset = period - 1, so
 * output index 0 matches tick number offset.
 */
package com.miratra.chart.gui.components.indicators.trend.flow;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractMappedDependenceCache;
import com.miratra.chart.data.CalculatedDependenceCache;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartMath;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

public class RandomWalkIndex extends AbstractChartTrendIndicator {

	public static final String OBJECT_ID = "TrendIndicator.RandomWalkIndex";
	public static final int ASSIGN_TYPE = 1;

	SimpleTrendIndicator hLine;
	SimpleTrendIndicator lLine;
	RandomWalkCache signalCache;

	public RandomWalkIndex(ChartComponent chartComponent,
			ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		super(chartComponent);
		hLine = new SimpleTrendIndicator(chartComponent, this,
				getObjectId("Signal"), new Color(128, 128, 255));
		lLine = new SimpleTrendIndicator(chartComponent, this,
				getObjectId("Info"), new Color(255, 128, 128));
		signalCache = new RandomWalkCache();
		// Must run after signalCache is created, because the overridden setParent forwards the
		// parent's data cache to it.
		setParent(parent);
		hLine.setParentCache(signalCache.rwiHigh);
		lLine.setParentCache(signalCache.rwiLow);
		// Period 14 is stored as offset 13, so the first 13 ticks produce no output value.
		signalCache.setPeriod(14);
		chartComponent.addTrendObject(this);

		ChartObjectDescriptor[] desc = ChartControllerManager
				.getTrendRenderers(19);
		hLine.setSupportedRenderers(desc);
		lLine.setSupportedRenderers(desc);
		hLine.setParentProtected(true);
		lLine.setParentProtected(true);
		chartComponent.setCenterPoint(0);
	}

	protected AbstractSignalContainer getSignals() {
		return null;
	}

	public ChartMultiPaintObject setParent(ChartMultiPaintObject parent)
			throws UnsupportedPaintObjectException {
		ChartMultiPaintObject result = super.setParent(parent);
		// Only a ChartTickCache is forwarded, since RandomWalkCache casts its parent to one. Any
		// other cache leaves the previous binding in place, while a null parent unbinds it.
		if (result != null) {
			ChartDataCache parentCache = ((ChartTrendObject) result)
					.getDataCache();
			if (parentCache instanceof ChartTickCache)
				setParentCache(parentCache);
		} else
			setParentCache(null);
		return result;
	}

	public void setParentCache(ChartDataCache parentCache) {
		signalCache.setParentCache(parentCache);
	}

	// ============================
	// Additional stuff
	// ============================

	/**
	 * Must return an informative object's name.
	 */
	public String getName(boolean usePrefix) {
		// Appends the period text to the base name through parametersAsString.
		return super.getName(usePrefix)
				+ parametersAsString(new Object[]{signalCache.getParametersString(usePrefix,
						false)});
	}

	// ============================
	// Configuration
	// ============================

	/**
	 * Should initialize self configuration parameters
	 */
	public boolean updateConfigurationParameters(
			ConfigurationParameters parameters) {
		// Returns true whatever the parts report.
		signalCache.updateConfigurationParameters(parameters);
		hLine.updateConfigurationParameters(parameters);
		lLine.updateConfigurationParameters(parameters);
		return true;
	}

	public boolean acceptConfigurationParameters(
			ConfigurationParameters parameters) {
		// The non-short-circuit | makes all three parts read their parameters, even after one of
		// them reports a change.
		return hLine.acceptConfigurationParameters(parameters) |
				lLine.acceptConfigurationParameters(parameters) |
				signalCache.acceptConfigurationParameters(parameters);
	}

	private static class RandomWalkCache extends AbstractMappedDependenceCache {

		RwiLineCache rwiHigh;
		RwiLineCache rwiLow;

		public RandomWalkCache() {
			rwiHigh = new RwiLineCache();
			rwiLow = new RwiLineCache();
			setSelfUpdated(true);
			setAcceptedValues(AbstractMappedDependenceCache.ALL_COMPLEX_NO_VOLUME);
			rwiHigh.setParentCache(this);
			rwiLow.setParentCache(this);
		}

		/**
		 * Recomputes from the later of offset and the update start up to the last tick. For
		 * example, period 14 with 100 ticks gives size 87, and tick 13 fills output 0. For each
		 * tick i the window grows through j = 0..period-1, and atrVal sums the true range of tick
		 * i-j: its high - low, widened to the distance of the previous tick's value from that high
		 * or low.
		 */
		public synchronized long dataChanged(long updateIndex) {
			// Both line caches are resized before the loop writes into them at i - offset.
			size = Math.max(0, parentSize() - getOffset());
			rwiHigh.setSize(size);
			rwiLow.setSize(size);
			ChartTickCache cache = (ChartTickCache) getParentCache();
			int lim = getPeriod();
			// Starting at getOffset() keeps i - j at 0 or more for every j in the window. Tick 0
			// has no previous one to compare against and is skipped in the true range sum.
			for (int i = Math.max(getOffset(), getUpdateSinceIndex(updateIndex)); i < parentSize(); i++) {
				double atrVal = 0;
				double hi = -Double.MAX_VALUE;
				double lo = Double.MAX_VALUE;

				ChartDataHistoricTick tick = cache.get(i);
				for (int j = 0; j < lim; j++) {
					int ind = i - j;
					if (ind < 0)
						break;
					ChartDataHistoricTick pTick = cache.get(ind);
					double val = pTick.getHighPrice() - pTick.getLowPrice();
					if (ind > 0)
						atrVal += ChartMath.max(val, Math.abs(pTick
								.getHighPrice() - cache.getValue(ind - 1)),
								Math.abs(cache.getValue(ind - 1)
										- pTick.getLowPrice()));
					// The one-tick window at j = 0 is only added to the sum and never scored. Any
					// window whose true range sum is still 0 is skipped too, which avoids a
					// division by zero.
					if (j <= 0 || atrVal == 0)
						continue;
					// sqrt(n) divided by the average true range over n ticks
					double k = Math.sqrt(j + 1) * (j + 1) / atrVal;
					// e.g. j = 1 with atrVal 4 gives k = sqrt(2) * 2 / 4 ≈ 0.707, so a high of 12
					// against an earlier low of 9 scores about 2.12.
					hi = Math.max(hi, (tick.getHighPrice() - pTick
							.getLowPrice())
							* k);
					// lo keeps the smallest score, measured from the earlier tick's high down to
					// this tick's low.
					lo = Math.min(lo, (pTick.getHighPrice() - tick
							.getLowPrice())
							* k);
				}
				// When no window was scored, for instance with period 1 or zero ranges throughout,
				// the sentinels become 0.
				if (hi == (-Double.MAX_VALUE))
					hi = 0;
				if (lo == Double.MAX_VALUE)
					lo = 0;
				rwiHigh.setValue(i - getOffset(), hi);
				rwiLow.setValue(i - getOffset(), lo);
			}
			return super.dataChanged(updateIndex);
		}

		/**
		 * Period and offset are one setting: setPeriod(14) stores offset 13, and getPeriod adds
		 * the 1 back.
		 */
		public int getPeriod() {
			return offset + 1;
		}

		public void setPeriod(int period) {
			setOffset(period - 1);
		}

		public String getParametersString(boolean appendName,
				boolean forChart, boolean tableString) {
			String str = super.getParametersString(appendName, forChart,
					tableString);
			String periodText = String.valueOf(getPeriod());
			// Appends the period after any base string, giving just the period when the base
			// returns null.
			return str == null ? periodText : str + ";" + periodText;
		}

		// ============================
		// Configuration
		// ============================

		/**
		 * Should initialize self configuration parameters
		 */
		public boolean updateConfigurationParameters(
				ConfigurationParameters parameters) {
			// The Period field is added only when the superclass accepted the update.
			boolean result = super.updateConfigurationParameters(parameters);
			if (result) {
				String key = "Period";
				parameters.addParameter(key,
						new IntegerField(2, Integer.MAX_VALUE, getPeriod(), 0,
								100));
			}
			return result;
		}

		public boolean acceptConfigurationParameters(
				ConfigurationParameters parameters) {
			// Reads the Period field that updateConfigurationParameters registered. A period
			// change, or a change reported by the superclass, triggers a full recalculation.
			boolean result = super.acceptConfigurationParameters(parameters);
			IntegerField param = (IntegerField) parameters
					.getParameter("Period");
			if (param.getValue() != getPeriod()) {
				setPeriod(param.getValue());
				result = true;
			}
			if (result)
				dataChanged();
			return result;
		}

		// ----------------------
		// XML Save & Load
		// ----------------------
		public void read(Element node, int saveLevel) {
			super.read(node, saveLevel);
			// The current period is the fallback when the attribute is absent, and the
			// recalculation brings the lines in line with the loaded period.
			setPeriod(DomHelper.getAttribute(node, "Period", getPeriod()));
			dataChanged();
		}

		public Element write(Element node, int saveLevel) {
			node = super.write(node, saveLevel);
			// Saves the period under the same attribute that read restores.
			DomHelper.setAttribute(node, "Period", getPeriod());
			return node;
		}

	}

	/**
	 * Holds one output line; setSize lets RandomWalkCache size it to the outer cache's output
	 * count before values are written.
	 */
	private static class RwiLineCache extends CalculatedDependenceCache {

		protected void setSize(int newSize) {
			size = check(newSize, true);
		}
	}

}
