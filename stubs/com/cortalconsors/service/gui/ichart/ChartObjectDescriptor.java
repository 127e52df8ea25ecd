// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * Describes a registered chart object class (indicator, tool, renderer, filter, calculator...).
 */
public interface ChartObjectDescriptor {

	/** Creates an instance; the callers pass the chart component and the parent paint object. */
	public ChartObject createObject(Object[] args) throws Exception;

	public String getObjectId();

	public Class getChartObjectClass();

	public String getName(boolean shortName);

	public String getGroup();

	public int getType();

	/** Runs the described class's own registration, if it has one. */
	public void register();

	public boolean isConfigurable();
}
