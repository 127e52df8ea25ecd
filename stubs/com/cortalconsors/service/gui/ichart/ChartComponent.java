// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

import java.awt.Cursor;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * One chart area of a chart tool with its own vertical scale: trend objects, selection, mouse
 * hooks and the conversions between date-times, indices, values and screen coordinates.
 */
public interface ChartComponent extends ChartScaleConvertor {
	ChartTool getChartPanel();

	boolean isRoot();

	boolean isReady();

	boolean isIntraday();

	/** Schedules a repaint; false also recalculates the vertical range. */
	void update(boolean ready);

	void startCalculation();

	void stopCalculation(boolean ready);

	void read(Element data, int mode);

	// trend objects and selection
	ChartObjectsList getChartLines();

	void addTrendObject(ChartTrendObject trendObject);

	void removeTrendObject(ChartTrendObject trendObject);

	ChartTrendObject getPreferredTrendObject();

	void setPreferredLine(ChartTrendObject trendObject);

	ChartPaintObject getPaintObjectAt(int x, int y);

	List getSelection();

	void fireObjectChanged(ChartPaintObject object);

	/** Opens the configuration dialog of the object; true when it was changed. */
	boolean configurate(ChartPaintObject object);

	// mouse hooks
	void hookMouse(MouseHook hook);

	void unhookMouse(MouseHook hook);

	LinkedList getHookListeners();

	// horizontal axis
	long getStartDateTime();

	long getVisibleRangeStartPoint();

	long getVisibleRangeEndPoint();

	boolean scrollToDateTime(long dateTime);

	double convertDateTimeToScreen(long dateTime);

	long convertScreenToDateTime(double x);

	long convertDateTimeToIndex(long dateTime);

	long convertIndexToDateTime(long index);

	double convertIndexToScreen(long index);

	long convertScreenToIndex(double x);

	// vertical axis
	ChartScale getVerticalScale();

	ChartScaleConvertor getScaleConverter();

	int getScaleType();

	double getCenterPoint();

	void setCenterPoint(double centerValue);

	String getVerticalScaleName();

	void setVerticalScaleName(String name);

	double getVerticalResolution(boolean trendResolution);

	void setVerticalResolution(double minResolution, double maxResolution);

	double[] calculateScalePositions(double[] extrems, double[] cacheIn, double[] cacheOut, int height);

	String formatVertical(double value);

	String formatVertical(double value, boolean percentage);

	String formatVertical(ChartTrendObject trendObject, double value);

	String formatVertical(ChartTrendObject trendObject, double value, boolean percentage);

	// paint area
	int getWidth();

	int getPaintAreaWidth();

	void setCursor(Cursor cursor);

	int getXInfoPosition();

	int getXInfoEndPosition();

	int getYInfoPosition();

	/** Moves the position where the next info text is drawn. */
	void setInfoPosition(int x, int y);
}
