/*
 * Wraps a replaceable InstrumentTickCache so that charts and indicators can keep one fixed cache
 * object while the data behind it is swapped. setDelgate moves this cache's tick listener
 * registration from the old delegate to the new one, and fires instrument change events only when
 * the instrument object differs. Tick events from the delegate first trigger a dependence event
 * from the earliest changed time, then reach this cache's tick listeners. Every data, filter,
 * configuration and persistence call goes to whichever delegate is current, and none of that state
 * is kept here.
 */
package com.miratra.chart.data;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartConfigurationElements;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartDataTick;
import com.cortalconsors.service.gui.ichart.ChartInstrument;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTickFilter;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.TickListener;
import com.miratra.chart.data.core.InstrumentChangeListener;

import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedList;

import org.w3c.dom.Element;

/**
 * The cache behind a Trend. It reads through to an InstrumentTickCache, its delegate, which is
 * replaced when the trend's instrument changes, while this cache - and so the parent of every
 * indicator on the trend - stays the same. Ticks of the delegate are passed on to this cache's
 * dependants and tick listeners with this cache as the sender.
 */
public class TrendTickCache extends AbstractDataCache implements ChartTickCache, TickListener, ChartConfigurationElements {
	private static Logger logger = Logger.getLogger(TrendTickCache.class.getName());

	/**
	 * Set in the constructor and replaced only through setDelgate. The read-through methods use it
	 * without a null check, so it must stay non-null.
	 */
	private InstrumentTickCache delegate;
	/**
	 * Unlike instrumentChangeListeners, this list has no duplicate check, so a listener added
	 * twice gets every tick twice.
	 */
	private final LinkedList tickListeners = new LinkedList();
	private final LinkedList instrumentChangeListeners = new LinkedList();

	public TrendTickCache() {
		// There is no old delegate yet, so setDelgate fires no instrument change event here.
		setDelgate(new InstrumentTickCache());
	}

	public InstrumentTickCache getDelegate() {
		return delegate;
	}

	/**
	 * Switches to another delegate; the instrument change listeners are told when the instrument
	 * changes with it.
	 */
	public void setDelgate(InstrumentTickCache newDelegate) {
		InstrumentTickCache oldDelegate = delegate;
		// Passing the current delegate again does nothing: no re-registration and no event.
		if (oldDelegate == newDelegate) {
			return;
		}
		ChartInstrument oldInstrument = null;
		if (oldDelegate != null) {
			// Unregistering first stops the old delegate's ticks. A tick already being delivered
			// from it is rejected by the sender check in dataArrived.
			oldDelegate.removeTickListener(this);
			oldInstrument = oldDelegate.getInstrument();
		}
		delegate = newDelegate;
		newDelegate.addTickListener(this);
		ChartInstrument newInstrument = newDelegate.getInstrument();
		// Instruments are compared by identity. For example, switching between two delegates that
		// hold the same ChartInstrument object fires nothing, and neither does the first call from
		// the constructor.
		if (oldDelegate != null && oldInstrument != newInstrument) {
			fireInstrumentChanged(oldInstrument, newInstrument);
		}
	}

	public InstrumentController getInstrumentController() {
		return delegate.getInstrumentController();
	}

	public ChartInstrument getInstrument() {
		return delegate.getInstrument();
	}

	public void addInstrumentChangeListener(InstrumentChangeListener listener) {
		synchronized (instrumentChangeListeners) {
			if (!instrumentChangeListeners.contains(listener)) {
				instrumentChangeListeners.add(listener);
			}
		}
	}

	public void removeInstrumentChangeListener(InstrumentChangeListener listener) {
		synchronized (instrumentChangeListeners) {
			instrumentChangeListeners.remove(listener);
		}
	}

	public void fireInstrumentChanged(ChartInstrument oldInstrument, ChartInstrument newInstrument) {
		Object[] list;
		synchronized (instrumentChangeListeners) {
			// Copying under the lock lets a listener add or remove listeners during
			// instrumentChanged. The callbacks run outside the lock.
			list = instrumentChangeListeners.toArray();
		}
		for (int i = 0; i < list.length; i++) {
			try {
				((InstrumentChangeListener) list[i]).instrumentChanged(this, oldInstrument, newInstrument);
			} catch (Exception e) {
				// A failing listener is only logged, and the remaining listeners are still told.
				logger.log(1, e);
			}
		}
	}

	// -- TickListener: the delegate's ticks ----------------------------------

	/**
	 * Ticks of a delegate that was replaced meanwhile are ignored.
	 */
	public boolean dataArrived(ChartDataTick tick, ChartDataCache sender) {
		// Comparing by identity against the current delegate drops ticks from a replaced one.
		// Returning false reports that the tick was not taken.
		if (sender != delegate) {
			return false;
		}
		try {
			// A null tick gives Long.MIN_VALUE, which makes dependants recalculate from the start.
			// The finally block means tick listeners are told even if a dependant throws.
			fireDependenceEvent(tick == null ? Long.MIN_VALUE : tick.getStartDateTime());
		} finally {
			Object[] list = getTickListeners();
			for (int i = 0; i < list.length; i++) {
				try {
					((TickListener) list[i]).dataArrived(tick, this);
				} catch (Exception e) {
					logger.log(1, e);
				}
			}
		}
		return true;
	}

