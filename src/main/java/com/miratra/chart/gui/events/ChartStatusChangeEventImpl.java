/*
 * Holds one chart status change: an integer change code, the chart tool that raised it and an
 * optional reference object. All three are set only in the constructor and read back through
 * getters; callers here pass codes 4, 7 and 8 with the panel as tool.
 */
package com.miratra.chart.gui.events;

import com.cortalconsors.service.gui.ichart.ChartStatusChangeEvent;
import com.cortalconsors.service.gui.ichart.ChartTool;

public class ChartStatusChangeEventImpl implements ChartStatusChangeEvent
{
	private int changeType;
	private ChartTool chartTool;
	private Object referenceObject;
	
	public ChartStatusChangeEventImpl(int changeType, ChartTool chartTool, Object referenceObject)
	{
		this.changeType = changeType;
		this.chartTool = chartTool;
		this.referenceObject = referenceObject;
	}

	public int getChangeType()
	{
		return changeType;
	}

	public ChartTool getChartTool()
	{
		return chartTool;
	}

	public Object getReferenceObject()
	{
		return referenceObject;
	}
}
