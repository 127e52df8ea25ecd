package com.miratra.chart.gui.components.signals;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.core.primitives.AbstractCLine;
import com.miratra.chart.gui.core.primitives.CTrendPoint;

public abstract class AbstractLineSignalsContainer extends AbstractSignalContainer {
	
	/**
	 * Constructor.
	 * 
	 * @throws UnsupportedPaintObjectException - may be thrown by the super constructor
	 */
	public AbstractLineSignalsContainer(ChartComponent chartComponent, ChartMultiPaintObject parentObject, String name) throws UnsupportedPaintObjectException {
		super(chartComponent, parentObject, name);
	}

	//	-------------------------------- Signals checking --------------------------------------------------------------	

	 /**
	 * Checks single line for matching to the event points. A horizontal line spanning
	 * the whole time axis is intersected by its value only.
	 * 
	 * @param line      - line to check
	 * @param events    - collection of events
	 * @param partialCheckSignals  - not used here
	 * @param selectedLineEquals - passed on when adapting the intersections
	 */
	protected void checkOneLine(AbstractCLine line, ChartPoint [][] events, boolean partialCheckSignals, String selectedLineEquals) {
		for (int i = 0; i < events.length; i++) {
			// A line with equal start and end values that spans Long.MIN_VALUE to Long.MAX_VALUE
			// is horizontal over the whole axis. It is intersected by its value alone. The values
			// are compared exactly.
			if(line.getEndValue() == line.getStartValue() && line.getStartDateTime() == Long.MIN_VALUE && line.getEndDateTime() == Long.MAX_VALUE) {
				// This assumes the chart panel is a ChartPanel; otherwise the cast throws.
				CTrendPoint [] intersections = ((ChartPanel)chartComponent.getChartPanel()).findIntersection(line.getEndValue(), events[i], chartComponent, this);
				adaptIntersection(line, intersections, selectedLineEquals);
			}
			else {
				CTrendPoint [] intersections = ((ChartPanel)chartComponent.getChartPanel()).findIntersection(line, events[i], chartComponent, this);
				adaptIntersection(line, intersections, selectedLineEquals);
			}
		}
	}

	@Override
	public int getActivityType() {
		// When a parent exists, the activity type follows the parent.
		return (getParent() != null)? getParent().getActivityType(): super.getActivityType();
	}

	
	@Override
	public void setVisible(boolean visible) {
		// Acts only on a real change, so repeated calls with the same value do not re-run the full
		// check.
		if(isVisibleSelf() != visible) {
			super.setVisible(visible);
			if(visible) {
				// The container is activated before the check, so the check runs in the active
				// state.
				setActive(true);
				
				checkSignals(Long.MIN_VALUE);
			}
			else {
				setActive(false);
			}
		}
	}

}
