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

/**
 * Draws <code>ChartDataCache</code> as mount chart.
 */
public class MountainsTrendRenderer extends SimpleTrendRenderer {
    /** Id of this object. */
    public static final String OBJECT_ID = "Renderer.Mountains";

    // singleton pattern realization
    /* Shared instance for all user and indicators. */
    private static MountainsTrendRenderer sharedInstance = new MountainsTrendRenderer();

    /**
     * This reference looks same for all trends of this type. It is not need.
     * 
     * @param object for which the renderer will be created.
     * @param uniqueId for this renderer. It is used to identify which renderer in use.
     * 
     * @return renderer for specified trend.
     */
    public static ChartTrendRenderer getInstance(ChartTrendObject object, int uniqueId) {
        // Every call returns the same shared instance. Object and uniqueId are ignored.
        return sharedInstance;
    }

    /**
     * Paints mountains chart. With two caches the area between both lines is filled, otherwise every cache is drawn
     * separately.
     * 
     * @param caches is array of data caches which should be visualized.
     * @param parent of this trend.
     * @param panel where this trend will be drawn.
     * @param fromDateTime is the first date time which should be during temporary boundaries where the trend should be
     * drawn. It can be positive and negative too.
     * @param toDateTime is the last date time which should be during temporary boundaries.
     * @param extended present wetever the trend should be drawn with kind of syashion brush or not.
     */
    @Override
    public void paint(ChartTrendObject trend, ChartDataCache[] caches, ChartComponent parent, Graphics2D g, ChartScheme scheme, boolean panel, long fromDateTime, long toDateTime, boolean extended) {
        // Null caches draw nothing. Any count other than two is drawn cache by cache in the
        // superclass.
        if (caches == null) {
            return;
        }

        if (caches.length != 2) {
            super.paint(trend, caches, parent, g, scheme, panel, fromDateTime, toDateTime, extended);
            return;
        }

        ChartDataCache trendCache = caches[0];
        ChartDataCache refCache = caches[1];

        // drawing
        double referenceValue = trend.getReferenceValue();
        GraphicsAdapter adapter = trend.getGraphicsAdapter();

        // Both lines start one element before their first one at fromDateTime, clamped at 0.
        int index = Math.max(0, trendCache.getFirstIndex(fromDateTime) - 1);
        int index2 = Math.max(0, refCache.getFirstIndex(fromDateTime) - 1);

        // coords1 must also hold the reversed second line after its own points, so it is sized
        // from both caches.
        int[][] coords1 = new int[2][((trendCache.size() + refCache.size() - index - index2) << 9)];
        int[][] coords2 = new int[2][(refCache.size() - index2) << 5];

        // Both lines use the trend's reference value, so they share one vertical scale.
        int remained1 = calculateLine(trend, trendCache, parent, coords1, index, referenceValue, fromDateTime, toDateTime, 1);
        int remained2 = calculateLine(trend, refCache, parent, coords2, index2, referenceValue, fromDateTime, toDateTime, 1);

        if (extended) {
            // the second line is appended in reverse order to close the polygon
            int i = remained2 - 1;
            // Writing starts right after the first line's last point.
            int j = remained1;
            while (i >= 0) {
                coords1[0][j] = coords2[0][i];
                coords1[1][j] = coords2[1][i];
                i--;
                j++;
            }
            // The fill colour is the trend colour mixed with the scheme's combine colour at 40.
            ChartDrawTools.fillHalfTransporentPolygon(g, ChartDrawTools.mixColors(trend.getColor(), scheme.getCombineColor(), 40), scheme.getCombineColor(), coords1, remained1 + remained2);
        }

        g.setColor(trend.getColor());
        // Only the first remained1 points are drawn, so the appended copy of the second line does
        // not show in this outline.
        adapter.drawPolyline(coords1[0], coords1[1], remained1);
        adapter.drawPolyline(coords2[0], coords2[1], remained2);

        // The shifted copies thicken both lines. The translations sum to zero.
        if (panel) {
            g.translate(-1, 0);
            ChartDrawTools.drawPolyline(g, coords1[0], coords1[1], remained1);
            ChartDrawTools.drawPolyline(g, coords2[0], coords2[1], remained2);
            g.translate(1, 1);
            ChartDrawTools.drawPolyline(g, coords1[0], coords1[1], remained1);
            ChartDrawTools.drawPolyline(g, coords2[0], coords2[1], remained2);
            g.translate(0, -1);
        }
    }

