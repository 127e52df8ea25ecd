/*
 * Draws a chart pane's value axis and converts between values and vertical pixel positions of the
 * paint area, in linear or logarithmic mode and optionally inverted. The visible value range lives
 * in extrems; correctRange derives cachedYDelta and the logarithmic extremes from it, and must run
 * after any change to extrems before values are converted to screen positions.
 * calculateScalePositions picks evenly spaced grid values and caches them through cachedScaleInput
 * and scalePositions; paintHorizontalLines and the inner VerticalScale both use it. Mouse events
 * on the paint area go to the active MouseHook, while the inner HorizontalScale pans and zooms the
 * panel's time range and VerticalScale pans and zooms extrems directly.
 */
package com.miratra.chart.gui;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartConfigurationElements;
import com.cortalconsors.service.gui.ichart.ChartObjectsList;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.miratra.chart.gui.components.PaintObjectsList;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.ChartMath;
import com.miratra.chart.gui.core.Scheme;
import com.miratra.chart.gui.core.VerticalScaleFormat;
import com.miratra.chart.gui.core.controls.ToolbarButton;
import com.miratra.chart.gui.events.ChartStatusChangeEventImpl;
import com.miratra.chart.gui.menu.AbstractChartMenu;
import com.miratra.chart.gui.menu.CompressionSubMenu;
import com.miratra.chart.gui.menu.CourseScaleSubMenu;
import com.miratra.chart.gui.menu.PopupMenuActivator;
import com.miratra.chart.gui.menu.TimePeriodSubMenu;
import com.miratra.gui.utils.DrawTools;
import com.miratra.gui.utils.NLS;
import com.miratra.log.ILog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;

public abstract class BaseChartComponent extends AbstractChartComponent implements KeyListener, ChartConfigurationElements {
    /**
     * Mouse handlers and scale painting catch their exceptions and log them here at level 1, so a
     * failing hook or paint does not reach the event thread.
     */
    private static Logger logger = Logger.getLogger(BaseChartComponent.class.getName());
    /**
     * The platform's shortcut key: META on Mac, CTRL elsewhere. Both scale drag handlers combine
     * it with BUTTON3 to switch from panning to zooming.
     */
    public static final int CTRL_DOWN = DrawTools.IS_MAC ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
    /**
     * isPercentage tests scaleType != 0, so both SCALE_PERCENTAGE and SCALE_HYBRID count as
     * percentage there. formatVertical picks the percentage format only for SCALE_PERCENTAGE.
     */
    public static final int SCALE_ABSOLUTE = 0;
    public static final int SCALE_PERCENTAGE = 1;
    public static final int SCALE_HYBRID = 2;
    /**
     * Returned by getScaleConverter and used by the vertical-scale tooltips. It converts linearly
     * whatever isLogarithmic says.
     */
    private AbstractScaleConverter scaleConverter = new LinearScaleConverter();
    /**
     * Turned into text with the platform default charset in the static initializer to form
     * versionInfo.
     */
    private static byte[] creditBytes = new byte[] {68, 101, 115, 105, 103, 110, 101, 100, 32, 38, 32, 100, 101, 118, 101, 108, 111, 112, 101, 100, 32, 98, 121, 32, 65, 108, 101, 120, 32, 69, 120, 97, 109, 112, 108, 101};
    /**
     * Shared by every instance for percentage values. Because NumberFormat keeps mutable state,
     * formatVertical and parseVertical synchronize on the chosen format.
     */
    private static final NumberFormat instanceFormat = NumberFormat.getInstance();
    private static final int labelSpacingDivisor = 30;
    /**
     * Candidate divisors of a power of ten, tried in this order, so a grid step is 0.1, 0.2, 0.25,
     * 0.5 or 1 times that power.
     */
    private static final int[] niceMultipliers = new int[] {10, 5, 4, 2, 1};
    /**
     * Multiplying a natural logarithm by this gives the base-10 logarithm.
     */
    private static final double inverseLog10 = 1.0D / Math.log(10.0D);
    private static final Icon infoIcon = ChartIconFactory.getIcon("Info.png");
    /**
     * Text drawn by paintInfo next to infoIcon.
     */
    private static final String versionInfo;
    /**
     * Value of the emphasized horizontal grid line, and of the label drawn in bold on the vertical
     * scale.
     */
    private double centerValue = 0.0D;
    private String verticalScaleName = null;
    /**
     * Holds {min, max, height} from the last grid computation. calculateScalePositions compares
     * against it and skips the work when all three match.
     */
    private double[] cachedScaleInput;
    /**
     * Last grid computed, handed back by calculateScalePositions on a cache hit. It is null while
     * the range is unset.
     */
    private double[] scalePositions;
    /**
     * Trend that supplies the vertical format, the scale name and the hybrid-scale conversions. It
     * may be null.
     */
    private ChartTrendObject preferredTrend;
    /**
     * Changed in place by setVerticalResolution, and replaced by setPreferredLine on the root
     * component.
     */
    private NumberFormat verticalFormat;
    protected AbstractChartMenu popup;
    protected ChartPanel chartPanel;
    protected PaintObjectsList chartLines;
    /**
     * Selected paint objects in the order they were added. The paint-area popup uses a selected
     * object's own menu only when exactly one is selected.
     */
    protected LinkedList selectionList;
    /**
     * Fallback mouse hooks, used when the panel itself has no active or next hook.
     */
    protected LinkedList hookListeners;
    /**
     * Visible value range as {min, max}, and also the lock returned by getLock. The initial
     * {MAX_VALUE, -MAX_VALUE} pair means no range yet; calculateScalePositions returns null for
     * it.
     */
    protected double[] extrems;
    /**
     * Logarithms of extrems. correctRange fills them only while logarithmic mode is on.
     */
    protected double[] logarithmicExtrems;
    /**
     * Reciprocal of the current range span, in log units in logarithmic mode. For example, extrems
     * 100..200 gives 0.01.
     */
    protected double cachedYDelta;
    protected boolean isVerticalScaleLocked;
    protected boolean isLogarithmic;
    protected int scaleType;
    protected boolean isInversedY;
    /**
     * Starts true and is set to true again on every vertical-scale drag.
     */
    protected boolean needCorrection;
    /**
     * Starts at 1.0. correctRatio multiplies into it, so successive corrections compound.
     */
    protected double ratio;
    /**
     * Fixed 52-pixel width for the vertical scale. The height of 0 leaves the height to layout.
     */
    private static final Dimension verticalScaleSize = new Dimension(52, 0);

    public LinkedList getHookListeners() {
        return this.hookListeners;
    }

    public boolean isLogarithmic() {
        return this.isLogarithmic;
    }

    /**
     * The extrems array doubles as the lock. calculateScalePositions synchronizes on it, so code
     * that changes the range can hold the same monitor to keep the grid computation consistent.
     */
    public Object getLock() {
        return this.extrems;
    }

