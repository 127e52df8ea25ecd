package com.miratra.chart.gui.components.indicators.line;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartStatusChangeEvent;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractMappedDependenceCache;
import com.miratra.chart.gui.components.tools.AbstractLineIndicatorTool;
import com.miratra.chart.gui.config.fields.DoubleField;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.ChartMath;
import com.miratra.chart.gui.core.DynamicIcon;
import com.miratra.chart.gui.core.primitives.AbstractCLine;
import com.miratra.chart.gui.core.primitives.CLine;
import com.miratra.gui.utils.GraphicsAdapter;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

import org.w3c.dom.Element;

public class LinealRegressionParallelsLineIndicator extends AbstractMappedRegressionLineIndicator {

    public static final String OBJECT_ID = "Indicator.LinealRegressionParallelsLineIndicator";
    private static final Icon warningIcon = ChartIconFactory.getIcon("Warning.png");
    /**
     * Distance between the regression line and each parallel, in the units of
     * convertValueToScaleValue, not raw prices.
     */
    private double deviation;
    /**
     * Scales only the automatically computed deviation; 100 keeps the maximum distance unchanged.
     */
    private double percentage = 100D;
    boolean isDeviationAutoCalulate = true;

    public static void register() {
        ChartController.getInstance().addChartObject(LinealRegressionParallelsLineIndicatorTool.class);
    }

    public LinealRegressionParallelsLineIndicator(ChartComponent chart, ChartMultiPaintObject render) throws UnsupportedPaintObjectException {
        this(chart, render, (String)null);
        dynamicIcon = ChartIconFactory.getDynamicIcon(DynamicIcon.ReferenceIcon.class, "LinealRegressionParallelsLineIndicator.png");
    }

    @Override
    public void chartStatusChanged(ChartStatusChangeEvent event) {
        if (!isDeviationAutoCalulate && event.getChangeType() == 4) {
            if (getChartComponent().isLogarithmic()) {
                deviation = Math.abs(ChartMath.bidirectionalLog(getLine(0).getStartValue()) - ChartMath.bidirectionalLog(getLine(1).getStartValue()));
            } else {
                deviation = Math.abs(getLine(0).getStartValue() - getLine(1).getStartValue());
            }
        }
        super.chartStatusChanged(event);
    }

    protected LinealRegressionParallelsLineIndicator(ChartComponent chart, ChartMultiPaintObject render, String cancelType) throws UnsupportedPaintObjectException {
        // Passes 3 to the superclass for the three lines. Buy and sell are switched off on the
        // regression line only; the two parallels keep their defaults.
        super(chart, render, cancelType, 3);
        setAcceptedValues(AbstractMappedDependenceCache.ALL_COMPLEX_NO_VOLUME);
        setActivityType(1);
        color = DEFAULT_COLOR;
        getLine(0).setBuyActive(false);
        getLine(0).setSellActive(false);
    }

