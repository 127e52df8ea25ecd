/*
 * Computes a Coppock-style curve, a 20-period weighted moving average of the sum of two
 * rate-of-change terms over the parent's tick data, drawn as a mountain line with a horizontal
 * reference line at 0. CoppockIndicatorCache shifts every parent index by the long lookback so
 * that index 0 is the first bar with enough history, and it derives each input value in
 * getParentValue before the average smooths it. setParent forwards the parent cache only when it
 * is a ChartTickCache. The lookbacks are stored as offsets one less than the numbers shown to the
 * user.
 */
package com.miratra.chart.gui.components.indicators.trend.oscillator;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractMappedDependenceCache;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.data.indicators.calculators.WMACalculator;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.indicators.line.HorizontalLineIndicator;
import com.miratra.chart.gui.components.renderers.MountainsTrendRenderer;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.signals.LinesAndTrendSignalContainer;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

public class CoppockIndicator extends AbstractChartTrendIndicator {

	public final static String OBJECT_ID = "TrendIndicator.CoppockIndicator";
	public static final int ASSIGN_TYPE = 1;
	public static final String GROUP = "Oscillator";
	
	private static final String ROC_SHORT_KEY = "Roc1";
	private static final String ROC_LONG_KEY = "Roc2";

	SimpleTrendIndicator signalLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), new Color(232, 150, 255));
	/**
	 * Moving the reference line also moves the chart's center point, keeping the scale centered on
	 * the line's value.
	 */
	HorizontalLineIndicator horizontalLine = new HorizontalLineIndicator(chartComponent, this, getObjectId("Range"), Color.blue, 0) {
		@Override
		public void setValue(int index, double value, boolean notify) {
			super.setValue(index, value, notify);
			chartComponent.setCenterPoint(getValue(index));
		}
	};
	CoppockIndicatorCache signalLineCache = new CoppockIndicatorCache();

	@Override
	protected AbstractSignalContainer getSignals() {
		return horizontalLine.getSignals();
	}

	public CoppockIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		super(chartComponent);
		setParent(parent);
		signalLine.setParentCache(signalLineCache);

		signalLineCache.setPeriod(20);

		LinesAndTrendSignalContainer signals = horizontalLine.getSignals();
		// The horizontal line's signal container compares the reference line with the Coppock
		// curve.
		signals.setTrendObject(signalLine);
		signals.setInverse(true);
		signals.setVisible(true);
		signals.setOneSignalVisible(false);
		signals.setHeaderPainted(true);

		chartComponent.addTrendObject(this);
		// Matches the reference line's starting value of 0 until it is moved.
		chartComponent.setCenterPoint(0);

		ChartObjectDescriptor[] descriptors = ChartControllerManager.getTrendRenderers(19);
		signalLine.setSupportedRenderers(descriptors);
		signalLine.setRenderer(MountainsTrendRenderer.class);

		horizontalLine.setParentProtected(true);
		signalLine.setParentProtected(true);
	}

	@Override
	public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		ChartMultiPaintObject chartMultiPaintObject = super.setParent(parent);
		if (chartMultiPaintObject != null) {
			ChartDataCache parentCache = ((ChartTrendObject) chartMultiPaintObject).getDataCache();
			// A parent whose cache is not a tick cache leaves the previous source in place; only a
			// null parent detaches it.
			if (parentCache instanceof ChartTickCache) {
				setParentCache(parentCache);
			}
		} else {
			setParentCache(null);
		}
		return chartMultiPaintObject;
	}

	@Override
	public void setParentCache(ChartDataCache parentCache) {
		signalLineCache.setParentCache(parentCache);
	}

	@Override
	public void correctRangeExtrems(ChartComponent chartComponent, long startTime, long endTime, double[] ys) {
		super.correctRangeExtrems(chartComponent, startTime, endTime, ys);
	}

	@Override
	public String getName(boolean i18n) {
		// Adds 1 to each offset to show the same values as the configuration fields; the defaults
		// 10 and 13 appear as 11 and 14.
		return super.getName(i18n)
				+ parametersAsString(signalLineCache.getParametersString(i18n, true), signalLineCache.offsetShort + 1, signalLineCache.offsetLong + 1);
	}

	@Override
	public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
		signalLine.updateConfigurationParameters(parameters);
		horizontalLine.updateConfigurationParameters(parameters);
		return true;
	}

	@Override
	public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
		boolean result = false;
		result |= signalLine.acceptConfigurationParameters(parameters);
		result |= horizontalLine.acceptConfigurationParameters(parameters);

		if (result) {
			signalLineCache.fireDependenceEvent();
		}
		return result;
	}

	protected static class CoppockIndicatorCache extends MADependenceCache {

		/**
		 * Each offset is the number of bars between the current value and its comparison value.
		 */
		protected int offsetShort = 10;
		protected int offsetLong = 13;

		protected CoppockIndicatorCache() {
			super(WMACalculator.class);
			setAcceptedValues(AbstractMappedDependenceCache.ALL_COMPLEX_NO_VOLUME);
		}

		@Override
		public int parentSize() {
			// The first offsetLong parent bars only serve as history, so, for example, 100 parent
			// bars give 87 inputs.
			return super.parentSize() - offsetLong;
		}

		@Override
		public long getAdaptedStartDateTime(int i) {
			// Time lookups are shifted in the same way, so each input carries the date of its
			// current bar at i+offsetLong.
			return super.getAdaptedStartDateTime(i + offsetLong);
		}

		@Override
		public long getEndDateTime(int i) {
			return super.getEndDateTime(i + offsetLong);
		}

		@Override
		public long getLastTickDateTime(int i) {
			return super.getLastTickDateTime(i + offsetLong);
		}

		@Override
		public long getStartDateTime(int i) {
			return super.getStartDateTime(i + offsetLong);
		}

		@Override
		public int getParentFirstIndex(long startTime) {
			// Inverse of the shift above, mapping a parent index back to this cache's index.
			return super.getParentFirstIndex(startTime) - offsetLong;
		}

		@Override
		public double getParentValue(int i) {

			// For i=0 with offsets 10 and 13, current is bar 13, divDay is bar 0 and divShort is
			// bar 3; values 110, 100 and 105 give 100*(1.1+1.0476-2) ≈ 14.76.
			double current = super.getParentValue(i + offsetLong);
			double divDay = super.getParentValue(i);
			double divShort = super.getParentValue(i + offsetLong-offsetShort);
			// A zero divisor makes its ratio count as 0 instead of dividing.
			return 100 * ((divDay == 0 ? 0 : current / divDay) + (divShort == 0 ? 0 : current / divShort) - 2);
		}

		@Override
		public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
			boolean result = super.updateConfigurationParameters(parameters);
			if (result) {
				// The fields show offset+1 with a minimum of 1, so a user value of 1 maps to
				// offset 0.
				parameters.addParameter(ROC_SHORT_KEY, new IntegerField(1, Integer.MAX_VALUE, offsetShort + 1, 0, 100));
				parameters.addParameter(ROC_LONG_KEY, new IntegerField(1, Integer.MAX_VALUE, offsetLong + 1, 0, 100));
			}
			return result;
		}

		@Override
		public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
			boolean result = super.acceptConfigurationParameters(parameters);

			// Field order does not matter: the smaller value becomes the short offset and the
			// larger the long one, so 20 and 5 give offsetShort 4 and offsetLong 19.
			int day = ((IntegerField) parameters.getParameter(ROC_SHORT_KEY)).getValue();
			int rec = ((IntegerField) parameters.getParameter(ROC_LONG_KEY)).getValue();
			if (Math.min(day, rec) - 1 != offsetShort || Math.max(day, rec) - 1 != offsetLong) {
				offsetShort = Math.min(day, rec) - 1;
				offsetLong = Math.max(day, rec) - 1;
				result = true;
			}
			return result;
		}

		@Override
		public void read(Element node, int version) {
			super.read(node, version);
			// The attributes hold raw offsets, not the +1 values shown to the user; a missing
			// attribute keeps the current offset.
			offsetShort = DomHelper.getAttribute(node, ROC_SHORT_KEY, offsetShort);
			offsetLong = DomHelper.getAttribute(node, ROC_LONG_KEY, offsetLong);
			// Recomputes the data because changed offsets shift every index and the size.
			dataChanged();
		}

		@Override
		public Element write(Element node, int version) {
			Element child = super.write(node, version);
			// Writes the raw offsets, which read then restores without any adjustment.
			DomHelper.setAttribute(child, ROC_SHORT_KEY, offsetShort);
			DomHelper.setAttribute(child, ROC_LONG_KEY, offsetLong);
			return child;
		}
	}
}