    /**
     * Making the component focusable and adding itself as key listener lets its KeyListener
     * methods receive keys once it has focus. The paint-area mousePressed requests that focus.
     */
    protected BaseChartComponent() {
        this.cachedScaleInput = new double[] {0.0D, 0.0D, 0.0D};
        this.preferredTrend = null;
        this.verticalFormat = new VerticalScaleFormat();
        this.chartLines = new PaintObjectsList();
        this.selectionList = new LinkedList();
        this.hookListeners = new LinkedList();
        this.extrems = new double[] {Double.MAX_VALUE, -1.7976931348623157E308D};
        this.logarithmicExtrems = new double[2];
        this.isVerticalScaleLocked = false;
        this.isLogarithmic = false;
        this.scaleType = SCALE_ABSOLUTE;
        this.isInversedY = false;
        this.needCorrection = true;
        this.ratio = 1.0D;
        this.setFocusable(true);
        this.addKeyListener(this);
    }

    public String getVerticalScaleName() {
        return this.verticalScaleName;
    }

    public void setVerticalScaleName(String verticalScaleName) {
        this.verticalScaleName = verticalScaleName;
    }

    /**
     * The root component can always be displayed. Any other component defers to its preferred
     * trend, and is displayable when it has none.
     */
    public boolean canDisplayed(boolean allInstrument) {
        if (this.isRoot()) {
            return true;
        }
        else {
            return this.preferredTrend == null ? true : this.preferredTrend.canDisplayed(allInstrument);
        }
    }

    public boolean isRoot() {
        return false;
    }

    public boolean isExclusive() {
        return this.chartPanel.getExclusiveChartComponent() == this;
    }

    public ChartTrendObject getPreferredTrendObject() {
        return this.preferredTrend;
    }

    /**
     * Does nothing when the trend is unchanged. Only on the root does it adopt the trend's
     * vertical format and currency as scale name; if either call throws, it falls back to a
     * default NumberFormat and no name. A null trend on the root leaves the format and name as
     * they were. The header is recalculated in every case, and the root also tells the panel its
     * new root line.
     */
    public void setPreferredLine(ChartTrendObject trendObject) {
        if (this.preferredTrend != trendObject) {
            this.preferredTrend = trendObject;
            if (this.chartPanel.getRootChartComponent() == this) {
                if (trendObject != null) {
                    try {
                        this.verticalFormat = trendObject.getVerticalFormat();
                        this.setVerticalScaleName(trendObject.getInstrument().getCurrency());
                    }
                    catch (Exception e) {
                        this.verticalFormat = NumberFormat.getInstance();
                        this.setVerticalScaleName((String) null);
                    }
                }

                this.fireObjectChanged(trendObject);
                this.chartPanel.setRootLine(trendObject);
            }
            else {
                this.fireObjectChanged(trendObject);
            }
        }

    }

    public void setToolTipText(String text) {
        this.getPaintArea().setToolTipText(text);
    }

    /**
     * Fires status event 5 after the list has changed, so listeners see the updated selection.
     * removeSelection below does the same.
     */
    public void addSelection(ChartPaintObject selectedObject) {
        this.selectionList.addLast(selectedObject);
        this.chartPanel.fireStatusChangedEvent(new ChartStatusChangeEventImpl(5, this.chartPanel, null));
    }

    public void removeSelection(ChartPaintObject selectedObject) {
        this.selectionList.remove(selectedObject);
        this.chartPanel.fireStatusChangedEvent(new ChartStatusChangeEventImpl(5, this.chartPanel, null));
    }

    public List getSelection() {
        return this.selectionList;
    }

    public boolean isSelectionEmpty() {
        return this.selectionList.isEmpty();
    }

    /**
     * Iterates over a snapshot array, so the selection list may change during setSelected calls
     * without disturbing the loop. activeObject keeps its selection, and passing null deselects
     * every entry.
     */
    public void unSelectAll(ChartPaintObject activeObject) {
        ChartPaintObject[] array = new ChartPaintObject[this.selectionList.size()];
        this.selectionList.toArray(array);

        for (int i = 0; i < array.length; ++i) {
            if (array[i] != activeObject) {
                array[i].setSelected(false);
            }
        }

    }

    public double getCenterPoint() {
        return this.centerValue;
    }

    public void setCenterPoint(double centerValue) {
        this.centerValue = centerValue;
    }

    /**
     * The argument is not used; every change simply recalculates the header.
     */
    public void fireObjectChanged(ChartPaintObject object) {
        this.getHeader().recalculate();
    }

    /**
     * Binds the object to this component before the panel registers it.
     */
    public void addIndicator(ChartPaintObject object) {
        object.setChartComponent(this);
        this.chartPanel.addIndicator(object);
    }

    public long getVisibleRangeStartPoint() {
        return this.chartPanel.getVisibleRangeStartDateTime();
    }

    public long getVisibleRangeEndPoint() {
        return this.chartPanel.getVisibleRangeEndDateTime();
    }

    public ChartObjectsList getChartLines() {
        return this.chartLines;
    }

    public ChartTool getChartPanel() {
        return this.chartPanel;
    }

    protected double getRatio() {
        return this.ratio;
    }

    protected void setRatio(double ratio) {
        this.ratio = ratio;
    }

    /**
     * For example, ratio 1.0 corrected by 2.0 twice becomes 4.0.
     */
    protected void correctRatio(double scale) {
        this.ratio *= scale;
    }

    protected JPopupMenu getPopupMenu() {
        return this.popup;
    }

    public int getPaintAreaWidth() {
        return this.getPaintArea().getWidth();
    }

    public SimpleDateFormat getDateFormat() {
        return this.chartPanel.getDateFormat();
    }

    public boolean isInversedY() {
        return this.isInversedY;
    }

    public void setInversedY(boolean inversedY) {
        this.isInversedY = inversedY;
    }

    /**
     * The cast truncates toward zero, so 199.9 becomes 199.
     */
    public int convertValueToScreen(double y) {
        return (int) this.convertValueToScreenDouble(y);
    }

    /**
     * Multiplies the offset from the range minimum by height × cachedYDelta, and flips the result
     * unless the axis is inverted, so larger values appear higher. With extrems 100..200 and a
     * height of 400, 150 maps to 200 and 200 maps to 0 (the top). The result is stale if
     * correctRange has not run since extrems changed.
     */
    public double convertValueToScreenDouble(double y) {
        int h = this.getPaintArea().getHeight();
        double r;
        if (this.isLogarithmic) {
            r = (double) h * (ChartMath.bidirectionalLog(y) - this.logarithmicExtrems[0]) * this.cachedYDelta;
        }
        else {
            r = (double) h * (y - this.extrems[0]) * this.cachedYDelta;
        }

        if (!this.isInversedY) {
            r = (double) h - r;
        }

        return r;
    }

