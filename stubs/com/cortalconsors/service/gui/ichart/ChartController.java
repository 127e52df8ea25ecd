// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * Entry point of the chart component. The implementation sets the instance when it loads.
 */
public abstract class ChartController {

	protected static ChartController instance;

	public static ChartController getInstance() {
		return instance;
	}

	public abstract ChartManager getChartManager();

	public abstract void setChartManager(ChartManager chartManager);

	/**
	 * Registers a chart object (tool, indicator, renderer, calculator, filter) by its class.
	 */
	public abstract void addChartObject(Class clazz);

	public abstract void addChartObject(ChartObjectDescriptor descriptor);

	public abstract void setIntradayTimePeriodMaximimSize(int timePeriodMaximimSize);

	/**
	 * Calls the public static attach() of the plugin class.
	 */
	public abstract void attachPlugin(Class pluginClass);

	/**
	 * Creates a new chart.
	 */
	public abstract ChartTool createChartTool();

	public abstract void addChartAlarmListener(ChartAlarmListener listener);

	public abstract void removeChartAlarmListener(ChartAlarmListener listener);

	public abstract void setDefaultSchemeByName(String name);
}
