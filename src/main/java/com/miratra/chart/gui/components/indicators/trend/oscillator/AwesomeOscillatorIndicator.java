/*
 * Draws the difference between two exponential moving averages of the parent's median values, a
 * fast one with period 5 and a slow one with period 34, as a histogram. AwesomeCache owns both
 * averages: setParent passes the parent's data cache to both, and getValue aligns their indices by
 * offset before subtracting. getTrendDirection marks each bar as rising or falling against the bar
 * before it. Configuration is split between the two averages and the histogram line, and the
 * indicator has no signal container.
 */
package com.miratra.chart.gui.components.indicators.trend.oscillator;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractDependenceCache;
import com.miratra.chart.data.AbstractMappedDependenceCache;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.data.indicators.calculators.EMACalculator;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.renderers.HistogramTrendRenderer;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

public class AwesomeOscillatorIndicator extends AbstractChartTrendIndicator {

	public final static String OBJECT_ID = "TrendIndicator.AwesomeOscillator";
	public static final int ASSIGN_TYPE = 1;
	public static final String GROUP = "Oscillator";

	SimpleTrendIndicator trendLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Trend"), new Color(0, 128, 255));
	AwesomeCache awesomeCache = new AwesomeCache();

	@Override
	protected AbstractSignalContainer getSignals() {
		// This indicator offers no buy or sell signals.
		return null;
	}

	public AwesomeOscillatorIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		super(chartComponent);
		setParent(parent);
		trendLine.setParentCache(awesomeCache);

		// maSignal is the slow 34-period average and maInfo is the fast 5-period one; the value
		// plotted is fast minus slow.
		awesomeCache.maSignal.setPeriod(34);
		awesomeCache.maInfo.setPeriod(5);

		chartComponent.addTrendObject(this);

		ChartObjectDescriptor[] descriptors = ChartControllerManager.getTrendRenderers(23);
		trendLine.setSupportedRenderers(descriptors);
		// The histogram is the default renderer, chosen from the supported descriptors.
		trendLine.setRenderer(HistogramTrendRenderer.class);

		trendLine.setParentProtected(true);
	}

	@Override
	public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		ChartMultiPaintObject chartMultiPaintObject = super.setParent(parent);
		if (chartMultiPaintObject != null) {
			setParentCache(((ChartTrendObject) chartMultiPaintObject).getDataCache());
		} else {
			setParentCache(null);
		}
		return chartMultiPaintObject;
	}

	@Override
	public void setParentCache(ChartDataCache parentCache) {
		awesomeCache.setParentCache(parentCache);
	}

	@Override
	public String getName(boolean i18n) {
		return super.getName(i18n) + parametersAsString(awesomeCache.maSignal.getParametersString(i18n, true),
				awesomeCache.maInfo.getParametersString(i18n, true));
	}

	@Override
	public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
		// Each average adds its own fields; the averages keep no shared period.
		awesomeCache.maSignal.updateConfigurationParameters(parameters);
		awesomeCache.maInfo.updateConfigurationParameters(parameters);
		trendLine.updateConfigurationParameters(parameters);
		return true;
	}

	@Override
	public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
		// Using |= on separate statements still calls every accept, so all three components
		// process the parameters.
		boolean result = false;
		result |= awesomeCache.maSignal.acceptConfigurationParameters(parameters);
		result |= awesomeCache.maInfo.acceptConfigurationParameters(parameters);
		result |= trendLine.acceptConfigurationParameters(parameters);
		return result;
	}

	protected static class AwesomeCache extends AbstractDependenceCache {

		MADependenceCache maSignal = new MADependenceCache(EMACalculator.class);
		MADependenceCache maInfo = new MADependenceCache(EMACalculator.class);

		public AwesomeCache() {
			// maSignal becomes this cache's parent without going through the overridden setter,
			// and maInfo is registered as a data change listener on this cache.
			super.setParentCacheDirect(maSignal);
			addDataChangeListener(maInfo);
			// Both averages read the median value of each parent bar instead of the default mapped
			// value.
			maSignal.setMapValue(AbstractMappedDependenceCache.MEDIAN);
			maInfo.setMapValue(AbstractMappedDependenceCache.MEDIAN);
		}

		@Override
		public double getValue(int i) {
			// Index i is shifted so that both averages read the same bar; for example, off 33 and
			// infoOff 4 give maxOff 33, so maInfo is read at i+29 and maSignal at i.
			int off = maSignal.getOffset();
			int infoOff = maInfo.getOffset();
			int maxOff = Math.max(off, infoOff);
			return maInfo.getValue(i + maxOff - infoOff) - maSignal.getValue(i + maxOff - off);
		}

		@Override
		public int size() {
			// The smaller size ensures that both averages have a value for every index.
			return Math.min(maSignal.size(), maInfo.size());
		}

		@Override
		public int getTrendDirection(int index) {
			// Index 0 counts as rising; equal consecutive values count as falling (-1).
			if (index == 0 || getValue(index) > getValue(index - 1)) {
				return 1;
			}
			return -1;
		}

		@Override
		public synchronized void setParentCache(ChartDataCache parentCache) {
			// Both averages are fed the same source, so their indices refer to the same bars.
			maSignal.setParentCache(parentCache);
			maInfo.setParentCache(parentCache);
		}

		@Override
		public void read(Element node, int version) {
			super.read(node, version);

			Element child;

			// A missing "First" or "Second" child leaves that average's current settings
			// unchanged.
			if ((child = DomHelper.getElement(node, "First")) != null) {
				maSignal.read(child, version);
			}
			if ((child = DomHelper.getElement(node, "Second")) != null) {
				maInfo.read(child, version);
			}
		}

		@Override
		public Element write(Element node, int version) {
			Element child = super.write(node, version);
			// The child names match the ones that read looks for.
			maSignal.write(DomHelper.createElement(child, "First", true), version);
			maInfo.write(DomHelper.createElement(child, "Second", true), version);
			return child;
		}
	}
}