    /**
     * Inverse of convertValueToScreenDouble. It computes from extrems directly instead of
     * cachedYDelta, and in logarithmic mode raises e to the interpolated log value. With height
     * 400 and extrems 100..200, screen y 100 flips to 300 and gives 100 + 300·100/400 = 175.
     */
    public double convertScreenToValue(double y) {
        int h = this.getPaintArea().getHeight();
        if (!this.isInversedY) {
            y = (double) h - y;
        }

        double y1;
        if (this.isLogarithmic) {
            y1 = Math.pow(Math.E, this.logarithmicExtrems[0] + y * (this.logarithmicExtrems[1] - this.logarithmicExtrems[0]) / (double) h);
        }
        else {
            y1 = this.extrems[0] + y * (this.extrems[1] - this.extrems[0]) / (double) h;
        }

        return y1;
    }

    /**
     * Same interpolation as convertScreenToValue, but it stays in scale units, which are
     * logarithms in logarithmic mode, without exponentiating back.
     */
    public double convertScreenToScaleValue(double y) {
        int h = this.getPaintArea().getHeight();
        if (!this.isInversedY) {
            y = (double) h - y;
        }

        double y1;
        if (this.isLogarithmic) {
            y1 = this.logarithmicExtrems[0] + y * (this.logarithmicExtrems[1] - this.logarithmicExtrems[0]) / (double) h;
        }
        else {
            y1 = this.extrems[0] + y * (this.extrems[1] - this.extrems[0]) / (double) h;
        }

        return y1;
    }

    /**
     * In logarithmic mode value units and scale units differ by the logarithm; otherwise both
     * conversions are the identity.
     */
    public double convertValueToScaleValue(double y) {
        return this.isLogarithmic ? ChartMath.bidirectionalLog(y) : y;
    }

    public double convertScaleValueToValue(double y) {
        return this.isLogarithmic ? Math.pow(Math.E, y) : y;
    }

    /**
     * The panel's hook takes precedence; otherwise the first local hook is used. The result is
     * null when neither exists.
     */
    protected MouseHook getActiveHook() {
        MouseHook activeHook = this.chartPanel.getActiveHook();
        if (activeHook == null && !this.hookListeners.isEmpty()) {
            activeHook = (MouseHook) this.hookListeners.getFirst();
        }

        return activeHook;
    }

    /**
     * The panel's answer wins. Otherwise it cycles the local list: the entry after the hook's last
     * occurrence, wrapping to the first. A hook not found in the list also yields the first entry,
     * so with [a, b], a gives b and b gives a.
     */
    public MouseHook getNextHook(MouseHook hook) {
        MouseHook nextHook = this.chartPanel.getNextHook(hook);
        if (nextHook == null) {
            int i = this.hookListeners.lastIndexOf(hook);
            if (i >= 0 && i + 1 < this.hookListeners.size()) {
                nextHook = (MouseHook) this.hookListeners.get(i + 1);
            }
            else if (!this.hookListeners.isEmpty()) {
                nextHook = (MouseHook) this.hookListeners.getFirst();
            }
        }

        return nextHook;
    }

    /**
     * The horizontal scale is shown for the exclusive or root component, and for others only when
     * the manager does not hide horizontal scales.
     */
    public void doLayout() {
        if (this.getHorisontalScale() != null) {
            this.getHorisontalScale().setVisible(this.chartPanel.getExclusiveChartComponent() == this || this.isRoot() || !ChartControllerManager.isHideHorizontalScale());
        }

        super.doLayout();
    }

    /**
     * Draws the icon at (dx, dy) and the text 17 px to its right with its baseline 11 px lower.
     * Any failure is logged instead of breaking the paint.
     */
    protected void paintInfo(ChartScheme scheme, Graphics g, int dx, int dy) {
        try {
            infoIcon.paintIcon(this, g, dx, dy);
            g.setColor(scheme.getContrastColor());
            g.drawString(versionInfo, dx + 17, dy + 11);
        }
        catch (Exception e) {
            ILog.log(4, e);
        }

    }

    /**
     * Must run after extrems or the logarithmic flag change, because convertValueToScreenDouble
     * relies on cachedYDelta and logarithmicExtrems. In logarithmic mode the linear delta is
     * overwritten by the reciprocal of the log span.
     */
    protected void correctRange() {
        this.cachedYDelta = 1.0D / (this.extrems[1] - this.extrems[0]);
        if (this.isLogarithmic()) {
            this.logarithmicExtrems[0] = ChartMath.bidirectionalLog(this.extrems[0]);
            this.logarithmicExtrems[1] = ChartMath.bidirectionalLog(this.extrems[1]);
            this.cachedYDelta = 1.0D / (this.logarithmicExtrems[1] - this.logarithmicExtrems[0]);
        }

    }

    /**
     * Returns null when the range is unset or infinite. In hybrid mode the bounds are first
     * converted through the preferred trend. The cache is written only when both arrays are
     * supplied, and a hit returns cache_out, so the caller must store the result as the next
     * cache_out, as paintHorizontalLines and VerticalScale.paint do.
     */
    public double[] calculateScalePositions(double[] extrems, double[] cache_in, double[] cache_out, int height) {
        synchronized (this.getLock()) {
            if (!Double.isInfinite(extrems[0]) && !Double.isInfinite(extrems[1]) && extrems[0] != Double.MAX_VALUE && extrems[1] != -1.7976931348623157E308D) {
                double min = extrems[0];
                double max = extrems[1];
                if (this.scaleType == SCALE_HYBRID) {
                    ChartTrendObject trend = this.getPreferredTrendObject();
                    if (trend != null) {
                        min = trend.convertVerticalScaleToValue(min);
                        max = trend.convertVerticalScaleToValue(max);
                    }
                }

                if (cache_in == null || cache_out == null || min != cache_in[0] || max != cache_in[1] || height != (int) cache_in[2]) {
                    if (cache_in != null && cache_out != null) {
                        cache_in[0] = min;
                        cache_in[1] = max;
                        cache_in[2] = (double) height;
                    }

                    // Aims for about one grid interval per 30 pixels. With min 100, max 200 and
                    // height 300 there are 11 intervals, so ds ≈ 9.09 and ads = 10^ceil(0.958) =
                    // 10.
                    double ds = (max - min) / (double) (height / 30 + 1);
                    double ads = ChartMath.fastPower(10L, (int) Math.ceil(ChartMath.log(ds) * inverseLog10));
                    int i = 0;

                    double tmp;
                    // Divides ads by 10, 5, 4, 2 and 1 until the step is at least ds. In the
                    // example 1, 2, 2.5 and 5 are too small, so the step is 10. If every divisor
                    // falls short, the last step is ads itself, which is never below ds.
                    do {
                        tmp = ads / (double) niceMultipliers[i++];
                    } while (tmp < ds && i < niceMultipliers.length);

                    double Sx = tmp;
                    // Snaps the bounds outward to multiples of the step. The 0.05 tolerance keeps
                    // 9.9999 intervals counted as 10, so the example yields 11 values from 100 to
                    // 200.
                    double start = Math.floor(min / tmp) * tmp;
                    double end = Math.ceil(max / tmp) * tmp;
                    int length = 1 + Math.max(1, (int) ((end - start) / Sx + 0.05D));
                    double[] result = length > 0 ? new double[length] : new double[0];

                    for (i = 0; i < length; ++i) {
                        // Rounds each grid value to 5 decimals to strip accumulated floating-point
                        // error from start + i·Sx.
                        result[i] = Math.round(1.0E5D * (start + (double) i * Sx)) / 100000.0D;
                    }

                    return result;
                }
                else {
                    return cache_out;
                }
            }
            else {
                return null;
            }
        }
    }

