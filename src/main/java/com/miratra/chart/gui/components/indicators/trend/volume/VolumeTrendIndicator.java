/*
 * Shows tick volume as a histogram indicator. Volume values are read from the parent's tick cache
 * by VolumeDependenceCache, smoothed by an MASmoothCache that becomes this indicator's parent
 * cache, and passed through the indicator's own data cache to the child SimpleTrendIndicator that
 * actually draws them. Changing the parent object only rewires the raw volume cache, so the
 * smoothing chain built in the constructor stays in place. Configuration requests go to the child
 * line.
 */
package com.miratra.chart.gui.components.indicators.trend.volume;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractDependenceCache;
import com.miratra.chart.data.indicators.MASmoothCache;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.renderers.HistogramTrendRenderer;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.core.ChartControllerManager;

import java.awt.Color;

/**
 * 
 * Trend indicator for volume
 */
public class VolumeTrendIndicator extends AbstractChartTrendIndicator {

   
   public static final String OBJECT_ID = "TrendIndicator.Volume";

   public static final int ASSIGN_TYPE = 1;
   public static final String GROUP = "Volume";


	/**
	 * Read-only view of the parent tick cache: its size is the parent's size and each value is the
	 * volume of the tick at that index.
	 */
	protected static class VolumeDependenceCache extends AbstractDependenceCache {

		public VolumeDependenceCache() {
			super();
		}

		/**
		 * Returns 1 for a rising or unchanged tick and -1 for a falling one. A flat tick (open
		 * equal to close) is compared, close against close, with earlier ticks until one differs.
		 * For example, if tick 5 has open 12 and close 12 and tick 4 closed at 11, the result is 1
		 * because 11 <= 12.
		 */
		@Override
		public int getTrendDirection(int position) {
			ChartDataHistoricTick tick = ((ChartTickCache)parentCache).get(position);
			double open = tick.getOpenPrice();
			double close = tick.getClosePrice();
			// The backward search is limited to 10 earlier ticks and stops at position 0. A run
			// that is still flat after that yields 1, because equal values count as rising.
			int counter = 10;
			// for flat ticks compare against the close of earlier ticks
			while (open == close && position > 0 && counter > 0) {
				position--;
				counter--;
				tick = ((ChartTickCache)parentCache).get(position);
				open = tick.getClosePrice();
			}
			return (open <= close) ? 1
					: -1;
		}

		@Override
		public int size() {
			return parentSize();
		}

		@Override
		public double getValue(int index) {
			// Raw volume with no smoothing; the moving average is applied by smoothCache.
			return  ((ChartTickCache)parentCache).get(index).getVolume();
		}
	};

	/**
	 * Object that displays volume data volumeLine
	 * 
	 * @shapeType AggregationLink
	 * @clientRole volumeLine
	 * @partnerRole
	 * @clientCardinality 1
	 * @supplierCardinality 1
	 * @directed
	 */
	SimpleTrendIndicator volumeLine;

	/**
	 * Volume data cache
	 * 
	 * @shapeType AggregationLink
	 * @clientRole signalLineCache
	 * @supplierCardinality 1
	 * @directed
	 */
	VolumeDependenceCache signalLineCache = new VolumeDependenceCache();

	/**
	 * Buffer cache of signal line
	 * 
	 * @shapeType AggregationLink
	 * @clientRole smoothCache
	 * @partnerRole
	 * @clientCardinality 1
	 * @supplierCardinality 1
	 * @directed
	 */
	MASmoothCache smoothCache;

	@Override
	protected AbstractSignalContainer getSignals() {
		// this base indicator has not signal:
		return null;
	}

	/**
	 * Creates Volume indicator
	 * 
	 * @param component
	 * @param object
	 * @throws UnsupportedPaintObjectException
	 *           if object has wrong type
	 */
	public VolumeTrendIndicator(ChartComponent component,
			ChartMultiPaintObject object) throws UnsupportedPaintObjectException {
		super(component);
		// The smoothed cache takes its direction from the raw volume cache. The index is shifted
		// by the smoothing cache's offset, so bar colours follow the volume tick that the smoothed
		// value belongs to.
		smoothCache = new MASmoothCache(signalLineCache) {
			public int getTrendDirection(int index) {
				return signalLineCache.getTrendDirection(index + getOffset());
			}
		};
		volumeLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Trend"),
				new Color(0x99, 0x66, 0x00));
		// This must call super: this class's setParentCache is overridden to rewire
		// signalLineCache, so only the base method makes smoothCache the indicator's parent cache.
		super.setParentCache(smoothCache);
		// setParent runs after the smoothing chain exists, because it connects signalLineCache to
		// the chart object's data cache through the overridden setParentCache.
		setParent(object);
		// The child line draws the indicator's own output cache, not the raw volumes.
		volumeLine.setParentCache(dataCache);
		// The renderers offered for the volume line come from the controller manager, and the
		// histogram renderer is preselected.
		ChartObjectDescriptor[] supportedObjects = ChartControllerManager
				.getTrendRenderers(7);
		volumeLine.setSupportedRenderers(supportedObjects);
		volumeLine.setRenderer(HistogramTrendRenderer.class);
		component.addTrendObject(this);
		volumeLine.setParentProtected(true);
		setActivityType(0);
	}

	/**
	 * The parent returned by the base method must be a ChartTrendObject, or the cast fails; its
	 * data cache becomes the source of volumes. A null parent disconnects the volume cache.
	 */
	public ChartMultiPaintObject setParent(ChartMultiPaintObject object)
			throws UnsupportedPaintObjectException {
		ChartMultiPaintObject parent = super.setParent(object);
		if (parent != null) {
			setParentCache(((ChartTrendObject)parent).getDataCache());
		} else {
			setParentCache(null);
		}
		return parent;
	}

	/**
	 * The lower bound is pulled down to at most zero before the base adjustment, so the bars start
	 * from zero. For example, bounds of [1200, 5000] become [0, 5000].
	 */
	public void correctRangeExtrems(ChartComponent component, long start,
			long end, double bounds[]) {
		bounds[0] = Math.min(0, bounds[0]);
		super.correctRangeExtrems(component, start, end, bounds);
	}

	/**
	 * The change is redirected to the raw volume cache, so callers can replace the data source
	 * without breaking the smoothing chain.
	 */
	public void setParentCache(ChartDataCache parentCache) {
		signalLineCache.setParentCache(parentCache);
	}

	public boolean updateConfigurationParameters(ConfigurationParameters config) {
		// set trend line configuration
		volumeLine.updateConfigurationParameters(config);
		// we don't ask current indicator. So it must fall into volumeLine
		return true;
	}

	public boolean acceptConfigurationParameters(ConfigurationParameters config) {
		// The result is exactly what volumeLine reports; OR-ing with false does not change it.
		return false | volumeLine.acceptConfigurationParameters(config);
	}

	/**
	 * Appends the short name of the smoothing cache as a parameter list after the base name.
	 */
	public String getName(boolean shortName) {
		return super.getName(shortName)
				+ parametersAsString(new String[] { smoothCache.getName(true, true) });
	}
}