    @Override
    protected void recalculate(long lastTick) {
        // The field is copied to a local so that the null check and the synchronized block both
        // use the same cache object.
        ChartDataCache dataCache = this.dataCache;
        if (!isActive() || dataCache == null) {
            return;
        }
        if (getTrendObject() == null) {
            return;
        }
        // Long.MAX_VALUE skips updating the alarm check time; every other tick value moves it.
        if (lastTick != Long.MAX_VALUE) {
            getSignals().setAlarmCheckTime(lastTick);
        }
        CLine line = (CLine)getLine(0);
        synchronized (dataCache) {
            // The superclass recalculation runs inside the cache lock. intercept and slope are
            // read only after it returns, within the same lock.
            super.recalculate(lastTick);

            long startIndex = line.getStartDateTime();
            long endIndex = line.getEndDateTime();

            if (isDeviationAutoCalulate) {
                // Scanning starts at the first cache entry for the regression line's start time.
                // If that index is past the cache end, the deviation stays 0.
                int index = dataCache.getFirstIndex(startIndex);

                double deviation = 0;
                if (index < dataCache.size()) {
                    long regX0 = chartComponent.convertDateTimeToIndex(dataCache.getMiddleDateTime(index));
                    do {
                        long indexStart = dataCache.getStartDateTime(index);
                        if (indexStart > endIndex) {
                            break;
                        }
                        long indexMiddle = dataCache.getMiddleDateTime(index);
                        long x = chartComponent.convertDateTimeToIndex(indexMiddle);
                        // Offset of this bar from the first scanned bar, in chart index units. The
                        // first bar gives 0, so its regression value is just intercept.
                        long y = x - regX0;

                        double value = dataCache.getValue(index);
                        double cS = chartComponent.convertValueToScaleValue(value);
                        double aS = intercept + slope * y; // formula: a+bx
                        double absDevValue = Math.abs(cS - aS);
                        // Keeps the largest absolute gap. For example, scale values 10, 12, 9
                        // against line values 10.5, 11, 11.5 give gaps 0.5, 1 and 2.5, so 2.5 is
                        // kept.
                        deviation = Math.max(deviation, absDevValue);
                        index++;
                    } while (index < dataCache.size());
                }
                // With the 2.5 above and a percentage of 80, deviation becomes 2.5 * 80 * 0.01 =
                // 2.0. In manual mode this block is skipped and the stored deviation is used as it
                // is.
                this.deviation = deviation * percentage * 0.01D;
            }

            CLine upperLine = (CLine)getLine(1);
            CLine lowerLine = (CLine)getLine(2);

            // Endpoints go to scale space before the shift, so the offset uses the same units as
            // deviation. A start of 50 with deviation 2 gives 52 for the upper line and 48 for the
            // lower, each converted back to a value.
            double regStartScaleValue = chartComponent.convertValueToScaleValue(line.getStartValue());
            double regEndScaleValue = chartComponent.convertValueToScaleValue(line.getEndValue());
            // modify parallels
            upperLine.setStartValue(chartComponent.convertScaleValueToValue(regStartScaleValue + deviation));
            upperLine.setEndValue(chartComponent.convertScaleValueToValue(regEndScaleValue + deviation));
            lowerLine.setStartValue(chartComponent.convertScaleValueToValue(regStartScaleValue - deviation));
            lowerLine.setEndValue(chartComponent.convertScaleValueToValue(regEndScaleValue - deviation));
        }
    }

