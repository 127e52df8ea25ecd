/*
 * Computes a rolling standard deviation of the parent series' per-bar changes, drawn by default
 * with MountainsTrendRenderer. The parent's ChartTickCache feeds SHVCache. SHVCache turns each bar
 * into a log return, a simple return or the raw value, according to its type, then takes the
 * population standard deviation over a window of period deltas. signalLine renders SHVCache
 * directly, with no smoothing stage. Type and period come from the configuration fields or from
 * the Type and Period XML attributes, and each change fires a dependence event so the values are
 * recalculated.
 */
package com.miratra.chart.gui.components.indicators.trend.volatility;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.SimpleDependenceCache;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.renderers.MountainsTrendRenderer;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.config.fields.ComboBoxField;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

/**
 * class creates simple return based moving average volatility indicator
 */
public class SimpleHistoricalVolatilityIndicator extends AbstractChartTrendIndicator {

	public static final String OBJECT_ID = "TrendIndicator.SHVolatility";

	public static final int ASSIGN_TYPE = 1;
	public static final String GROUP = "Volatility";

	/**
	 * Stored names for type indices 0, 1 and 2 as used by getRelativeDelta; their order must match
	 * that switch and the combo box built in updateConfigurationParameters.
	 */
	private static final String[] typeNames = new String[] {"Yield,Ln","Yield","Price"};

	public SimpleHistoricalVolatilityIndicator(ChartComponent _chart, ChartMultiPaintObject _parent) throws UnsupportedPaintObjectException {
		// Field initializers run after super(_chart), so signalLineCache exists by the time
		// setParent attaches the parent's tick data to it.
		super(_chart);

		setParent(_parent);

		// Unlike the high/low indicator, the line is drawn straight from the volatility cache with
		// no smoothing cache in between.
		signalLine.setParentCache(signalLineCache);

		_chart.addTrendObject(this);

		ChartObjectDescriptor[] renderers = ChartControllerManager.getTrendRenderers(3);
		signalLine.setSupportedRenderers(renderers);
		signalLine.setRenderer(MountainsTrendRenderer.class);
		signalLine.setParentProtected(true);

		_chart.setCenterPoint(0);
	}

	//
	// main components of the indicator
	//

