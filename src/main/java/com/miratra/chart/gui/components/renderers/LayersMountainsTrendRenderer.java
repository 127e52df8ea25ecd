/*
 * Draws a filled mountain-style layer chart. With exactly two data caches it traces both lines
 * and, when highlighting, fills the band between them by joining the first line to the second one
 * reversed. Any other cache count goes to the layer renderer, and extendedPainting fills under a
 * line down to a baseline. correctRangeExtrems widens the value range so that baseline is
 * included. The class keeps no per-trend state, since a single shared instance serves all trend
 * objects.
 */
package com.miratra.chart.gui.components.renderers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartLineRendererHook;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.miratra.chart.gui.components.indicators.trend.flow.AbstractBandTrendIndicator;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.gui.utils.DrawTools;
import com.miratra.gui.utils.GraphicsAdapter;

import java.awt.Graphics2D;

public class LayersMountainsTrendRenderer extends LayersTrendRenderer {
	public final static String OBJECT_ID = "Renderer.LayersMountains";
	public static final int DRAW_TYPE = 4;
	private static LayersMountainsTrendRenderer INSTANCE = new LayersMountainsTrendRenderer();

	/**
	 * Ignores its arguments and returns the shared instance.
	 */
	public static ChartTrendRenderer getInstance(ChartTrendObject trendObject, int id) {
		return INSTANCE;
	}

	@Override
	public void paint(ChartTrendObject trendObject, ChartDataCache[] dataCache, ChartComponent chartComponent, Graphics2D g2d,
		ChartScheme chartScheme, boolean isSnapShot, long from, long to, boolean doHighlight) {
		if (dataCache != null) {
			if (dataCache.length == 2) {
				ChartDataCache cache1 = dataCache[0];
				ChartDataCache cache2 = dataCache[1];

				double referenceYValue = trendObject.getReferenceValue();

				GraphicsAdapter adapter = trendObject.getGraphicsAdapter();

				final int firstVisible = Math.max(0, cache1.getFirstIndex(from) - 1);
				final int firstVisible2 = Math.max(0, cache2.getFirstIndex(from) - 1);

				// Sized to hold both lines, because highlighting appends the second line to the
				// first.
				int[][] points = new int[2][(cache1.size() + cache2.size() - firstVisible - firstVisible2 + 8) << 1];
				int[][] points2 = new int[2][(cache2.size() - firstVisible2 + 4) << 1];

				// calculateLayerLine fills screen points and returns how many it used.
				int pointCount = calculateLayerLine(trendObject, cache1, chartComponent, points, firstVisible, referenceYValue, from, to,
					1);
				int point2Count = calculateLayerLine(trendObject, cache2, chartComponent, points2, firstVisible2, referenceYValue, from,
					to, 1);

				if (doHighlight) {
					// Appends the second line backwards after the first, so together they outline
					// a closed band.
					for (int i = point2Count - 1, j = pointCount; i >= 0; i--, j++) {
						points[0][j] = points2[0][i];
						points[1][j] = points2[1][i];
					}

					ChartDrawTools.fillHalfTransporentPolygon(g2d,
						ChartDrawTools.mixColors(trendObject.getColor(), chartScheme.getCombineColor(), 40),
						chartScheme.getCombineColor(), points, pointCount + point2Count);
				}

				g2d.setColor(trendObject.getColor());
				adapter.drawPolyline(points[0], points[1], pointCount);
				adapter.drawPolyline(points2[0], points2[1], point2Count);

				// Redraws both lines one pixel left, then one pixel down; the three translations
				// add up to zero, so later drawing is not shifted.
				if (isSnapShot) {
					g2d.translate(-1, 0);
					ChartDrawTools.drawPolyline(g2d, points[0], points[1], pointCount);
					ChartDrawTools.drawPolyline(g2d, points2[0], points2[1], point2Count);
					g2d.translate(1, 1);
					ChartDrawTools.drawPolyline(g2d, points[0], points[1], pointCount);
					ChartDrawTools.drawPolyline(g2d, points2[0], points2[1], point2Count);
					g2d.translate(0, -1);
				}
			} else {
				super.paint(trendObject, dataCache, chartComponent, g2d, chartScheme, isSnapShot, from, to, doHighlight);
			}
		}
	}

	@Override
	protected void extendedPainting(ChartTrendObject trendObject, ChartComponent chartComponent, Graphics2D g2d,
		ChartScheme chartScheme, boolean isSnapShot, long from, long to, int[][] points, int pointCount, boolean doHighlight) {
		boolean isPaintFlag = false;

		// A trend object implementing the hook may paint this part itself; a true return skips the
		// default fill.
		if (trendObject instanceof ChartLineRendererHook) {
			ChartLineRendererHook trendstyle = (ChartLineRendererHook) trendObject;
			isPaintFlag = trendstyle.paintExtended(trendObject, chartComponent, g2d, chartScheme, isSnapShot, from, to, points,
				pointCount, doHighlight);
		}

		if (!isPaintFlag && doHighlight) {
			// No default fill for band indicators on Mac, nor for a Trend that is not the
			// component's preferred trend object.
			if (DrawTools.IS_MAC && (trendObject instanceof AbstractBandTrendIndicator)) {
				return;
			}

			if ((chartComponent.getPreferredTrendObject() != trendObject) && (trendObject instanceof Trend)) {
				return;
			}

			if (pointCount > 0) {
				ChartScaleConvertor scaleConverter = trendObject.getScaleConverter();
				double referenceYValue = trendObject.getReferenceValue();

				// Baseline is the reference value on a percentage scale, otherwise the component's
				// centre point.
				final double centerValue = (scaleConverter.isPercentage()) ? referenceYValue : chartComponent.getCenterPoint();
				int y0 = calculateYValue(centerValue, referenceYValue, scaleConverter);

				// Closes the area with two baseline points under the last and first x, so the
				// arrays need two free slots past pointCount.
				int i = points[0][pointCount - 1];
				points[0][pointCount] = i;
				points[1][pointCount] = y0;

				points[0][pointCount + 1] = points[0][0];
				points[1][pointCount + 1] = y0;

				ChartDrawTools.fillHalfTransporentPolygon(g2d,
					ChartDrawTools.mixColors(trendObject.getColor(), chartScheme.getCombineColor(), 40), chartScheme.getCombineColor(),
					points, pointCount + 2);
			}
		}
	}

	@Override
	public double correctRangeExtrems(ChartTrendObject trendObject, ChartDataCache dataCache, ChartComponent chartComponent, long from,
		long to, double[] extrems) {
		// Only for non-Trend objects on a non-root component, the range is widened to include the
		// baseline; extremes 5 to 8 with a baseline of 0 become 0 to 8.
		if (!(trendObject instanceof Trend) && !chartComponent.isRoot()) {
			double referenceYValue = trendObject.getReferenceValue();

			final double centerValue = (trendObject.getScaleConverter()
					.isPercentage()) ? referenceYValue : chartComponent.getCenterPoint();

			extrems[0] = Math.min(extrems[0], centerValue);
			extrems[1] = Math.max(extrems[1], centerValue);
		}

		return super.correctRangeExtrems(trendObject, dataCache, chartComponent, from, to, extrems);
	}

	@Override
	public boolean isFilled() {
		return true;
	}
}
