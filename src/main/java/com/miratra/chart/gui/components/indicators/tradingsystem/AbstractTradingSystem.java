/*
 * Base for chart trading systems: a signal container that carries buy and sell switches, follows
 * the data cache of the trend it is attached to, and acts as its own alarm source. Attaching
 * through setParent passes the data cache of the object returned by the superclass to
 * setParentCache. setParentCache moves the data-change listener from the previous cache to the new
 * one and recomputes. The two flags reach the configuration dialog as one panel with two check
 * boxes, and reach XML as the Buy and Sell attributes.
 */
package com.miratra.chart.gui.components.indicators.tradingsystem;

import com.cortalconsors.service.gui.ichart.AlarmSource;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.config.fields.CheckBoxField;
import com.miratra.chart.gui.config.fields.DoubleFieldsPanel;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

public abstract class AbstractTradingSystem extends AbstractSignalContainer {
    private boolean buyActive = true;
    private boolean sellActive = true;
    protected ChartDataCache dataCache;

    /**
     * Hides the single-signal view, drops the dynamic icon and paints in blue; the superclass gets
     * null for both of its extra arguments.
     */
    public AbstractTradingSystem(ChartComponent component, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        super(component, null, null);
        setOneSignalVisible(false);
        dynamicIcon = null;
        color = Color.blue;
    }

    /**
     * The superclass result is cast to ChartTrendObject, so a non-null result must be one; a null
     * result detaches the cache.
     */
    public ChartMultiPaintObject setParent(ChartMultiPaintObject newParent) throws UnsupportedPaintObjectException {
        ChartMultiPaintObject oldparent = super.setParent(newParent);
        if (oldparent == null) {
            setParentCache(null);
        } else
            setParentCache(((ChartTrendObject) oldparent).getDataCache());
        return oldparent;
    }

    /**
     * Order matters: cached signals are cleared and this object unregistered before the swap, so
     * nothing from the previous series survives; dataChanged then recomputes against the new
     * cache, also when it is null.
     */
    public void setParentCache(ChartDataCache data) {
        if (dataCache != null) {
            signalsCache.clear();
            dataCache.removeDataChangeListener(this);
        }
        dataCache = data;
        if (dataCache != null) dataCache.addDataChangeListener(this);
        dataChanged();
    }

    public AlarmSource getSignalsSource() {
        return this;
    }

    public boolean isBuyActive() {
        return buyActive;
    }

    public void setBuyActive(boolean buyActive) {
        this.buyActive = buyActive;
    }

    public boolean isSellActive() {
        return sellActive;
    }

    public void setSellActive(boolean sellActive) {
        this.sellActive = sellActive;
    }

    public boolean updateConfigurationParameters(ConfigurationParameters params) {
        boolean res = super.updateConfigurationParameters(params);
        // The panel is offered only when the superclass accepted the parameter set.
        if (res) {
            params.addParameter("BuySell", new DoubleFieldsPanel(new CheckBoxField(buyActive, "Buy"), new CheckBoxField(sellActive, "Sell")));
        }
        return res;
    }

    public boolean acceptConfigurationParameters(ConfigurationParameters params) {
        boolean res = super.acceptConfigurationParameters(params);
        final DoubleFieldsPanel panel = (DoubleFieldsPanel) params.getParameter("BuySell");
        // Without a BuySell panel the flags stay as they are; each flag is flipped only when its
        // check box differs, and such a change reports true even if the superclass returned false.
        if (panel != null) {
            if (buyActive != ((CheckBoxField) panel.getField1()).isSelected()) {
                buyActive = !buyActive;
                res = true;
            }
            if (sellActive != ((CheckBoxField) panel.getField2()).isSelected()) {
                sellActive = !sellActive;
                res = true;
            }
        }
        return res;
    }

    public void read(final org.w3c.dom.Element el, final int version) {
        // A missing attribute keeps the current flag as its default.
        setBuyActive(DomHelper.getAttribute(el, "Buy", isBuyActive()));
        setSellActive(DomHelper.getAttribute(el, "Sell", isSellActive()));
    }

    public org.w3c.dom.Element write(final org.w3c.dom.Element el, final int version) {
        // Writes the same attribute names that read expects.
        DomHelper.setAttribute(el, "Buy", isBuyActive());
        DomHelper.setAttribute(el, "Sell", isSellActive());
        return el;
    }

}
