/*
 * Common chart data cache behaviour on top of the base cache: it keeps a lazily created list of
 * data-change listeners, propagates changes through a dependence resolver and acts as a simple
 * configurator. Each fired event first raises stateId, so readers can compare ids to notice a
 * change. Values come from the abstract getValue, which toString and dumpData pair with each
 * element's start and end time.
 */
package com.miratra.chart.data;

import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.cortalconsors.service.gui.ichart.DataChangeListener;
import com.miratra.chart.data.core.DataChangeDependenceResolver;
import com.miratra.chart.gui.core.DateTimeController;

import java.io.IOException;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;

/**
 * Base implementation of the common methods of a chart data cache.
 * 
 */
public abstract class AbstractDataCache extends AbstractCache implements ChartDataCache, Configurator {
	/**
	 * When true, change events go through the resolver for this cache alone instead of for its
	 * listeners.
	 */
	private boolean selfUpdated = false;
    /**
     * Counter raised on every fired dependence event and read through getStateId.
     */
    protected long stateId = 0;
    protected boolean isCascadedConfiguration = false;
	/**
	 * Created on the first add and set back to null when the last listener is removed, so it is
	 * null whenever no listener is registered.
	 */
	protected LinkedList dataChangeListiners = null;
	protected boolean isBlockOperation = false;

	public synchronized void addDataChangeListener(DataChangeListener listener) {
		if (dataChangeListiners == null) {
			dataChangeListiners = new LinkedList();
		}
		dataChangeListiners.add(listener);
	}

	public synchronized void removeDataChangeListener(DataChangeListener listener) {
		if (dataChangeListiners != null) {
			dataChangeListiners.remove(listener);
			if (dataChangeListiners.isEmpty()) {
				dataChangeListiners = null;
			}
		}
	}

	public void fireDependenceEvent() {
		// Long.MIN_VALUE means the change covers the whole history.
		fireDependenceEvent(Long.MIN_VALUE);
	}

	public void fireDependenceEvent(long fromDate) {
        stateId++;
		DataChangeDependenceResolver resolver = new DataChangeDependenceResolver();
		// A self-updated cache hands only itself to the resolver; otherwise every registered
		// listener is handed over. Either way the resolver fires from fromDate.
		if(selfUpdated){
            resolver.add(this);
		} else {
		    resolver.addAll(dataChangeListiners);
		}
		resolver.fireDependenceEvent(fromDate);
	}

	
	public boolean isBlockOperation() {
		return isBlockOperation;
	}

	public void setBlockOperation(boolean isBlockOperation) {
		this.isBlockOperation = isBlockOperation;
	}

	public int getTrendDirection(int index) {
        return 0;
    }

    // -- Configurator interface methods -----------------------------------
    public boolean updateConfigurationParameters(ConfigurationParameters configParameters) {
    	// The result is whatever the parameters report when this cache is made the active
    	// configurator.
    	return configParameters.setActiveConfigurator(this);
    }
    
    public boolean acceptConfigurationParameters(ConfigurationParameters configParameters) {
    	// apply configurated parameters
    	configParameters.setActiveConfiguratorDirect(this);
    	// Makes this cache the active configurator but reports that no parameter was changed at
    	// this level.
    	return false;
    }
    
    public boolean isCascadedConfiguration() {
    	return isCascadedConfiguration;
    }
    
    public void setCascadedConfiguration(boolean isCascadedConfiguration) {
    	this.isCascadedConfiguration = isCascadedConfiguration;
    }

    
	// -- Object --------------------------------------------------------------
    
    public String toString() {
    	StringBuffer buf = new StringBuffer(super.toString());
    	buf.append("\r\n");
    	for (int i = 0; i < size(); i++) {
    		buf.append("[").append(i).append("] ");
    		buf.append(DateTimeController.getDateTimeString(getStartDateTime(i))).append(" <-> ");
    		buf.append(DateTimeController.getDateTimeString(getEndDateTime(i))).append(", ");
    		buf.append(getValue(i)).append("\r\n");
    	}
        return buf.toString();
    }
    
    // ------------------------------------------------------------------------
    
	public void dumpData(PrintStream printer) throws IOException {
        NumberFormat nf = NumberFormat.getInstance();
        // Up to 100 fraction digits so the fractional part is not cut to the format's default; the
        // number style follows the default locale.
        nf.setMaximumFractionDigits(100);
        // Writes one line per element in the form start;end;value.
        for (int i = 0; i < size(); ++i) {
			printer.print(DateTimeController.getDateTimeString(getStartDateTime(i)));
			printer.print(";");
			printer.print(DateTimeController.getDateTimeString(getEndDateTime(i)));
			printer.print(";");
			printer.println(nf.format(getValue(i)));
		}
	}
    
    public double getLastValue() {
        // An empty cache yields -Double.MAX_VALUE instead of reading index -1.
        return size() > 0 ? getValue(size()-1) : -Double.MAX_VALUE;
    }
    
	public abstract double getValue(int i);

    public abstract int getCompressionType();

    public abstract int getCompressionSize();
    
    public String getSourceName(boolean shortSource) {
        // define default behaviour
        return null;
    }
    
	public boolean isSelfUpdated() {
		return selfUpdated;
	}

	public void setSelfUpdated(boolean selfUpdated) {
		this.selfUpdated = selfUpdated;
	}

    public List getListeners() {
        // May be null when no listener is registered.
        return dataChangeListiners;
    }
	
	public long getStateId() {
		return stateId;
	}
	
}