    public boolean isPercentage() {
        return this.scaleType != 0;
    }

    public int getScaleType() {
        return this.scaleType;
    }

    /**
     * Storing the result back into scalePositions lets the next call hit the cache. In hybrid mode
     * each grid value is mapped back to vertical-scale units before its screen position is
     * computed, and the emphasized line sits at 0 rather than at centerPoint.
     */
    public void paintHorizontalLines(Graphics g, ChartScheme scheme, int width, int height) {
        this.scalePositions = this.calculateScalePositions(this.extrems, this.cachedScaleInput, this.scalePositions, this.getPaintArea().getHeight());
        if (this.scalePositions != null) {
            double centerPoint = this.scaleType == SCALE_HYBRID ? 0.0D : this.getCenterPoint();
            g.setColor(scheme.getColor(Scheme.GRID_LINE));

            int centerY;
            for (int i = 0; i < this.scalePositions.length; ++i) {
                double y = this.scalePositions[i];
                if (this.scaleType == SCALE_HYBRID) {
                    ChartTrendObject trend = this.getPreferredTrendObject();
                    if (trend != null) {
                        y = trend.convertValueToVerticalScale(y);
                    }
                }

                centerY = this.convertValueToScreen(y);
                ChartDrawTools.drawLine(g, 0, centerY, width, centerY);
            }

            centerY = this.convertValueToScreen(centerPoint);
            // The emphasized line is drawn only when it falls within 0..height, in the contrast
            // colour mixed at 20 with the grid colour.
            if (centerY >= 0 && centerY <= height) {
                g.setColor(ChartDrawTools.mixColors(scheme.getContrastColor(), scheme.getColor(Scheme.GRID_LINE), 20));
                ChartDrawTools.drawLine(g, 0, centerY, width, centerY);
            }
        }

    }

    public boolean isIntraday() {
        return this.chartPanel.isIntraday();
    }

    /**
     * Uses the preferred trend's resolution when asked for it or when the scale is absolute;
     * percentage scales use a fixed 0.001.
     */
    public double getVerticalResolution(boolean trendResolution) {
        return trendResolution || !this.isPercentage() ? this.getPreferredTrendObject().getVerticalResolution() : 0.001D;
    }

    /**
     * The finer minResolution sets the maximum fraction digits and maxResolution sets the minimum.
     * For example, 0.001 and 0.01 give at most 3 and at least 2 digits, and resolutions of 1 or
     * more give 0 digits.
     */
    public void setVerticalResolution(double minResolution, double maxResolution) {
        int maxLog = (int) Math.round(Math.log(minResolution) * inverseLog10);
        if (maxLog < 0) {
            this.verticalFormat.setMaximumFractionDigits(-maxLog);
        }
        else {
            this.verticalFormat.setMaximumFractionDigits(0);
        }

        maxLog = (int) Math.round(Math.log(maxResolution) * inverseLog10);
        if (maxLog < 0) {
            this.verticalFormat.setMinimumFractionDigits(-maxLog);
        }
        else {
            this.verticalFormat.setMinimumFractionDigits(0);
        }

    }

    /**
     * Percentage values use the shared instanceFormat. A root component with a trend uses the
     * trend's format, and everything else uses this component's verticalFormat.
     */
    private NumberFormat chooseFormat(ChartTrendObject trendObject, boolean percentage) {
        return percentage ? instanceFormat : (trendObject != null && this.isRoot() ? trendObject.getVerticalFormat() : this.verticalFormat);
    }

    public String formatVertical(double y) {
        return this.formatVertical(y, this.getScaleType() == SCALE_PERCENTAGE);
    }

    public String formatVertical(ChartTrendObject trendObject, double y) {
        return this.formatVertical(trendObject, y, this.getScaleType() == SCALE_PERCENTAGE);
    }

    public String formatVertical(double y, boolean percentage) {
        return this.formatVertical((ChartTrendObject) null, y, percentage);
    }

    /**
     * Synchronizes on the chosen format because the same instance may be shared across components
     * and threads.
     */
    public String formatVertical(ChartTrendObject trendObject, double y, boolean percentage) {
        NumberFormat format = this.chooseFormat(trendObject, percentage);
        synchronized (format) {
            return format.format(y);
        }
    }

    public double parseVertical(String data) {
        return this.parseVertical((ChartTrendObject) null, data, this.isPercentage());
    }

    /**
     * Any parse failure yields 0.0, so an unparsable string is indistinguishable from a real zero.
     */
    public double parseVertical(ChartTrendObject trendObject, String value, boolean percentage) {
        NumberFormat format = this.chooseFormat(trendObject, percentage);

        double result;
        try {
            synchronized (format) {
                result = format.parse(value).doubleValue();
            }

            return result;
        }
        catch (Exception e) {
            return 0.0D;
        }
    }

    public double parseVertical(String data, boolean percentage) {
        return this.parseVertical((ChartTrendObject) null, data, percentage);
    }

    /**
     * Indicators are scanned first, and the last hit in list order wins. Chart lines are consulted
     * only when no indicator was hit.
     */
    public ChartPaintObject getPaintObjectAt(int x, int y) {
        ChartPaintObject result = null;
        ChartPaintObject next = null;

        ChartObjectsList list = this.chartPanel.getIndicators();
        while ((next = list.next(next)) != null) {
            ChartPaintObject paintObject = next.getObjectAt(this, x, y);
            if (paintObject != null) {
                result = paintObject;
            }
        }

        if (result == null) {
            next = null;
            while ((next = this.chartLines.next(next)) != null) {
                ChartPaintObject paintObject = next.getObjectAt(this, x, y);
                if (paintObject != null) {
                    result = paintObject;
                }
            }
        }

        return result;
    }

    public ChartScaleConvertor getScaleConverter() {
        return this.scaleConverter;
    }

    public int getPaintAreaHeight() {
        return this.getPaintArea().getHeight();
    }

    /**
     * Writes straight into the panel's field, so every component of the panel shares the width.
     */
    protected void setPaintAreaWidth(int width) {
        this.chartPanel.paintAreaWidth = width;
    }

