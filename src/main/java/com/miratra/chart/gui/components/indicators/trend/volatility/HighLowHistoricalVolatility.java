/*
 * Computes a Parkinson-style volatility line from each bar's high and low prices and draws it
 * smoothed. The parent's ChartTickCache feeds HLHVCache. HLHVCache's per-window values feed
 * MASmoothCache, and signalLine renders from that smoothing cache, so the drawn line is the
 * smoothed result rather than the raw window values. Changing the period, or accepting changed
 * display settings, fires a dependence event on HLHVCache so the values are recalculated. The
 * period is stored as the Period XML attribute.
 */
package com.miratra.chart.gui.components.indicators.trend.volatility;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.SimpleDependenceCache;
import com.miratra.chart.data.indicators.MASmoothCache;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.renderers.MountainsTrendRenderer;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartMath;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

public class HighLowHistoricalVolatility extends AbstractChartTrendIndicator {

	public static final String OBJECT_ID = "TrendIndicator.HLHVolatility";

	public static final int ASSIGN_TYPE = 1;
	public static final String GROUP = "Volatility";

	// precalculated local constants
	private static double parkinsonScale = 1.0 / (4.0 * (Math.log(2.0) / ChartMath.LOG_10));

	public HighLowHistoricalVolatility(ChartComponent _chart, ChartMultiPaintObject _parent) throws UnsupportedPaintObjectException {
		// Field initializers run right after super(_chart), so signalLine and both caches already
		// exist when setParent attaches the parent's tick data to HLHVCache.
		super(_chart);

		setParent(_parent);

		// signalLine reads the smoothing cache rather than HLHVCache, which is why the line shows
		// smoothed values.
		signalLine.setParentCache(smoothCache);

		_chart.addTrendObject(this);

		ChartObjectDescriptor[] renderers = ChartControllerManager.getTrendRenderers(19);
		signalLine.setSupportedRenderers(renderers);
		signalLine.setRenderer(MountainsTrendRenderer.class);
		signalLine.setParentProtected(true);

		_chart.setCenterPoint(0);
	}

	//
	// main components of the indicator
	//

