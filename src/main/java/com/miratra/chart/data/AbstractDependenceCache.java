/*
 * Cache whose elements are read from a parent cache at a fixed index offset, with this cache
 * registered as the parent's change listener. setParentCache detaches from any old parent, resets
 * size, installs the new one through the overridable setParentCacheDirect hook, subscribes to it
 * and fires a dependence event. Time, value, compression and source queries are forwarded to the
 * parent with the offset added. Configuration cascades to the parent first when the parent allows
 * it.
 */
package com.miratra.chart.data;

import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataParentCacheKeeper;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.DataChangeListener;

public abstract class AbstractDependenceCache extends AbstractDataCache implements DataChangeListener,
        ChartDataParentCacheKeeper {

    /**
     * Added to every index before it reaches the parent: with offset 2, index 0 reads parent
     * element 2.
     */
    protected int offset = 0;

    // Parent Cache
	protected ChartDataCache parentCache;
    
    protected AbstractDependenceCache() {
        super();
    }
    
    // --  ChartDataParentCacheKeeper Interface methods -----------------
    public void setParentCache(ChartDataCache parentCache) {
        if (this.parentCache != null) {
            this.parentCache.removeDataChangeListener(this);
            // Elements derived from the old parent no longer apply, so the count is reset.
            size = 0;
        }        
        // Subclasses override this hook to react to the new parent; it runs before the listener is
        // registered and the event is fired.
        setParentCacheDirect(parentCache);
        if (this.parentCache != null) {
           this.parentCache.addDataChangeListener(this);
        }
        fireDependenceEvent();
    }
    
    public ChartDataCache getParentCache() {
        return parentCache;
    }
    
    public void setParentCacheDirect(ChartDataCache parentCache) {
        this.parentCache = parentCache;
    }

    // -- DataChangeListener interface mathods --------------------------------

    public long dataChanged(long fromDate) {
        // Only marks a new state; the date is handed back to the caller unchanged.
        stateId++;
        return fromDate;
    }
    
    /**
     * Returns the end date of the element at the given index
     * 
     * @return end date of the element
     */
    public long getEndDateTime(int index) {
        // This forwarder and several below need a parent to be set, unlike the accessors that
        // return Long.MIN_VALUE or 0 without one.
        return parentCache.getEndDateTime(index + offset);
    }
    
    public long getAdaptedStartDateTime(int index) {
        return parentCache.getAdaptedStartDateTime(index + offset);
    }

    public long getLastTickDateTime(int index) {
        return parentCache == null ? Long.MIN_VALUE
                : parentCache.getLastTickDateTime(index + offset);
    }

    public double getParentValue(int i) {
    	// Takes a parent index as it is; getValue adds the offset before calling it.
    	return parentCache.getValue(i);
    }

    public int parentSize() {
    	return parentCache == null ? 0 : parentCache.size();
    }

    public long getStartDateTime(int index) {
        return parentCache == null ? Long.MIN_VALUE
                : parentCache.getStartDateTime(index + offset);
    }

    public long getEndDateTime() {
        return parentCache == null ? Long.MIN_VALUE : parentCache.getEndDateTime();
    }

    public long getLastTickEndDateTime() {
        return parentCache == null ? Long.MIN_VALUE : parentCache.getLastTickEndDateTime();
    }

    public long getStartDateTime() {
        return parentCache == null ? Long.MIN_VALUE : getStartDateTime(0);
    }
    
    public long getEndPeriod() {
        return parentCache.getEndPeriod();
    }

    public long getStartPeriod() {
        return parentCache.getStartPeriod();
    }
    
    public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public double getValue(int i) {
		// The offset is applied here, so subclass overrides of getParentValue receive parent
		// indices.
		return getParentValue(i + offset);
	}

    public void setValue(int i, double value) {
    }
    
    // common functionally
    public int check(int i, boolean correct) {
    	//for override
    	return i;
    }
    
    // -- Configurator interface methods -----------------------------------
    public boolean updateConfigurationParameters(ConfigurationParameters configParameters) {
    	// Parent parameters are added before this cache claims the active configurator.
    	if (parentCache != null && parentCache.isCascadedConfiguration()){
    		this.parentCache.updateConfigurationParameters(configParameters);
    	}
    	return configParameters.setActiveConfigurator(this);
    }
    
    public boolean acceptConfigurationParameters(ConfigurationParameters configParameters) {
    	boolean accepted = false;
    	// The result reports only what the parent accepted; this level adds no change of its own.
    	if (parentCache != null && parentCache.isCascadedConfiguration()){
    		//	apply parent cache parameters
    		accepted |= this.parentCache.acceptConfigurationParameters(configParameters);
    	}
    	// apply configurated parameters
    	configParameters.setActiveConfiguratorDirect(this);
    	return accepted;
    }
    
    public int getCompressionSize() {
        return parentCache.getCompressionSize();
    }

    public int getCompressionType() {
        return parentCache.getCompressionType();
    }
    
    public String getSourceName(boolean shortSource) {
        return parentCache.getSourceName(shortSource);
    }
    
    public void dataChanged() {
        // Long.MIN_VALUE marks a change from the start of the history.
        dataChanged(Long.MIN_VALUE);
    }

    public String getParametersString(boolean shortName, boolean showSource) {
        // for override
        return null;
    }
    
}
