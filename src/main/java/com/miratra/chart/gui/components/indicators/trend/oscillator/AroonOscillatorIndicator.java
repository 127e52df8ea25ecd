/*
 * Turns the Aroon trend indicator into an oscillator by wrapping the inherited aroonCache in a
 * smoothing cache and drawing it as a single red line on a scale centered at zero, with horizontal
 * lines at -80 and 80. init, an override of the base class hook, creates these parts and joins the
 * line to the double line's signal container, which getSignals then returns. Configuration is
 * written through aroonCache, the line and the double line. When an accepted change is reported, a
 * dependence event is fired on aroonCache.
 */
package com.miratra.chart.gui.components.indicators.trend.oscillator;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.indicators.MASmoothCache;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.indicators.line.DoubleHorizontalLineIndicator;
import com.miratra.chart.gui.components.indicators.trend.direction.AroonTrendIndicator;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.signals.LinesAndTrendSignalContainer;
import com.miratra.chart.gui.core.ChartControllerManager;

import java.awt.Color;

public class AroonOscillatorIndicator extends AroonTrendIndicator {

	public final static String OBJECT_ID = "TrendIndicator.AroonOscillator";
	public static final String GROUP = "Oscillator";

	/**
	 * Both fields stay null until init runs.
	 */
	SimpleTrendIndicator aroonOsicillator;
	MASmoothCache smoothCache;

	public AroonOscillatorIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		super(chartComponent, parent);
	}

	@Override
	public void correctRangeExtrems(ChartComponent chartComponent, long startTime, long endTime, double[] ys) {
		// Widens the y range so that -100 to 100 is always shown; for example, ys of {-40, 60}
		// becomes {-100, 100}.
		ys[0] = Math.min(ys[0], -100);
		ys[1] = Math.max(ys[1], 100);
	}

	@Override
	protected void init() throws UnsupportedPaintObjectException {
		// The smoothing cache must exist before the line is attached to it below.
		smoothCache = new MASmoothCache(aroonCache);
		chartComponent.setCenterPoint(0);
		aroonOsicillator = new SimpleTrendIndicator(chartComponent, this, getObjectId("Trend"), Color.red);
		// The horizontal lines start at -80 and 80 around the zero center set just above.
		doubleLine = new DoubleHorizontalLineIndicator(chartComponent, this, getObjectId("Range"), Color.blue, -80, 80);

		aroonOsicillator.setParentCache(smoothCache);

		ChartObjectDescriptor[] descriptors = ChartControllerManager.getTrendRenderers(1);
		aroonOsicillator.setSupportedRenderers(descriptors);

		aroonOsicillator.setParentProtected(true);
		doubleLine.setParentProtected(true);
		
		doubleLine.setRanges(new double[][] { { -100, +100 }, { -100, +100 } });

		LinesAndTrendSignalContainer signals = doubleLine.getSignals();
		aroonOsicillator.setSaveDataCache(false);
		signals.setTrendObject(aroonOsicillator);
		signals.setInverse(true);
		signals.setVisible(true);
		signals.setOneSignalVisible(false);
		signals.setHeaderPainted(true);
	}

	@Override
	protected String getParametersString(boolean i18n) {
		String parent = super.getParametersString(i18n);
		// Drops the leading " (" and the closing ")" so the result can be merged into one parameter
		// list. A string shorter than 3 characters throws here.
		parent = parent.substring(2, parent.length()-1);
		// Merges the trimmed Aroon parameters with the smoothing cache's name into one parameter
		// list.
		return parametersAsString(parent, smoothCache.getName(true, true));
	}
	
	@Override
	protected AbstractSignalContainer getSignals() {
		// Returns the same container that init configured with the oscillator line.
		return doubleLine.getSignals();
	}

	@Override
	public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
		aroonCache.updateConfigurationParameters(parameters);
		aroonOsicillator.updateConfigurationParameters(parameters);
		doubleLine.updateConfigurationParameters(parameters);
		return true;
	}

	@Override
	public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
		// Returns true and fires the dependence event only if any of the parameters changed.
		boolean result = false;
		result |= aroonOsicillator.acceptConfigurationParameters(parameters);
		result |= doubleLine.acceptConfigurationParameters(parameters);
		if (result) {
			aroonCache.fireDependenceEvent();
		}
		return result;
	}
}
