/*
 * Keeps a chart's time axis in step with a horizontal Swing scrollbar, and paints the shaded time
 * background and the date scale from that state. Long zebra indexes are divided by the corrector
 * to give int model values. setValue caches the visible start index and the last tick's offset
 * from it, and correctUnits derives pixelsPerIndex, which every screen conversion and both paint
 * methods use. A visible range is stored as date-times (by setVisibleRange or by dragging), turned
 * into indexes by applyVisibleRange, clamped and zoomed in applyVisibleRangeIndexes, and then read
 * back as date-times. Model changes run inside nested blockUpdate/unblockUpdate pairs, and the
 * inner Zebra cache feeds data arrivals back into the scroll model.
 */
package com.miratra.chart.gui;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataTick;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.miratra.chart.data.AbstractDataCache;
import com.miratra.chart.data.ZebraCache;
import com.miratra.chart.data.core.Step;
import com.miratra.chart.data.core.StepGroup;
import com.miratra.chart.gui.components.PaintObjectInfo;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.DateTimeController;
import com.miratra.chart.gui.core.Scheme;
import com.miratra.chart.gui.core.controls.ToolbarButton;
import com.miratra.log.ILog;

import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.text.SimpleDateFormat;

import javax.swing.JScrollBar;

/**
 * Joint points model:
 * <pre>
 *     -----+--------------------------+--------------+----
 *          ^                          ^              ^
 *          |                          |              |
 *        Zebra                      Model          Visible
 *        start                      value          start
 * 
 * |  Zebra start       <-->  Zebra end     |
 * |                 |  Model   |          |
 * |                 |<-------->|          |
 * |                 |     value|          |
 * |                 |          |  Visible |
 * |                 |          |<-------->|
 * |                 |          | start    |
 * |  First atom     |          |          |  Last atom
 * |       |-----------------------------|  |       |
 * | -----------------------------------------------------------------
 * |       /\                             /\                      /\
 * |  |----  |----------------------------  | -------------------- |
 * | Repaint step
 * </pre>
 */
public abstract class ChartPanelScrollBar extends JScrollBar implements AdjustmentListener {
    /**
     * Receives exceptions caught while painting the background and while loading a whole data
     * cache in Zebra.dataArrived.
     */
    private static Logger logger = Logger.getLogger(ChartPanelScrollBar.class.getName());
    /** number of pixels between date label and next scale delimiter. */
    private final static int LABEL_PADDING = 6;
    /** maximum compression as scale/panel visibility ratio. */
    private final static int MAX_ZOOM = 2000;

    /** sample date-time used to measure the label width. */
    private final static Long SAMPLE_DATE_TIME = new Long(43019249613333L);

    /** visible range start date-time */
    private long visibleStartDateTime;
    /** visible range end date-time */
    private long visibleEndDateTime;
    /** length for visibleStartDateTime and visibleEndDateTime values. */
    private long visibleRangeSpan;
    /** cached day blocks for the label painting */
    private long[][] blocks = new long[100][3];
    /** number of blocks */
    private int blockCount = 0;
    /** nesting depth of update blocking. */
    private int blockDepth = 0;
    /**
     * Element position last found by convertDateTimeToIndex. It is passed back to the zebra on the
     * next lookup and reset to 0 whenever the period, compression or zebra caches change.
     */
    private int cachedElementIndex = 0;
    /**
     * Last Step used by convertDateTimeToIndex or convertIndexToDateTime. It is reused while the
     * next argument falls inside its date-time or index span, and it is cleared wherever
     * cachedElementIndex is reset.
     */
    private Step cachedStep = null;
    /** cached visible range start index. */
    private long visibleStartIndex = Long.MIN_VALUE;
    /**
     * Index distance from the visible start to the last tick, recomputed by each setValue and -1
     * until then. A value from 0 up to the visible steps means the last tick is on screen;
     * Zebra.dataArrived uses that to decide whether to follow new ticks, and paintBackground draws
     * the last-tick line only when it is not negative.
     */
    private long lastTickOffset = -1L;
    /** ratio of visible range to the distance up to the last tick. */
    private double indexRatio;
    /** keeps the left edge of the visible range when new ticks arrive */
    private boolean leftPositionFixed = true;

    /** compression ratio */
    private double zoom = 2;
    /** the compression in's button */
    protected ToolbarButton zoomIn = new ToolbarButton(true);
    /** the compression out's button */
    protected ToolbarButton zoomOut = new ToolbarButton(true);
    /** the auto compression button */
    protected ToolbarButton zoomSet = new ToolbarButton();
    /** zebra model */
    protected Zebra zebra = new Zebra();
    /** enabled state */
    protected boolean isEnabled = true;
    /** pixels per index unit */
    private double pixelsPerIndex = 1;
    /** index visualization correctors */
    protected long corrector;
    /**
     * Extra time placed after the last tick when Zebra.reduceActiveRequests repositions the view.
     * A value of 0 turns that repositioning off, and it is set back to 0 once the superclass
     * reduceActiveRequests returns true.
     */
    long adaptVisibleHead = 0L;

