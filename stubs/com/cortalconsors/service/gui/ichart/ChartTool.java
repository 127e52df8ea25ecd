// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

import java.awt.Container;

import org.w3c.dom.Element;

/**
 * A chart as the host sees it: its instruments, scheme, period state, status listeners and XML
 * persistence.
 */
public interface ChartTool {
	/** Adds the instrument's trend to the chart. */
	void addChartInstrument(ChartInstrument instrument);

	/** Shows the intraday (true) or historic period of size units of the compression type (5 day, ... 9 year). */
	void setPeriod(boolean isIntraday, int timePeriodType, int timePeriodSize);

	/** Adds the instrument if it is not shown yet and makes it the preferred one. */
	void setActiveChartInstrument(ChartInstrument instrument);

	ChartScheme getScheme();

	Container getToolbar();

	ChartAutoScroller getAutoScroller();

	void setCompactMode(boolean compact);

	boolean isIntraday();

	int getCompressionType();

	int getCompressionSize();

	long getVisibleRangeStartDateTime();

	/** Scrolls or zooms so the range is visible. */
	boolean scrollToRange(long startDateTime, long endDateTime);

	long getReferenceDateTime();

	long getInfoDateTime();

	int getInfoMode();

	void addStatusChangeListener(ChartStatusChangeListener listener);

	void removeStatusChangeListener(ChartStatusChangeListener listener);

	/** Recomputes the steps and scroll ranges after a data change and updates all components. */
	void correct();

	void repaint();

	Element write(Element root, int mode);

	void read(Element root, int mode);
}
