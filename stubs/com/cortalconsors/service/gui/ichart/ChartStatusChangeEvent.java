// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * A status change of a chart tool: a change code, the tool and an optional reference object
 * (for example the instrument concerned).
 */
public interface ChartStatusChangeEvent {
	int getChangeType();

	ChartTool getChartTool();

	Object getReferenceObject();
}