    /**
     * Constructor.
     */
    protected ChartPanelScrollBar() {
        super(HORIZONTAL);
        // Replaces the default model before the listener is added, so every value, extent and
        // maximum change below goes through this model.
        setModel(new ChartPanelScollBarModel());
        // The zoom buttons never take keyboard focus and paint no focus ring, so clicking them
        // leaves focus where it was.
        zoomIn.setFocusable(false);
        zoomOut.setFocusable(false);
        zoomSet.setFocusable(false);
        zoomIn.setFocusPainted(false);
        zoomOut.setFocusPainted(false);
        zoomSet.setFocusPainted(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        // Listens to its own adjustments, so dragging the thumb refreshes the stored date-time
        // range and repaints the chart.
        addAdjustmentListener(this);
    }

    /**
     * Raises the nesting counter. Each call must be paired with unblockUpdate, normally in a
     * finally block as applyVisibleRangeIndexes and Zebra.run do; otherwise the deferred chart
     * update never happens.
     */
    protected synchronized void blockUpdate() {
        blockDepth ++;
    }

    /**
     * Lowers the counter and clamps it at 0, so an unpaired call cannot make it negative. When the
     * counter reaches 0, including when it was already 0, the chart panel updates once and true is
     * returned, which Zebra uses to clear its caches. Example: block, block, unblock returns
     * false; the second unblock updates and returns true.
     */
    protected synchronized boolean unblockUpdate() {
        if (--blockDepth < 0) { blockDepth = 0;}
        if (blockDepth == 0) {
            getChartPanel().update(false);
            return true;
        }
        return false;
    }

    /**@return 
     *  the adaptVisibleHead
     */
    public long getAdaptVisibleHead() {
        return adaptVisibleHead;
    }

    /**
     *  @param adaptVisibleHead
     *           the adaptVisibleHead to set
     */
    public void setAdaptVisibleHead(long adaptVisibleHead) {
        this.adaptVisibleHead = adaptVisibleHead;
    }

    /**
     * @return whether updates are blocked.
     */
    protected boolean isBlocked() {
        // True while at least one blockUpdate call is still unmatched.
        return (blockDepth > 0);
    }

    public boolean isLeftPositionFixed() {
        return leftPositionFixed;
    }

    /**
     * Reapplies the current index range without a zebra recalculation, which refreshes the stored
     * start and end date-times. Zebra.dataArrived reads the flag when a tick arrives with the last
     * tick on screen: true keeps the start date-time in place, false keeps the last tick's offset
     * from the start.
     */
    public void setLeftPositionFixed(boolean value) {
        leftPositionFixed = value;
        setVisibleRangeByIndex(getVisibleRangeStartIndex(), getVisibleRangeEndIndex(), false);
    }

    /**
     * @see javax.swing.JScrollBar#isEnabled()
     */
    public boolean isEnabled() {
        // Answers from this class's own flag rather than JScrollBar's state;
        // applyVisibleRangeIndexes sets that flag to zoom > 1.
        return isEnabled;
    }

    /**
     * @see javax.swing.JScrollBar#setEnabled(boolean)
     */
    public void setEnabled(boolean value) {
        // Repaints only on an actual change, so the repeated setEnabled calls from range updates
        // cost nothing when the state stays the same.
        if (isEnabled != value) {
            isEnabled = value;
            repaint();
        }
    }


    /**
     * Sets maximum without correctors! 
     */
    public void setMaximumEx(long value) {
       // Converts an index count into model units by correctValue, which rounds up. Example: with
       // corrector 10, a zebra width of 1005 becomes maximum 101.
       setMaximum(correctValue(value));
    }

    /**
     * Returns maximum without correctors! 
     */
    public long getMaximumEx() {
        // Multiplies back, so the result is a multiple of corrector and can exceed the value given
        // to setMaximumEx: maximum 101 with corrector 10 reads back as 1010.
        return super.getMaximum() * corrector;
    }

    /**
     * Sets visibleAmount without correctors.
     */
    public void setVisibleAmountEx(long value) {
        // Rounds the index width up to whole model units in the same way as setMaximumEx, so the
        // visible steps can come out slightly wider than requested.
        setVisibleAmount(correctValue(value));
    }

    /**
     * Sets visibleStartIndex without correctors.
     * Ignored while the zebra is empty.
     */
    public void setVisibleRangeStartIndex(long value) {
        // While the zebra is empty, the model value and the cached start index keep their previous
        // values.
        if (!zebra.isEmpty()) {
            setValue(correctValue(value));
        }
    }

    /**
     * Sets visibility, including the zoom buttons.
     */
    public void setVisible(boolean value) {
        // The three zoom buttons are shown or hidden together with the bar itself.
        zoomIn.setVisible(value);
        zoomOut.setVisible(value);
        zoomSet.setVisible(value);
        super.setVisible(value);
    }

    /**
     * Intercept.
     */
    public void setValue(int value) {
        // The last tick index is captured before the value changes. Afterwards visibleStartIndex
        // and lastTickOffset are recomputed even when the value is unchanged, so
        // setValue(getValue()) resynchronises them after ticks or the corrector change.
        long tickIndex = convertDateTimeToZebraIndex(zebra.getLastTickDateTime());
        if (getValue() != value) {
            // The model may clamp the requested value to its range, so the value is read back; the
            // cached start index must match the clamped model value.
            super.setValue(value);
            //In case of maximum set
            value = getValue(); 
        }
        // Sync here
        visibleStartIndex = value * corrector;
        lastTickOffset = tickIndex - visibleStartIndex;
        // Zero marks indexRatio as stale. When the left edge is fixed, Zebra.dataArrived
        // recomputes it from the current range on the next tick.
        indexRatio = 0;

        // The increments and pixelsPerIndex depend on the extent and the corrector, so they are
        // refreshed after every value, extent or maximum change.
        correctUnits();
    }

    /**
     * Intercept.
     */
    public void setVisibleAmount(int value) {
        // Any extent change also makes indexRatio stale, just as a value change does.
        super.setVisibleAmount(value);
        indexRatio = 0;
        correctUnits();
    }

    /**
     * Intercept.
     */
    public void setMaximum(int value) {
        // Writes the maximum straight into the model instead of going through
        // JScrollBar.setMaximum, then refreshes the derived units.
        getModel().setMaximum(value);
        correctUnits();
    }

    /**
     * Sets the blockincrement.
     */
    protected void correctUnits() {
        // The block increment is half the visible amount and the unit increment a sixteenth of
        // that, each at least 1. Example: extent 100 gives block increment 50 and unit increment
        // 3.
        int half = getVisibleAmount() >> 1;
        if (half < 1) {
            half = 1;
        }
        blockIncrement = half;

        int unit = blockIncrement >> 4;
        if (unit < 1) {
            unit = 1;
        }
        unitIncrement = unit;

        // pixelsPerIndex maps index units to pixels for every screen conversion and for painting.
        // Example: a 600-pixel paint area with 1200 visible steps gives 0.5.
        pixelsPerIndex = getPaintAreaWidth() / getVisibleSteps();
    }

    /**
     * Returns visible range width in index values.
     */
    public long getVisibleSteps() {
        // The extent times corrector, so the visible width in index units is always a multiple of
        // corrector.
        return getVisibleAmount() * corrector;
    }

    /**
     * Start of the visible range.
     */
    public long getVisibleRangeStartIndex() {
        // Returns the value cached by setValue and Zebra.setCorrector rather than reading the
        // model, so it stays Long.MIN_VALUE until the first sync.
        return visibleStartIndex;
    }

    /**
     * End of the visible range.
     */
    public long getVisibleRangeEndIndex() {
        // The end is exclusive of nothing extra: start plus the visible steps, both in index
        // units.
        return getVisibleRangeStartIndex() + getVisibleSteps();
    }

    /**
     * Start of the visible range.
     */
    public long getVisibleRangeStartDateTime() {
        // Long.MIN_VALUE means no range while the zebra is empty. Otherwise the zebra converts the
        // index directly, without this class's step cache.
        return zebra.isEmpty() ? Long.MIN_VALUE : zebra.convertIndexToDateTime(getVisibleRangeStartIndex());
    }

    /**
     * End of the visible range.
     */
    public long getVisibleRangeEndDateTime() {
        // The end is computed from the model value plus the extent rather than from
        // visibleStartIndex; the two agree once setValue has synced.
        return zebra.isEmpty() ?  Long.MIN_VALUE : zebra.convertIndexToDateTime((getValue() + getVisibleAmount()) * corrector);
    }

    /**
     * Sets chart time period.
     */
    public void setPeriod(long startDateTime, long endDateTime, int calendarSize) {
        // The step caches describe the old period, so they are dropped before the zebra changes
        // it.
        cachedStep = null;
        cachedElementIndex = 0;
        zebra.setPeriod(startDateTime, endDateTime, calendarSize);
    }

    /**
     * Sets the visible date-time range.
     */
    public void setVisibleRange(long startDateTime, long endDateTime) {
        // Keeps the requested date-times so applyVisibleRange can reapply them after every zebra
        // change. The span, never negative, is used by Zebra.reduceActiveRequests to reposition
        // the view.
        visibleStartDateTime = startDateTime;
        visibleEndDateTime = endDateTime;
        visibleRangeSpan = Math.max(0L, endDateTime - startDateTime);
        applyVisibleRange();
    }

    /**
     * Applies the stored visible date-time range to the scrollbar model.
     * An undefined end falls back to the last tick end plus a small margin.
     */
    private void applyVisibleRange() {
        // An end of 0, Long.MIN_VALUE or Long.MAX_VALUE counts as open. It is replaced by the last
        // tick end plus 1/64 of that end's distance from the zebra start. Example: start 0 and
        // last tick end 6400 give an end of 6500.
        long endDateTime = visibleEndDateTime;
        if (endDateTime == 0 || endDateTime == Long.MIN_VALUE || endDateTime == Long.MAX_VALUE) {
            endDateTime = zebra.getLastTickEndDateTime();
            if (endDateTime != 0 && endDateTime != Long.MIN_VALUE && endDateTime != Long.MAX_VALUE) {
                endDateTime += (endDateTime - zebra.getStartDateTime()) >> 6;
            }
        }
        // Taking min and max swaps a reversed pair, so the start never exceeds the end passed on
        // below.
        long startDT = Math.min(visibleStartDateTime, endDateTime);
        long endDT = Math.max(visibleStartDateTime, endDateTime);
        // Calculate this range indexes
        long startIndex = startDT == Long.MIN_VALUE ? 0 : convertDateTimeToZebraIndex(startDT);
        // An end of Long.MIN_VALUE (both inputs open and no usable last tick end) maps to the full
        // scroll maximum, and a start of Long.MIN_VALUE maps to index 0.
        long endIndex = endDT == Long.MIN_VALUE ? getMaximumEx() : convertDateTimeToZebraIndex(endDT);
        // Set respective range
        applyVisibleRangeIndexes(startIndex, endIndex, true);
    }

    /**
     * @param startIndex       visible range start index
     * @param endIndex         visible range end index
     * @param isCalculateZebra passed to the zebra recalculation
     * @return <code>true</code> if the range applied successfully
     */
    public boolean setVisibleRangeByIndex(long startIndex, long endIndex, boolean isCalculateZebra) {
        // On success, the date-times are read back from the applied model, so later calls to
        // applyVisibleRange reproduce the clamped range rather than the requested one. On failure,
        // the stored date-times stay as they were.
        if (applyVisibleRangeIndexes(startIndex, endIndex, isCalculateZebra)) {
            visibleStartDateTime = getVisibleRangeStartDateTime();
            visibleEndDateTime = getVisibleRangeEndDateTime();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Updates model according to the given index range.
     */
    private boolean applyVisibleRangeIndexes(long startIndex, long endIndex, boolean isCalculateZebra) {
        // Runs inside an update block, so the several model setters below cause one chart update
        // at most. The finally block issues it when the outermost block ends, including after each
        // early return.
        try {
            blockUpdate();
            // Attempt to set illegal range
            if (startIndex > endIndex) {
                // A reversed range is rejected without touching the model or the zoom.
                return false;
            }
            // Empty zebra case, disable control
            if (zebra.isEmpty()) {
                // With no data, zoom falls back to 1 and the bar is disabled; the zebra is still
                // asked to recalculate.
                zoom = 1;
                setEnabled(false);
                zebra.recalculateZebra(false, isCalculateZebra);
                return false;
            }
            // Fit source indexes
            if (startIndex < 0) {
                startIndex = 0;
            }
            // An end beyond the maximum, or Long.MIN_VALUE as an open end, both become the full
            // scroll maximum.
            long maxValue = getMaximumEx();
            if (endIndex > maxValue || endIndex == Long.MIN_VALUE) {
                endIndex = maxValue;
            }
            long visibleSteps = endIndex - startIndex;
            // Zoom is the full width divided by the visible width. Example: maximum 1000 and range
            // 100..350 give 4.0.
            double newZoom = (double) maxValue / visibleSteps;
            // Scroll range too low or compression too high, disable control
            if ((visibleSteps == 0) || (newZoom > getMaxZoom()) || Double.isInfinite(newZoom)) {
                // A zero width or an infinite zoom falls back to 1, and a range narrower than
                // allowed pins zoom at getMaxZoom; the model is left unchanged. Example: maximum
                // 100000 and width 40 give 2500, which is above 2000, so the result is false and
                // zoom becomes 2000.
                zoom = visibleSteps == 0 || Double.isInfinite(newZoom) ? 1 : getMaxZoom();
                setEnabled(zoom > 1);
                zebra.recalculateZebra(false, isCalculateZebra);
                return false;
            }
            // A zoom within 0.001 of 1 means the range covers practically the whole width, so it
            // snaps to start 0 and exactly 1.
            if (Math.abs(newZoom - 1) < 0.001) {
                startIndex = 0;
                newZoom = 1;
            }
            // The old width is kept so the zebra is recalculated only when the visible width
            // really changes, not on a pure scroll.
            long oldVisibleSteps = getVisibleSteps();
            // Apply scrollbar model changes
            setVisibleAmount(1);
            // The extent was first shrunk to 1, so a model that keeps value plus extent within the
            // maximum, as bounded range models do, accepts the new start before the real extent is
            // set.
            setVisibleRangeStartIndex(startIndex);
            if (visibleSteps == 0) {
                visibleSteps = 1;
            }
            // Rounded up to whole model units by correctValue, so the applied width can be up to
            // corrector - 1 wider than requested.
            setVisibleAmountEx(visibleSteps);
            // Apply zebra model changes
            zoom = newZoom;
            // Zoom 1 means everything is visible, leaving nothing to scroll, so the bar is
            // disabled.
            setEnabled(zoom > 1);
            if (oldVisibleSteps != visibleSteps) {
                zebra.recalculateZebra(false, isCalculateZebra);
            }
            return true;
        }
        finally {
            unblockUpdate();
        }
    }


    /**
     * Synchronizes visuals.
     * Does not do any model related job.
     */
    public void adjustmentValueChanged(AdjustmentEvent e) {
        // While the user drags the thumb, the stored date-times follow the model, so a later
        // applyVisibleRange after a zebra change keeps the dragged position.
        if (getModel().getValueIsAdjusting()) {
            visibleStartDateTime = getVisibleRangeStartDateTime();
            visibleEndDateTime = getVisibleRangeEndDateTime();
        }

        // Only TRACK events update the chart here, and only while no update block is open; other
        // adjustment types cause no update in this method.
        if(blockDepth == 0) {
            switch (e.getAdjustmentType()) {
                case AdjustmentEvent.TRACK:
                    getChartPanel().update(false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Upper zoom limit checked by applyVisibleRangeIndexes; subclasses may override it.
     */
    public double getMaxZoom() {
        return MAX_ZOOM;
    }

    public double getZoom() {
        return zoom;
    }

    /**
     * Zooms scroll range, maintains last visible data
     */
    protected boolean zoomIn() {
        // Halves the visible width. When the last tick is visible, both edges move halfway toward
        // it, so it keeps its relative screen position. Otherwise a range touching the right or
        // left end keeps that end, and any other range loses a quarter on each side. Example:
        // range 0..400 with the last tick at 300 becomes 150..350, and 300 stays at three quarters
        // of the view.
        long startIndex = getVisibleRangeStartIndex();
        long endIndex = getVisibleRangeEndIndex();
        long delta = endIndex - startIndex;
        long lastTickIndex = zebra.convertDateTimeToIndex(zebra.getLastTickDateTime());
        // keep the last tick inside the visible range
        if (startIndex <= lastTickIndex && lastTickIndex <= endIndex) {
            startIndex += (lastTickIndex - startIndex) >> 1;
            endIndex -= (endIndex - lastTickIndex) >> 1;
        }
        else if (endIndex == getMaximumEx()) {
            startIndex += delta >> 1;
        }
        else if (startIndex == 0) {
            endIndex -= delta >> 1;
        }
        else {
            startIndex += delta >> 2;
            endIndex -= delta >> 2;
        }
        // Goes through the same clamping and zoom limit. It returns false, with the range
        // unchanged, when the halved width would exceed getMaxZoom.
        return setVisibleRangeByIndex(startIndex, endIndex, true);
    }

    /**
     * Zooms scroll range out.
     */
    protected boolean zoomOut() {
        // Acts only while zoomed in (zoom > 1); at zoom 1 it returns false immediately.
        long startIndex = getVisibleRangeStartIndex();
        long endIndex = getVisibleRangeEndIndex();
        long delta = endIndex - startIndex;

        if (getZoom() > 1) {

            // When the last tick lies before the visible end, the end grows by only 1/128 of the
            // width and the start moves left by the rest, so the width doubles mostly to the left.
            // Otherwise both edges move by half the width. Example: range 1000..1256 with the last
            // tick inside gives 746..1258.
            if (zebra.convertDateTimeToIndex(zebra.getLastTickDateTime()) < endIndex) {
                long oneCompressionStep = delta >> 7; 
                startIndex -= delta - oneCompressionStep;
                endIndex += oneCompressionStep;
            }
            else {
                startIndex -= delta >> 1;
                endIndex += delta >> 1;
            }

            // Keep left corner
            if (startIndex < 0) {
                endIndex -= startIndex;
                startIndex = 0;
            }
            // Keep right corner
            if (endIndex > getMaximumEx()) {
                endIndex = getMaximumEx();
                startIndex -= delta >> 1;
            }
            return setVisibleRangeByIndex(startIndex, endIndex, true);
        }
        return false;
    }
    
    /**
     * If date/time is out of current visibile range 
     * will left-shift start down to specified value  
     * @param dateTime - Date to shift
     * @return if view is redrawn
     */
    public boolean scrollToDateTime(long dateTime){
    	// Compares the date's index with the visible bounds. Left of the range, the model value
    	// moves to one unit before the index. Inside it (end >= index), nothing changes and false
    	// is returned. Right of it, the start moves so the index sits at the visible end.
    	long index = convertDateTimeToZebraIndex(dateTime);
    	if(index < getVisibleRangeStartIndex()){
    		// correctValue rounds up, so subtracting one model unit puts the index inside the
    		// range rather than beyond its left edge. Example: corrector 10 and index 95 give
    		// value 9, that is start 90.
    		setValue(correctValue(index)-1); // shift down by one
    		return true;
    	}else if(getVisibleRangeEndIndex() >= index){
    		return false;
    	}else{ // right edge changed, update start to set data to right edge
    		// setVisibleRangeStartIndex rounds this start up by corrector and does nothing while
    		// the zebra is empty.
    		setVisibleRangeStartIndex(index - getVisibleSteps());
    		return true;
    	}
    }

    /**
     * Asks the zebra directly, so it neither uses nor changes this class's step cache.
     */
    private long convertDateTimeToZebraIndex(long dateTime) {
        return zebra.convertDateTimeToIndex(dateTime);
    }

    /**
    * Converts an index value to a model value,
    * rounding up by the corrector.
    */
    public int correctValue(long value) {
        // Integer division truncates toward zero, so any remainder is rounded up. Example: with
        // corrector 10, value 95 gives 10 and value 90 gives 9.
        int i = (int)(value / corrector);
        if (i * corrector < value) {
            i++;
        }
        // Negative results become 0, or the maximum if that is below 0. Example: -15 with
        // corrector 10 gives -1, which is replaced by 0.
        if (i < 0) {
            i = Math.min(0, getMaximum());
        }
        return i;
    }

    /**
     * Sets the compression.
     */
    public void setCompression(int compression, int type) {
        // Compression changes the step layout, so the step caches are dropped. The scroll maximum
        // and extent are then recomputed from the new zebra width at the current zoom.
        cachedStep = null;
        cachedElementIndex = 0;

        zebra.setCompression(compression, type);
        correctScrollRanges();
    }

    /**
     * Converts from the datetime value to,
     * the index value.
     */
    public long convertDateTimeToIndex(long dateTimeValue) {
        try {
            //Assume position when out of scope
            if (dateTimeValue < zebra.getStartDateTime() || dateTimeValue >= zebra.getEndDateTime()) {
                // Date-times before the zebra start or at or after its end are left to
                // zebra.assumePosition.
                return zebra.assumePosition(dateTimeValue);
            }
            // The same range, use cache
            Step step;
            // The cached step is reused while it covers the date-time, which spares a zebra search
            // for consecutive values in the same step.
            if (cachedStep != null && cachedStep.getStartDateTime() <= dateTimeValue && dateTimeValue < cachedStep.getEndDateTime()) {
                step = cachedStep;
            }
            else {
                // The previous element index goes along with the date-time, and the zebra's answer
                // is decoded by AbstractDataCache.extractPosition before it is used as a step
                // index. The step found is cached for the next call.
                cachedElementIndex = AbstractDataCache.extractPosition(zebra.getElementIndexForDateTime(dateTimeValue,cachedElementIndex));
                cachedStep = step = zebra.getStep(cachedElementIndex);
                // A newly found break step yields its start index directly; a break step reached
                // through the cache goes on to calculateIndex instead.
                if (step.isBreak()) {
                    return step.getStartIndex();
                }
            }
            return step.calculateIndex(dateTimeValue, true);
        }
        catch (Exception e) {
            // Any exception during the lookup returns Long.MIN_VALUE rather than propagating into
            // the painting code.
            return Long.MIN_VALUE;
        }
    }

    /**
     * Converts from the index value to,
     * the datetime value.
     */
    public long convertIndexToDateTime(long indexValue) {
        try {
            if (indexValue < 0) {
                // Negative indexes count back from the zebra start in date-time units: index -3
                // gives start minus 3.
                return zebra.getStartDateTime() + indexValue;
            }
            // The same range, use cache
            Step step;
            // Reuses the cached step while the index lies inside its index span; otherwise the
            // zebra finds the step by index, and that step is cached.
            if (cachedStep != null && cachedStep.getStartIndex() <= indexValue && indexValue < cachedStep.getEndIndex()) {
                step = cachedStep;
            }
            else {
                cachedStep = step = zebra.getStepByIndex(indexValue);
            }

            return step.calculateDateTime(indexValue);
        }
        catch (Exception e) {
            // Any exception returns Integer.MIN_VALUE widened to long.
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Converts from the 'visibleStartIndex' or 'value' to,
     * screen value.
     */
    public double convertIndexToScreen(long indexValue) {
        // Pixel offset from the left of the paint area. Example: start 100 and 0.5 pixels per
        // index map index 140 to 20.0.
        return ((double)(indexValue - getVisibleRangeStartIndex()) * pixelsPerIndex);
    }

    /**
     * Converts from the screen value to,
     * index value.
     */
    public long convertScreenToIndex(double screenValue) {
        // Adds half a pixel before dividing and truncating. Example: start 100 and 0.5 pixels per
        // index turn screen 20.0 into 20.5 / 0.5 = 41, that is index 141.
        return (long) ((screenValue + 0.5) / pixelsPerIndex) + getVisibleRangeStartIndex();
    }

    /**
     * Converts from the datetime to,
     * screen value..
     */
    public double convertDateTimeToScreen(long dateTimeValue) {
        // Uses this class's cached date-time conversion followed by the current pixelsPerIndex.
        return convertIndexToScreen(convertDateTimeToIndex(dateTimeValue));
    }

    /**
     * Converts from the screen value to datetime.
     */
    public long convertScreenToDateTime(double screenValue) {
        // The screen position is turned into an index first, then converted through the cached
        // step lookup.
        return convertIndexToDateTime(convertScreenToIndex(screenValue));
    }

    /**
     * Adds data cache where chart components take source.
     * Used by the zebra model object for calculating.
     */
    public void addDataCache(ChartTickCache dataCache) {
        // Each cache change resizes the scroll range to the new zebra width while keeping the
        // current zoom.
        zebra.addDataCache(dataCache);
        correctScrollRanges();
    }

    /**
     * Removes data cache where chart components takes source.
     * Used by the zebra model object for calculating.
     */
    public void removeDataCache(ChartTickCache dataCache) {
        zebra.removeDataCache(dataCache);
        correctScrollRanges();
    }

    /**
     * Synchronize scroll range and range visibility with,
     * current viewable range and zebra cache range.
     */
    protected void correctScrollRanges() {
        try {
            // The maximum becomes the zebra width, and the extent that width divided by zoom, so
            // zoom survives width changes: width 1000 at zoom 4 leaves 250 index units visible.
            // Any exception is swallowed, so callers carry on.
            setMaximumEx(zebra.getWidth());
            setVisibleAmountEx((long) (zebra.getWidth() / zoom));
        }
        catch (Exception e) {}
    }

    /**
     * Static utility.
     */
    protected static String twoDigit(int value) {
        // Pads single digits with a leading zero: 7 gives "07", and 12 gives "12".
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /**
     *  Draws vertical time line label.
     *  @param graphicsValue  the graphics interface for drawing
     *  @param schemeValue    the color scheme
     *  @param dateValue      the date for drawing
     *  @param xValue         left coordinate for drawing label
     *  @param yValue         upper coordinate for drawing label
     *  @param usedSpaceValue the width available for the label
     */
    private void drawDateLabel(Graphics graphicsValue, ChartScheme schemeValue, long dateValue, int xValue, int yValue, int usedSpaceValue) {
        // The label is drawn only when its text plus LABEL_PADDING fits in usedSpaceValue.
        // Example: 80 pixels available and a 60-pixel text leave 14, so it is drawn; a 76-pixel
        // text leaves -2, so it is skipped. It gets a filled box in the combine colour, a border
        // mixed from the contrast and combine colours, and text 2 pixels above the y baseline.
        SimpleDateFormat formatter = ChartControllerManager.getDateFormat(5);
        String dateString = formatter.format(new Long(dateValue));
        int stringWidth = ChartDrawTools.calculateWidth(dateString, graphicsValue.getFontMetrics());
        int leftSpace = usedSpaceValue - LABEL_PADDING - stringWidth;
        if (0 <= leftSpace) {
            graphicsValue.setColor(schemeValue.getCombineColor());
            int stringHeight = ChartDrawTools.calculateHeight(graphicsValue.getFontMetrics());
            ChartDrawTools.fillRect(graphicsValue, xValue - 2, yValue - stringHeight + 1, stringWidth + 4, stringHeight);
            graphicsValue.setColor(ChartDrawTools.mixColors(schemeValue.getContrastColor(), schemeValue.getCombineColor(), 20));
            ChartDrawTools.drawRect(graphicsValue, xValue - 2, yValue - stringHeight + 1, stringWidth + 4, stringHeight);
            graphicsValue.drawString(dateString, xValue, yValue - 2);
        }
    }

    /**
     *  Intraday mode: Draw day label with time line.
     *  @param graphicsValue the graphics interface for drawing
     *  @param schemeValue   the color scheme
     *  @param yValue        upper coordinate for drawing label
     */
    protected void paintBlocks(Graphics graphicsValue, ChartScheme schemeValue, int yValue) {
        // Draws the day blocks collected by the latest paintBackground call, so it has to run
        // after it. Each row holds the date-time, the start x and the available width.
        for (int i = 0; i < blockCount; i++) {
            drawDateLabel(graphicsValue, schemeValue, blocks[i][0], (int)blocks[i][1], yValue, (int)blocks[i][2]);
        }
    }

    /** Doubles the day block cache when it is full. */
    private void ensureBlockCapacity() {
        // Called before each write into blocks. Rows already present are carried over into an
        // array twice as long, so 100 rows grow to 200 when the 101st block is added.
        if (blockCount >= blocks.length) {
            long[][] grown = new long[blocks.length * 2][3];
            System.arraycopy(blocks, 0, grown, 0, blocks.length);
            blocks = grown;
        }
    }

    /**
     *  Paints background.
     *  @param graphicsValue    the graphics interface for drawing
     *  @param schemeValue      the color scheme
     *  @param canvasHeightVal  chart canvas height
     */
    protected boolean paintBackground(Graphics graphicsValue, ChartScheme schemeValue, int canvasHeightVal) {
        // Locks the zebra and its recalculate lock so step groups cannot change during the walk.
        // After the light fill, it walks the step groups from the one holding the visible start
        // until one ends after the visible end date-time, drawing gray fills, break or day lines,
        // and shade-change grid lines. It returns false only when there is nothing to lay out;
        // exceptions are logged and true is returned.
        try {
            synchronized (zebra) {
                Graphics2D g2 = (Graphics2D) graphicsValue;
                long visibleSteps = getVisibleSteps();
                synchronized (zebra.getRecalculateLock()) {
                    // Draw items
                    g2.setColor(schemeValue.getColor(Scheme.LIGHT_BACKGROUND));
                    ChartDrawTools.fillRect(g2, 0, 0, (int) getPaintAreaWidth(), canvasHeightVal);
                    // Nothing to lay out: only the plain background is drawn, and false tells the
                    // caller so.
                    if (visibleSteps == 0 || zebra.getStepGroupSize() == 0) {
                        return false;
                    }

                    // x of the last dashed break line, so the last-tick line is not drawn on top
                    // of it.
                    int breakX = Integer.MIN_VALUE;
                    // Preliminary calculations
                    long index = getVisibleRangeStartIndex();
                    long endDateTime = getVisibleRangeEndDateTime();
                    int position = zebra.getStepGroupPosition(index);
                    // -1 means no step group holds the visible start; the background stays plain,
                    // but true is returned.
                    if (position == -1) {
                        return true;
                    }
                    StepGroup last = null;
                    // x of the most recent vertical line. A gray fill or grid line at the same x
                    // is shifted one pixel right so it does not cover that line.
                    int lastLineDrawnX = -1;
                    // Date-time of the open day block; Long.MIN_VALUE until the first group is
                    // seen.
                    long lastBlockDateTime = Long.MIN_VALUE;
                    // Start x of the open day block's label; labels start at least 4 pixels from
                    // the left edge.
                    int lastBlockStartX = 4;
                    boolean isIntraday = zebra.isIntraday();
                    // The block list is rebuilt on every paint, so paintBlocks only sees the
                    // groups of this pass.
                    blockCount = 0;
                    // The group before the first visible one seeds the shade, so a shade change
                    // exactly at the left edge still gets a grid line.
                    StepGroup previous = zebra.getStepGroup(position - 1);
                    boolean lastGray = (previous == null ? false : previous.isGray);
                    // Paint visible period
                    StepGroup current;
                    do {
                        current = zebra.getStepGroup(position++);
                        if (current == null) {
                            break;
                        }
                        int isBreakPainted = 0;
                        // x1 rounds the group start. x2 reaches one index past the group end plus
                        // a pixel, so neighbouring fills overlap rather than leave gaps. Example:
                        // start index 100, group 120..129 and 2 pixels per index give x1 = 40 and
                        // x2 = 61.
                        int x1 = (int) ((current.getStartIndex() - index) * pixelsPerIndex + 0.5);
                        int x2 = (int) ((current.getEndIndex() - index + 1) * pixelsPerIndex + 1);
                        if (isIntraday) { // Save day blocks for the labels
                            // Groups are bucketed by DateTimeController.trim. When the bucket
                            // changes, the previous block is closed with width x1 minus its start
                            // x, and the group is flagged so a dashed line is drawn at its start.
                            long groupDateTime = DateTimeController.trim(current.getStartDateTime(), 5);
                            if (groupDateTime != lastBlockDateTime) {
                                if (lastBlockDateTime != Long.MIN_VALUE) {
                                    isBreakPainted = 1;
                                    ensureBlockCapacity();
                                    blocks[blockCount][0] = lastBlockDateTime;
                                    blocks[blockCount][1] = lastBlockStartX;
                                    blocks[blockCount++][2] = x1 - lastBlockStartX;
                                }
                                lastBlockDateTime = groupDateTime;
                                // The next block's label starts 4 pixels into its first group,
                                // never left of x = 4.
                                lastBlockStartX = Math.max(x1 + 4, 4);
                            }
                        }
                       // Fill gray background
                        if (current.isGray) {
                            g2.setColor(schemeValue.getColor(Scheme.DARK_BACKGROUND));
                            // If a line was just drawn at x1, the fill starts one pixel later and
                            // is one pixel narrower, keeping that line visible.
                            if (lastLineDrawnX != x1) {
                                ChartDrawTools.fillRect(g2, x1, 0, x2 - x1, canvasHeightVal);
                            }
                            else {
                                ChartDrawTools.fillRect(g2, x1 + 1, 0, x2 - 1 - x1, canvasHeightVal);
                            }
                        }
                        // Draw data break line
                        if (last != null && (last.isBreak() || isBreakPainted != 0) && zebra.getBreakCapacity() == 0) {
                            g2.setColor(schemeValue.getColor(Scheme.BREAK_LINE));
                            breakX = x1;
                            ChartDrawTools.drawHorizontalVerticalStrokedLine(g2, x1, 0, x1, canvasHeightVal - 1, 10, 10);
                            lastLineDrawnX = x1;
                            lastGray = current.isGray;
                        }
                        // Draw day bound line
                        else if (lastGray != current.isGray) {
                            g2.setColor(schemeValue.getColor(Scheme.GRID_LINE));
                            if (lastLineDrawnX != x1) {
                                ChartDrawTools.drawLine(g2, x1, 0, x1, canvasHeightVal);
                            }
                            else {
                                ChartDrawTools.drawLine(g2, x1 + 1, 0, x1 + 1, canvasHeightVal);
                            }
                            lastLineDrawnX = x1;
                            lastGray = current.isGray;
                        }
                        last = current;
                    } while (current != null && current.getEndDateTime() <= endDateTime);
                    // The last open block is closed with a fixed width of 1000 pixels, which
                    // leaves room for any ordinary label text in drawDateLabel.
                    if (isIntraday && lastBlockDateTime != Long.MIN_VALUE) {
                        ensureBlockCapacity();
                        blocks[blockCount][0] = lastBlockDateTime;
                        blocks[blockCount][1] = lastBlockStartX;
                        blocks[blockCount++][2] = 1000L;
                    }

                    // The last-tick line is drawn only in intraday mode and when lastTickOffset is
                    // not negative. Its time comes from the preferred trend object's cache when
                    // that has data, otherwise from the zebra's last tick.
                    if (0 <= lastTickOffset && isIntraday) {
                        ChartTrendObject line = getChartPanel().getRootChartComponent().getPreferredTrendObject();
                        long lastTickDateTime;
                        if (line == null || line.getDataCache().isEmpty()) {
                            lastTickDateTime = zebra.getLastTickDateTime();
                        }
                        else {
                            lastTickDateTime = line.getDataCache().getLastTickEndDateTime();
                        }
                        int x = (int) (convertDateTimeToScreen(lastTickDateTime) + 0.5);
                        // Skipped when it would land exactly on the last break line.
                        if (breakX != x) {
                            g2.setColor(schemeValue.getColor(Scheme.LAST_TICK_LINE));
                            ChartDrawTools.drawHorizontalVerticalStrokedLine(g2, x, 0, x, canvasHeightVal - 1, 10, 10);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Painting errors are logged and swallowed, so the method still returns true.
            logger.log(1, e);
        }
        return true;
    }

    /**
     *  Paints horizontal scale<br>
     *  1. draw dates or time<br>
     *  2. draw tic
     *  
     *  @param graphicsValue     the graphics interface for painting
     *  @param componentValue    the chart component
     *  @param scaleValue        the scale object
     *  @param chartSchemeValue  the color scheme
     *  @param canvasHeightValue chart canvas height
     */
    protected void paintHorizontalScale(Graphics graphicsValue,
    		                        ChartComponent componentValue,
    		                        AbstractScale scaleValue,
                                    ChartScheme chartSchemeValue, 
                                    int canvasHeightValue) {

        // Draws date labels along the bottom edge, each with a vertical grid line, plus a
        // highlighted label and line at the last tick. A non-standard step calculator places
        // labels at changes of shade; the standard one considers every labelStep-th group. In both
        // modes a label is dropped when it would overlap the previous one or does not fit its
        // group, and after more than one drop in a row only overlap is checked.
        if (zebra.isEmpty()) {
            return;
        }
        // Same locking order as paintBackground, zebra first and then its recalculate lock, so
        // step groups stay fixed while labels are placed.
        synchronized (zebra) {
            long visibleSteps = getVisibleSteps();
            synchronized (zebra.getRecalculateLock()) {
                // Check zebra state
                if (visibleSteps == 0 || zebra.getStepGroupSize() == 0) {
                    return;
                }
                // Preliminary calculations
                long startIndex = getVisibleRangeStartIndex();
                long endDateTime = getVisibleRangeEndDateTime();
                int position = zebra.getStepGroupPosition(startIndex);
                if (position == -1) {
                    return;
                }
                long index = startIndex;
                // Date-time of the current label position, starting at the visible start; it moves
                // to each later group's start at the bottom of the loops.
                long dateTime = zebra.convertIndexToDateTime(index);
                FontMetrics fontMetrics = graphicsValue.getFontMetrics();
                // The label format depends on the zebra's compression type.
                SimpleDateFormat formatter = ChartControllerManager.getDateFormat(zebra.getZebraCompressionType());

                // The last tick time is chosen exactly as in paintBackground: the preferred trend
                // object's cache end when it has data, otherwise the zebra's last tick.
                ChartTrendObject line = getChartPanel().getRootChartComponent().getPreferredTrendObject();
                
                long lastTickDateTime;
                
                if (line == null || line.getDataCache().isEmpty()) {
                    lastTickDateTime = zebra.getLastTickDateTime();
                }
                else {
                    lastTickDateTime = line.getDataCache().getLastTickEndDateTime();
                }

                boolean toDraw = true;
                // right bound of the last drawn label
                double labelEndX = 0;
                // number of labels hidden in a row
                int hiddenCount = 0;
                // Screen x of the last tick. It later becomes the right edge of the last-tick
                // label, so ordinary labels are tested against that area.
                double lastTickX = convertDateTimeToScreen(lastTickDateTime) + 0.5;
                // Non-standard step calculators: labels follow shade changes between groups
                // instead of a fixed group interval.
                if (!zebra.getStepCalculator().isStandart()) {
                    StepGroup group = zebra.getStepGroup(position++);
                    // The shade starts as the first group's own, so the last-tick group's start
                    // label further down needs a real shade change before it is drawn.
                    boolean isPrevGray = group == null ? true : group.isGray;
                    while (group != null) {
                        if (!group.isBreak()) {
                            // Pixel x of the current group's start, half a pixel rounded.
                            double x = (index - startIndex) * pixelsPerIndex + 0.5;
                            boolean isLastTick = false;
                            while (true) {
                                // Group with the last tick: label its start, then switch to the last tick
                                if (toDraw && !isLastTick && group.getStartDateTime() <= lastTickDateTime
                                        && lastTickDateTime < group.getEndDateTime()) {
                                    String dateString = formatter.format(new Long(dateTime));
                                    int labelWidth = ChartDrawTools.calculateWidth(dateString, fontMetrics) + 3 + 6;
                                    // In the group holding the last tick, the group start is
                                    // labelled first, but only if the label ends before the last
                                    // tick, starts after the previous label and follows a shade
                                    // change.
                                    if (labelWidth <= lastTickX - x && labelEndX < x && isPrevGray != group.isGray) {
                                        graphicsValue.setColor(chartSchemeValue.getColor(Scheme.TEXT));
                                        graphicsValue.drawString(dateString, (int) x + 2, canvasHeightValue - 3);
                                        labelEndX = x + labelWidth;
                                        hiddenCount = 0;
                                        graphicsValue.setColor(chartSchemeValue.getColor(Scheme.GRID_LINE));
                                        ChartDrawTools.drawLine(graphicsValue, (int) x, 0, (int) x, canvasHeightValue - 4);
                                        isPrevGray = group.isGray;
                                    }
                                    isLastTick = true;
                                    // From here the same pass handles the last-tick label at
                                    // lastTickX.
                                    x = lastTickX;
                                    dateTime = lastTickDateTime;
                                }
                                // Right edge of the current group, one index past its end, used to
                                // decide whether a label fits inside it.
                                double endX = (group.getEndIndex() - startIndex + 1) * pixelsPerIndex + 0.5;
                                String dateString;
                                if (isLastTick) {
                                    // The last-tick label uses a different date format from the
                                    // group labels.
                                    dateString = ChartControllerManager.getDateFormat(2).format(new Long(dateTime));
                                }
                                else {
                                    dateString = formatter.format(new Long(dateTime));
                                }
                                int labelWidth = ChartDrawTools.calculateWidth(dateString, fontMetrics) + 3 + 6;
                                if (!isLastTick) {
                                    // After more than one hidden label in a row, only overlap with
                                    // the previous label decides. Otherwise the label must fit
                                    // between x and the group end, or it is hidden and counted; a
                                    // label that fits records the group's shade.
                                    if (hiddenCount > 1) {
                                        if (labelEndX >= x) {
                                            dateString = null;
                                        }
                                    }
                                    else if (labelWidth > endX - x) {
                                        dateString = null;
                                        hiddenCount++;
                                    }
                                    else {
                                        isPrevGray = group.isGray;
                                    }
                                }
                                // Moving on to the next group. A hidden label is retried with the
                                // same x and date-time against the next group's end, so one label
                                // can span several narrow groups.
                                if (!group.isBreak()) {
                                    group = zebra.getStepGroup(position++);
                                    // label does not fit yet, try it over the next group
                                    if (dateString == null && group != null) {
                                        continue;
                                    }
                                }
                                if (dateString != null) {
                                    // The last-tick label and line use their own colours, and
                                    // lastTickX moves to the label's end so later labels must
                                    // start past it.
                                    if (isLastTick) {
                                        graphicsValue.setColor(chartSchemeValue.getColor(Scheme.LAST_TICK_TIME));
                                        graphicsValue.drawString(dateString, (int) x + 2, canvasHeightValue - 3);
                                        labelEndX = x + labelWidth;
                                        lastTickX = labelEndX;
                                        hiddenCount = 0;
                                        graphicsValue.setColor(chartSchemeValue.getColor(Scheme.LAST_TICK_LINE));
                                        ChartDrawTools.drawLine(graphicsValue, (int) x, 0, (int) x, canvasHeightValue - 4);
                                    }
                                    else {
                                        double prevLabelEndX = labelEndX;
                                        labelEndX = x + labelWidth;
                                        hiddenCount = 0;
                                        // An ordinary label is drawn only if it ends before the
                                        // last-tick area or starts after it, and starts after the
                                        // previous label's end. labelEndX advances even when the
                                        // label is not drawn.
                                        if ((labelEndX < lastTickX || x > lastTickX) && x > prevLabelEndX) {
                                            graphicsValue.setColor(chartSchemeValue.getColor(Scheme.TEXT));
                                            graphicsValue.drawString(dateString, (int) x + 2, canvasHeightValue - 3);
                                            graphicsValue.setColor(chartSchemeValue.getColor(Scheme.GRID_LINE));
                                            ChartDrawTools.drawLine(graphicsValue, (int) x, 0, (int) x, canvasHeightValue - 4);
                                        }
                                    }
                                    // Skip the following groups of the same shade, stop at the last tick group
                                    for (; group != null && !group.isBreak() && group.isGray == isPrevGray; group = zebra.getStepGroup(position++)) {
                                        if (group.getStartDateTime() <= lastTickDateTime
                                                && lastTickDateTime < group.getEndDateTime()) {
                                            break;
                                        }
                                    }
                                }
                                // One label decision per outer iteration; the outer loop then
                                // moves to the current group's start.
                                break;
                            }
                        }
                        else {
                            // Break groups get no label; the walk only moves past them.
                            group = zebra.getStepGroup(position++);
                        }
                        // Stops when the groups run out or the next one starts after the visible
                        // end date-time.
                        if (group == null || endDateTime < group.getStartDateTime()) {
                            return;
                        }
                        dateTime = group.getStartDateTime();
                        index = group.getStartIndex();
                    }
                    return;
                }
                // Standart mode: labels every labelStep groups so they do not overlap
                int labelWidth = ChartDrawTools.calculateWidth(formatter.format(SAMPLE_DATE_TIME), fontMetrics) + 3 + 6;
                // labelStep = labelWidth / (pixelsPerIndex * compression value) + 1, truncated.
                // Example: 60 / (0.5 * 30) + 1 = 5. A group is a label candidate only when its
                // position is a multiple of labelStep, which spaces labels by at least the sample
                // label width.
                int labelStep = (int) (labelWidth / (pixelsPerIndex * DateTimeController.getCompressionValue(zebra.getZebraCompressionType(), zebra.getZebraCompressionSize())) + 1);
                StepGroup group = zebra.getStepGroup(position++);
                while (group != null) {
                    if (!group.isBreak()) {
                        double x = (index - startIndex) * pixelsPerIndex + 0.5;
                        String dateString = null;
                        String bulletDate = null;
                        boolean isLastTick = false;
                        while (true) {
                            // Group with the last tick: label its start, then switch to the last tick
                            if (toDraw && !isLastTick && group.getStartDateTime() <= lastTickDateTime
                                    && lastTickDateTime < group.getEndDateTime()) {
                                // In the last-tick group, the group start is labelled only at a
                                // label position, when the label ends before the last tick and
                                // starts after the previous label. labelWidth here is whatever
                                // width was computed last in the loop below.
                                if ((position - 1) % labelStep == 0 && labelWidth <= lastTickX - x && labelEndX < x) {
                                    String startString = formatter.format(new Long(dateTime));
                                    graphicsValue.setColor(chartSchemeValue.getColor(Scheme.TEXT));
                                    graphicsValue.drawString(startString, (int) x + 2, canvasHeightValue - 3);
                                    labelEndX = x + labelWidth;
                                    hiddenCount = 0;
                                    graphicsValue.setColor(chartSchemeValue.getColor(Scheme.GRID_LINE));
                                    ChartDrawTools.drawLine(graphicsValue, (int) x, 0, (int) x, canvasHeightValue - 4);
                                }
                                isLastTick = true;
                                x = lastTickX;
                                dateTime = lastTickDateTime;
                                // Cleared so a stale group label from the retry path is not drawn
                                // as the last-tick label.
                                dateString = null;
                            }
                            // Label candidates are the last tick, or a group whose position (one
                            // less than the already advanced counter) is a multiple of labelStep.
                            if (isLastTick || (position - 1) % labelStep == 0) {
                                double endX = (group.getEndIndex() - startIndex + 1) * pixelsPerIndex + 0.5;
                                if (isLastTick) {
                                    // Prepare bullet info
                                    Long formatDate = new Long(dateTime);
                                    // bulletDate is attached to the last-tick label's hot area; in
                                    // intraday panels the visible text uses a different format
                                    // from it.
                                    bulletDate = ChartControllerManager.getDateFormat(10).format(formatDate);
                                    if (getChartPanel().isIntraday()) {
                                        dateString = ChartControllerManager.getDateFormat(2).format(formatDate);
                                    }
                                    else {
                                        dateString = bulletDate;
                                    }
                                }
                                else {
                                    dateString = formatter.format(new Long(dateTime));
                                }
                                // Width of the actual text replaces the sample-based width and is
                                // reused by later checks in this loop.
                                labelWidth = ChartDrawTools.calculateWidth(dateString, fontMetrics) + 3 + 6;
                                if (!isLastTick) {
                                    if (hiddenCount > 1) {
                                        if (labelEndX >= x) {
                                            dateString = null;
                                        }
                                    }
                                    else if (labelWidth > endX - x) {
                                        dateString = null;
                                        hiddenCount++;
                                    }
                                }
                            }
                            // Same retry as in the non-standard mode: a label that does not fit is
                            // tried again against the next group's end.
                            if (!group.isBreak()) {
                                group = zebra.getStepGroup(position++);
                                // label does not fit yet, try it over the next group
                                if (dateString == null && group != null) {
                                    continue;
                                }
                            }
                            if (dateString != null) {
                                if (isLastTick) {
                                    graphicsValue.setColor(chartSchemeValue.getColor(Scheme.LAST_TICK_TIME));
                                    graphicsValue.drawString(dateString, (int) x + 2, canvasHeightValue - 3);
                                    labelEndX = x + labelWidth;
                                    lastTickX = labelEndX;
                                    hiddenCount = 0;
                                    // Registers a rectangle in the scale's hot area covering the
                                    // label text over the full scale height, carrying a
                                    // PaintObjectInfo with the preferred trend object and
                                    // bulletDate.
                                    scaleValue.getHotArea()
                                            .createRect((int) x + 2, 0, ChartDrawTools.calculateWidth(dateString, fontMetrics),
                                                    scaleValue.getHeight(), true)
                                            .setUserObject(new PaintObjectInfo(line, bulletDate));
                                    graphicsValue.setColor(chartSchemeValue.getColor(Scheme.LAST_TICK_LINE));
                                    ChartDrawTools.drawLine(graphicsValue, (int) x, 0, (int) x, canvasHeightValue - 4);
                                }
                                else {
                                    double prevLabelEndX = labelEndX;
                                    labelEndX = x + labelWidth;
                                    hiddenCount = 0;
                                    // Same overlap rule as in the non-standard mode: the label
                                    // must clear the last-tick area and start after the previous
                                    // label's end.
                                    if ((labelEndX < lastTickX || x > lastTickX) && x > prevLabelEndX) {
                                        graphicsValue.setColor(chartSchemeValue.getColor(Scheme.TEXT));
                                        graphicsValue.drawString(dateString, (int) x + 2, canvasHeightValue - 3);
                                        graphicsValue.setColor(chartSchemeValue.getColor(Scheme.GRID_LINE));
                                        ChartDrawTools.drawLine(graphicsValue, (int) x, 0, (int) x, canvasHeightValue - 4);
                                    }
                                }
                            }
                            break;
                        }
                    }
                    else {
                        group = zebra.getStepGroup(position++);
                    }
                    // Stops when the groups run out or the next one starts after the visible end
                    // date-time.
                    if (group == null || endDateTime < group.getStartDateTime()) {
                        break;
                    }
                    dateTime = group.getStartDateTime();
                    index = group.getStartIndex();
                }
            }
        }
    }

    /**
     * Three-line dump of the zebra period and width, the scroll range, and the visible range, each
     * shown as date-times and indexes.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer
        	.append("Zebra     : ")
        	.append(DateTimeController.getDateTimeString(zebra.getStartDateTime()))
        	.append(" <-> ")
        	.append(DateTimeController.getDateTimeString(zebra.getEndDateTime()))
        	.append(", [0," + zebra.getWidth() + "]")
        	.append("\r\nScroll range: ")
        	.append(DateTimeController.getDateTimeString(zebra.convertIndexToDateTime(0)))
        	.append(" <-> ")
        	.append(DateTimeController.getDateTimeString(zebra.convertIndexToDateTime(getMaximumEx())))
        	.append(", [" + 0 + "," + getMaximumEx() + "]")
        	.append("]\r\nVisibility: ")
        	.append(DateTimeController.getDateTimeString(getVisibleRangeStartDateTime()))
        	.append(" <-> ")
        	.append(DateTimeController.getDateTimeString(getVisibleRangeEndDateTime()))
        	.append(", [" + getVisibleRangeStartIndex() + "," + getVisibleRangeEndIndex() + "]");
        return buffer.toString();
    }


    /*
     * Provided by subclasses.
     */
    protected abstract double getPaintAreaWidth();
    /**
     * Forwarded to the zebra through Zebra.getRootLine.
     */
    protected abstract ChartTrendObject getRootLine();
    /**
     * Chart panel that unblockUpdate and adjustmentValueChanged ask to update, and whose root
     * component supplies the preferred trend object for painting.
     */
    protected abstract ChartPanel getChartPanel();

    /**
     * Zebra cache bound to this scrollbar: it reads zoom, the visible range and the corrector from
     * the outer object, and writes the corrector back. Incoming data is turned into zebra
     * recalculations and scroll-model changes. run is queued as a background task after each full
     * cache load.
     */
    protected class Zebra extends ZebraCache implements Runnable {

        protected double getZoom() {
            return ChartPanelScrollBar.this.zoom;
        }

        protected long getVisibleStartPoint() {
            return ChartPanelScrollBar.this.getVisibleRangeStartDateTime();
        }

        protected long getVisibleEndPoint() {
            return ChartPanelScrollBar.this.getVisibleRangeEndDateTime();
        }

        protected long getVisibleRangeStartIndex() {
            return ChartPanelScrollBar.this.getVisibleRangeStartIndex();
        }

        protected long getVisibleRangeEndIndex() {
            return ChartPanelScrollBar.this.getVisibleRangeEndIndex();
        }

        /**
         * A new corrector changes what one model unit means, so the start index is rederived from
         * the current value and the scroll ranges are recomputed. Example: value 12 with new
         * corrector 5 gives start index 60.
         */
        protected void setCorrector(long value) {
            ChartPanelScrollBar.this.corrector = value;
            ChartPanelScrollBar.this.visibleStartIndex = ChartPanelScrollBar.this.getValue() * value;
            ChartPanelScrollBar.this.correctScrollRanges();
        }

        protected long getCorrector() {
            return ChartPanelScrollBar.this.corrector;
        }
        
        protected ChartTrendObject getRootLine() {
            return ChartPanelScrollBar.this.getRootLine();
        }
        
        protected ChartPanel getChartPanel() {
            // Uses the parent component cast to ChartPanel, rather than the outer abstract
            // getChartPanel.
            return (ChartPanel)ChartPanelScrollBar.this.getParent();
        }

        protected void fireZebraChangedEvent() {
            // The stored date-time range is reapplied before listeners are notified, so the view
            // stays on the same dates after the index layout changes.
            ChartPanelScrollBar.this.applyVisibleRange();
            super.fireZebraChangedEvent();
        }

        public void clearCache() {
            // Drops the zebra's step-group cache marker and the outer step caches, whose positions
            // a recalculation may no longer match.
            stepGroupCachedIndex = Long.MIN_VALUE;
            ChartPanelScrollBar.this.cachedStep = null;
            ChartPanelScrollBar.this.cachedElementIndex = 0;
        }

        public void run() {
            try {
                // Background recalculation runs inside an update block, so the chart updates once
                // when it ends.
                ChartPanelScrollBar.this.blockUpdate();
                recalculateZebra(true, true);
            }
            finally {
                ChartPanelScrollBar.this.unblockUpdate();
            }
        }


        public boolean reduceActiveRequests(ChartTickCache dataCache) {
            boolean result = super.reduceActiveRequests(dataCache);
            // With an adapt head and a known span, the view is moved to end adaptVisibleHead after
            // the last tick, keeping the stored span, with the start clamped at 0. Example: span
            // 3600, head 600 and last tick 10000 give 6400..10600, and setVisibleRange then stores
            // 4200 as the span.
            if (ChartPanelScrollBar.this.getAdaptVisibleHead() > 0 && ChartPanelScrollBar.this.visibleRangeSpan > 0) {
                // keep the visible span, ending at the last tick plus the head
                ChartPanelScrollBar.this.setVisibleRange(Math.max(0L, getLastTickDateTime() - ChartPanelScrollBar.this.visibleRangeSpan), getLastTickDateTime() + ChartPanelScrollBar.this.getAdaptVisibleHead());
            }
            if (result) {
                // Once the superclass returns true, the head is reset. An end date-time of 0 is
                // treated as open by applyVisibleRange, so later applications follow the last tick
                // end.
                ChartPanelScrollBar.this.setAdaptVisibleHead(0L);
                ChartPanelScrollBar.this.visibleEndDateTime = 0;
            }
            return result;
        }

        public boolean dataArrived(ChartDataTick[] ticks, ChartDataCache source) {
            boolean result = true;
            // One tick is passed straight to the single-tick handler. Several ticks share one
            // update block, and the caches are cleared when that block closes the outermost one. A
            // null or empty array is handled as a full cache load through a null tick.
            if (ticks != null && ticks.length > 0) {
                if (ticks.length == 1) {
                    return dataArrived(ticks[0], source);
                }
                else {
                    try {
                        ChartPanelScrollBar.this.blockUpdate();
                        for (int i = 0; i < ticks.length; i++) {
                            // The result is true only if every tick was accepted; later ticks are
                            // still processed after a rejection.
                            result &= dataArrived(ticks[i], source);
                        }
                    }
                    finally {
                        if (ChartPanelScrollBar.this.unblockUpdate()) {
                            clearCache();
                        }
                    }
                }
            }
            else {
                result &= dataArrived((ChartDataTick) null, source);
            }
            return result;
        }


        /** Handles a single tick; a <code>null</code> tick means the whole cache was loaded. */
        public boolean dataArrived(ChartDataTick dataTick, ChartDataCache dataCache) {
            // A null tick means a whole cache was loaded: steps are rebuilt, the range is
            // reapplied and a background recalculation is queued. A real tick is added to the step
            // calculator, and the view either keeps its start date-time or follows the last tick.
            // Everything runs inside one update block.
            try {
                ChartPanelScrollBar.this.blockUpdate();
                // Fire recalculate event
                if (dataTick == null) {
                    clearCache();

                    ChartTickCache scbDataCache = (ChartTickCache) dataCache;
                    try {
                        // The period start is extended back to the cache's first date-time for
                        // day-period panels whose cache has data, or whenever an ahead period is
                        // set.
                        if (getChartPanel().isDayPeriod() && !dataCache.isEmpty() || getAheadPeriod() > 0) {
                            startPeriod = Math.min(startPeriod, dataCache.getStartDateTime());
                        }

                        stepCalculator.addDataCacheTicks(scbDataCache);

                        // Recalculates, then sizes the scroll range and reapplies the stored
                        // date-time range, so the new data shows at once.
                        recalculateZebra(true, true);
                        
                        // Initialize scrollbar visibility for imediatelly display of new range
                        ChartPanelScrollBar.this.correctScrollRanges();
                        ChartPanelScrollBar.this.applyVisibleRange();
                        
                        // A further recalculation is queued through run, with delay 1 when exactly
                        // one request is active and 500 otherwise.
                        long delay = activeRequests==1 ? 1 : 500;
                        ChartControllerManager.addBackgroundTask( this, delay );
                    }
                    catch (Exception error) {
                        ChartPanelScrollBar.logger.log(1, error);
                    }

                    // Reached even when the block above threw, so the request count and the adapt
                    // head are still updated before the cache's dependants are notified.
                    reduceActiveRequests(scbDataCache);
                    dataCache.fireDependenceEvent();
                    return true;
                }
                // Fire last tick change event
                else {
                    // Single ticks are refused during the refresh phase.
                    if (isRefreshPhase()) {
                        return false;
                    }
                    try {
                        // The last tick index and the visible range are captured before the tick
                        // is added, because recalculation may shift indexes. The start is kept as
                        // a date-time so it can be found again afterwards.
                        long lastTickIndex = super.convertDateTimeToIndex(super.getLastTickDateTime());
                        long visibleRangeStartIndex = getVisibleRangeStartIndex();
                        long visibleRangeEndIndex = getVisibleRangeEndIndex();
                        long visibleRangeStartDateTime = super.convertIndexToDateTime(visibleRangeStartIndex);
                        // Add the tick
                        if (!stepCalculator.addTick(dataTick, dataCache)) {
                            return false;
                        }
                        clearCache();
                        recalculateZebra(true, true);
                        // Last tick inside the visible range
                        if ( 0 <= ChartPanelScrollBar.this.lastTickOffset && ChartPanelScrollBar.this.lastTickOffset < ChartPanelScrollBar.this.getVisibleSteps() ) {
                            // Scroll left position
                            if (ChartPanelScrollBar.this.leftPositionFixed) {
                                try {
                                    // indexRatio is the visible width divided by the distance from
                                    // the start to the last tick, computed from the pre-tick
                                    // layout when stale (0). Example: range 100..300 with the last
                                    // tick at 250 gives 200/150 ≈ 1.33; a new last tick at 280
                                    // gives width 1.33 * 180 = 240, so the last tick keeps its
                                    // fraction of the view.
                                    if (ChartPanelScrollBar.this.indexRatio == 0) {
                                        ChartPanelScrollBar.this.indexRatio = (double)(visibleRangeEndIndex - visibleRangeStartIndex) / (lastTickIndex - visibleRangeStartIndex);
                                    }
                                    lastTickIndex = super.convertDateTimeToIndex(super.getLastTickDateTime());
                                    // setVisibleAmountEx and setVisibleRangeStartIndex reset
                                    // indexRatio through setVisibleAmount and setValue, so it is
                                    // saved here and restored afterwards to stay valid across
                                    // ticks.
                                    double ratio = ChartPanelScrollBar.this.indexRatio;
                                    // The maximum is updated first, so the new extent and start
                                    // fit into the grown range.
                                    ChartPanelScrollBar.this.setMaximumEx(ChartPanelScrollBar.this.zebra.getWidth());
                                    // The start is recovered from the saved date-time in the new
                                    // layout, which keeps the left edge on the same date.
                                    long startIndex = super.convertDateTimeToIndex(visibleRangeStartDateTime);
                                    long amount = (long)(ChartPanelScrollBar.this.indexRatio * (lastTickIndex - startIndex));
                                    ChartPanelScrollBar.this.setVisibleAmountEx(amount);
                                    ChartPanelScrollBar.this.setVisibleRangeStartIndex(startIndex);
                                    ChartPanelScrollBar.this.indexRatio = ratio;
                                }
                                catch (Exception e) {}
                            }
                            // Scroll right position
                            else {
                                // Otherwise the start follows the last tick at the same offset.
                                // Example: offset 30, corrector 10 and a new last tick at 460 give
                                // value 43, that is start 430.
                                ChartPanelScrollBar.this.correctScrollRanges();
                                long offset = ChartPanelScrollBar.this.lastTickOffset;
                                // setValue recomputes the offset from the rounded start, so the
                                // old one is restored to prevent drift. For a last tick at 465,
                                // the start is still 430 and setValue would store 35.
                                ChartPanelScrollBar.this.setValue((int)((ChartPanelScrollBar.this.convertDateTimeToZebraIndex(super.getLastTickDateTime()) - ChartPanelScrollBar.this.lastTickOffset) / ChartPanelScrollBar.this.corrector));
                                // restore the offset changed by setValue
                                ChartPanelScrollBar.this.lastTickOffset = offset;
                            }
                        }
                        // Current value position
                        else {
                            // Last tick off screen: only the scroll range is resized, and the
                            // position stays unchanged.
                            ChartPanelScrollBar.this.correctScrollRanges();
                        }
                        return true;
                    }
                    catch (Exception e) {
                        // Failures while placing a tick are logged and reported as a rejected
                        // tick.
                        ILog.log(32, e);
                        return false;
                    }
                }
            }
            finally {
                // When this call closes the outermost update block, the chart has just been
                // updated and the step caches are cleared.
                if (ChartPanelScrollBar.this.unblockUpdate()) {
                    clearCache();
                }
            }
        }
    }
}