    protected abstract void paintVerticalScale(Graphics2D graphics, ChartScheme scheme, int localWidth, int localHeight);

    protected abstract void setLocked(boolean verticalScaleLocked);

    static {
        // Builds the info text from the byte table, decoded with the default charset, followed by
        // a chart version label.
        versionInfo = new String(creditBytes) + ", Chart v. " + "6.0.1";
    }

    /**
     * Linear scale converter working directly on the component's extremes,
     * ignoring the logarithmic mode.
     */
    private class LinearScaleConverter extends AbstractScaleConverter {
        private LinearScaleConverter() {
            super();
        }

        /**
         * Scale and value units coincide for this converter, so both unit conversions are the
         * identity.
         */
        public double convertScaleValueToValue(double y) {
            return y;
        }

        /**
         * Same linear interpolation as the outer class's non-logarithmic branch, flipped unless
         * the axis is inverted.
         */
        public double convertScreenToScaleValue(double y) {
            int h = BaseChartComponent.this.getPaintAreaHeight();
            if (!BaseChartComponent.this.isInversedY) {
                y = (double) h - y;
            }

            return BaseChartComponent.this.extrems[0] + y * (BaseChartComponent.this.extrems[1] - BaseChartComponent.this.extrems[0]) / (double) h;
        }

        public double convertScreenToValue(double y) {
            int h = BaseChartComponent.this.getPaintAreaHeight();
            if (!BaseChartComponent.this.isInversedY) {
                y = (double) h - y;
            }

            return BaseChartComponent.this.extrems[0] + y * (BaseChartComponent.this.extrems[1] - BaseChartComponent.this.extrems[0]) / (double) h;
        }

        public double convertValueToScaleValue(double y) {
            return y;
        }

        public int convertValueToScreen(double y) {
            return (int) this.convertValueToScreenDouble(y);
        }

        public double convertValueToScreenDouble(double y) {
            // This formula works directly on the extremes and the paint-area height, so it does
            // not depend on cachedYDelta.
            double r = (double) BaseChartComponent.this.getPaintAreaHeight() * (y - BaseChartComponent.this.extrems[0]) / (BaseChartComponent.this.extrems[1] - BaseChartComponent.this.extrems[0]);
            if (!BaseChartComponent.this.isInversedY) {
                r = (double) BaseChartComponent.this.getPaintAreaHeight() - r;
            }

            return r;
        }

        public boolean isLogarithmic() {
            return BaseChartComponent.this.isLogarithmic;
        }

        /**
         * Like the outer isPercentage, any nonzero scale type counts as percentage.
         */
        public boolean isPercentage() {
            return BaseChartComponent.this.scaleType != 0;
        }

        protected void correctRange() {
            // Keeps cachedYDelta in the meaning used by the outer class.
            BaseChartComponent.this.correctRange();
        }
    }

    /**
     * Adds a correctRange hook to the ChartScaleConvertor contract, so converters can refresh
     * derived range values.
     */
    private abstract static class AbstractScaleConverter implements ChartScaleConvertor {
        protected abstract void correctRange();
    }

    /**
     * Forwards every paint-area mouse event to the current active hook. PopupMenuActivator handles
     * the popup on press, release and drag. Only the drag and click handlers catch and log
     * exceptions.
     */
    protected class ChartPaintAreaMouseListener extends PopupMenuActivator implements MouseMotionListener, MouseWheelListener {
        protected ChartPaintAreaMouseListener() {
        }

        public void mouseDragged(MouseEvent e) {
            try {
                super.mouseDragged(e);
                BaseChartComponent.this.getActiveHook().mouseDragged(e);
            }
            catch (Exception ex) {
                BaseChartComponent.logger.log(1, ex);
            }

        }

        public void mouseMoved(MouseEvent e) {
            BaseChartComponent.this.getActiveHook().mouseMoved(e);
        }

        public void mouseClicked(MouseEvent e) {
            try {
                BaseChartComponent.this.getActiveHook().mouseClicked(e);
            }
            catch (Exception ex) {
                BaseChartComponent.logger.log(1, ex);
            }

        }

        public void mouseEntered(MouseEvent e) {
            BaseChartComponent.this.getActiveHook().mouseEntered(e);
        }

        public void mouseExited(MouseEvent e) {
            BaseChartComponent.this.getActiveHook().mouseExited(e);
        }

        public void mousePressed(MouseEvent e) {
            // Popup handling runs first, then focus is requested so key events reach the
            // component, then the hook sees the press.
            super.mousePressed(e);
            BaseChartComponent.this.requestFocusInWindow();
            BaseChartComponent.this.getActiveHook().mousePressed(e);
        }

        public void mouseReleased(MouseEvent e) {
            // On release the hook runs before the popup activator, the reverse of the order used
            // on press.
            BaseChartComponent.this.getActiveHook().mouseReleased(e);
            super.mouseReleased(e);
        }

        public void mouseWheelMoved(MouseWheelEvent e) {
            BaseChartComponent.this.getActiveHook().mouseWheelMoved(e);
        }

        /**
         * A single selected object may supply its own context menu. Otherwise, or when it returns
         * null or throws, the component's general popup is used.
         */
        protected JPopupMenu getPopupMenu(MouseEvent e) {
            try {
                if (BaseChartComponent.this.selectionList.size() == 1) {
                    JPopupMenu contextMenu = ((ChartPaintObject) BaseChartComponent.this.selectionList.get(0)).getContextMenu(e);
                    if (contextMenu != null) {
                        return contextMenu;
                    }
                }
            }
            catch (Exception ex) {
                BaseChartComponent.logger.log(1, ex);
            }

            return BaseChartComponent.this.popup;
        }
    }

    /**
     * Time-axis strip: plain drag pans the panel's visible index range, modifier or right-button
     * drag zooms, and the wheel zooms around the pointer. startMin and startMax hold the range as
     * it was when the gesture began.
     */
    protected class HorizontalScale extends AbstractScale {
        private Dimension preferredSize;
        protected long startMax;
        protected long startMin;

        protected HorizontalScale() {
            // The preferred height is one font line; the width of 0 leaves the width to layout.
            this.preferredSize = new Dimension(0, this.getFontMetrics(this.getFont()).getHeight());
            this.addMouseListener(this);
            this.addMouseMotionListener(this);
            this.addMouseWheelListener(this);
            this.setDoubleBuffered(false);
            this.setBackground(BaseChartComponent.this.chartPanel.getBackground());
        }

        public Dimension getPreferredSize() {
            return this.preferredSize;
        }

        public int getCorrection() {
            return 0;
        }

