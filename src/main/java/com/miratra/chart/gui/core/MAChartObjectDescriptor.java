package com.miratra.chart.gui.core;

import com.cortalconsors.service.gui.ichart.ChartObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.miratra.chart.data.indicators.MADependenceCache;

/**
 * Describes a moving-average indicator (MATrendIndicator) preset to one MA calculator. Its id is
 * the indicator's id followed by the calculator's id, e.g. "TrendIndicator.MA.Calculator.SMA",
 * and it is named like the calculator.
 */
public class MAChartObjectDescriptor extends ClassBasedChartObjectDescriptor {
	private ChartObjectDescriptor calculatorDescriptor;

	public MAChartObjectDescriptor(Class indicatorClass, ChartObjectDescriptor calculatorDescriptor) {
		super(indicatorClass);
		this.calculatorDescriptor = calculatorDescriptor;
		id = id + "." + calculatorDescriptor.getObjectId();
	}

	public ChartObject createObject(Object args[]) throws Exception {
		ChartObject obj = super.createObject(args);
		if (obj instanceof ChartTrendObject && ((ChartTrendObject) obj).getDataCache() instanceof MADependenceCache) {
			((MADependenceCache) ((ChartTrendObject) obj).getDataCache()).setCalculator(calculatorDescriptor);
		}
		return obj;
	}

	public String getName(boolean longname) {
		return calculatorDescriptor.getName(longname);
	}

	/**
	 * The indicator class registers itself through its own descriptor.
	 */
	public void register() {
	}
}
