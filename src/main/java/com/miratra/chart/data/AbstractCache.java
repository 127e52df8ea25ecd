/*
 * Base for chart caches of timed elements: it tracks how many elements are held, derives per-index
 * time helpers from the abstract start and end accessors, formats a text summary and supplies
 * empty configuration read and write defaults. Subclasses keep size current. clear and
 * clearAfterIndex only shrink it, then call the clearCache hook inherited from the range finder.
 */
package com.miratra.chart.data;

import com.cortalconsors.service.gui.ichart.ChartConfigurationInterface;
import com.miratra.chart.gui.core.DateTimeController;

import java.io.IOException;
import java.io.PrintStream;

import org.w3c.dom.Element;

public abstract class AbstractCache extends AbstractRangeFinder implements ChartConfigurationInterface {
	/**
	 * Number of elements currently held; subclasses set it, while clear and clearAfterIndex only
	 * lower it.
	 */
	protected int size;

	/**
	 * Returns the number of historic points
	 * 
	 * @return the number of historic points
	 */
	public int size() {
		return size;
	}
	
	/**
	 * Resets the chache
	 */
	public void clear() {
		size = 0;
		clearCache();
	}

	public synchronized void clearAfterIndex(int startIndex) {
		// Only truncates: with size 10, startIndex 4 gives 4, while startIndex 20 keeps 10.
		size = Math.min(size(), startIndex);
		clearCache();
	}

    public long getAdaptedStartDateTime(int index) {
        // The last element, and any index past it, takes the last tick's end time instead of its
        // own start.
        return index < size()-1 ? getStartDateTime(index) : getLastTickEndDateTime();
    }
    
    public long getLastTickDateTime(int index) {
        return index < size()-1 ? getEndDateTime(index) : getLastTickEndDateTime();
    }

    /**
     * Midpoint found by halving the sum: start 1000 and end 2000 give 1500. For the last element
     * the end is the last tick's end time.
     */
    public long getMiddleDateTime(int index) {
        long endDate = getLastTickDateTime(index);
        long startDate = getStartDateTime(index);
        return (endDate + startDate) >> 1;
    }

	public abstract long getStartDateTime();

	public abstract long getEndDateTime();

	/*
	 * Returns the end time for the history
	 */
    public abstract long getLastTickEndDateTime();

    public abstract long getStartPeriod();

    public abstract long getEndPeriod();

    // formating date time values
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Elements: ").append(size()).append("\r\n");
		buffer.append(DateTimeController.getDateTimeString(getStartDateTime())).append(" <-> ").append(
				DateTimeController.getDateTimeString(getEndDateTime())).append(", (").append(
				DateTimeController.getDateTimeString(getLastTickEndDateTime())).append(")");
		return buffer.toString();
	}

	// -- ChartConfigurationInterface interface methods -----------------------------------

    public void read(Element element, int version) {
        // default: nothing to read
    }

    public Element write(Element element, int version) {
        // default: nothing to write
        return element;
    }

    /**
     * Allows templates in both directions; the onSaving flag is not consulted.
     */
    public boolean isTemplateSupported(boolean onSaving) {
        return true;
    }

    //-- SYSTEM -----------------------------------------------------------
    protected void readData(boolean onlySelected) {
        // default
    }
    
    public void dumpData(PrintStream printer) throws IOException {
        // default
    }
}