        /**
         * Without a tooltip from the base class, it shows the date at the pointer, in manager
         * format 2 when intraday and 5 otherwise. It locks the format because DateFormat is not
         * thread-safe.
         */
        public String getToolTipText(MouseEvent e) {
            String text = super.getToolTipText(e);
            if (text == null) {
                DateFormat format = ChartControllerManager.getDateFormat(BaseChartComponent.this.isIntraday() ? 2 : 5);
                synchronized (format) {
                    text = format.format(new Long(BaseChartComponent.this.chartPanel.convertScreenToDateTime(e.getX())));
                }
            }

            return text;
        }

        /**
         * Clears the hot areas and sets a background tint for super.paint, then paints while
         * holding the scroll bar's zebra lock. Exceptions are logged.
         */
        public void paint(Graphics gi) {
            try {
                this.hotArea.clear();
                ChartScheme scheme = BaseChartComponent.this.getChartPanel().getScheme();
                gi.setColor(ChartDrawTools.mixColors(this.getBackground(), scheme.getCombineColor(), 30));
                synchronized (BaseChartComponent.this.chartPanel.scrollBar.zebra) {
                    super.paint(gi);
                    BaseChartComponent.this.chartPanel.paintHorizontalScale(BaseChartComponent.this, this, (Graphics2D) gi, this.getWidth(), this.getHeight());
                }
            }
            catch (Exception e) {
                BaseChartComponent.logger.log(1, e);
            }

        }

        public void mousePressed(MouseEvent e) {
            super.mousePressed(e);
            this.getParent().requestFocusInWindow();
            this.startMin = BaseChartComponent.this.chartPanel.scrollBar.getVisibleRangeStartIndex();
            this.startMax = BaseChartComponent.this.chartPanel.scrollBar.getVisibleRangeEndIndex();
        }

        public void mouseReleased(MouseEvent e) {
            super.mouseReleased(e);
            this.startMin = BaseChartComponent.this.chartPanel.scrollBar.getVisibleRangeStartIndex();
            this.startMax = BaseChartComponent.this.chartPanel.scrollBar.getVisibleRangeEndIndex();
        }

        /**
         * Snapshots the range and pointer, then zooms by 10% of the span per notch. Rolling up
         * (negative rotation) gives a positive delta, which narrows the range: span 200 and
         * rotation -1 give delta 20.
         */
        public void mouseWheelMoved(MouseWheelEvent e) {
            this.startMin = BaseChartComponent.this.chartPanel.scrollBar.getVisibleRangeStartIndex();
            this.startMax = BaseChartComponent.this.chartPanel.scrollBar.getVisibleRangeEndIndex();
            this.startPoint = e.getPoint();
            this.mousePressed(e);
            this.setZoom(-e.getWheelRotation() * (this.startMax - this.startMin) * 0.1F);
        }

        /**
         * Splits delta according to the pointer's x position, so the index under the pointer stays
         * put. With width 400, x 100 and delta 20, the start moves 5 right and the end moves 15
         * left.
         */
        protected void setZoom(double delta) {
            BaseChartComponent.this.chartPanel.scrollBar.setVisibleRangeByIndex((long) ((double) this.startMin + delta * this.startPoint.getX() / (double) BaseChartComponent.this.getPaintAreaWidth()), (long) ((double) this.startMax - delta * ((double) BaseChartComponent.this.getPaintAreaWidth() - this.startPoint.getX()) / (double) BaseChartComponent.this.getPaintAreaWidth()), true);
        }

        public void mouseDragged(MouseEvent e) {
            super.mouseDragged(e);
            if (!this.isPopupActive() && this.startPoint != null) {
                // Converts the pointer movement into index units: 50 px over width 400 with a span
                // of 200 gives 25.
                double correction = ((double) e.getX() - this.startPoint.getX()) * (double) (this.startMax - this.startMin) / (double) BaseChartComponent.this.getPaintAreaWidth();
                boolean newState = (e.getModifiersEx() & (BaseChartComponent.CTRL_DOWN | InputEvent.BUTTON3_DOWN_MASK)) != 0;
                // When the modifier state changes, the first event only records the new state and
                // moves nothing, which avoids a jump when switching between pan and zoom mid-drag.
                if (this.lastState == newState) {
                    if (newState) {
                        this.setZoom(correction * 2.0D);
                    }
                    else {
                        // The pan is clamped so the start index stays at or above 0 and the end
                        // index stays at or below the scroll bar maximum.
                        if ((double) this.startMin - correction < 0.0D) {
                            correction = (double) this.startMin;
                        }

                        if ((double) this.startMax - correction > BaseChartComponent.this.chartPanel.scrollBar.getMaximumEx()) {
                            correction = (double) this.startMax - BaseChartComponent.this.chartPanel.scrollBar.getMaximumEx();
                        }

                        BaseChartComponent.this.chartPanel.scrollBar.setVisibleRangeByIndex((long) ((double) this.startMin - correction), (long) ((double) this.startMax - correction), false);
                    }
                }
                else {
                    this.lastState = newState;
                }
            }

        }

        /**
         * The menu is shown only while the root component reports ready. If that check throws, the
         * requested visibility is kept. Its submenus are rebuilt each time validateMenu is called.
         */
        protected JPopupMenu getPopupMenu() {
            return new AbstractChartMenu("") {
                public void setVisible(boolean b) {
                    try {
                        b &= BaseChartComponent.this.chartPanel.getRootChartComponent().isReady();
                    }
                    catch (Exception e) {
                    }

                    super.setVisible(b);
                }

                protected void validateMenu() {
                    this.removeAll();
                    this.add(new TimePeriodSubMenu(BaseChartComponent.this.chartPanel));
                    this.add(new CompressionSubMenu(BaseChartComponent.this.chartPanel));
                }

                protected void invalidateMenu() {
                    this.removeAll();
                }
            };
        }
    }

    /**
     * Value-axis strip with a lock toggle: plain drag pans extrems, modifier or right-button drag
     * zooms, and the wheel zooms around the pointer. Dragging and wheel zooming both lock the
     * scale.
     */
    protected class VerticalScale extends AbstractScale {
        /**
         * Label baselines are placed 3 px below their grid line.
         */
        private static final int labelOffset = 3;
        protected double startMax;
        protected double startMin;
        Icon locked = ChartIconFactory.getIcon("SmallLock.png");
        Icon unlocked = ChartIconFactory.getIcon("SmallUnLock.png");
        /**
         * The icon and tooltip are read from the current lock state each time they are needed, so
         * they always reflect it. A click toggles the lock through setLocked.
         */
        ToolbarButton lockButton = new ToolbarButton() {
            public Icon getIcon() {
                return BaseChartComponent.this.isVerticalScaleLocked ? locked : unlocked;
            }

            protected void fireActionPerformed(ActionEvent e) {
                BaseChartComponent.this.setLocked(!BaseChartComponent.this.isVerticalScaleLocked);
                super.fireActionPerformed(e);
            }

            public String getToolTipText() {
                return NLS.getNLS(BaseChartComponent.this.isVerticalScaleLocked ? "Locked" : "Unlocked");
            }
        };

