package com.miratra.chart.data.filters;

import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTickFilter;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.miratra.chart.gui.core.ChartControllerManager;

import org.w3c.dom.Element;

/**
 * Base of the tick filters: the storage of the filter's bars in time order, and the link to the
 * cache and the source filter it derives them from. Subclasses need a public no-argument
 * constructor, because filters are created from their descriptors.
 */
public abstract class AbstractTickFilter implements ChartTickFilter, Configurator {
	public static final String OBJECT_ID = "ObjectId";

	private static final ChartDataHistoricTick[] EMPTY = new ChartDataHistoricTick[0];

	protected ChartDataHistoricTick[] elements = EMPTY;
	protected int size = 0;

	protected ChartTickCache cache;
	protected ChartTickFilter source;

	public void activate(ChartTickCache cache, ChartTickFilter source) {
		this.cache = cache;
		this.source = source;
	}

	public void deactivate() {
		cache = null;
		source = null;
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size < 1;
	}

	public synchronized ChartDataHistoricTick get(int index) {
		return index >= 0 && index < size ? elements[index] : null;
	}

	public synchronized void set(int index, ChartDataHistoricTick tick) {
		if (index >= 0 && index < size) {
			elements[index] = tick;
		}
	}

	public synchronized void add(ChartDataHistoricTick tick) {
		checkSize(Math.max(16, elements.length >> 2));
		elements[size++] = tick;
	}

	/**
	 * Makes room for one more bar, growing the storage by the given extension when it is full.
	 */
	public synchronized void checkSize(int extension) {
		if (size >= elements.length) {
			ChartDataHistoricTick[] buffer = new ChartDataHistoricTick[size + Math.max(1, extension)];
			System.arraycopy(elements, 0, buffer, 0, size);
			elements = buffer;
		}
	}

	public synchronized void clearAndSetInitialSize(int count) {
		elements = count > 0 ? new ChartDataHistoricTick[count] : EMPTY;
		size = 0;
	}

	public ChartDataHistoricTick[] getElements() {
		return elements;
	}

	public synchronized void setElements(ChartDataHistoricTick[] elements) {
		this.elements = elements;
		size = Math.min(size, elements.length);
	}

	public synchronized void setSize(int size) {
		this.size = Math.max(0, Math.min(size, elements.length));
	}

	public long getStartDateTime(int index) {
		ChartDataHistoricTick tick = get(index);
		return tick == null ? Long.MIN_VALUE : tick.getStartDateTime();
	}

	public long getEndDateTime(int index) {
		ChartDataHistoricTick tick = get(index);
		return tick == null ? Long.MIN_VALUE : tick.getEndDateTime();
	}

	public ChartDataHistoricTick getRealLastTick() {
		return source != null ? source.getRealLastTick() : get(size - 1);
	}

	/**
	 * Index of the first bar of the filter that ends after the given time; size() when none does.
	 */
	protected static int getFirstIndex(ChartTickFilter filter, long dateTime) {
		int low = 0, high = filter.size() - 1;
		while (low <= high) {
			int middle = (low + high) >>> 1;
			if (filter.getEndDateTime(middle) <= dateTime) {
				low = middle + 1;
			} else {
				high = middle - 1;
			}
		}
		return low;
	}

	public String getName(boolean fullName) {
		return ChartControllerManager.getObjectName(this, !fullName);
	}

	public String getParametersString(boolean shortName) {
		return null;
	}

	public String[] getInfo(ChartTrendObject trend) {
		return null;
	}

	public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
		return false;
	}

	public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
		return false;
	}

	public void read(Element element, int mode) {
		// no settings
	}

	public Element write(Element element, int mode) {
		return element;
	}
}
