package com.miratra.chart.data;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartDataIntradayTick;
import com.cortalconsors.service.gui.ichart.ChartDataTickListener;
import com.cortalconsors.service.gui.ichart.ChartInstrument;
import com.cortalconsors.service.gui.ichart.ChartSignal;
import com.miratra.chart.data.core.InstrumentDataListener;
import com.miratra.chart.data.indicators.SignalsCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The data of one instrument, shared by all caches that show it (see DataController). It asks the
 * instrument for intraday ticks and historic bars, keeps them unfiltered in one InternalDataCache
 * per kind (ticks as they are, bars by day), and hands that cache to the InstrumentDataListeners,
 * which take their own compression from it. Asynchronous requests run in order on the
 * controller's own thread, off the event thread. Live ticks of the instrument are added to both
 * caches and passed on to the listeners that show the kind of data that took them in.
 *
 * Locks: the data request lock serializes requests, the data access lock guards the contents of
 * the internal caches. Whoever takes both takes the request lock first.
 */
public class InstrumentController implements ChartDataTickListener {
	private static Logger logger = Logger.getLogger(InstrumentController.class.getName());

	private final ChartInstrument chartInstrument;
	private final Object dataRequestLock = new Object();
	private final Object dataAccessLock = new Object();
	private final LinkedList listeners = new LinkedList();
	private final SignalsCache<ChartSignal> signals = new SignalsCache<ChartSignal>();
	private volatile boolean active = true;

	private volatile InternalDataCache intradayCache;
	private volatile InternalDataCache historicCache;
	private ExecutorService requestQueue;

	InstrumentController(ChartInstrument chartInstrument) {
		this.chartInstrument = chartInstrument;
		chartInstrument.addChartDataTickListener(this);
	}

	public ChartInstrument getChartInstrument() {
		return chartInstrument;
	}

	/**
	 * False once the last listener has gone; the controller then takes in no more data.
	 */
	public boolean isActive() {
		return active;
	}

	public Object getDataRequestLock() {
		return dataRequestLock;
	}

	public Object getDataAccessLock() {
		return dataAccessLock;
	}

	/**
	 * The instrument's signals (e.g. earnings), as of the last data request.
	 */
	public SignalsCache<ChartSignal> getSignals() {
		return signals;
	}

	void addListener(InstrumentDataListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Returns the number of listeners left.
	 */
	int removeListener(InstrumentDataListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
			return listeners.size();
		}
	}

	/**
	 * Stops listening to the instrument and drops the data. Requests still queued are answered
	 * without data.
	 */
	void dispose() {
		active = false;
		chartInstrument.removeChartDataTickListener(this);
		// Not under the data access lock: a listener may hold its own lock here, which the tick
		// delivery takes under the access lock.
		intradayCache = null;
		historicCache = null;
		synchronized (this) {
			if (requestQueue != null) {
				requestQueue.shutdown();
			}
		}
	}

	/**
	 * End of the newest tick known in either kind of data.
	 */
	public long getLastTickEndDateTime() {
		InternalDataCache cache = getNewestCache();
		return cache == null ? Long.MIN_VALUE : cache.getLastTickEndDateTime();
	}

	/**
	 * The newest tick or bar, unfiltered; null when there is no data.
	 */
	public ChartDataHistoricTick getLastTick() {
		InternalDataCache cache = getNewestCache();
		return cache == null ? null : cache.getLastTick();
	}

	private InternalDataCache getNewestCache() {
		InternalDataCache intraday = intradayCache, historic = historicCache;
		if (intraday == null || intraday.isEmpty()) {
			return historic == null || historic.isEmpty() ? null : historic;
		}
		if (historic == null || historic.isEmpty()) {
			return intraday;
		}
		return historic.getLastTickEndDateTime() > intraday.getLastTickEndDateTime() ? historic : intraday;
	}

	public InternalDataCache getIntradayData(long startPeriod, long endPeriod, int tradingDays) {
		return getData(true, startPeriod, endPeriod);
	}

	public InternalDataCache getHistoricData(long startPeriod, long endPeriod, int tradingDays) {
		return getData(false, startPeriod, endPeriod);
	}

	public void getIntradayDataAsync(long startPeriod, long endPeriod, InstrumentDataListener listener, int tradingDays) {
		requestAsync(true, startPeriod, endPeriod, listener);
	}

	public void getHistoricDataAsync(long startPeriod, long endPeriod, InstrumentDataListener listener, int tradingDays) {
		requestAsync(false, startPeriod, endPeriod, listener);
	}

