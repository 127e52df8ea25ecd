/*
 * Computes a TRIX-style indicator from two chains of three stacked exponential moving averages
 * over the parent's data, where each chain ends in a cache that reports the one-step percentage
 * change of the triple-smoothed series. The constructor wires infoCache (period 15) to the info
 * line and signalCache (period 9) to the signal line, then hands both lines to a two-trend signal
 * container. setParent takes the new parent's data cache and passes it to both chains through
 * setParentCache, so both lines read the same source. Configuration calls are passed on to the
 * caches, the lines and the signal container.
 */
package com.miratra.chart.gui.components.indicators.trend.flow;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractDependenceCache;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.data.indicators.calculators.EMACalculator;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.signals.TwoTrendsSignalContainer;
import com.miratra.chart.gui.core.ChartControllerManager;

import java.awt.Color;

import org.w3c.dom.Element;

public class TrixTrendIndicator extends AbstractChartTrendIndicator {

	public final static String OBJECT_ID = "TrendIndicator.TRIX";
	public static final int ASSIGN_TYPE = 1;

	/**
	 * These initializers run after super(chartComponent) returns, so chartComponent here is
	 * whatever the base constructor left in that field.
	 */
	SimpleTrendIndicator infoLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Info"), new Color(0, 150, 0));
	SimpleTrendIndicator signalLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), Color.red);
	TwoTrendsSignalContainer signals = new TwoTrendsSignalContainer(chartComponent, this, "BuySell");

	TRIXDependenceCache signalCache = new TRIXDependenceCache();
	TRIXDependenceCache infoCache = new TRIXDependenceCache();

	@Override
	protected AbstractSignalContainer getSignals() {
		return signals;
	}

	public TrixTrendIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		super(chartComponent);
		// Calls the base implementation directly, bypassing the override below, so infoCache
		// itself is registered with the base class rather than being fed into the two chains.
		super.setParentCache(infoCache);
		setParent(parent);
		infoLine.setParentCache(infoCache);
		signalLine.setParentCache(signalCache);
		
		// setPeriod only acts when the value differs from the cache's current period of 10, which
		// holds for both 9 and 15.
		signalCache.setPeriod(9);
		infoCache.setPeriod(15);
		signals.setFirstTrendObject(signalLine);
		signals.setSecondTrendObject(infoLine);

		chartComponent.addTrendObject(this);

		ChartObjectDescriptor[] descriptors = ChartControllerManager.getTrendRenderers(3);
		infoLine.setSupportedRenderers(descriptors);
		signalLine.setSupportedRenderers(descriptors);

		infoLine.setParentProtected(true);
		signalLine.setParentProtected(true);
		signals.setParentProtected(true);
	}

	@Override
	public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		ChartMultiPaintObject chartMultiPaintObject = super.setParent(parent);
		// The cast requires the parent to be a ChartTrendObject; a null result from super detaches
		// both chains by passing null.
		if (chartMultiPaintObject != null) {
			setParentCache(((ChartTrendObject) chartMultiPaintObject).getDataCache());
		} else {
			setParentCache(null);
		}
		return chartMultiPaintObject;
	}

	@Override
	public void setParentCache(ChartDataCache parentCache) {
		infoCache.setParentCache(parentCache);
		signalCache.setParentCache(parentCache);
	}

	@Override
	public String getName(boolean i18n) {
		// All three averages in a chain share one period, so the first average's parameter string
		// stands for the whole chain.
		return super.getName(i18n) + parametersAsString(infoCache.maFirst.getParametersString(i18n, true),
				signalCache.maFirst.getParametersString(i18n, true));
	}

	@Override
	public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
		infoLine.updateConfigurationParameters(parameters);
		signalLine.updateConfigurationParameters(parameters);
		signals.updateConfigurationParameters(parameters);
		return true;
	}

	@Override
	public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
		// Non-short-circuit | makes every component process the parameters, even after an earlier
		// one has already reported a change.
		return infoCache.acceptConfigurationParameters(parameters) | signalCache.acceptConfigurationParameters(parameters)
				| signalLine.acceptConfigurationParameters(parameters) | infoLine.acceptConfigurationParameters(parameters)
				| signals.acceptConfigurationParameters(parameters);
	}

	/**
	 * Data flows from the parent cache to maFirst, then maSecond, then maThrid, and finally into
	 * this cache, which turns the triple-smoothed series into percentage changes.
	 */
	protected static class TRIXDependenceCache extends AbstractDependenceCache {

		int period = 10;
		MADependenceCache maFirst = new MADependenceCache(EMACalculator.class);
		MADependenceCache maSecond = new MADependenceCache(EMACalculator.class);
		MADependenceCache maThrid = new MADependenceCache(EMACalculator.class);

		public TRIXDependenceCache() {
			setPeriod(period);
			maSecond.setParentCache(maFirst);
			maThrid.setParentCache(maSecond);
			// Uses the base setter because the override below routes an outside parent to maFirst,
			// while this cache's own parent must be the last average.
			super.setParentCache(maThrid);
			setOffset(1);
		}

		@Override
		public double getValue(int i) {
			// Compares value i with value i+1 of the last average; for example, 200 then 202 gives
			// 100*2/200 = 1.0, and a zero at i gives an infinite or NaN double.
			double prev = parentCache.getValue(i);
			return 100 * (parentCache.getValue(i + 1) - prev) / prev;
		}

		@Override
		public long dataChanged(long startTime) {
			// Each output needs two consecutive averages, so the size is one less than maThrid's;
			// Math.max keeps an empty chain at 0 rather than -1.
			size = Math.max(0, maThrid.size() - 1);
			return super.dataChanged(startTime);
		}

		/**
		 * Applies the same period to all three averages and returns true only when the period
		 * actually changed.
		 */
		public boolean setPeriod(int period) {
			if (this.period != period) {
				this.period = period;
				maFirst.setPeriod(period);
				maSecond.setPeriod(period);
				maThrid.setPeriod(period);
				return true;
			}
			return false;
		}

		public int getPeriod() {
			return period;
		}

		@Override
		public synchronized void setParentCache(ChartDataCache parentCache) {
			maFirst.setParentCache(parentCache);
		}

		@Override
		public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
			// Only maFirst contributes its fields, and only when the base call succeeds; the other
			// two averages are kept in step by copying.
			boolean result = super.updateConfigurationParameters(parameters);
			if (result) {
				maFirst.updateConfigurationParameters(parameters);
			}
			return result;
		}

		@Override
		public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
			boolean result = super.acceptConfigurationParameters(parameters) | maFirst.acceptConfigurationParameters(parameters);
			// Copying after accept keeps the second and third averages on the same calculator
			// settings as the first.
			maSecond.copyCalculatorFrom(maFirst);
			maThrid.copyCalculatorFrom(maFirst);
			return result;
		}

		@Override
		public void read(Element node, int version) {
			super.read(node, version);
			maFirst.read(node, version);
			// Only maFirst is persisted, so after reading, its settings are copied down the chain.
			maSecond.copyCalculatorFrom(maFirst);
			maThrid.copyCalculatorFrom(maFirst);
		}

		@Override
		public Element write(Element node, int version) {
			Element element = super.write(node, version);
			// Nests maFirst's data inside the element that super created, which matches what read
			// expects.
			maFirst.write(element, version);
			return element;
		}
	}
}
