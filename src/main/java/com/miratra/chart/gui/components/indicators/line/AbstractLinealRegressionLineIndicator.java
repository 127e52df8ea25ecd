/*
 * Fits a least-squares straight line to the trend values that fall between a start time and an end
 * time, and keeps that line fitted as the data changes or the user drags it. Cache updates arrive
 * through dataChanged, which may first shift the window to follow the last tick and then refits
 * through adapt and recalculate. The window times live in this class and are shared with the line
 * object that createLineParameters returns. A mouse hook moves either end or the whole line and
 * toggles following through a snap button. A signals container rebuilds buy/sell signals and
 * raises alarms, and the window and follow offset are saved to and restored from XML attributes.
 */
package com.miratra.chart.gui.components.indicators.line;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.DataChangeListener;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.core.AlarmEventImpl;
import com.miratra.chart.data.core.AlarmProcessor;
import com.miratra.chart.gui.components.signals.AbstractSignal;
import com.miratra.chart.gui.components.signals.LinesAndTrendSignalContainer;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.ProxyMouseHook;
import com.miratra.chart.gui.core.primitives.AbstractCLine;
import com.miratra.chart.gui.core.primitives.CLine;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Icon;

import org.w3c.dom.Element;

/**
 * Registered as a data change listener on the trend's cache in setParent, so dataChanged runs for
 * updates of that cache.
 */
public abstract class AbstractLinealRegressionLineIndicator extends AbstractInvariantedMultiLineIndicator implements DataChangeListener{
    private static Logger                 logger     = Logger.getLogger(AbstractLinealRegressionLineIndicator.class.getName());

    protected static final Icon[]         SNAP_ICONS = new Icon[] { 
        ChartIconFactory.getIcon("PinOn.png"), 
        ChartIconFactory.getIcon("PinOff.png"), 
        ChartIconFactory.getIcon("PinCancel.png"), 
        ChartIconFactory.getIcon("FollowOn.png"), 
        ChartIconFactory.getIcon("FollowOff.png"), 
    };

    /**
     * Results of the last fit that had at least two points, in scale units per chart index, with x
     * measured from the index of the first bar in the window; they keep their earlier values when
     * fewer points are found.
     */
    protected double                      slope;
    protected double                      intercept;

    /**
     * Window of the fit; the line object reads and writes these fields directly, so moving the
     * line moves the window.
     */
    protected long                        startDateTime;
    protected long                        endDateTime;

    /**
     * Follow offset: Long.MIN_VALUE means the window does not follow the last tick, otherwise it
     * holds end time minus last tick time, which correctPossition applies only when it is zero or
     * more.
     */
    protected long                        lastTickDelta  = Long.MIN_VALUE;

    /**
     * Values taken from the pointer during drags and used as anchors for whole-line moves; the
     * drawn end values come from recalculate instead.
     */
    protected long                        rStartDateTime;
    protected long                        rEndDateTime;
    protected double                      rStartValue;
    protected double                      rEndValue;

    /**
     * Cache the fit reads from; set from the trend in setParent and by the signals container when
     * it gets a line trend.
     */
    protected ChartDataCache              dataCache;

    public AbstractLinealRegressionLineIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent, String type, int legNo) throws UnsupportedPaintObjectException{
        super(chartComponent, parent, type, legNo);
    }

    @Override
    protected MouseHook createMouseHook() {
        return new LinealRegressionLineIndicatorHook();
    }

    /**
     * Only the times are applied and the passed values are ignored, because the end values come
     * from the fit; the offset is refreshed before check and adapt so a following line keeps the
     * new end's distance to the last tick.
     */
    @Override
    public void setReferenceValues(long startDateTime, long endDateTime, double startValue, double endValue){
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        adaptDelta();
        ((CLine)getLine(0)).check();
        adapt();
    }

    /**
     * Recomputes the follow offset only while following and when a last tick exists. Example: end
     * 1000 and last tick 900 give an offset of 100; a negative result means the end lies before
     * the last tick, and correctPossition then leaves the window alone.
     */
    protected void adaptDelta(){
        long time;
        if ((lastTickDelta != Long.MIN_VALUE) && ((time = getTrendLastTickDateTime()) != Long.MIN_VALUE)) {
            lastTickDelta = endDateTime - time;
        }
    }

    @Override
    protected void createSignalsContainer() throws UnsupportedPaintObjectException {
        signals = new LinesAndTrendSignalContainer(chartComponent, this, "BuySell") {
            @Override
            protected synchronized void adaptSince(long tickTime, long oldTickTime) {
                AbstractSignal lastOldSignal;
                try {
                    // On the first pass the alarm threshold starts at the newest cached signal, so
                    // signals already present are not alarmed again.
                    if (alarmCheckTime == Long.MIN_VALUE && signalsCache.size() > 0) {
                        alarmCheckTime = signalsCache.getStartDateTime(signalsCache.size() - 1);
                    }

                    lastOldSignal = signalsCache.getLast();
                    for (int i = 0; i < signalsCache.size() - 1; i++) {
                        signalsCache.get(i).cancel();
                    }
                    if (lastOldSignal != null) {
                        // With no new signals the old last one has no successor and is cancelled
                        // as well.
                        if (updateCache.size() == 0) {
                            lastOldSignal.cancel();
                        }
                    }
                    signalsCache.removeOnly();

                    AbstractSignal tmpSignal = null;
                    for (int i = 0; i < updateCache.size(); i++) {
                        AbstractSignal signal = updateCache.get(i);
                        if (i == updateCache.size() - 1) {
                            if (lastOldSignal != null) {
                                if (signal.isEquals(lastOldSignal)) {
                                    // An alarm event is raised only when adaptFrom reports that
                                    // updating the kept signal changed it.
                                    if (lastOldSignal.adaptFrom(signal)) {
                                        AlarmProcessor.getInstance().add(new AlarmEventImpl(signal, 1, AbstractLinealRegressionLineIndicator.this.signals.getSignalsSource(), signal.getChartInstrument()));
                                    }
                                    signal = lastOldSignal;
                                    alarmCheckTime = signal.getStartDateTime();
                                } else {
                                    lastOldSignal.cancel();
                                }
                            }
                            tmpSignal = signal;
                            signalsCache.addElement(signal);
                            // Alarms are checked only for the newest signal, and only after a real
                            // tick update (positive tickTime and a known previous tick), with
                            // alarms on, no alarm raised yet, and a start no earlier than the
                            // threshold.
                            if (tickTime > 0 && oldTickTime != Long.MIN_VALUE && isAlarmsActive() && tmpSignal.getAlarmState() == 0 && tmpSignal.getStartDateTime() >= alarmCheckTime) {
                                checkAlarm(tmpSignal);
                                // If the reused signal alarms now, lastSignal is cleared here; the
                                // finally block then sets it again through setLastSignal.
                                if (tmpSignal.getAlarmState() == 1 && signal == lastOldSignal) {
                                    lastSignal = null;
                                }
                            }
                        } else {
                            signalsCache.addElement(signal);
                        }
                    }
                } catch (Exception e) {
                    // Failures are only logged; the finally block still empties updateCache and
                    // refreshes the last signal.
                    logger.log(1, e);
                } finally {
                    updateCache.removeOnly();

                    AbstractSignal signalInTrend = signalsCache.isEmpty() ? null : signalsCache.get(signalsCache.size() - 1);
                    if (isAlarmsActive()) {
                        if (signalInTrend != null) {
                            // Moving the threshold to the end of the newest signal keeps later
                            // passes from alarming it again.
                            alarmCheckTime = Math.max(alarmCheckTime, signalInTrend.getEndDateTime());
                        }
                        setLastSignal(signalInTrend);
                    } else {
                        lastSignal = signalInTrend;
                    }
                }
            }
            @Override public void setTrendObject(ChartTrendObject chartTrendObject) throws UnsupportedPaintObjectException{
                // Only line trends give a cache the fit can use; any other object, or null,
                // detaches the container.
                if (chartTrendObject != null && chartTrendObject.isLine()) {
                    dataCache = chartTrendObject.getDataCache();
                    trendObject = chartTrendObject;
                    checkSignals(Long.MIN_VALUE);
                } else {
                    trendObject = null;
                }
            }
        };
        signals.setParentProtected(true);
        signals.setVisible(false);
        signals.setLineIndicator(this);
        signals.setHeaderPainted(false);
        signals.setTrendObject((ChartTrendObject) parent);
    }

    /**
     * Long.MIN_VALUE means there is no trend object, and adaptDelta and correctPossition skip
     * follow handling on it.
     */
    protected long getTrendLastTickDateTime(){
        return getTrendObject() != null ? getTrendObject().getDataCache().getLastTickEndDateTime() : Long.MIN_VALUE;
    }

    @Override
    public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException{
        getTrendObject();
        // The listener leaves the old cache before reparenting, so the old trend stops calling
        // dataChanged.
        if (dataCache != null) dataCache.removeDataChangeListener(this);
        ChartMultiPaintObject node = super.setParent(parent);
        ChartTrendObject curTrend = getTrendObject();
        // Resetting first means a parent without a trend leaves no cache, and recalculate then
        // does nothing.
        setDataCache(null);
        if (curTrend != null){
            // A trend without a cache cannot be fitted, so reparenting is refused with a localized
            // message naming both objects.
            if (curTrend.getDataCache() == null)
                throw new UnsupportedPaintObjectException(NLS.getNLS("UnsupportedObject", new Object[] { getName(false), node.getName(false) }));
            setDataCache(curTrend.getDataCache());
            if (dataCache != null) dataCache.addDataChangeListener(this);
        }
        if (signals != null) signals.setTrendObject((ChartTrendObject)node);
        // The follow offset is measured again against the new trend's last tick.
        adaptDelta();
        return node;
    }

    protected void setDataCache(ChartDataCache cache){
        dataCache = cache;
    }
    
    @Override
    public long dataChanged(long time){
        // The window is shifted first, so a following line is refitted over its new position.
        correctPossition();
        CLine line = (CLine)getLine(0);
        // Changes after the line's end do not affect the fit, so no recalculation is done.
        if (line != null && time <= line.getEndDateTime()){
            adapt(time);
        }
        return time;
    }

    /**
     * Moves the window so that its end sits at last tick plus offset, keeping its width. Example:
     * window 100..200, offset 10, last tick 250 gives width 100, new end 260, new start 160.
     */
    protected void correctPossition(){
        long time;
        if (lastTickDelta >= 0 && ((time = getTrendLastTickDateTime()) != Long.MIN_VALUE)) {
            long delta = endDateTime - startDateTime;
            endDateTime = time + lastTickDelta;
            startDateTime = endDateTime - delta;
        }
    }
    
    @Override
    public String getTooltipAt(ChartComponent chartComponent, int xPos, int yPos) {
        int objId = graphicsAdapter.getId(xPos, yPos);
        String tooltip = super.getTooltipAt(chartComponent, xPos, yPos);
        // Id 3000 is the snap button; its tooltip tells whether following is on.
        if (extractID(objId) == 3000) {
            tooltip = NLS.getNLS(getObjectId(lastTickDelta >= 0 ? "Follow.On" : "Follow.Off"));
        }
        return tooltip;
    }
    
    @Override
    public List getListeners() {
        return null;
    }
    
    /**
     * Inactive indicators are neither refitted nor passed on to the superclass adapt.
     */
    @Override
    protected void adapt(long from){
        if (isActive()) {
            recalculate(from);
            super.adapt(from);
        }
    }

    /**
     * Fits over the bars from the index getFirstIndex gives for the start time (clamped to 0)
     * while each bar starts no later than the end time. x is the bar's middle time as a chart
     * index, relative to the first bar, and y is its value in scale units. The cache stays locked
     * so that size and values stay consistent during the sums.
     */
    protected void recalculate(long from, ChartDataCache cache, CLine line){
        synchronized (cache) {
            long startDateTime = line.getStartDateTime();
            long endDateTime = line.getEndDateTime();
            int index = Math.max(0, cache.getFirstIndex(startDateTime));
            int count = 0;
            if (index < cache.size()) {
                // vSum is Σx, vVSum is Σx², vVxSum is Σy and vXvSum is Σxy.
                double value, vVxSum = 0.0, vSum = 0.0, vXvSum = 0.0, vVSum = 0.0;
                long xi, x0Index = chartComponent.convertDateTimeToIndex(cache.getMiddleDateTime(index));
                while (cache.getStartDateTime(index) <= endDateTime) {
                    xi = chartComponent.convertDateTimeToIndex(cache.getMiddleDateTime(index)) - x0Index;
                    value = chartComponent.convertValueToScaleValue(cache.getValue(index));
                    vSum += xi;
                    vVSum += (double) xi * xi;
                    vVxSum += value;
                    vXvSum += value * xi;
                    count++;
                    if (++index >= cache.size()) {
                        break;
                    }
                }
                // Needs two or more points: slope = (Σxy − mean·Σy)/(Σx² − mean·Σx) and intercept
                // = (Σy − slope·Σx)/n. Example: x 0,1,2 with y 1,3,5 give Σx 3, Σx² 5, Σy 9, Σxy
                // 13, mean 1, slope (13−9)/(5−3) = 2, intercept (9−6)/3 = 1.
                if (count > 1) {
                    double middle = vSum / count;
                    slope = (vXvSum - middle * vVxSum) / (vVSum - middle * vSum);
                    intercept = (vVxSum - slope * vSum) / count;
                    // The end values are the fitted line evaluated at the window's own start and
                    // end indices, converted back to data values.
                    line.setStartValue(chartComponent.convertScaleValueToValue(intercept + slope * (chartComponent.convertDateTimeToIndex(startDateTime) - x0Index)));
                    line.setEndValue(chartComponent.convertScaleValueToValue(intercept + slope * (chartComponent.convertDateTimeToIndex(endDateTime) - x0Index)));
                }
            }
            // With fewer than two points the line is flat at one bar's value: the single bar found
            // (the loop had already stepped past it), otherwise the bar at the start index clamped
            // to the last bar; an empty cache leaves the line unchanged.
            if (count < 2) {
                if (count == 1) index--;
                if (index >= cache.size()) index = cache.size() - 1;
                if (index >= 0) {
                    line.setEndValue(cache.getValue(index));
                    line.setStartValue(cache.getValue(index));
                }
            }
        }
    }
    
    protected void recalculate(long from){
        // The field is read once into a local, so the null check and the fit use the same cache.
        ChartDataCache dependenceCache = dataCache;
        CLine line = (CLine) getLine(0);
        if (isActive() && dependenceCache != null) {
            recalculate(from, dependenceCache, line);
        }
    }

    @Override
    public void paint(ChartComponent chartComponent, Graphics2D g, ChartScheme scheme, long fromTime, long toTime, int xStd, int yStd) {
        super.paint(chartComponent, g, scheme, fromTime, toTime, xStd, yStd);
    }

    @Override
    protected AbstractCLine createLineParameters() {
        return new RegressionLineParameters();
    }

    /**
     * Line whose times are the indicator's own fields, so dragging the line changes the fit window
     * and the reverse.
     */
    private class RegressionLineParameters extends CLine{
        
        @Override
        public long getEndDateTime() {
            return AbstractLinealRegressionLineIndicator.this.endDateTime;
        }
        @Override
        public long getStartDateTime() {
            return AbstractLinealRegressionLineIndicator.this.startDateTime;
        }

        @Override
        public void setEndDateTime(long endDateTime) {
            // Changing the end refreshes the follow offset; setting only the start does not, since
            // the offset is measured from the end.
            AbstractLinealRegressionLineIndicator.this.endDateTime = endDateTime;
            adaptDelta();
        }

        @Override
        public void setStartDateTime(long startDateTime) {
            AbstractLinealRegressionLineIndicator.this.startDateTime = startDateTime;
        }

        @Override
        public ChartPoint[] getPoints(){
            ChartPoint[] pts = super.getPoints();
            // The first two points are overwritten with the current window times before being
            // returned.
            pts[0].setDateTime(AbstractLinealRegressionLineIndicator.this.startDateTime);
            pts[1].setDateTime(AbstractLinealRegressionLineIndicator.this.endDateTime);
            return pts;
        }
    }
    
    /**
     * Drag state comes from the graphics id under the pointer: sub-index 1 and 2 grab the start
     * and end, 3 grabs the whole line, -1 means idle and 0 means a press that grabbed nothing.
     */
    protected class LinealRegressionLineIndicatorHook extends ProxyMouseHook{
        /**
         * Offsets captured at press for whole-line drags, so the line keeps its position relative
         * to the pointer.
         */
        protected int startDateTimeDelta;
        protected int endDateTimeDelta;
        protected int xPos;

        protected double startValueDelta;
        protected double endValueDelta;
        protected double yPos;

        /**
         * checkPressed runs first so a drag can pick its target even without an earlier press; it
         * acts only while idle.
         */
        @Override
        public void mouseDragged(MouseEvent event){
            checkPressed(event);
            mouseDraggedImpl(event);
        }

        protected void mouseDraggedImpl(MouseEvent event){
            long from = getChartTool().getAutoScroller().process(event);
            CLine line = (CLine)getLine(0);
            switch (getSubIndex(hookState)){
                case 1:
                    line.setStartDateTime(chartComponent.convertScreenToDateTime(event.getX()));
                    rStartValue = convertScreenToValue(event.getY());
                    // When check returns true the hook switches to the end handle and the drag
                    // goes on there; case 2 does the reverse.
                    if (line.check()) setHookState(getID(0, 2));
                    adapt();
                    // An explicit update repaints when scrolling to the auto-scroll time does not.
                    if (!chartComponent.scrollToDateTime(from)) chartComponent.update(true);
                    break;
                case 2:
                    line.setEndDateTime(chartComponent.convertScreenToDateTime(event.getX()));
                    rEndValue = convertScreenToValue(event.getY());
                    if (line.check()) setHookState(getID(0, 1));
                    adapt();
                    if (!chartComponent.scrollToDateTime(from)) chartComponent.update(true);
                    break;
                case 3:
                    // Both ends shift by the same pointer movement using the offsets from
                    // checkPressed; values are shifted in scale units and then converted back.
                    line.setStartDateTime(chartComponent.convertScreenToDateTime(event.getX() - startDateTimeDelta));
                    line.setEndDateTime(chartComponent.convertScreenToDateTime(event.getX() - endDateTimeDelta));
                    double yPos = chartComponent.convertScreenToScaleValue(event.getY());
                    rStartValue = convertScaleValueToValue(yPos - startValueDelta);
                    rEndValue = convertScaleValueToValue(yPos - endValueDelta);
                    adapt();
                    if (!chartComponent.scrollToDateTime(from)) chartComponent.update(true);
                    break;
                default:
                    super.mouseDragged(event);
            }

        }

        @Override
        public void mouseClicked(MouseEvent event){
            checkClicked(event);
            super.mouseClicked(event);
        }

        @Override
        public void mousePressed(MouseEvent event){
            checkPressed(event);
            super.mousePressed(event);
            // Repaints only when something was grabbed.
            if (hookState > 0) {
                chartComponent.update(false);
            }
        }

        @Override
        public void mouseReleased(MouseEvent event){
            checkReleased(event);
            // Set idle again after checkReleased, before auto-scrolling stops and the superclass
            // handles the release.
            hookState = -1;

            getChartTool().getAutoScroller().stopScroll();
            super.mouseReleased(event);
            
            chartComponent.update(false);
        }

        protected void checkClicked(MouseEvent event){
            int objId = graphicsAdapter.getId(event.getX(), event.getY());
            // A click on the snap button while idle is marked consumed before the superclass sees
            // it.
            if (hookState == -1 && extractID(objId) == 3000){
                event.consume();
                return;
            }
        }

        /**
         * Toggles following of the last tick when the snap button is released.
         */
        protected void checkReleased(MouseEvent event){
            int objId = graphicsAdapter.getId(event.getX(), event.getY());
            if (extractID(objId) == 3000){
                // Turning following on stores a placeholder of 1, which adaptDelta replaces with
                // end minus last tick when a last tick exists.
                if (lastTickDelta != Long.MIN_VALUE) {
                    lastTickDelta = Long.MIN_VALUE;
                } else {
                    lastTickDelta = 1;
                }
                adaptDelta();
                hookState = -1;
                finishAdapt();
                event.consume();
                return;
            } else {
                hookState = -1;
                finishAdapt();                
            }
        }

        protected void checkPressed(MouseEvent event){
            if (hookState == -1){
                int objId = graphicsAdapter.getId(event.getX(), event.getY());
                int subIndex = getSubIndex(objId);
                
                switch (subIndex) {
                    case 2:
                    case 1:
                        hookState = objId;
                        break;
                    // The offsets between the press point and both ends, in screen x and scale y,
                    // drive the whole-line drag.
                    case 3:
                        CLine line = (CLine)getLine(getIndex(objId));
                        xPos = event.getX();
                        yPos = chartComponent.convertScreenToScaleValue(event.getY());
                        startDateTimeDelta = xPos - convertDateTimeToScreen(line.getStartDateTime());
                        endDateTimeDelta = xPos - convertDateTimeToScreen(line.getEndDateTime());
                        startValueDelta = yPos - convertValueToScaleValue(rStartValue);
                        endValueDelta = yPos - convertValueToScaleValue(rEndValue);
                        hookState = objId;
                        event.consume();
                        break;
                    default:
                        // Any other spot sets 0, so further presses and drags are ignored until
                        // release resets the state to -1.
                        hookState = 0;
                }
            }        
        }
    }

    /** {@inheritDoc} */
    @Override
    public void readAdditionalData(Element node, int index) {
        super.readAdditionalData(node, index);
        if (index == 0) {
            // A missing Head attribute reads as Long.MIN_VALUE, meaning no following; a stored
            // offset moves the window to the current last tick before refitting.
            lastTickDelta = DomHelper.getAttribute(node, "Head", Long.MIN_VALUE);
            if (lastTickDelta >= 0) correctPossition();
            adapt();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void writeAdditionalData(Element node, int index) {
        if (index == 0) {
            DomHelper.setAttribute(node, "Start", startDateTime);
            DomHelper.setAttribute(node, "End", endDateTime);
            // Head is written only for offsets of zero or more; without it, readAdditionalData
            // restores following as off.
            if (lastTickDelta >= 0) {
                DomHelper.setAttribute(node, "Head", lastTickDelta);
            }
        }
        super.writeAdditionalData(node, index);
    }
}