        protected VerticalScale() {
            this.addMouseListener(this);
            this.addMouseMotionListener(this);
            this.addMouseWheelListener(this);
            this.setDoubleBuffered(false);
            this.setBackground(BaseChartComponent.this.chartPanel.getBackground());
            this.add(this.lockButton);
            this.lockButton.setOpaque(false);
            ToolTipManager.sharedInstance().registerComponent(this.lockButton);
            this.setOpaque(false);
        }

        /**
         * Places the lock button in the top-right corner with a 1 px inset.
         */
        public void doLayout() {
            Dimension lockSize = this.lockButton.getPreferredSize();
            this.lockButton.setBounds(this.getWidth() - lockSize.width - 1, 1, lockSize.width, lockSize.height);
        }

        public Dimension getPreferredSize() {
            return BaseChartComponent.verticalScaleSize;
        }

        /**
         * Pointer y is taken relative to the paint area by subtracting getCorrection. In
         * percentage mode it builds an HTML table with the preferred trend first in bold and then
         * every other chart line, each converted from the shared scale value into its own units
         * and resolution. A trend without currency shows an empty cell, and no rows give no
         * tooltip. In absolute mode the tooltip is a single formatted value.
         */
        public String getToolTipText(MouseEvent e) {
            String text = super.getToolTipText(e);
            if (text == null) {
                if (BaseChartComponent.this.isPercentage()) {
                    ChartTrendObject preferredTrend = BaseChartComponent.this.getPreferredTrendObject();
                    ChartTrendObject trendObject = null;
                    ChartObjectsList chartLines = BaseChartComponent.this.getChartLines();
                    double y = BaseChartComponent.this.scaleConverter.convertScreenToScaleValue((double) (e.getY() - this.getCorrection() + 1));
                    StringBuffer sb = new StringBuffer();
                    String currency;
                    if (preferredTrend != null) {
                        currency = preferredTrend.getInstrument().getCurrency();
                        if (currency == null) {
                            currency = "";
                        }

                        double value = preferredTrend.adaptForVerticalResolution(preferredTrend.getScaleConverter().convertScaleValueToValue(y), preferredTrend.getVerticalResolution());
                        sb.append("<tr><td><b>&nbsp;").append(preferredTrend.getName(false)).append(":&nbsp;&nbsp;").append("</b></td><td align=right><b>").append(BaseChartComponent.this.formatVertical(preferredTrend, value)).append("</b></td><td><b>&nbsp;").append(currency).append("</b></td></tr>");
                    }

                    while ((trendObject = (ChartTrendObject) chartLines.next(trendObject)) != null) {
                        if (trendObject != preferredTrend) {
                            double value = trendObject.adaptForVerticalResolution(trendObject.getScaleConverter().convertScaleValueToValue(y), trendObject.getVerticalResolution());
                            currency = trendObject.getInstrument().getCurrency();
                            if (currency == null) {
                                currency = "";
                            }

                            sb.append("<tr><td>&nbsp;").append(trendObject.getName(false)).append(":&nbsp;&nbsp;").append("</td><td>").append(BaseChartComponent.this.formatVertical(trendObject, value)).append("</td><td>&nbsp;").append(currency).append("</td></tr>");
                        }
                    }

                    String htmlText = sb.toString();
                    if (htmlText.length() > 0) {
                        text = "<html><table cellpadding=0 cellspacing=2 border=0>" + htmlText + "</table>";
                    }
                    else {
                        text = null;
                    }
                }
                else {
                    ChartTrendObject trendObject = BaseChartComponent.this.getPreferredTrendObject();
                    text = BaseChartComponent.this.formatVertical(trendObject, BaseChartComponent.this.getScaleConverter().convertScreenToValue((double) (e.getY() - this.getCorrection())));
                }
            }

            return text;
        }

        /**
         * Translates by the paint area's offset so labels line up with the grid lines drawn there.
         * The grid comes from the same cached calculation as paintHorizontalLines.
         */
        public void paint(Graphics g) {
            this.hotArea.clear();
            ChartScheme scheme = BaseChartComponent.this.getChartPanel().getScheme();
            g.setColor(ChartDrawTools.mixColors(this.getBackground(), scheme.getCombineColor(), 30));
            super.paint(g);
            int i = this.getCorrection();
            g.translate(0, i);
            g.setColor(scheme.getColor(Scheme.TEXT));
            BaseChartComponent.this.scalePositions = BaseChartComponent.this.calculateScalePositions(BaseChartComponent.this.extrems, BaseChartComponent.this.cachedScaleInput, BaseChartComponent.this.scalePositions, BaseChartComponent.this.getPaintArea().getHeight());
            if (BaseChartComponent.this.scalePositions != null) {
                double centerPoint = BaseChartComponent.this.getCenterPoint();
                ChartTrendObject preferred = BaseChartComponent.this.getPreferredTrendObject();
                // ly starts at the minimum int, so the first visible label always passes the
                // spacing test.
                int ly = -2147483648;
                int height = ChartDrawTools.calculateHeight(g.getFontMetrics());

                for (int cpy = 0; cpy < BaseChartComponent.this.scalePositions.length; ++cpy) {
                    double y = BaseChartComponent.this.scalePositions[cpy];
                    if (BaseChartComponent.this.scaleType == BaseChartComponent.SCALE_HYBRID && preferred != null) {
                        y = preferred.convertValueToVerticalScale(y);
                    }

                    int cy = BaseChartComponent.this.convertValueToScreen(y) + labelOffset;
                    // A label is drawn only when it lies within the paint area plus a small
                    // margin, when its formatted text parses back to the exact grid value, and
                    // when it is at least one text line from the last label. With two fraction
                    // digits, 100.125 formats as 100.13, does not round-trip, and is skipped.
                    if (cy > 0 && cy < BaseChartComponent.this.getPaintArea().getHeight() + 6) {
                        String text = BaseChartComponent.this.formatVertical(BaseChartComponent.this.scalePositions[cpy]);
                        if (BaseChartComponent.this.scalePositions[cpy] == BaseChartComponent.this.parseVertical(text) && Math.abs(ly - cy) >= height) {
                            g.drawString(text, 2, cy);
                            // The centre label is drawn twice, 1 px apart, so it appears bold.
                            if (centerPoint == y) {
                                g.drawString(text, 3, cy);
                            }

                            ly = cy;
                        }
                    }
                }

                String scaleNameText = BaseChartComponent.this.getVerticalScaleName();
                if (scaleNameText == null) {
                    scaleNameText = "";
                }

                // Percentage scales show only "%", and hybrid scales append " (%)" to the currency
                // name.
                switch (BaseChartComponent.this.scaleType) {
                    case BaseChartComponent.SCALE_PERCENTAGE:
                        scaleNameText = "%";
                        break;
                    case BaseChartComponent.SCALE_HYBRID:
                        scaleNameText = scaleNameText + " (%)";
                }

                if (scaleNameText != null) {
                    int nameHeight = ChartDrawTools.calculateHeight(g.getFontMetrics());
                    ((Graphics2D) g).rotate(1.5707963267948966D);
                    if (BaseChartComponent.this.scaleType == BaseChartComponent.SCALE_HYBRID && BaseChartComponent.this.getPreferredTrendObject() != null) {
                        String additional = " - " + BaseChartComponent.this.getPreferredTrendObject().getName(true);
                        int trendWidth = ChartDrawTools.calculateWidth(scaleNameText + additional, g.getFontMetrics());
                        // After the quarter-turn rotation, x runs down the strip, so the name is
                        // centred vertically. The negative y puts it near the strip's right edge.
                        g.drawString(scaleNameText, Math.max(1, this.getHeight() - trendWidth >> 1), (nameHeight >> 1) - this.getWidth() + 1);
                        g.setColor(Color.gray);
                        // In hybrid mode the trend name follows the scale name in gray, with both
                        // centred as one string.
                        g.drawString(additional, Math.max(1, ChartDrawTools.calculateWidth(scaleNameText, g.getFontMetrics()) + (this.getHeight() - trendWidth >> 1)), (nameHeight >> 1) - this.getWidth() + 1);
                    }
                    else {
                        int width = ChartDrawTools.calculateWidth(scaleNameText, g.getFontMetrics());
                        g.drawString(scaleNameText, Math.max(1, this.getHeight() - width >> 1), (nameHeight >> 1) - this.getWidth() + 1);
                    }

                    ((Graphics2D) g).rotate(-1.5707963267948966D);
                }

                // Subclasses paint their extra content in the translated coordinates before the
                // translation is undone.
                BaseChartComponent.this.paintVerticalScale((Graphics2D) g, scheme, this.getWidth(), this.getHeight());
                g.translate(0, -i);
            }

        }

