/*
 * Wraps another dependence cache and smooths its output with a moving average, with the dummy
 * allowed so smoothing can be turned off. Parent-cache changes, configuration and persistence go
 * to the wrapped cache first. The moving-average part is grouped as MovingAverage in dialogs and
 * stored as a MovingAverage child element in XML.
 */
package com.miratra.chart.data.indicators;

import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.miratra.chart.data.AbstractDependenceCache;
import com.miratra.chart.data.indicators.calculators.DummyMACalculator;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import org.w3c.dom.Element;

public class MASmoothCache extends MADependenceCache {

    /**
     * Without a calculator class, smoothing starts as the dummy, so values come straight from the
     * wrapped cache.
     */
    public MASmoothCache(AbstractDependenceCache parentCache) {
        this(parentCache, DummyMACalculator.class);
    }

    /**
     * Calls the superclass setParentCacheDirect because this class's override forwards to the
     * wrapped cache; the constructor then listens for its data changes and reinitialises the
     * calculator once the parent is set.
     */
    public MASmoothCache(AbstractDependenceCache parentCache, Class calculatorClazz) {
        super(calculatorClazz);
        setDummyPossible(true);
        setPeriod(14);
        super.setParentCacheDirect(parentCache);
        parentCache.addDataChangeListener(this);
        getCalculator().init(this);
    }

    /**
     * Changing the source rewires the wrapped cache, not this one.
     */
    public synchronized void setParentCache(AbstractDependenceCache parent) {
        ((AbstractDependenceCache) getParentCache()).setParentCache(parent);
    }

    public void setParentCacheDirect(ChartDataCache cache) {
        ((AbstractDependenceCache) getParentCache()).setParentCacheDirect(cache);
    }

    /**
     * Returns only the wrapped cache's result; the moving-average fields are added under the
     * MovingAverage group.
     */
    public boolean updateConfigurationParameters(ConfigurationParameters configurationParameters) {
        boolean newParameters = getParentCache().updateConfigurationParameters(configurationParameters);
        configurationParameters.setDefaultGroupName(NLS.getNLS("MovingAverage"));
        super.updateConfigurationParameters(configurationParameters);
        return newParameters;
    }

    public boolean acceptConfigurationParameters(ConfigurationParameters configurationParameters) {
        boolean updated = getParentCache().acceptConfigurationParameters(configurationParameters);
        configurationParameters.setDefaultGroupName(NLS.getNLS("MovingAverage"));
        updated |= super.acceptConfigurationParameters(configurationParameters);
        return updated;
    }

    public void read(Element element, int type) {
        getParentCache().read(element, type);
        Element me = DomHelper.getElement(element, "MovingAverage");
        if (me != null) {
            super.read(me, type);
        }
    }

    public Element write(Element element, int type) {
        Element me = getParentCache().write(element, type);
        super.write(DomHelper.createElement(element, "MovingAverage"), type);
        return me;
    }
}
