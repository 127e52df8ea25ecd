/*
 * Computes pivot levels for every tick of the parent trend object and draws them as six point
 * lines. PivotSignalCache takes the pivot (close + high + low) / 3 of each tick from its parent
 * tick cache, and six nested caches derive three resistance and three support levels from that
 * pivot and the same tick's high and low. Each level is a SimpleTrendIndicator child bound to one
 * nested cache, so a child's value is pulled through its level cache, then the pivot cache, then
 * the parent's ticks. The pivot cache gets its data only in setParent, so setParent has to run
 * after signalCache exists.
 */
package com.miratra.chart.gui.components.indicators.trend.flow;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractDependenceCache;
import com.miratra.chart.gui.components.indicators.AbstractTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.renderers.InvisibleTrendRenderer;
import com.miratra.chart.gui.components.renderers.PointsTrendRenderer;
import com.miratra.chart.gui.core.ChartControllerManager;

import java.awt.Color;

/**
 * The indicator itself acts as the container for the six lines. Its own renderer is suppressed
 * when no child line shows, and selection and configuration are passed on to every child.
 */
public class PivotPointsIndicator extends AbstractTrendIndicator {

	public static final String OBJECT_ID = "TrendIndicator.PivotPoints";
	public static final int ASSIGN_TYPE = 1;

	SimpleTrendIndicator resistance1;
	SimpleTrendIndicator resistance2;
	SimpleTrendIndicator resistance3;
	SimpleTrendIndicator support1;
	SimpleTrendIndicator support2;
	SimpleTrendIndicator support3;
	/**
	 * Pivot cache that owns the six level caches the child lines read from; setParent rebinds it
	 * to the parent's data.
	 */
	PivotSignalCache signalCache;

	public PivotPointsIndicator(ChartComponent chartComponent,
			ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		// Passes null as parent because the overridden setParent uses signalCache, which does not
		// exist yet; the real parent is attached as the last step.
		super(chartComponent, null);

		// Resistance lines get blue tones that darken from level 1 to level 3, and support lines
		// get the matching red tones.
		resistance1 = new SimpleTrendIndicator(chartComponent, this,
				getObjectId("Signal.1"), new Color(100, 100, 255));
		resistance2 = new SimpleTrendIndicator(chartComponent, this,
				getObjectId("Signal.2"), new Color(100, 100, 200));
		resistance3 = new SimpleTrendIndicator(chartComponent, this,
				getObjectId("Signal.3"), new Color(100, 100, 150));

		support1 = new SimpleTrendIndicator(chartComponent, this,
				getObjectId("Info.1"), new Color(255, 100, 100));
		support2 = new SimpleTrendIndicator(chartComponent, this,
				getObjectId("Info.2"), new Color(200, 100, 100));
		support3 = new SimpleTrendIndicator(chartComponent, this,
				getObjectId("Info.3"), new Color(150, 100, 100));
		signalCache = new PivotSignalCache();
		isLine = false;
		color = Color.magenta;
		// Binds each child to its level cache, e.g. resistance1 then shows 2 * pivot - low for
		// every tick.
		resistance1.setParentCache(signalCache.resistance1Cache);
		resistance2.setParentCache(signalCache.resistance2Cache);
		resistance3.setParentCache(signalCache.resistance3Cache);
		support1.setParentCache(signalCache.support1Cache);
		support2.setParentCache(signalCache.support2Cache);
		support3.setParentCache(signalCache.support3Cache);

		resistance1.setParentProtected(true);
		resistance2.setParentProtected(true);
		resistance3.setParentProtected(true);
		support1.setParentProtected(true);
		support2.setParentProtected(true);
		support3.setParentProtected(true);
		resistance1.setHeaderPainted(false);
		resistance2.setHeaderPainted(false);
		resistance3.setHeaderPainted(false);
		support1.setHeaderPainted(false);
		support2.setHeaderPainted(false);
		support3.setHeaderPainted(false);
		// All six children share the same renderer choices and start out drawn as points.
		ChartObjectDescriptor[] desc = ChartControllerManager
				.getTrendRenderers(21);
		resistance1.setSupportedRenderers(desc);
		resistance2.setSupportedRenderers(desc);
		resistance3.setSupportedRenderers(desc);
		support1.setSupportedRenderers(desc);
		support2.setSupportedRenderers(desc);
		support3.setSupportedRenderers(desc);
		resistance1.setRenderer(PointsTrendRenderer.class);
		resistance2.setRenderer(PointsTrendRenderer.class);
		resistance3.setRenderer(PointsTrendRenderer.class);
		support1.setRenderer(PointsTrendRenderer.class);
		support2.setRenderer(PointsTrendRenderer.class);
		support3.setRenderer(PointsTrendRenderer.class);

		setActivityType(ASSIGN_TYPE);
		// Runs last because it connects signalCache to the parent's data cache, which the level
		// caches need before they can return values.
		setParent(parent);
	}