    /**
     * Unless a hook has painted it, fills the area between the line and the reference level. This
     * is skipped for band indicators on Mac, for a Trend that is not the preferred trend object,
     * and for an empty line. Two closing points are written at length and length + 1, so coords
     * needs at least length + 2 slots per axis.
     */
    @Override
    protected void extendedPainting(ChartTrendObject trend, ChartComponent parent, Graphics2D g, ChartScheme scheme, boolean panel, long fromDateTime, long toDateTime, int[][] coords, int length, boolean extended) {
        boolean painted = false;
        if (trend instanceof ChartLineRendererHook) {
            painted = ((ChartLineRendererHook) trend).paintExtended(trend, parent, g, scheme, panel, fromDateTime, toDateTime, coords, length, extended);
        }

        if (!painted && extended) {
            if (DrawTools.IS_MAC && trend instanceof AbstractBandTrendIndicator) {
                return;
            }
            if (parent.getPreferredTrendObject() != trend && (trend instanceof Trend)) {
                return;
            }

            if (length <= 0) {
                return;
            }

            ChartScaleConvertor convertor = trend.getScaleConverter();
            double referenceValue = trend.getReferenceValue();
            // On a percentage scale the trend's reference value is the baseline. Otherwise the
            // parent's center point is.
            double refValue = convertor.isPercentage() ? referenceValue : parent.getCenterPoint();

            int refLevel = calculateYValue(refValue, referenceValue, convertor);

            // Drops vertically from the last point to the baseline, then runs back to the first x,
            // closing the polygon.
            coords[0][length] = coords[0][length - 1];
            coords[1][length] = refLevel;
            coords[0][length + 1] = coords[0][0];
            coords[1][length + 1] = refLevel;

            ChartDrawTools.fillHalfTransporentPolygon(g, ChartDrawTools.mixColors(trend.getColor(), scheme.getCombineColor(), 40), scheme.getCombineColor(), coords, length + 2);
        }
    }

    /**
     * Specifies that rendered trend must be filled by default way.
     * 
     * @return true if trend filled and false other way.
     */
    @Override
    public boolean isFilled() {
        return true;
    }

    /**
     * Corrects range extremums using rendering object and data as which it draw. The same as from super but add
     * reference level.
     * 
     * @param trend which is drawn.
     * @param dataCache which is processed.
     * @param parent of this trend.
     * @param fromDateTime is the first date time which should be during temporary boundaries.
     * @param toDateTime is the last date time which should be during temporary boundaries.
     * @param extremums reference to real extremums.
     */
    @Override
    public double correctRangeExtrems(ChartTrendObject trend, ChartDataCache dataCache, ChartComponent parent, long fromDateTime, long toDateTime, double[] extremums) {
        // Trend objects and root charts get only the data range. Other trends also include the
        // baseline, so the filled area fits the scale.
        if ((trend instanceof Trend) || parent.isRoot()) {
            return super.correctRangeExtrems(trend, dataCache, parent, fromDateTime, toDateTime, extremums);
        }

        double referenceValue = trend.getReferenceValue();
        ChartScaleConvertor convertor = trend.getScaleConverter();
        double refValue = convertor.isPercentage() ? referenceValue : parent.getCenterPoint();
        extremums[0] = Math.min(extremums[0], refValue);
        extremums[1] = Math.max(extremums[1], refValue);

        return super.correctRangeExtrems(trend, dataCache, parent, fromDateTime, toDateTime, extremums);
    }
}
