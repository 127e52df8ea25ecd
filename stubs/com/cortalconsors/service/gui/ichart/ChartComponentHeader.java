// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

import java.awt.Component;
import java.awt.FontMetrics;

import javax.swing.Icon;

/**
 * Header of a chart component. Paint objects lay out their header entries with it: the layout
 * cursor (x, y), line wrapping and the available space.
 */
public interface ChartComponentHeader {
	void calculateHeader(ChartPaintObject object);

	void addX(int x);

	void setX(int x);

	void setY(int y);

	/** Wraps to the next line and moves the header data there. */
	void nextLine(ChartHeaderData headerData);

	int getAvialibleHeight();

	int getAvialibleWidth();

	int getHeaderHeight();

	int getHGap();

	int getVGap();

	FontMetrics getFontMetrics();

	Icon getLoadIcon();

	Icon getWarningIcon();

	Component getParentComponent();
}
