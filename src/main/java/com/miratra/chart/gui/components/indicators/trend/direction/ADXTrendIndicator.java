/*
 * Extends DMITrendIndicator with an ADXR line and a pair of range lines at 15 and 30, and draws
 * its lines through a colouring renderer hook. The constructor lets the inherited adxCache change
 * period and sets it to 14, chains a new adxrCache onto adxCache with period 14, and hides the
 * ADXR, plusDi and minusDi lines. It also aims the range lines' signals at adxLine. Parameter
 * handling fans out to the base, the ADXR line and the range lines. ColoredTrendIndicator.paint
 * walks the plotted points once, cutting the line where it crosses either range level and painting
 * each piece in one of three colours.
 */
package com.miratra.chart.gui.components.indicators.trend.direction;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartLineRendererHook;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.gui.components.AbstractPaintObjectRenderer;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.indicators.line.DoubleHorizontalLineIndicator;
import com.miratra.chart.gui.components.renderers.AbstractTrendRenderer;
import com.miratra.chart.gui.components.signals.LinesAndTrendSignalContainer;
import com.miratra.chart.gui.config.fields.ColorField;
import com.miratra.chart.gui.core.primitives.PointsCollection;
import com.miratra.xml.DomHelper;

import java.awt.Color;
import java.awt.Graphics2D;

import org.w3c.dom.Element;

public class ADXTrendIndicator extends DMITrendIndicator {
    /**
     * Suffix passed to getObjectId to build the ADXR line's object id.
     */
    private static final String ADXR_ID = "ADXR";

    public static final String OBJECT_ID = "TrendIndicator.ADX";

    public static final int    ASSIGN_TYPE = 1;

    public static final String GROUP = "TrendDirection";

    // interface components
    DoubleHorizontalLineIndicator doubleLine;
    protected SimpleTrendIndicator adxrLine;
    /**
     * Derived cache whose parent is adxCache, so its values follow adxCache; it is the data source
     * of adxrLine.
     */
    ADXRDependenceCache adxrCache;
    
    public ADXTrendIndicator(final ChartComponent chartComponent, final ChartMultiPaintObject parent)
            throws UnsupportedPaintObjectException {
        super(chartComponent, parent);
        // Range lines at 15 and 30; their getValue(0) and getValue(1) are the band limits that
        // ColoredTrendIndicator.paint reads on every paint.
        doubleLine = new DoubleHorizontalLineIndicator(
                chartComponent,
                this,
                getObjectId("Range"),
                Color.blue,
                15.0d,
                30.0d);
        adxrLine = new SimpleTrendIndicator(
                chartComponent,
                this,
                getObjectId(ADXR_ID),
                Color.gray);
        
        // The inherited adxCache is allowed to change period and is then given period 14.
        adxCache.canChangePeriod = true;
        adxCache.setPeriod(14);
        // adxrCache feeds adxrLine and reads from adxCache; both caches use period 14.
        adxrCache = new ADXRDependenceCache();
        adxrLine.setParentCache(adxrCache);
        adxrCache.setParentCache(adxCache);
        adxrCache.setPeriod(14);
        adxrLine.setParentProtected(true);
        adxrLine.setVisible(false);

        plusDiLine.setVisible(false);
        minusDiLine.setVisible(false);
        
        LinesAndTrendSignalContainer signals = doubleLine.getSignals();
        signals.setTrendObject(adxLine);
        signals.setInverse(true);
        signals.setVisible(true);
        signals.setOneSignalVisible(false);
        signals.setHeaderPainted(true);
        doubleLine.getLine(0).setSellActive(false);
        doubleLine.getLine(1).setBuyActive(false);
        doubleLine.setParentProtected(true);
    }

    /**
     * Factory override: any line built through it is a ColoredTrendIndicator, which as an inner
     * class reads this indicator's doubleLine when painting.
     */
    protected SimpleTrendIndicator createTrendIndicator(String objectID, Color defaultColor) throws UnsupportedPaintObjectException {
        return new ColoredTrendIndicator(chartComponent, this, objectID, defaultColor);
    }

