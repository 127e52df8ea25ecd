// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

import java.awt.Color;
import java.text.NumberFormat;

import com.miratra.gui.utils.GraphicsAdapter;

/**
 * A paint object that shows a data series through a ChartTrendRenderer: the instrument's trend and
 * the indicator lines.
 */
public interface ChartTrendObject extends ChartMultiPaintObject {

	public GraphicsAdapter getGraphicsAdapter();

	public ChartDataCache getDataCache();

	public ChartInstrument getInstrument();

	public ChartTool getChartTool();

	public ChartTrendRenderer getRenderer();

	public void setRenderer(ChartObjectDescriptor renderer);

	public boolean isRendererSupported(Class rendererClass);

	/** A named value kept by the object for its renderers; null if not set. */
	public Object getParameter(Object key);

	public void setParameter(Object key, Object value);

	/** The value that percentage and relative scales refer to. */
	public double getReferenceValue();

	public boolean isLine();

	public boolean isAlwaysShowLastValue();

	/** The colour of the element at index in the given painting mode, or null for the renderer's own colour. */
	public Color getPaintColor(ChartScheme scheme, int index, boolean highlighted, int painting);

	/** The drawn points of the elements from fromIndex to the end of the data, per line. */
	public ChartPoint[][] getLineData(int fromIndex);

	/** The drawn points of the elements from fromIndex (inclusive) to toIndex (exclusive), per line. */
	public ChartPoint[][] getLineData(int fromIndex, int toIndex);

	/** The points at the element index that the mouse may snap to. */
	public ChartPoint[] getSnapValues(int index);

	public double convertDateTimeToScreenDouble(long dateTime);

	public double convertScreenToValue(double y);

	/** From a value to the vertical scale (logarithmic or percentage as set) and back. */
	public double convertValueToVerticalScale(double value);

	public double convertVerticalScaleToValue(double value);

	/** A round value near value (within a screen pixel), on steps of the vertical resolution times factor. */
	public double adaptForVerticalResolution(double value, double factor);

	public double getVerticalResolution();

	public int getFractionDigits();

	public NumberFormat getVerticalFormat();
}