    @Override
    public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
        boolean success = super.updateConfigurationParameters(parameters);
        parameters.setActiveConfiguratorDirect(this);
        parameters.setDefaultGroupName(getName(false));
        if (success) {
            // The Percentage field is added only when the superclass accepted the parameters. It
            // is disabled in manual mode, where percentage does not affect deviation.
            DoubleField percent = new DoubleField(0.01D, 110D, percentage, 0.01D, 200D, 0.01D);
            parameters.addParameter("Percentage", percent);
            percent.setEnabled(isDeviationAutoCalulate);
        }
        return success;
    }

    @Override
    public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
        boolean success = super.acceptConfigurationParameters(parameters);
        parameters.setActiveConfiguratorDirect(this);
        parameters.setDefaultGroupName(getName(false));
        DoubleField fieldPercent = (DoubleField)parameters.getParameter("Percentage");
        double newPercentage = fieldPercent.getValue();
        // Only a real change marks success and calls adapt, so an unchanged percentage leaves the
        // indicator as it was.
        if (percentage != newPercentage) {
            percentage = newPercentage;
            success = true;
            adapt(Long.MIN_VALUE);
        }
        return success;
    }

    @Override
    public String getTooltipAt(ChartComponent chart, int x, int y) {
        int id = graphicsAdapter.getId(x, y);
        String string = super.getTooltipAt(chart, x, y);
        // Id 1 is the warning icon painted in paintLineSelection, so hovering over it shows the
        // "Reset" text instead of the superclass tooltip.
        if (extractID(id) == 1) {
            string = NLS.getNLS(getObjectId("Reset"));
        }
        return string;
    }

    @Override
    protected void paintLineSelection(int index, ChartComponent chart, GraphicsAdapter gl, ChartScheme scheme, long startIndex, long endIndex, int x1, int y1, double x1D, double y1D, double x2D, double y2D, double snapIndexStartD, double snapIndexStartEndD, double snapIndexEndStartD, double snapIndexEndEndD) {
        if (index == 0) {
            double lastX = x1D;
            // In manual mode the warning icon is drawn first, and the snap icon is moved right by
            // the icon's width plus 2 px so the two do not overlap.
            if (!isDeviationAutoCalulate) {
                gl.paintIcon(warningIcon, (int)lastX - 3, (int)y1D + 5).setId(createID(1));
                lastX += warningIcon.getIconWidth() + 2;
            }
            long dateTime = getTrendLastTickDateTime();
            AbstractCLine line = getLine(index);
            if (dateTime != Long.MIN_VALUE && dateTime <= line.getEndDateTime()) {
                gl.paintIcon(SNAP_ICONS[lastTickDelta != Long.MIN_VALUE ? 3 : 4], (int)lastX - 3, (int)y1D + 5).setId(createID(3000));
            }
            // The superclass selection is painted after the icons, so its shapes come last in the
            // graphics adapter.
            super.paintLineSelection(index, chart, gl, scheme, startIndex, endIndex, x1, y1, x1D, y1D, x2D, y2D, snapIndexStartD, snapIndexStartEndD, snapIndexEndStartD, snapIndexEndEndD);
        } else {
            Graphics2D g2d = gl.getGraphics();
            Stroke oldStroke = g2d.getStroke();
            try {
                // For the parallels, the two connector lines from the snap points to the line ends
                // use the stroke from getBreakedSmallStroke. The finally block restores the old
                // stroke even if drawing throws, so later painting is not affected.
                g2d.setStroke(ChartDrawTools.getBreakedSmallStroke());
                gl.drawLine((int)snapIndexStartD, (int)snapIndexStartEndD, (int)x1D, (int)y1D).setId(getID(index, 3));
                gl.drawLine((int)x2D, (int)y2D, (int)snapIndexEndStartD, (int)snapIndexEndEndD).setId(getID(index, 3));
            } finally {
                g2d.setStroke(oldStroke);
            }
        }
    }

    @Override
    public void read(Element element, int version) {
        // -Double.MAX_VALUE is the marker for a missing attribute. This lets a file without
        // "Deviation" switch the indicator to automatic mode. Percentage defaults to its current
        // value, which is 100 on a new object.
        deviation = DomHelper.getAttribute(element, "Deviation", -Double.MAX_VALUE);
        percentage = DomHelper.getAttribute(element, "Percentage", percentage);
        isDeviationAutoCalulate = (deviation == -Double.MAX_VALUE);
        super.read(element, version);
    }

    @Override
    public Element write(Element parent, int version) {
        Element child = super.write(parent, version);
        // Deviation is written only in manual mode, which is what read relies on to restore the
        // mode.
        if (!isDeviationAutoCalulate) {
            DomHelper.setAttribute(child, "Deviation", deviation);
        }
        DomHelper.setAttribute(child, "Percentage", percentage);

        return child;
    }

    public static class LinealRegressionParallelsLineIndicatorTool extends AbstractLineIndicatorTool {

        public LinealRegressionParallelsLineIndicatorTool(ChartTool ichartTool) {
            super(ichartTool, "LinealRegressionParallelsLineIndicator.png", ichartTool.getToolbar());
        }

        @Override
        protected AbstractLineIndicator createIndicator(ChartComponent chart, ChartTrendObject trendObject) throws UnsupportedPaintObjectException {
            return new LinealRegressionParallelsLineIndicator(chart, trendObject);
        }
    }

    @Override
    protected MouseHook createMouseHook() {
        return new LinealRegressionParallelsLineIndicatorHook();
    }

    protected class LinealRegressionParallelsLineIndicatorHook extends LinealRegressionLineIndicatorHook {

        /**
         * Scale-value distance between the pointer and the grabbed parallel at press time. It is
         * set in checkPressed and used only by the fallback in mouseDraggedImpl.
         */
        protected double valueDelta;

        protected LinealRegressionParallelsLineIndicatorHook() {
            super();
        }

        @Override
        protected void mouseDraggedImpl(MouseEvent e) {
            // hookState holds the graphics id recorded in checkPressed, so indexes 1 and 2 mean a
            // parallel is being dragged.
            int index = getIndex(hookState);
            if ((index == 1) || (index == 2)) {
                // find middle of parallels
                CLine line = (CLine)getLine(0);
                double sX = convertDateTimeToScreenDouble(line.getStartDateTime());
                double sY = convertValueToScreenDouble(line.getStartValue());
                double m = ChartMath.calculateLineAngle(sX, sY, convertDateTimeToScreenDouble(line.getEndDateTime()), convertValueToScreenDouble(line.getEndValue())); // angle

                // transform mousePoint
                double[] d = ChartMath.rotateByCenter(e.getX() - sX, e.getY() - sY, -m);
                try {
                    // mirror the point to one side of the line and project x along the angle
                    d[1] = Math.abs(d[1]);
                    d[0] = Math.tan(m) * d[1];
                    d = ChartMath.rotateByCenter(d[0], d[1], m);

                    // After the point is rotated back, only its vertical screen position is turned
                    // into a value.
                    d[1] += sY;

                    // set new parallel lines
                    deviation = Math.abs(chartComponent.convertValueToScaleValue(line.getStartValue()) - chartComponent.convertValueToScaleValue(convertScreenToValue(d[1]))); // size unimportant since we are parallel to regression line this difference is exactly yAxis difference.
                } catch (Exception ex) {
                    // If any step above throws, the grabbed parallel follows the pointer's
                    // vertical scale value, minus the offset recorded at press time. With the line
                    // start at 50, a press at 53 on the upper line (valueDelta 1) and a drag to
                    // 55, deviation becomes |50 - 54| = 4.
                    deviation = Math.abs(chartComponent.convertValueToScaleValue(line.getStartValue()) - (chartComponent.convertScreenToScaleValue(e.getY()) - valueDelta)); // verschiebung diff. d.h. unabhängig vom deviation, sondern immer an der mousekoordinate

                }
                // Dragging always leaves automatic mode, so the next recalculate keeps this
                // deviation instead of measuring the data.
                isDeviationAutoCalulate = false;
                adapt(Long.MIN_VALUE);
                chartComponent.update(true);
            } else {
                super.mouseDraggedImpl(e);
            }
        }

        @Override
        protected void checkClicked(MouseEvent e) {
            // A click on the warning icon while no drag is active is consumed, so the superclass
            // does not treat it as selecting the line.
            if (hookState == -1) {
                int id = graphicsAdapter.getId(e.getX(), e.getY());
                if (extractID(id) == 1) {
                    e.consume();
                    return;
                }
            }
            super.checkClicked(e);
        }

        @Override
        protected void checkReleased(MouseEvent e) {
            int id = graphicsAdapter.getId(e.getX(), e.getY());
            if ((hookState == -1)) {
                if (extractID(id) == 1) {
                    // Releasing on the warning icon switches back to automatic mode. finishAdapt
                    // recalculates the deviation, and the chart is repainted.
                    isDeviationAutoCalulate = true;
                    finishAdapt();
                    chartComponent.update(true);
                    e.consume();
                    return;
                }
            }
            super.checkReleased(e);
        }

        @Override
        protected void checkPressed(MouseEvent e) {
            if (hookState == -1) {
                int id = graphicsAdapter.getId(e.getX(), e.getY());
                // A press on the warning icon is ignored here, and so is any press while a drag is
                // already active; neither reaches the superclass.
                if (extractID(id) != 1) {
                    int index = getIndex(id);
                    CLine line = (CLine)getLine(0);
                    double valueScale = chartComponent.convertScreenToScaleValue(e.getY());
                    if (index == 1) {
                        // valueDelta is the pointer's distance from the grabbed line's start,
                        // taken as the regression start plus deviation for the upper line or minus
                        // it for the lower line. With a start of 50, deviation 2 and a press at 53
                        // on the upper line, valueDelta is 1.
                        valueDelta = valueScale - (chartComponent.convertValueToScaleValue(line.getStartValue()) + deviation);
                        hookState = id;
                    } else if (index == 2) {
                        valueDelta = valueScale - (chartComponent.convertValueToScaleValue(line.getStartValue()) - deviation);
                        hookState = id;
                    } else {
                        super.checkPressed(e);
                    }
                }
            }
        }
    }
}
