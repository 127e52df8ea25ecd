/*
 * Scans the parent trend's price ticks for five-bar fractal patterns and turns them into buy or
 * sell signals. setParent hands the parent's tick cache to setParentCache, which registers this
 * indicator as a data change listener on it. checkSignals slides a five-tick window over the
 * cache, queues each match through addSignal and then calls adaptSince. The Buy and Sell flags
 * decide which pattern kinds are looked for. They are edited in the configuration panel and saved
 * as XML attributes, and changing either one starts a full rescan.
 */
package com.miratra.chart.gui.components.indicators.standart;

import com.cortalconsors.service.gui.ichart.AlarmSource;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.signals.FractalsPatternSignal;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.config.fields.CheckBoxField;
import com.miratra.chart.gui.config.fields.DoubleFieldsPanel;
import com.miratra.gui.utils.GraphicsAdapter;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

public class FractalsPatternsIndicator extends AbstractSignalContainer {

    public static final String OBJECT_ID = "Indicator.FractalsPatternsIndicator";
    public static final int ASSIGN_TYPE = 1;
    public static final String GROUP = "Info"; //$NON-NLS-1$
    /**
     * These flags gate the two pattern kinds in checkSignals; both start enabled and are saved as
     * the Buy and Sell attributes.
     */
    private boolean buyEnabled = true;
    private boolean sellEnabled = true;
    /**
     * Tick cache of the current parent; while it is null, checkSignals returns at once.
     */
    private ChartTickCache tickCache;
    /**
     * Holds the latest queued signal start time minus one; only addSignal raises it, and it starts
     * at Long.MIN_VALUE.
     */
    long lastCandleTime = Long.MIN_VALUE;

    public FractalsPatternsIndicator(ChartComponent cc, ChartMultiPaintObject mpo) throws UnsupportedPaintObjectException {
        super(cc, null, null);
        setOneSignalVisible(false);
        dynamicIcon = null;
        color = Color.blue;
    }