        /**
         * Offset of the paint area within the parent, used to align scale coordinates with
         * paint-area coordinates.
         */
        public int getCorrection() {
            return BaseChartComponent.this.getPaintArea().getBounds().y;
        }

        public void mousePressed(MouseEvent e) {
            super.mousePressed(e);
            // The range snapshot is taken only when the base class did not consume the press.
            if (!e.isConsumed()) {
                this.getParent().requestFocusInWindow();
                this.startMin = BaseChartComponent.this.extrems[0];
                this.startMax = BaseChartComponent.this.extrems[1];
            }

        }

        public void mouseReleased(MouseEvent e) {
            super.mouseReleased(e);
            this.startMin = BaseChartComponent.this.extrems[0];
            this.startMax = BaseChartComponent.this.extrems[1];
        }

        /**
         * Locks the scale, snapshots the range and zooms by 10% of the span per notch. Rolling
         * down (positive rotation) widens the range.
         */
        public void mouseWheelMoved(MouseWheelEvent e) {
            BaseChartComponent.this.isVerticalScaleLocked = true;
            if (BaseChartComponent.this.isVerticalScaleLocked) {
                this.mousePressed(e);
                this.startMin = BaseChartComponent.this.extrems[0];
                this.startMax = BaseChartComponent.this.extrems[1];
                this.startPoint = e.getPoint();
                this.setZoom((double) e.getWheelRotation() * (this.startMax - this.startMin) * 0.10000000149011612D);
            }
        }

        /**
         * Widens the range by delta in total, split so the value under the pointer keeps its
         * screen fraction. With extrems 100..200, the pointer at 125 and delta 10, the range
         * becomes 97.5..207.5, and 125 stays at 25%. A negative delta narrows the range and is
         * halved until min < max; if that never holds, extrems are left unchanged, but
         * correctRange and a repaint still run.
         */
        protected void setZoom(double delta) {
            double fullmax = BaseChartComponent.this.convertScreenToValue((double) this.getHeight());
            double fullmin = BaseChartComponent.this.convertScreenToValue(0.0D);
            double cmax = BaseChartComponent.this.convertScreenToValue(this.startPoint.getY());
            double cmin = fullmin - fullmax;
            if (cmin != 0.0D && delta != 0.0D) {
                cmin = 1.0D / cmin;

                double newMin;
                double newMax;
                do {
                    newMin = this.startMin - delta * (cmax - fullmax) * cmin;
                    newMax = this.startMax + delta * (fullmin - cmax) * cmin;
                    delta *= 0.5D;
                } while (newMin > newMax && !Double.isInfinite(delta) && delta != 0.0D);

                if (newMin < newMax) {
                    BaseChartComponent.this.extrems[0] = newMin;
                    BaseChartComponent.this.extrems[1] = newMax;
                }

                BaseChartComponent.this.correctRange();
                this.getParent().repaint();
            }

        }

        /**
         * Marks the range for correction and locks the scale. With the modifier, vertical movement
         * zooms by dy·span/height, so dragging down widens the range. Without it, the pressed-time
         * extremes are shifted on screen by the drag distance and converted back into the new
         * range.
         */
        public void mouseDragged(MouseEvent e) {
            super.mouseDragged(e);
            if (!e.isConsumed()) {
                BaseChartComponent.this.needCorrection = true;
                if (!this.isPopupActive()) {
                    BaseChartComponent.this.setLocked(true);
                    boolean newState = (e.getModifiersEx() & (BaseChartComponent.CTRL_DOWN | InputEvent.BUTTON3_DOWN_MASK)) != 0;
                    if (this.lastState == newState) {
                        if (newState) {
                            this.setZoom(((double) e.getY() - this.startPoint.getY()) * (this.startMax - this.startMin) / (double) this.getHeight());
                        }
                        else if (this.startPoint != null) {
                            double by = BaseChartComponent.this.convertValueToScreenDouble(this.startMin);
                            double ty = BaseChartComponent.this.convertValueToScreenDouble(this.startMax);
                            by = by + (this.startPoint.getY() - (double) e.getY());
                            ty += this.startPoint.getY() - (double) e.getY();
                            // Both are converted back under the range shown before either is set.
                            by = BaseChartComponent.this.convertScreenToValue(by);
                            BaseChartComponent.this.extrems[1] = BaseChartComponent.this.convertScreenToValue(ty);
                            BaseChartComponent.this.extrems[0] = by;
                            BaseChartComponent.this.correctRange();
                            this.getParent().repaint();
                        }
                    }
                    else {
                        this.lastState = newState;
                    }
                }
            }

        }

        /**
         * Only the root component offers the course-scale popup; other components get none.
         */
        protected JPopupMenu getPopupMenu() {
            return BaseChartComponent.this.isRoot() ? (new CourseScaleSubMenu(BaseChartComponent.this.chartPanel)).getChartPopupMenu() : null;
        }
    }
}