	/**
	 * The listener is always answered, with null when the request failed or the controller was
	 * disposed meanwhile, so it can end its loading state.
	 */
	private void requestAsync(final boolean intraday, final long startPeriod, final long endPeriod, final InstrumentDataListener listener) {
		Runnable request = new Runnable() {
			public void run() {
				InternalDataCache cache = null;
				try {
					synchronized (dataRequestLock) {
						cache = getData(intraday, startPeriod, endPeriod);
					}
				} catch (Throwable throwable) {
					logger.log(1, throwable);
				}
				listener.dataArrived(cache, InstrumentController.this);
			}
		};
		synchronized (this) {
			if (active) {
				if (requestQueue == null) {
					requestQueue = Executors.newSingleThreadExecutor(new ThreadFactory() {
						public Thread newThread(Runnable runnable) {
							Thread thread = new Thread(runnable, "Chart data: " + chartInstrument.getInstrumentName(true));
							thread.setDaemon(true);
							return thread;
						}
					});
				}
				requestQueue.execute(request);
				return;
			}
		}
		request.run();
	}

	/**
	 * The cached data is reused when it covers the period. A period reaching further back only
	 * has the missing older part requested and put in front; one reaching further ahead has the
	 * whole data requested again.
	 */
	private InternalDataCache getData(boolean intraday, long startPeriod, long endPeriod) {
		if (endPeriod == Long.MIN_VALUE) {
			endPeriod = Long.MAX_VALUE;
		}
		synchronized (dataAccessLock) {
			if (!active) {
				return null;
			}
			InternalDataCache cache = intraday ? intradayCache : historicCache;
			if (cache == null || endPeriod > cache.getEndPeriod()) {
				cache = new InternalDataCache(intraday ? 0 : 5, 1, this);
				cache.setData(startPeriod, endPeriod, request(intraday, startPeriod, endPeriod));
				if (intraday) {
					intradayCache = cache;
				} else {
					historicCache = cache;
				}
				loadSignals();
			} else if (startPeriod < cache.getStartPeriod()) {
				long oldStart = cache.getStartPeriod();
				cache.setDataAtStart(startPeriod, endPeriod, request(intraday, startPeriod, oldStart));
				loadSignals();
			}
			return cache;
		}
	}

	private Collection request(boolean intraday, long from, long to) {
		Collection data = intraday ? chartInstrument.getIntradayData(from, to) : chartInstrument.getHistoricData(from, to);
		return data == null ? Collections.EMPTY_LIST : data;
	}

	/**
	 * The signals from the start of the oldest data on, ordered by time.
	 */
	private void loadSignals() {
		long from = Long.MAX_VALUE;
		if (intradayCache != null) {
			from = Math.min(from, intradayCache.getStartPeriod());
		}
		if (historicCache != null) {
			from = Math.min(from, historicCache.getStartPeriod());
		}
		List list = new ArrayList();
		try {
			Collection collection = chartInstrument.getSignals(from);
			if (collection != null) {
				for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
					Object signal = iterator.next();
					if (signal instanceof ChartSignal) {
						list.add(signal);
					}
				}
			}
		} catch (Exception e) {
			logger.log(1, e);
		}
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				long t1 = ((ChartSignal) o1).getStartDateTime(), t2 = ((ChartSignal) o2).getStartDateTime();
				return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
			}
		});
		synchronized (signals) {
			signals.removeOnly();
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				signals.addElement((ChartSignal) iterator.next());
			}
		}
	}

	/**
	 * A live tick of the instrument: added to the loaded data and passed on to each ready
	 * listener whose kind of data took it in.
	 */
	public void dataTickArrived(ChartInstrument instrument, ChartDataIntradayTick tick) {
		if (!active || tick == null) {
			return;
		}
		synchronized (dataAccessLock) {
			InternalDataCache intraday = intradayCache, historic = historicCache;
			boolean intradayTook = intraday != null && intraday.addTick(tick) != null;
			boolean historicTook = historic != null && historic.addTick(tick) != null;
			if (!intradayTook && !historicTook) {
				return;
			}
			Object[] list;
			synchronized (listeners) {
				list = listeners.toArray();
			}
			for (int i = 0; i < list.length; i++) {
				if (list[i] instanceof AbstractTickCache) {
					AbstractTickCache cache = (AbstractTickCache) list[i];
					if (cache.isReady() && (cache.isIntraday() ? intradayTook : historicTook)) {
						try {
							cache.dataArrived(tick, cache.isIntraday() ? intraday : historic);
						} catch (Exception e) {
							logger.log(1, e);
						}
					}
				}
			}
		}
	}

	public String toString() {
		return "InstrumentController: " + chartInstrument.getInstrumentName(false);
	}
}