    /** 
     * Sets listener to data change Events   
     */
    @Override
    public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        // A non-null parent is cast to Trend and its data cache to ChartTickCache, so the parent's
        // cache must hold ticks.
        ChartMultiPaintObject newParent = super.setParent(parent);
        if (newParent == null) {
            setParentCache(null);
        } else {
            setParentCache((ChartTickCache)((Trend)newParent).getDataCache());
        }
        return newParent;
    }


    public void setParentCache(ChartTickCache parentCache) {
        // Switching caches drops the signals computed from the old data and unsubscribes from the
        // old cache; dataChanged then recomputes against the new cache, or against none when it is
        // null.
        if (this.tickCache != null) {
            signalsCache.clear();
            this.tickCache.removeDataChangeListener(this);
        }
        this.tickCache = parentCache;
        if (this.tickCache != null) {
            this.tickCache.addDataChangeListener(this);
        }
        dataChanged();
    }

    /**
     * Returns the minimum low over the first limit entries; ticks[0] is always read, so the array
     * must hold at least one tick.
     */
    private static double lowestLow(ChartDataHistoricTick[] ticks, int limit) {
        double min = ticks[0].getLowPrice();
        for (int i = 1; i < limit; i++) {
            min = Math.min(min, ticks[i].getLowPrice());
        }
        return min;
    }

    private static double highestHigh(ChartDataHistoricTick[] ticks, int limit) {
        double max = ticks[0].getHighPrice();
        for (int i = 1; i < limit; i++) {
            max = Math.max(max, ticks[i].getHighPrice());
        }
        return max;
    }


    /** 
     * Lookups new signals in specified period of time.     
     */
    @Override
    protected synchronized void checkSignals(long fromTime) {
        if (tickCache == null)
            return;

        long requestedTime = fromTime;
        getChartComponent().startCalculation();
        try {
            // By default the rescan starts one signal before the first signal affected by
            // fromTime.
            int startIndex = Math.max(0, signalsCache.getUpdateSinceIndex(fromTime) - 1);
            long checkFromTime = fromTime;

            // Long.MIN_VALUE or Long.MIN_VALUE + 1 asks for a full rescan. Alarms are reset, and
            // alarm checking starts at the sixth-to-last tick (index 14 when 20 ticks exist), or
            // at Long.MIN_VALUE when there are five ticks or fewer.
            if (fromTime <= (Long.MIN_VALUE + 1)) {
                checkFromTime = Long.MIN_VALUE;
                clearAlarms();
                setAlarmCheckTime((tickCache.size() > 5) ? tickCache.getStartDateTime(tickCache.size() - 6) : Long.MIN_VALUE);
                startIndex = 0;
            } else
            if (signalsCache.isEmpty()) {
                // With no stored signals, the scan starts two ticks before fromTime's first tick,
                // so every window whose middle tick lies at or after fromTime is examined.
                if (isOneSignalVisible()) {
                    startIndex = Math.max(0, tickCache.getFirstIndex(fromTime) - 2);
                } else {
                    startIndex = 0;
                }
            } else 
            if (isOneSignalVisible()) {
                checkFromTime = signalsCache.getLast().getStartDateTime();
            } else {
                // The window that produced the signal at startIndex began one tick before the
                // signal's start, so going back three ticks also covers the two windows before it.
                long signalTime = signalsCache.getStartDateTime(startIndex);
                startIndex = Math.max(0, tickCache.getFirstIndex(signalTime) - 3);
            }

            int size = tickCache.size();
            // This five-slot window is reused, with slot k holding tick i + k. It is filled
            // backwards, and limit counts the filled slots, so near the end of the cache fewer
            // than five slots are filled and the window is skipped without reading stale slots.
            ChartDataHistoricTick[] ticks = new ChartDataHistoricTick[5];
            int i = startIndex;
            for (; i < size; i++) {
                int limit = 0;
                for (int j = Math.min(size - 1, i + 4); j >= i; j--, limit++) {
                    ticks[j - i] = tickCache.get(j);
                }

                if (limit == 5) {
                    // Sell (type 2): highs rise strictly up to the middle tick and fall strictly
                    // after it, e.g. 10, 11, 12, 11, 10. The signal runs from the start of tick 1
                    // to the end of tick 3, is priced at the close of tick 4 and carries the
                    // window's highest high and lowest low. A window matching the sell shape is
                    // not tested for buy.
                    if (sellEnabled && ticks[0].getHighPrice() < ticks[1].getHighPrice() && ticks[1].getHighPrice() < ticks[2].getHighPrice() && ticks[2].getHighPrice() > ticks[3].getHighPrice() && ticks[3].getHighPrice() > ticks[4].getHighPrice()) {
                        addSignal(new FractalsPatternSignal(this, ticks[1].getStartDateTime(), ticks[3].getEndDateTime(), ticks[4].getClosePrice(), highestHigh(ticks, 5), lowestLow(ticks, 5), 2));
                    } else {
                        // Buy (type 1): the mirrored shape on lows, e.g. 10, 9, 8, 9, 10.
                        if (buyEnabled && ticks[0].getLowPrice() > ticks[1].getLowPrice() && ticks[1].getLowPrice() > ticks[2].getLowPrice() && ticks[2].getLowPrice() < ticks[3].getLowPrice() && ticks[3].getLowPrice() < ticks[4].getLowPrice()) {
                            addSignal(new FractalsPatternSignal(this, ticks[1].getStartDateTime(), ticks[3].getEndDateTime(), ticks[4].getClosePrice(), highestHigh(ticks, 5), lowestLow(ticks, 5), 1));
                        }
                    }
                }
            }
            // Signals found here are only queued in updateCache; adaptSince receives both the
            // effective start time and the originally requested one.
            adaptSince(checkFromTime, requestedTime);
        } finally {
            // This runs even when the scan throws, which keeps startCalculation and
            // stopCalculation paired on the chart component.
            getChartComponent().stopCalculation(true);
        }
    }


    /**
     * Updates the parameters configuration for this indicator.
     * 
     * @param configParams   Configuration parameters.
     * 
     * @return  The result of the superclass update.
     * 
     */
    @Override
    public boolean updateConfigurationParameters(ConfigurationParameters configParams) {
        boolean changed = super.updateConfigurationParameters(configParams);
        // The Buy/Sell panel is added only when the superclass reports that it filled the
        // parameters.
        if (changed) {
            configParams.addParameter("BuySell",  //$NON-NLS-1$
                    new DoubleFieldsPanel(
                            new CheckBoxField(buyEnabled, "Buy"), //$NON-NLS-1$
                            new CheckBoxField(sellEnabled, "Sell") //$NON-NLS-1$
                            ));
        }

        return super.updateConfigurationParameters(configParams);
    }

    /**
     * Handles the changed parameters.
     * 
     * @param params  Configuration parameters.
     * 
     * @return True if any parameter changed, False elsewhere.
     * 
     */
    @Override
    public boolean acceptConfigurationParameters(ConfigurationParameters params) {
        boolean changed = super.acceptConfigurationParameters(params);

        // Buy/Sell
        boolean enabledChanged = false;
        DoubleFieldsPanel fp = (DoubleFieldsPanel)params.getParameter("BuySell"); //$NON-NLS-1$
        if (fp != null) {
            // Each flag is flipped only when it differs from its checkbox, so enabledChanged marks
            // only real edits.
            if (buyEnabled != ((CheckBoxField)fp.getField1()).isSelected()){
                buyEnabled = !buyEnabled;
                enabledChanged = true;
            }
            
            if (sellEnabled != ((CheckBoxField)fp.getField2()).isSelected()){
                sellEnabled = !sellEnabled;
                enabledChanged = true;
            }
            
        }
        // Long.MIN_VALUE takes the full-rescan branch of checkSignals, so every tick is
        // re-examined under the new flags.
        if (enabledChanged)
            checkSignals(Long.MIN_VALUE);
        return changed || enabledChanged;
    }


    public String getTooltipAt(ChartComponent component, GraphicsAdapter adapter, int x, int y) {
        // At graphics id 10 the tooltip is this indicator's own name, since getSignalsSource
        // returns this; elsewhere the superclass tooltip is used.
        if (adapter.getId(x, y) == 10) {
            return getSignalsSource().getName(false);
        } else {
            return super.getTooltipAt(component, x, y);
        }
    }

 

    /**
     * Queues the signal in updateCache and keeps lastCandleTime at the latest signal start minus
     * one.
     */
    private void addSignal(FractalsPatternSignal signal) {
        updateCache.addElement(signal);
        lastCandleTime = Math.max (lastCandleTime, signal.getStartDateTime() - 1);
    }

    @Override
    public AlarmSource getSignalsSource() {
        return this;
    }


    @Override
    public void read(Element el, int vers) {
        // Missing attributes keep the current flag values; dataChanged afterwards recomputes with
        // the restored flags.
        buyEnabled = DomHelper.getAttribute(el, "Buy", buyEnabled);
        sellEnabled = DomHelper.getAttribute(el, "Sell", sellEnabled); 
        super.read(el, vers);
        dataChanged();
    }

    @Override
    public Element write(Element parentNode, int vers) {
        Element el = super.write(parentNode, vers);
        DomHelper.setAttribute(el, "Buy", buyEnabled);
        DomHelper.setAttribute(el, "Sell", sellEnabled);
        return el;
    }
}
