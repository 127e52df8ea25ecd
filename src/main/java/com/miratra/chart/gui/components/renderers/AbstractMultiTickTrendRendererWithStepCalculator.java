/*
 * Renderer base that also acts as a StepCalculator. It keeps the trend object and renderer type
 * passed to the constructor, holds a ZebraCache between activate and deactivate, and turns data
 * updates for the trend's own cache into calls to the abstract dataChanged. The update methods
 * expect activate to have been called and the trend object to still be registered.
 */
package com.miratra.chart.gui.components.renderers;

import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataTick;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.miratra.chart.data.ZebraCache;
import com.miratra.chart.data.core.StepCalculator;

public abstract class AbstractMultiTickTrendRendererWithStepCalculator extends AbstractMultiTickTrendRenderer implements StepCalculator {

	/**
	 * Zebra cache set while this step calculator is active.
	 */
	protected ZebraCache zebra;

	protected ChartTrendObject trendObject = null;

	/**
	 * The constructor is package-private, so only classes in this package can extend this class
	 * directly.
	 */
	AbstractMultiTickTrendRendererWithStepCalculator(ChartTrendObject object, int type) {
		trendObject = object;
		rendererType = type;
	}

	/**
	 * The argument is ignored, and later update calls would dereference the cleared trend object.
	 */
	public void unregister(ChartTrendObject object) {
		trendObject = null;
	}

	public void activate(ZebraCache core) {
		zebra = core;
	}

	public void deactivate() {
		zebra = null;
	}

	protected int rendererType;

	protected int getRendererType() {
		return rendererType;
	}

	public boolean isActive() {
		return zebra != null;
	}

	/**
	 * The zebra cache is cleared for any source. Only the trend's own cache triggers dataChanged,
	 * with Long.MIN_VALUE as the position.
	 */
	public boolean addDataCacheTicks(ChartTickCache source) {
		zebra.clearCache();
		if (trendObject.getDataCache() == source) {
			dataChanged(Long.MIN_VALUE);
			return true;
		}
		return false;
	}

	public boolean addTick(ChartDataTick tick, ChartDataCache source) {
		if (trendObject.getDataCache() == source) {
			// A null tick is reported as Long.MIN_VALUE; otherwise the tick's start time is used.
			dataChanged(tick == null ? Long.MIN_VALUE : tick.getStartDateTime());
			return true;
		}
		return false;
	}

	public void recalculateIndexes() {}

	public abstract void dataChanged(long position);

	public boolean isStandart() {
		return false;
	}

	protected static String getIntradayType(boolean intraday) {
		// For example, true gives "Renderer.Intraday.".
		return "Renderer." + (intraday ? "Intraday" : "Historic") + ".";
	}

	protected String getParameterName(String prefix, String parameterName) {
		// The key is the prefix, then the object id, then the plain parameter name.
		return prefix + getObjectId() + getParameterName(parameterName);
	}
}