    /**
     * Three parameter strings in fixed order: those of minusDiMA, adxCache and adxrCache.
     */
    public Object[] getParameters(boolean full) {
        return new Object[] {
            adxCache.minusDiMA.getParametersString(full, true),
            adxCache.getParametersString(full, true),
            adxrCache.getParametersString(full, true)
        };
    }

    /**
     * Returns only the base result; the ADXR line and the range lines still add their parameters.
     */
    public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
        boolean updated = super.updateConfigurationParameters(parameters);
        adxrLine.updateConfigurationParameters(parameters);
        doubleLine.updateConfigurationParameters(parameters);
        return updated;
    }

    /**
     * |= does not short-circuit, so every component sees the parameters even after an earlier one
     * accepted; the result is true if any of them did.
     */
    public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
        boolean accepted = super.acceptConfigurationParameters(parameters);
        accepted |= adxrLine.acceptConfigurationParameters(parameters);
        accepted |= doubleLine.acceptConfigurationParameters(parameters);
        return accepted;
    }
    
    /**
     * Adds nothing to MADependenceCache; it only gives the ADXR cache a type of its own.
     */
    protected static class ADXRDependenceCache extends MADependenceCache {
    }

    /**
     * Trend line that draws itself through the renderer hook, painting runs beyond the range lines
     * in topColor or bottomColor and the rest in its own colour.
     */
    protected class ColoredTrendIndicator extends SimpleTrendIndicator implements ChartLineRendererHook {
        /**
         * Defaults used until acceptConfigurationParameters or read replaces them; write stores
         * both.
         */
        Color topColor = Color.green;
        Color bottomColor = Color.red;

        public ColoredTrendIndicator(final ChartComponent chartComponent, final ChartMultiPaintObject parent, String objectID, Color defaultColor)
            throws UnsupportedPaintObjectException {
            super(chartComponent, parent, objectID, defaultColor);
        }
        // hook
        public boolean paintExtended(
                ChartPaintObject object,
                ChartComponent cc,
                Graphics2D g2,
                ChartScheme chartStyle,
                boolean antialiasing,
                long firstDateX,
                long lastDateX,
                int[][] plotPoints,
                int realCount,
                boolean dropRest)
        {
            // Draws nothing; all drawing happens in paint.
            return false;
        }

        /**
         * Walks the realCount plotted points once in pixel space, keeping the run of unpainted
         * points in line and the band of the last point in signalTarget. When a point leaves its
         * band, the run is closed at the interpolated crossing with the band edge and painted. A
         * new run then starts at that crossing, so adjacent pieces share an end point. Runs with y
         * greater than upperY are painted in bottomColor, runs with y less than lowerY in
         * topColor, and runs in between in getColor().
         */
        public boolean paint(
                ChartPaintObject object,
                ChartComponent cc,
                Graphics2D g2,
                ChartScheme chartStyle,
                boolean antialiasing,
                long firstDateX,
                long lastDateX,
                int[][] plotPoints,
                int realCount,
                boolean dropRest)
        {
            // The band limits are recomputed on every paint, so a changed range value or scale
            // takes effect on the next paint.
            double zero = getReferenceValue();
            ChartScaleConvertor scaleConvertor = getScaleConverter();
            int lowerY = AbstractPaintObjectRenderer.calculateYValue(ADXTrendIndicator.this.doubleLine.getValue(0), zero, scaleConvertor);
            int upperY = AbstractPaintObjectRenderer.calculateYValue(ADXTrendIndicator.this.doubleLine.getValue(1), zero, scaleConvertor);

            // prevX and prevY start at 0 and are meaningful only from i = 1 on; every crossing
            // calculation checks i > 0 for that reason.
            int prevX = 0;
            int prevY = 0;

            int signalTarget = 0; // 0 - between the lines, 1 - above the upper line, -1 - below the lower line
            PointsCollection line = new PointsCollection();
            for (int i = 0; i < realCount; i++)
            {
                int x = plotPoints[0][i];
                int y = plotPoints[1][i];

                // The band tests run in this order, so a point with y > upperY is taken as state 1
                // even if it also has y < lowerY.
                if (y > upperY) {

                    if (signalTarget == 1) {

                        line.addPoint(x, y);

                    } else {
                        // A jump from state -1 straight to state 1 cuts the segment twice: first
                        // at lowerY, closing the topColor run, then at upperY, closing a short
                        // piece in the line's own colour.
                        if (signalTarget == -1) {
                            if (y != prevY && i > 0) {
                                // crossing point with the line
                                int crossY = lowerY;
                                // Linear interpolation of x at row crossY between the previous and
                                // current point, using integer division. Example: previous (10,
                                // 100), current (20, 50) and crossY 80 give (10*(50-80) +
                                // 20*(80-100)) / (50-100) = (-300 - 400) / -50 = 14.
                                int crossX = (prevX * (y - crossY) + x * (crossY - prevY)) / (y - prevY);
                                line.addPoint(crossX, crossY);
                                AbstractTrendRenderer.paintLine(topColor, graphicsAdapter, line, antialiasing);
                                line.clear();
                                line.addPoint(crossX, crossY);
                            } else {
                                AbstractTrendRenderer.paintLine(topColor, graphicsAdapter, line, antialiasing);
                            }
                        }
                        // y != prevY keeps the divisor non-zero, and i > 0 skips the first point,
                        // whose prev values are the initial zeros; without a crossing, the current
                        // point ends the run instead.
                        if (y != prevY && i > 0) {
                            int crossY = upperY;
                            int crossX = (prevX * (y - crossY) + x * (crossY - prevY)) / (y - prevY);
                            line.addPoint(crossX, crossY);
                            AbstractTrendRenderer.paintLine(getColor(), graphicsAdapter, line, antialiasing);
                            line.clear();
                            line.addPoint(crossX, crossY);
                        } else {
                            line.addPoint(x, y);
                            AbstractTrendRenderer.paintLine(getColor(), graphicsAdapter, line, antialiasing);
                            line.clear();
                        }
                        // The current point opens the new run, which is painted when the line
                        // leaves this band or after the loop.
                        line.addPoint(x, y);
                        signalTarget = 1;
                    }

                } else if (y < lowerY) {

                    // Mirror of the branch above with lowerY and upperY swapped, using bottomColor
                    // to close a state-1 run.
                    if (signalTarget == -1) {

                        line.addPoint(x, y);

                    } else {
                        if (signalTarget == 1) {
                            if (y != prevY && i > 0) {
                                int crossY = upperY;
                                int crossX = (prevX * (y - crossY) + x * (crossY - prevY)) / (y - prevY);
                                line.addPoint(crossX, crossY);
                                AbstractTrendRenderer.paintLine(bottomColor, graphicsAdapter, line, antialiasing);
                                line.clear();
                                line.addPoint(crossX, crossY);
                            } else {
                                AbstractTrendRenderer.paintLine(bottomColor, graphicsAdapter, line, antialiasing);
                            }
                        }
                        if (y != prevY && i > 0) {
                            int crossY = lowerY;
                            int crossX = (prevX * (y - crossY) + x * (crossY - prevY)) / (y - prevY);
                            line.addPoint(crossX, crossY);
                            AbstractTrendRenderer.paintLine(getColor(), graphicsAdapter, line, antialiasing);
                            line.clear();
                            line.addPoint(crossX, crossY);
                        } else {
                            line.addPoint(x, y);
                            AbstractTrendRenderer.paintLine(getColor(), graphicsAdapter, line, antialiasing);
                            line.clear();
                        }
                        line.addPoint(x, y);
                        signalTarget = -1;
                    }

                } else if (signalTarget == 0) {

                    // A point between the lines while already in state 0 only extends the run.
                    line.addPoint(x, y);

                } else if (signalTarget == -1) {
                    // Back between the lines from state -1: the run is cut where it crosses lowerY
                    // and painted in topColor, and the new state-0 run starts at the crossing.
                    if (y != prevY && i > 0) {
                        int crossY = lowerY;
                        int crossX = (prevX * (y - crossY) + x * (crossY - prevY)) / (y - prevY);
                        line.addPoint(crossX, crossY);
                        AbstractTrendRenderer.paintLine(topColor, graphicsAdapter, line, antialiasing);
                        line.clear();
                        line.addPoint(crossX, crossY);
                    } else {
                        line.addPoint(x, y);
                        AbstractTrendRenderer.paintLine(topColor, graphicsAdapter, line, antialiasing);
                        line.clear();
                    }
                    line.addPoint(x, y);
                    signalTarget = 0;
                } else {
                    // Remaining case, back between the lines from state 1: the run is cut at
                    // upperY and painted in bottomColor.
                    if (y != prevY && i > 0) {
                        int crossY = upperY;
                        int crossX = (prevX * (y - crossY) + x * (crossY - prevY)) / (y - prevY);
                        line.addPoint(crossX, crossY);
                        AbstractTrendRenderer.paintLine(bottomColor, graphicsAdapter, line, antialiasing);
                        line.clear();
                        line.addPoint(crossX, crossY);
                    } else {
                        line.addPoint(x, y);
                        AbstractTrendRenderer.paintLine(bottomColor, graphicsAdapter, line, antialiasing);
                        line.clear();
                    }
                    line.addPoint(x, y);
                    signalTarget = 0;
                }

                // Stored after every branch so the next point can interpolate a crossing against
                // this one.
                prevX = x;
                prevY = y;
            }
            // still points which haven't been plotted
            if (line.size() > 0) {
                // The leftover run is coloured by the final state, with the same colours used when
                // such a run is closed inside the loop: getColor() for 0, bottomColor for 1 and
                // topColor for -1.
                if (signalTarget == 0) {
                    AbstractTrendRenderer.paintLine(getColor(), graphicsAdapter, line, antialiasing);
                } else if (signalTarget == 1) {
                    AbstractTrendRenderer.paintLine(bottomColor, graphicsAdapter, line, antialiasing);
                } else {
                    AbstractTrendRenderer.paintLine(topColor, graphicsAdapter, line, antialiasing);
                }
            }

            // Returns true even when realCount is 0 and nothing was drawn.
            return true;
            
        }

        /**
         * The colour fields are added only when the base reports an update, under the keys that
         * acceptConfigurationParameters reads back.
         */
        public boolean updateConfigurationParameters(ConfigurationParameters parameters)
        {
            boolean updated = super.updateConfigurationParameters(parameters);
            if (updated) {
                parameters.addParameter("Color.Top", "Color.Top", new ColorField(topColor), "Color", this);
                parameters.addParameter("Color.Bottom", "Color.Bottom", new ColorField(bottomColor), "Color", this);
            }
            return updated;
        }

        /**
         * Casts the Color.Top and Color.Bottom entries to ColorField, so both must be present as
         * added by updateConfigurationParameters; a colour change alone is enough to return true.
         */
        public boolean acceptConfigurationParameters(ConfigurationParameters parameters)
        {
            boolean accepted = super.acceptConfigurationParameters(parameters);
            ColorField colorField = (ColorField)parameters.getParameter("Color.Top");
            if (!topColor.equals(colorField.getFieldColor())) {
                topColor = colorField.getFieldColor();
                accepted = true;
            }
            colorField = (ColorField)parameters.getParameter("Color.Bottom");
            if (!bottomColor.equals(colorField.getFieldColor())) {
                bottomColor = colorField.getFieldColor();
                accepted = true;
            }
            return accepted;
        }

        /**
         * Stores both colours as attributes under the names that read looks up, so renaming one
         * requires renaming the other.
         */
        public Element write(Element element, int config)
        {
            Element dom = super.write(element, config);
            DomHelper.setAttribute(dom, "Color.Top", topColor);
            DomHelper.setAttribute(dom, "Color.Bottom", bottomColor);

            return dom;
        }

        /**
         * Reads the base state first, then the two colours under the attribute names that write
         * uses.
         */
        public void read(Element element, int config)
        {
            super.read(element, config);
            topColor = DomHelper.getAttribute(element, "Color.Top", topColor);
            bottomColor = DomHelper.getAttribute(element, "Color.Bottom", bottomColor);
        }
    }
    
    
}