	public ChartMultiPaintObject setParent(ChartMultiPaintObject parent)
			throws UnsupportedPaintObjectException {
		ChartMultiPaintObject result = super.setParent(parent);
		// The parent's data cache becomes the pivot cache's parent and is cast to ChartTickCache
		// on every getValue, so it has to be a tick cache; a null parent unbinds it.
		if (result != null)
			signalCache.setParentCache(((ChartTrendObject) result)
					.getDataCache());
		else
			signalCache.setParentCache(null);
		return result;
	}

	public ChartTrendRenderer getRenderer() {
		// The indicator is drawn only while at least one child is visible and uses a renderer
		// other than InvisibleTrendRenderer. If all six are hidden or invisible, an invisible
		// renderer is returned so the parent shows nothing either.
		if ((resistance1.isVisible() && resistance1.getRenderer().getClass() != InvisibleTrendRenderer.class)
				|| (resistance2.isVisible() && resistance2.getRenderer()
				.getClass() != InvisibleTrendRenderer.class)
				|| (resistance3.isVisible() && resistance3.getRenderer()
				.getClass() != InvisibleTrendRenderer.class)
				|| (support1.isVisible() && support1.getRenderer().getClass() != InvisibleTrendRenderer.class)
				|| (support2.isVisible() && support2.getRenderer().getClass() != InvisibleTrendRenderer.class)
				|| (support3.isVisible() && support3.getRenderer().getClass() != InvisibleTrendRenderer.class))
			return super.getRenderer();
		else
			return InvisibleTrendRenderer.getInstance(this, 0);
	}

	/**
	 * Selection is pushed to all six level lines so they stay in step with the indicator.
	 */
	public synchronized void setSelected(boolean value) {
		super.setSelected(value);
		resistance1.setSelected(value);
		resistance2.setSelected(value);
		resistance3.setSelected(value);
		support1.setSelected(value);
		support2.setSelected(value);
		support3.setSelected(value);
	}


	// ============================
	// Configuration
	// ============================

	public boolean acceptConfigurationParameters(
			ConfigurationParameters parameters) {
		// Children read their settings first, but only the superclass result is returned, so a
		// change made only in a child does not show in the return value.
		resistance3.acceptConfigurationParameters(parameters);
		resistance2.acceptConfigurationParameters(parameters);
		resistance1.acceptConfigurationParameters(parameters);
		support1.acceptConfigurationParameters(parameters);
		support2.acceptConfigurationParameters(parameters);
		support3.acceptConfigurationParameters(parameters);
		return super.acceptConfigurationParameters(parameters);
	}

	/**
	 * Should initialize self configuration parameters
	 */
	public boolean updateConfigurationParameters(
			ConfigurationParameters parameters) {
		// Superclass parameters are registered before the children's, and the superclass result
		// alone decides the return value.
		boolean result = super.updateConfigurationParameters(parameters);
		resistance3.updateConfigurationParameters(parameters);
		resistance2.updateConfigurationParameters(parameters);
		resistance1.updateConfigurationParameters(parameters);
		support1.updateConfigurationParameters(parameters);
		support2.updateConfigurationParameters(parameters);
		support3.updateConfigurationParameters(parameters);
		return result;
	}