	public boolean dataArrived(ChartDataTick[] ticks, ChartDataCache sender) {
		if (sender != delegate) {
			return false;
		}
		try {
			// Only the first element's start is used as the change time. A null or empty array
			// falls back to Long.MIN_VALUE, a full recalculation.
			fireDependenceEvent(ticks == null || ticks.length == 0 ? Long.MIN_VALUE : ticks[0].getStartDateTime());
		} finally {
			Object[] list = getTickListeners();
			for (int i = 0; i < list.length; i++) {
				try {
					((TickListener) list[i]).dataArrived(ticks, this);
				} catch (Exception e) {
					logger.log(1, e);
				}
			}
		}
		return true;
	}

	private Object[] getTickListeners() {
		synchronized (tickListeners) {
			return tickListeners.toArray();
		}
	}

	public void addTickListener(TickListener listener) {
		synchronized (tickListeners) {
			tickListeners.add(listener);
		}
	}

	public void removeTickListener(TickListener listener) {
		synchronized (tickListeners) {
			tickListeners.remove(listener);
		}
	}

	/**
	 * The delegate's output filter is brought up to date before the dependants are told.
	 */
	public void fireDependenceEvent() {
		// The delegate fires its own dependence event first, then this cache notifies its own
		// dependants.
		delegate.fireDependenceEvent();
		super.fireDependenceEvent();
	}

	// -- the data, read through to the delegate --------------------------------

	public int size() {
		return delegate.size();
	}

	public void clear() {
		delegate.clear();
	}

	public ChartDataHistoricTick get(int index) {
		return delegate.get(index);
	}

	public ChartDataHistoricTick getLastTick() {
		return delegate.getLastTick();
	}

	public double getValue(int index) {
		return delegate.getValue(index);
	}

	public long getStartDateTime(int index) {
		return delegate.getStartDateTime(index);
	}

	public long getEndDateTime(int index) {
		return delegate.getEndDateTime(index);
	}

	public long getStartDateTime() {
		return delegate.getStartDateTime();
	}

	public long getEndDateTime() {
		return delegate.getEndDateTime();
	}

	public long getLastTickEndDateTime() {
		// Returns Long.MIN_VALUE when the delegate has no instrument controller, which is the same
		// "no data" value ElementsCache and InstrumentController return.
		return delegate.getInstrumentController() == null ? Long.MIN_VALUE : delegate.getLastTickEndDateTime();
	}

	public long getStartPeriod() {
		return delegate.getStartPeriod();
	}

	public long getEndPeriod() {
		return delegate.getEndPeriod();
	}

	public int getCompressionType() {
		return delegate.getCompressionType();
	}

	public int getCompressionSize() {
		return delegate.getCompressionSize();
	}

	public boolean isIntraday() {
		return delegate.isIntraday();
	}

	public boolean hasVolumeInfo() {
		return delegate.hasVolumeInfo();
	}

	/**
	 * The work period is stored only in the current delegate. After setDelgate, the new delegate
	 * keeps its own settings, because this cache holds no copy to reapply.
	 */
	public void setWorkData(long startPeriod, long endPeriod, int tradingDays) {
		delegate.setWorkData(startPeriod, endPeriod, tradingDays);
	}

	/**
	 * Like setWorkData, the compression lives only in the current delegate.
	 */
	public void setCompression(int compressionType, int compressionSize) {
		delegate.setCompression(compressionType, compressionSize);
	}

	public int getExtentionValue() {
		return delegate.getExtentionValue();
	}

	public boolean isReady() {
		return delegate.isReady();
	}

	public void setReady(boolean ready) {
		delegate.setReady(ready);
	}

	public int getDynamic() {
		return delegate.getDynamic();
	}

	public double getLastDayOpen() {
		return delegate.getLastDayOpen();
	}

	public double getLastDayHigh() {
		return delegate.getLastDayHigh();
	}

	public double getLastDayLow() {
		return delegate.getLastDayLow();
	}

	public ChartTickFilter getFilter() {
		return delegate.getFilter();
	}

	public void setFilter(ChartTickFilter filter) {
		delegate.setFilter(filter);
	}

	public ChartTickFilter getRootFilter() {
		return delegate.getRootFilter();
	}

	public boolean isTickFilterActive() {
		return delegate.isTickFilterActive();
	}

	// -- configuration, persistence and dumps go to the delegate --------------

	public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
		return delegate.updateConfigurationParameters(parameters);
	}

	public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
		return delegate.acceptConfigurationParameters(parameters);
	}

	/**
	 * Only the delegate's state is read and written. This cache's listener lists are not
	 * persisted.
	 */
	public void read(Element element, int mode) {
		delegate.read(element, mode);
	}

	public Element write(Element element, int mode) {
		return delegate.write(element, mode);
	}

	public void dumpData(PrintStream printer) throws IOException {
		delegate.dumpData(printer);
	}

	public String toString() {
		// The text is the delegate's, so it names the instrument rather than this wrapper.
		return delegate.toString();
	}
}
