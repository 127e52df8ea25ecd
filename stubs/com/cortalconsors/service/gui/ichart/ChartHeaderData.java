// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * Position and size of a paint object's label in a chart component header.
 */
public interface ChartHeaderData {

	ChartPaintObject getPaintObject();

	int getX();

	int getY();

	void setX(int x);

	void setY(int y);

	int getWidth();

	int getHeight();
}
