/*
 * Computes a swing index from each bar and the bar before it and shows it as one line around a
 * zero center. The indicator passes its parent's tick cache to a SwingCache, which a
 * SimpleTrendIndicator child draws. Configuration goes through that child, and a change makes the
 * cache fire a dependence event. The cache uses an offset of 1 because the first bar has no
 * predecessor, and divides each value by a configurable scale.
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
import com.miratra.chart.data.SimpleDependenceCache;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.config.fields.DoubleField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

public class SwingIndexIndicator extends AbstractChartTrendIndicator {
	public static final String OBJECT_ID = "TrendIndicator.SwingIndex";

	public static final int ASSIGN_TYPE = 1;

	/**
	 * The visible line; the constructor points it at signalLineCache as its data source.
	 */
	SimpleTrendIndicator signalLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), new Color(255, 0, 128));
	SwingCache signalLineCache = new SwingCache();

	public SwingIndexIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		super(chartComponent);

		setParent(parent);

		signalLine.setParentCache(signalLineCache);
		chartComponent.addTrendObject(this);

		ChartObjectDescriptor[] objs = ChartControllerManager.getTrendRenderers(23);
		signalLine.setSupportedRenderers(objs);
		signalLine.setParentProtected(true);
		// Swing index values lie above and below zero, so the chart is centered at 0.
		chartComponent.setCenterPoint(0d);
	}

	@Override
	protected AbstractSignalContainer getSignals() {
		// No signal container is provided for this indicator.
		return null;
	}

	@Override
	public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		parent = super.setParent(parent);
		if (parent != null) {
			ChartDataCache dataCache = ((ChartTrendObject) parent).getDataCache();
			// Only tick caches are passed on, since the calculation reads open, high, low and
			// close; any other cache type leaves the current source unchanged.
			if (dataCache instanceof ChartTickCache) {
				setParentCache(dataCache);
			}
		} else {
			this.setParentCache(null);
		}

		return parent;
	}

	@Override
	public void setParentCache(ChartDataCache dataCache) {
		// The indicator keeps no cache of its own; the source goes straight to the swing cache.
		signalLineCache.setParentCache(dataCache);
	}

	@Override
	public String getName(boolean editMode) {
		return super.getName(editMode) + parametersAsString(signalLineCache.scale);
	}

	@Override
	public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
		signalLine.updateConfigurationParameters(parameters);
		// Reports true regardless of what the line adds.
		return true;
	}

	@Override
	public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
		boolean result = signalLine.acceptConfigurationParameters(parameters);
		if (result) {
			signalLineCache.fireDependenceEvent();
		}
		return result;
	}

	/**
	 * Swing index values computed from each tick and its predecessor.
	 */
	public static class SwingCache extends SimpleDependenceCache{

		/**
		 * Divisor applied to every value; setScale recalculates with the new value.
		 */
		double scale = 1000;

		public SwingCache() {
			setOffset(1);
		}

		@Override
		protected int calculate(long since) {
			// Index 0 is skipped because it has no previous bar.
			int startIndex = 1;
			int endIndex = parentSize() - getOffset();

			// Only bars from the first updated index on are recomputed, but never before index 1.
			startIndex = Math.max(startIndex, getUpdateSinceIndex(since));

			ChartTickCache parentCache = (ChartTickCache) getParentCache();

			for (int i = startIndex; i < parentSize(); i++) {
				ChartDataHistoricTick tick = parentCache.get(i);
				ChartDataHistoricTick previousTick = parentCache.get(i - 1);

				double absHighClose = Math.abs(tick.getHighPrice() - previousTick.getClosePrice());
				double absLowClose = Math.abs(tick.getLowPrice() - previousTick.getClosePrice());
				double highLow = tick.getHighPrice() - tick.getLowPrice();
				double k = Math.max(absHighClose, absLowClose);
				// r is the largest of the high-to-previous-close, low-to-previous-close and
				// high-low ranges.
				double r = Math.max(k, highLow);

				double r1 = 0;

				// r1 is nonzero only for a gap, when the previous close lies above the current
				// high or below the current low.
				if (previousTick.getClosePrice() > tick.getHighPrice()) {
					r1 = absHighClose;
				} else if (previousTick.getClosePrice() < tick.getLowPrice()) {
					r1 = absLowClose;
				}

				double r2 = r - 0.5 * r1 - 0.25 * Math.abs(previousTick.getClosePrice() - previousTick.getOpenPrice());

				// Because of the offset, the value for tick i is stored at i - 1. If r2 is 0,
				// double division gives an infinite or NaN value. Example: previous O=10, C=11,
				// L=9 and current O=11, H=13, L=10, C=12 give k=2, r=3, r1=0 and r2=2.75. The
				// numerator is 1.75, so the value is 50*2*1.75/(2.75*1000), about 0.0636.
				setValue(i - getOffset(), 50d * k * (tick.getClosePrice() - previousTick.getClosePrice() + 0.5 * (tick.getClosePrice() - tick.getOpenPrice()) + 0.25 * (previousTick.getClosePrice() - previousTick.getOpenPrice())) / (r2 * scale));
			}

			return endIndex;
		}

		public double getScale() {
			return scale;
		}

		public void setScale(double scale) {
			this.scale = scale;
			// dataChanged makes the new scale apply to all stored values.
			dataChanged();
		}

		@Override
		public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
			boolean result = super.updateConfigurationParameters(parameters);

			if (result) {
				parameters.addParameter("Scale", new DoubleField(0.01, 100000, getScale(), 0.01, 10000, 0.01));
			}

			return result;
		}

		@Override
		public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
			boolean result = super.acceptConfigurationParameters(parameters);
			DoubleField fld = (DoubleField) parameters.getParameter("Scale");
			if (fld.getValue() != getScale()) {
				setScale(fld.getValue());
				result = true;
			}
			return result;
		}

		@Override
		public void read(Element element, int version) {
			super.read(element, version);
			// Reading goes through setScale, so a loaded scale also recalculates; a missing
			// attribute keeps the current scale.
			setScale(DomHelper.getAttribute(element, "Scale", getScale()));
		}

		@Override
		public Element write(Element element, int version) {
			Element res = super.write(element, version);
			DomHelper.setAttribute(res, "Scale", getScale());
			return res;
		}
	}
}