	/**
	 * Value i is the average of close, high and low of tick i in the parent tick cache, and its
	 * size follows the parent.
	 */
	private static class PivotSignalCache extends AbstractDependenceCache {

		AbstractDependenceCache resistance1Cache;
		AbstractDependenceCache support1Cache;
		AbstractDependenceCache resistance2Cache;
		AbstractDependenceCache support2Cache;
		AbstractDependenceCache resistance3Cache;
		AbstractDependenceCache support3Cache;

		/**
		 * Each level cache has this pivot cache as parent, so inside it getParentValue gives the
		 * pivot P at the same index, while the tick is read from the pivot cache's own parent.
		 * Worked example with high 12, low 8 and close 10, so P is about 10: R1 12, S1 8, R2 14,
		 * S2 6, R3 16, S3 4.
		 */
		public PivotSignalCache() {
			resistance1Cache = new AbstractDependenceCache() {
				public double getValue(int index) {
					ChartDataHistoricTick tick = ((ChartTickCache) PivotSignalCache.this
							.getParentCache()).get(index);
					// R1 = 2P - low.
					return getParentValue(index) * 2 - tick.getLowPrice();
				}

				public int size() {
					return parentSize();
				}
			};
			support1Cache = new AbstractDependenceCache() {
				public double getValue(int index) {
					ChartDataHistoricTick tick = ((ChartTickCache) PivotSignalCache.this
							.getParentCache()).get(index);
					// S1 = 2P - high.
					return getParentValue(index) * 2 - tick.getHighPrice();
				}

				public int size() {
					return parentSize();
				}
			};
			resistance2Cache = new AbstractDependenceCache() {
				public double getValue(int index) {
					ChartDataHistoricTick tick = ((ChartTickCache) PivotSignalCache.this
							.getParentCache()).get(index);
					// R2 = P plus the tick's range high - low.
					return getParentValue(index) - tick.getLowPrice()
							+ tick.getHighPrice();
				}

				public int size() {
					return parentSize();
				}
			};
			support2Cache = new AbstractDependenceCache() {
				public double getValue(int index) {
					ChartDataHistoricTick tick = ((ChartTickCache) PivotSignalCache.this
							.getParentCache()).get(index);
					// S2 = P minus the tick's range high - low.
					return getParentValue(index) + tick.getLowPrice()
							- tick.getHighPrice();
				}

				public int size() {
					return parentSize();
				}
			};
			resistance3Cache = new AbstractDependenceCache() {
				public double getValue(int index) {
					ChartDataHistoricTick tick = ((ChartTickCache) PivotSignalCache.this
							.getParentCache()).get(index);
					// R3 = high + 2(P - low).
					return 2 * (getParentValue(index) - tick.getLowPrice())
							+ tick.getHighPrice();
				}

				public int size() {
					return parentSize();
				}
			};
			support3Cache = new AbstractDependenceCache() {
				public double getValue(int index) {
					ChartDataHistoricTick tick = ((ChartTickCache) PivotSignalCache.this
							.getParentCache()).get(index);
					// S3 = low - 2(high - P).
					return tick.getLowPrice() - 2
							* (tick.getHighPrice() - getParentValue(index));
				}

				public int size() {
					return parentSize();
				}
			};
			// These links give the level caches their pivot source for getParentValue and
			// parentSize, so each level cache has one value per tick, the same count as the pivot
			// cache.
			resistance1Cache.setParentCache(this);
			support1Cache.setParentCache(this);
			resistance2Cache.setParentCache(this);
			support2Cache.setParentCache(this);
			resistance3Cache.setParentCache(this);
			support3Cache.setParentCache(this);
		}

		public double getValue(int index) {
			ChartDataHistoricTick tick = ((ChartTickCache) getParentCache())
					.get(index);
			// 0.3333333333333 stands for 1/3, so the result is the mean of the three prices; e.g.
			// close 10, high 12 and low 8 give about 10.
			return (tick.getClosePrice() + tick.getHighPrice() + tick
					.getLowPrice()) * 0.3333333333333;
		}

		public int size() {
			return parentSize();
		}
	}

}
