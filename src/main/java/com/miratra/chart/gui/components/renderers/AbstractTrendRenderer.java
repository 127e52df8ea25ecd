/*
 * Base for chart trend renderers. It supplies fixed defaults for registration, configuration and
 * XML persistence, builds renderer-scoped key names, and offers shared helpers for line painting,
 * line data and snap points. getObjectId asks ChartControllerManager for this instance's id, and
 * getName and toString localize that id through NLS. The eight-argument paint only takes the data
 * cache from the trend and forwards to the overload that receives the cache explicitly.
 */
package com.miratra.chart.gui.components.renderers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.miratra.chart.gui.components.AbstractPaintObjectRenderer;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.primitives.CPoint;
import com.miratra.chart.gui.core.primitives.PointsCollection;
import com.miratra.gui.utils.GraphicsAdapter;
import com.miratra.gui.utils.NLS;

import java.awt.Color;
import java.awt.Graphics2D;

import org.w3c.dom.Element;

public abstract class AbstractTrendRenderer extends AbstractPaintObjectRenderer implements Configurator, ChartTrendRenderer {
	@Override
	public void paintVertcalScale(ChartTrendObject trendObject, ChartComponent iChart, ChartScaleConvertor scale, Graphics2D g, ChartScheme chartScheme, int chartHeight, int minStep) {
	}

	/**
	 * true, if for passed dataObject this TrendRenderer is supported
	 */
	public static boolean isObjectSupported(ChartTrendObject dataObject) {
		return true;
	}

	protected void setDefaultParameters() {
	}

	/**
	 * With the flag, the prefix is the object id plus ".Intraday" or ".Historic" for renderer
	 * types 1 or 2, and nothing extra for other types. Without it, the prefix is "Renderer",
	 * "Renderer.Intraday" or "Renderer.Historic". For example, type 2, flag false and name "Color"
	 * give "Renderer.Historic.Color".
	 */
	protected String getInternalName(String name, boolean includeRendererAbbreviation) {
		String maidId = null;
		if (includeRendererAbbreviation) {
			maidId = getObjectId();
			switch (getRendererType()) {
			case 1:
				maidId += ".Intraday";
				break;
			case 2:
				maidId += ".Historic";
				break;
			}
		} else {
			switch (getRendererType()) {
			case 1:
				maidId = "Renderer.Intraday";
				break;
			case 2:
				maidId = "Renderer.Historic";
				break;
			default:
				maidId = "Renderer";
			}
		}
		return maidId + "." + name;
	}

	/**
	 * Returns 0 here, so getInternalName adds no Intraday or Historic part unless an override
	 * returns 1 or 2.
	 */
	protected int getRendererType() {
		return 0;
	}

	@Override
	public String getObjectId() {
		return ChartControllerManager.getObjectId(this);
	}

	public String getName() {
		return NLS.getNLS(getObjectId());
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public void unregister(ChartTrendObject object) {
	}

	@Override
	public void register(ChartTrendObject object) {
	}

	@Override
	public void read(Element data, int version) {
	}

	@Override
	public Element write(Element data, int version) {
		return data;
	}

	@Override
	public boolean updateConfigurationParameters(ConfigurationParameters params) {
		return true;
	}

	public boolean isTemplateSupported(boolean clearData) {
		return true;
	}

	@Override
	public boolean acceptConfigurationParameters(ConfigurationParameters params) {
		return false;
	}

	/**
	 * The collection's first data row is used as x coordinates and the second as y. With shadow,
	 * two more copies are drawn, one pixel left and one pixel down.
	 */
	public static void paintLine(Color color, GraphicsAdapter g, PointsCollection points, boolean shadow) {
		g.setColor(color);
		int count = points.size();
		int[][] line = points.getData();
		g.drawPolyline(line[0], line[1], count);
		Graphics2D g2 = g.getGraphics();
		if (shadow) {
			g2.translate(-1, 0);
			ChartDrawTools.drawPolyline(g2, line[0], line[1], count);
			g2.translate(1, 1);
			ChartDrawTools.drawPolyline(g2, line[0], line[1], count);
			// The three translations sum to (0, 0), so the origin is restored for later painting.
			g2.translate(0, -1);
		}
	}

	@Override
	public ChartPoint[][] getLineData(ChartDataCache dataCache, int min, int max) {
		// Clamps the range to the cache. For example, min -5 and max 10 on 8 entries give indices
		// 0 to 7; an empty or inverted range yields an empty array.
		int from = Math.max(0, min);
		int to = Math.min(max, dataCache.size());
		if (to - from < 1)
			return new CPoint[0][0];
		try {
			CPoint[][] points = new CPoint[1][to - from];
			for (int i = from; i < to; i++) {
				long x1 = dataCache.getAdaptedStartDateTime(i);
				long x2 = dataCache.getLastTickDateTime(i);
				// Addition binds before the shift, so x is the midpoint of the adapted start and
				// last tick times.
				points[0][i - from] = new CPoint(x1 + x2 >> 1, dataCache.getValue(i));
			}
			return points;
		} catch (Exception e) {
			return new CPoint[0][0];
		}
	}

	public ChartPoint[] getSnapValues(ChartDataCache dataCache, long dateTime) {
		// Resolves the time to an existing entry's index, then reuses the index-based lookup.
		return getSnapValues(dataCache, dataCache.getExistingIndex(dateTime));
	}

	@Override
	public ChartPoint[] getSnapValues(ChartDataCache dataCache, int index) {
		// On any exception this returns null, while getLineData returns an empty array.
		try {
			return new CPoint[] { new CPoint(dataCache.getMiddleDateTime(index), dataCache.getValue(index)) };
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isFilled() {
		return false;
	}

	@Override
	public void paint(ChartTrendObject trend, ChartComponent iChart, Graphics2D g, ChartScheme chartScheme, boolean selected, long fromDateTime, long toDateTime, boolean gridYVisible) {
		paint(trend, trend.getDataCache(), iChart, g, chartScheme, selected, fromDateTime, toDateTime, gridYVisible);
	}

}