	SimpleTrendIndicator signalLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), new Color(64, 64, 128));
	/**
	 * Raw per-window volatility: index k holds the value for parent bars k .. k + period - 1.
	 */
	HLHVCache signalLineCache = new HLHVCache();
	MASmoothCache smoothCache = new MASmoothCache(signalLineCache);

	/**
	 * Supplies no signal container; callers receive null.
	 */
	protected AbstractSignalContainer getSignals() {
		return null;
	}

	//
	// parent manipulation
	//

	public ChartMultiPaintObject setParent(ChartMultiPaintObject _parent) throws UnsupportedPaintObjectException {
		ChartMultiPaintObject parent = super.setParent(_parent);

		// Only a ChartTickCache parent is attached, because calculate reads high and low prices
		// from its ticks. Any other kind of data cache leaves the previous source in place, while
		// a null parent detaches it.
		if (parent != null) {
			ChartDataCache parentData = ((ChartTrendObject) parent).getDataCache();
			if (parentData instanceof ChartTickCache) {
				setParentCache(parentData);
			}
		} else {
			setParentCache(null);
		}

		return parent;
	}

	public void setParentCache(ChartDataCache _parent) {
		signalLineCache.setParentCache(_parent);
	}

	//
	// signal name manipulations
	//

	public String getName(boolean _short) {
		// The name lists the period followed by the smoothing cache's short name.
		return super.getName(_short) + parametersAsString(new String[] {
			signalLineCache.getParametersString(_short, false),
			smoothCache.getName(true, true)
		});
	}

	public boolean updateConfigurationParameters(ConfigurationParameters params) {
		// Offers only signalLine's parameters and reports true whatever signalLine returns.
		signalLine.updateConfigurationParameters(params);
		return true;
	}

	public boolean acceptConfigurationParameters(ConfigurationParameters params) {
		boolean changed = signalLine.acceptConfigurationParameters(params);

		if (changed) {
			// A changed display setting fires a dependence event on the raw cache so that the
			// cache chain recomputes.
			signalLineCache.fireDependenceEvent();
		}

		return changed;
	}

	/**
	 * Static nested cache whose offset is period - 1, so the first output needs exactly period
	 * parent bars; the default period 90 sets offset 89.
	 */
	protected static class HLHVCache extends SimpleDependenceCache implements Configurator {

		public HLHVCache() {
			setPeriod(90);
		}

		/**
		 * Returns size - offset, the count of valid outputs; when that is zero or negative there
		 * are fewer than period bars and no slot is written.
		 */
		protected int calculate(long cutoff) {
			int lbp = getPeriod();
			int updated = parentCache.size() - offset; // number of elements updated
			int last = parentCache.size(); // last

			if (updated > 0) {
				ChartTickCache _parent = (ChartTickCache) getParentCache();

				// update only since offset point

				// updated calculated values
				for (int i = Math.max(lbp, _parent.getUpdateSinceIndex(cutoff) + 1); i <= last; ++i) {
					// Output i - lbp averages bars i - lbp .. i - 1, so i runs up to last
					// inclusive; in the example i = 90..100 fills indices 0..10. Recalculation
					// starts at the first output whose window contains bar getUpdateSinceIndex(cutoff).
					double sum = 0.0;
					for (int j = i - lbp; j < i; ++j) {
						ChartDataHistoricTick I = _parent.get(j);
						double low = I.getLowPrice();
						// A bar with a zero low is skipped, which avoids a division by zero, but
						// it still counts in the divisor lbp below.
						if (low != 0.0) {
							// h is the log of high over low, divided by ChartMath.LOG_10, the same
							// divisor used inside parkinsonScale. Squaring and scaling h gives the
							// bar's term.
							double h = ChartMath.log(I.getHighPrice() / low) / ChartMath.LOG_10;
							sum += h * h * parkinsonScale;
						}
					}
					// Square root of the mean term over the window; e.g. period 2 with terms 0.04
					// and 0.08 gives sqrt(0.12 / 2) = sqrt(0.06) ≈ 0.245.
					calculatedValues[i - lbp] = Math.sqrt(sum / lbp);
				}
			}

			return updated;
		}

		//
		// this indicator related properties
		//

		public int getPeriod() {
			// Period and offset differ by one: a period of 1 means offset 0, that is one bar per
			// window.
			return offset + 1;
		}

		public void setPeriod(int period) {
			setOffset(period - 1);
			fireDependenceEvent();
		}

		//
		// parameters
		//

		public boolean updateConfigurationParameters(ConfigurationParameters params) {
			boolean changed = super.updateConfigurationParameters(params);

			if (changed) {
				// The Period field is added only when the base class reports true;
				// acceptConfigurationParameters later reads this same entry back from params.
				params.addParameter("Period", new IntegerField(1, Integer.MAX_VALUE, getPeriod(), 0, 100));
			}

			return changed;
		}

		public String getParametersString(boolean mixed, boolean defaults) {
			// Both flags are ignored; the parameter text is just the period, e.g. "90".
			return String.valueOf(getPeriod());
		}

		public boolean acceptConfigurationParameters(ConfigurationParameters params) {
			boolean changed = super.acceptConfigurationParameters(params);

			IntegerField p = (IntegerField) params.getParameter("Period");
			// setPeriod is called only on a real change, which avoids an extra dependence event
			// and recalculation.
			if (p.getValue() != getPeriod()) {
				setPeriod(p.getValue());
				changed = true;
			}

			return changed;
		}

		//
		// configuration
		//

		public void read(Element element, int version) {
			super.read(element, version);

			// A missing Period attribute falls back to the current period; setPeriod fires a
			// recalculation in either case.
			setPeriod(DomHelper.getAttribute(element, "Period", getPeriod()));
		}

		public Element write(Element element, int version) {
			element = super.write(element, version);

			// The period is stored rather than the offset, so read restores it through setPeriod.
			DomHelper.setAttribute(element, "Period", getPeriod());

			return element;
		}

	};

}