	SimpleTrendIndicator signalLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), new Color(255, 128, 128));
	SHVCache signalLineCache = new SHVCache();

	protected AbstractSignalContainer getSignals() {
		return null;
	}

	//
	// parent manipulation
	//

	public ChartMultiPaintObject setParent(ChartMultiPaintObject _parent) throws UnsupportedPaintObjectException {
		ChartMultiPaintObject parent = super.setParent(_parent);

		// Only a ChartTickCache parent is attached; any other data cache keeps the previous
		// source, and a null parent detaches it.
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
		// The label key is the object id plus "Type.<n>", with ".short" appended for short names,
		// and the period follows it; e.g. type 0 shown short uses the key ending "Type.0.short".
		String type = getObjectId("Type." + signalLineCache.getType());
		if (_short){
			type += ".short";
		}

		return super.getName(_short) + parametersAsString(
				NLS.getNLS(type), signalLineCache.getPeriod()
			);
	}

	public boolean updateConfigurationParameters(ConfigurationParameters params) {
		// Offers only signalLine's parameters and always reports true.
		signalLine.updateConfigurationParameters(params);
		return true;
	}

	public boolean acceptConfigurationParameters(ConfigurationParameters params) {
		boolean changed = signalLine.acceptConfigurationParameters(params);

		if (changed) {
			// Firing the event on the cache makes the line recompute after a display change.
			signalLineCache.fireDependenceEvent();
		}

		return changed;
	}

	protected class SHVCache extends SimpleDependenceCache implements Configurator {
		/**
		 * Defaults to 2, the raw parent value; any value outside 0..2 takes the same default
		 * branch in getRelativeDelta.
		 */
		int type = 2;

		public SHVCache() {
			setPeriod(90);
		}

		public SHVCache(int type) {
			// this() sets period 90 first; setType then fires a second dependence event.
			this();
			setType(type);
		}

		/**
		 * gets relative delta between current and previous values for specified method
		 * 0 = logarithmic yield
		 * 1 = simple yield
		 * otherwise = price value
		 */
		protected double getRelativeDelta(int at) {
			// Callers pass at >= 1 so that at - 1 stays in range; in calculate the smallest index
			// passed is first + 1.
			double parentPrevious = getParentValue(at - 1);
			switch (type) {
				case 0:
					// A zero previous value yields 0 instead of dividing; e.g. 100 then 110 gives
					// ln(1.1) ≈ 0.0953 for type 0 and 0.1 for type 1.
					return parentPrevious == 0 ? 0 : Math.log(getParentValue(at) / parentPrevious);
				case 1:
					return parentPrevious == 0 ? 0 : (getParentValue(at) - parentPrevious) / parentPrevious;
				default:
					return getParentValue(at);
			}
		}

		protected int calculate(long cutoff) {
			// offset equals the period because each delta also reads the bar before it; with
			// period 3, output 0 uses deltas 1..3 and so bars 0..3. Outputs number size - period.
			int updated = parentCache.size() - offset; // number of elements updated
			int last = parentCache.size(); // last

			if (updated > 0) {
				int lbd = getOffset();
				// Starts period bars before the first changed bar u, so the first recomputed
				// output is the window ending at u; the start never drops below 0.
				int first = Math.max(0, parentCache.getUpdateSinceIndex(cutoff) - lbd);

				// begin from last period
				double mean = 0;
				double sum = 0;

				// Seeds the mean with deltas first + 1 .. first + lbd - 1 divided by lbd, one
				// delta short of a window. E.g. period 3 and first 0 give (d1 + d2) / 3, and at i
				// = 3 adding d3 / 3 completes the mean of d1..d3.
				for (int i = 1; i < lbd; ++i)
					sum += getRelativeDelta(i + first);

				mean = sum / lbd;

				for (int i = first + lbd; i < last; ++i) {
					// add the newest value to the rolling mean
					mean += getRelativeDelta(i) / lbd;
					// calculate variance over the period
					double squares = 0.0;
					// The variance is recomputed over the whole window on every pass, at a cost of
					// period delta evaluations per output; dividing by lbd gives the population
					// form.
					for (int j = i - lbd + 1; j < i + 1; ++j) {
						double s = getRelativeDelta(j) - mean;
						squares += s * s;
					}
					// Removing the oldest delta leaves the seed for the next pass, again one delta
					// short of a full window.
					mean -= getRelativeDelta(i - lbd + 1) / lbd;
					// i runs up to size - 1, so the last slot written is size - period - 1, which
					// matches the count returned in updated.
					calculatedValues[i - lbd] = Math.sqrt(squares / lbd);
				}
			}

			return updated;
		}

		//
		// this indicator related properties
		//

		public int getPeriod() {
			// Period is the offset itself, unlike HLHVCache, where it is offset + 1.
			return offset;
		}

		public void setPeriod(int _period) {
			setOffset(_period);

			fireDependenceEvent();
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			// Has no range check, and it fires a recalculation even when the type is unchanged.
			this.type = type;
			fireDependenceEvent();
		}

		//
		// parameters
		//

		public boolean updateConfigurationParameters(ConfigurationParameters params) {
			boolean changed = super.updateConfigurationParameters(params);

			if (changed) {
				String[] p = new String[3];
				String t = null;
				for (int j = 0; j < 3; ++j) {
					p[j]  = NLS.getNLS(SimpleHistoricalVolatilityIndicator.this.getObjectId("Type." + j));
					// t stays null if type lies outside 0..2.
					if (j == type) {
						t = p[j];
					}
				}
				params.addParameter("Type", new ComboBoxField(p, t));
				params.addParameter("Period", new IntegerField(1, Integer.MAX_VALUE, getPeriod(), 0, 100));
			}

			return changed;
		}

		public boolean acceptConfigurationParameters(ConfigurationParameters params) {
			boolean changed = super.acceptConfigurationParameters(params);

			ComboBoxField t = (ComboBoxField) params.getParameter("Type");
			// The selected index becomes the type directly, so the labels must stay in the order
			// 0, 1, 2.
			if (type != t.getSelectedIndex()) {
				setType(t.getSelectedIndex());
				changed = true;
			}

			IntegerField p = (IntegerField) params.getParameter("Period");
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

			// A missing Type attribute defaults to the current type's name, which is then mapped
			// back to its index through typeNames.
			setType(DomHelper.mapValueToIndex(DomHelper.getAttribute(element, "Type", typeNames[type]), typeNames));
			setPeriod(DomHelper.getAttribute(element, "Period", getPeriod()));
		}

		public Element write(Element element, int version) {
			element = super.write(element, version);

			// The type is stored as its name from typeNames rather than as the index.
			DomHelper.setAttribute(element, "Type", DomHelper.mapIndexToValue(type, typeNames));
			DomHelper.setAttribute(element, "Period", getPeriod());

			return element;
		}

	}


}
