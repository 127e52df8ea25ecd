/*
 * Merges incoming ticks into price bars at the configured compression and stores them in a root
 * filter. Readers see the bars through an output filter, which is either the root itself or a
 * swappable filter chained onto it. The dataArrived methods pass each tick to addTick, which
 * either merges it into the last bar or builds a new bar through checkAndAddTick. fireDataArrived
 * then lets the output filter recompute, notifies dependent caches and finally calls the tick
 * listeners. Alongside the bars it keeps a running last-day open/high/low, a volume-presence
 * counter and the direction of the last close change. The listener list also serves as the lock.
 */
package com.miratra.chart.data;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartDataTick;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTickFilter;
import com.cortalconsors.service.gui.ichart.TickListener;
import com.miratra.chart.data.core.InternalTick;
import com.miratra.chart.data.filters.EmptyTickFilter;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.DateTimeController;

import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedList;

public abstract class AbstractTickCache extends AbstractDataCache implements TickListener, ChartTickCache {
    private static Logger logger = Logger.getLogger(AbstractTickCache.class.getName());
    /**
     * Indexed by compressionType in setCompression, so the type must be 0..8. Example: type 3 with
     * size 5 gives 60/5+1 = 13 as the extension value.
     */
    private static final int compressionDivisors[] = new int[]{1000, 500, 200, 60, 10, 10, 5, 2, 1};

    protected int tradingDaysRequested = 0;
    protected long startPeriod=Long.MIN_VALUE, endPeriod=Long.MIN_VALUE;
    protected int compressionType = 0, compressionSize = 1;
    /**
     * Step by which the root filter grows (checkSize) and extra capacity added in
     * clearAndSetInitialSize; 1000 until setCompression recomputes it.
     */
    private int extentionValue=1000;

    /**
     * For an InternalTick this is its end time, otherwise its start time; addTick compares old and
     * new values to decide whether a merge into the same bar counts as a change.
     */
    protected long lastTickDateTime = Long.MIN_VALUE;
    /**
     * Also returned by getLock, so listener changes, readiness and clearing all synchronize on
     * this list.
     */
    protected LinkedList listeners = new LinkedList();
    /**
     * Carried from one filterWrongPrices call to the next; starts at -Double.MAX_VALUE.
     */
    protected double lastMiddle = -Double.MAX_VALUE;

    protected boolean intradayFilterWrongTicks = false;
    protected boolean intradayFilterNewTicks = false;
    /**
     * Manager settings are scaled by 0.01, so a setting of 5 becomes 0.05; intraday and historic
     * values are kept apart and picked by isIntraday.
     */
    protected double intradayMaximumFilterDelta = ChartControllerManager.getMaximumFilterDelta() * 0.01;
    protected double intradayCorrectionFilterDelta = ChartControllerManager.getCorrectionFilterDelta() * 0.01;

    protected boolean historicFilterWrongTicks = false;
    protected boolean historicFilterNewTicks = false;
    protected double historicMaximumFilterDelta = ChartControllerManager.getMaximumFilterDelta() * 0.01;
    protected double historicCorrectionFilterDelta = ChartControllerManager.getCorrectionFilterDelta() * 0.01;

    /**
     * Counter, not a flag: +1 for each added bar with volume, -1 for each bar with zero volume, so
     * hasVolumeInfo() is true only while bars with volume outnumber those without.
     */
    protected int hasVolumeInfo = 0;
    protected boolean isReady = false;
    /**
     * -1 or 1 after the last close fell or rose in addTick; left unchanged when the close is
     * equal.
     */
    protected int dynamic = 0;

	/**
	 * rootFilter holds the stored bars; when outputFilter is a different object it is a view
	 * activated on top of rootFilter.
	 */
	protected transient EmptyTickFilter rootFilter = createRootFilter();
	protected transient ChartTickFilter outputFilter = rootFilter;

    /**
     * NaN until checkAndAddTick stores the first bar of a day.
     */
    private double lastDayOpen=Double.NaN, lastDayLow=Double.NaN, lastDayHigh=Double.NaN;
    private long lastDayStartTime = Long.MIN_VALUE;

    @Override
    public boolean hasVolumeInfo() {
        return hasVolumeInfo > 0;
    }

    public Object getLock() {
        return listeners;
    }

    /**
     * A null argument or an EmptyTickFilter means "no extra filter". The old filter is deactivated
     * before the new one is activated on this cache and the root. dataChanged(Long.MIN_VALUE) then
     * makes the new view recompute from the start.
     */
    public void setFilter(ChartTickFilter tf) {
        if (tf == null || tf instanceof EmptyTickFilter) {
            tf = rootFilter;
        }
        if (tf == outputFilter)
            return;
        if (outputFilter != rootFilter) {
            outputFilter.deactivate();
        }
        outputFilter = tf;
        if (outputFilter != rootFilter) {
            outputFilter.activate(this, rootFilter);
        }
        outputFilter.dataChanged(Long.MIN_VALUE);
    }

    @Override
    public ChartTickFilter getFilter() {
        // Null means no filter is set beyond the root.
        return (rootFilter != outputFilter) ? outputFilter : null;
    }

    @Override
    public ChartTickFilter getRootFilter() {
        return rootFilter;
    }

    @Override
    public void setWorkData(long startPeriod, long endPeriod, int tradingDaysRequested) {
        this.startPeriod = startPeriod;
        this.endPeriod = endPeriod;
        this.tradingDaysRequested = tradingDaysRequested;
    }

    protected boolean isTradingDayWasRequested(int pos) {
        // True for every position up to and including tradingDaysRequested.
        return tradingDaysRequested >= pos;
    }

    /**
     * Starts at the compression-type-5 period that holds the end of the last bar and steps back
     * one such period at a time. A day is counted only when getFirstIndex moves to a lower index,
     * and the walk stops once that index reaches 0. Example: days starting at indices 20, 10 and 0
     * give 3.
     */
    protected int getTradingDaysInCache() {
        if (isEmpty() || tradingDaysRequested == 0) return 0;
        long startTimeOfDay = DateTimeController.trim(getLastTick().getEndDateTime(), 5);
        long dayCount = DateTimeController.getCompressionValue(5);
        int dayCounts = 1;
        int startIndex = getFirstIndex(startTimeOfDay);
        if (startTimeOfDay > 0) {
            while (startIndex > 0) {
                startTimeOfDay -= dayCount;
                int newIndex = getFirstIndex(startTimeOfDay);
                if (newIndex < startIndex) {
                    dayCounts++;
                    startIndex = newIndex;
                }
            }
        }
        return dayCounts;
    }

    /**
     * Uses the same backward walk as getTradingDaysInCache but stops after dayCounts-1 earlier
     * days. A value of 1 gives the first index of the last day, and asking for more days than
     * exist gives 0. Returns -1 when empty.
     */
    public int getTradingDayStartIndex(int dayCounts) {
        if (isEmpty()) return -1;
        long startTimeOfDay = DateTimeController.trim(getLastTick().getEndDateTime(), 5);
        long dayCount = DateTimeController.getCompressionValue(5);
        int startIndex = getFirstIndex(startTimeOfDay);
        if (startTimeOfDay > 0) {
            while (startIndex > 0 && dayCounts > 1) {
                startTimeOfDay -= dayCount;
                int newIndex = getFirstIndex(startTimeOfDay);
                if (newIndex < startIndex) {
                    startIndex = newIndex;
                    dayCounts--;
                }
            }
        }
        return startIndex;
    }

    public int getTradingDaysRequested() {
        return tradingDaysRequested;
    }

	@Override
	public void addTickListener(TickListener tl) {
		// Duplicates are allowed, and removeTickListener removes only one occurrence.
		synchronized (getLock()) {
			listeners.addLast(tl);
		}
	}

	@Override
	public void removeTickListener(TickListener tl) {
		synchronized (getLock()) {
			listeners.remove(tl);
		}
	}

	@Override
	public void fireDependenceEvent() {
        // The output filter is refreshed before dependants are notified, so they read recomputed
        // values.
        if (rootFilter != outputFilter && (outputFilter != null)) outputFilter.dataChanged(Long.MIN_VALUE);
	    super.fireDependenceEvent();
 	}

	@Override
	public boolean dataArrived(ChartDataTick[] ts, ChartDataCache sender) {
		LinkedList changedTicks = new LinkedList();
        if (ts != null && ts.length > 0) {
            if (ts.length == 1) return dataArrived(ts[0], sender);
            for (int i = 0; i < ts.length; i++) {
                ChartDataHistoricTick tick = addTick(ts[i]);
                if (tick != null) changedTicks.add(tick);
            }
            if (changedTicks.size() > 0) {
                fireDataArrived((ChartDataHistoricTick[]) changedTicks.toArray(new ChartDataHistoricTick[changedTicks.size()]));
                return true;
            }
        }
        return false;
	}

	@Override
	public boolean dataArrived(ChartDataTick tick, ChartDataCache sender) {
		ChartDataHistoricTick t = addTick(tick);
        if (t != null) {
            fireDataArrived(t);
        }
        return t != null;
	}

	/**
	 * A null tick means the whole range changed (Long.MIN_VALUE), as setCompression uses it.
	 * Listeners run in the finally block, so they are called even if dependence notification
	 * throws. They are called on a snapshot taken under the lock, so a listener may add or remove
	 * listeners during its callback. Each listener's exception is logged and does not stop the
	 * others.
	 */
	public void fireDataArrived(ChartDataHistoricTick tick) {
    	try {
        	long firstIndex = (tick == null ? Long.MIN_VALUE : tick.getStartDateTime());
        	if (rootFilter != outputFilter && (outputFilter != null)) {
        		firstIndex = outputFilter.dataChanged(firstIndex);
        	}
            fireDependenceEvent(firstIndex);
        } finally {
    		if (listeners != null) {
        		Object list[];
				synchronized (getLock()) {
    				list = listeners.toArray();
				}
                for (int i = 0; i < list.length; i++) {
                    try {
	                    Object obj = list[i];
	                    if (obj instanceof TickListener) {
    	                    TickListener listener = (TickListener)obj;
        	                try {
	        	                listener.dataArrived(tick, this);
			    			} catch (Exception e) { logger.log(1, e); };
                        }
                    } catch (Exception e) {
                        logger.log(1, e);
                    }
    			}
    		}
        }
    }

	/**
	 * Same order as the one-tick version, with the first tick's start time as the change point.
	 * Listeners are skipped when the array is null or empty.
	 */
	protected void fireDataArrived(ChartDataHistoricTick ticks[]) {
    	try {
    		long firstIndex = (ticks == null || ticks.length == 0) ? Long.MIN_VALUE : ticks[0].getStartDateTime();
        	if (rootFilter != outputFilter && (outputFilter != null)) {
        		firstIndex = outputFilter.dataChanged(firstIndex);
        	}
            fireDependenceEvent(firstIndex);
        } finally {
    		if (listeners != null && ticks != null && ticks.length > 0) {
        		Object list[];
				synchronized (getLock()) {
    				list = listeners.toArray();
				}
                for (int i = 0; i < list.length; i++) {
                    Object obj = list[i];
                    if (obj instanceof TickListener) {
                        TickListener listener = (TickListener)obj;
						try {
	                        listener.dataArrived(ticks, this);
						} catch (Exception e) { logger.log(1, e); };
                    }
                }
    		}
        }
	}

	@Override
	public int size() {
		// Size and all positional reads go through the output filter, not the root.
		return outputFilter.size();
	}

	@Override
	public void setCompression(int compressionType, int compressionSize) {
		this.compressionType = compressionType;
		this.compressionSize = compressionSize;
		extentionValue = compressionDivisors[compressionType]/compressionSize+1;

		// Recalculate all items without any adding data
		try {
			readData(false);
			fireDataArrived((ChartDataHistoricTick)null);
		} catch (Exception e) {
			logger.log(1, e);
		}
	}

	@Override
	public int getCompressionSize() {
		return compressionSize;
	}

	@Override
	public int getCompressionType() {
		return compressionType;
	}

    @Override
    public boolean isIntraday() {
        // Compression types below 5 are intraday; this choice also selects which filter settings
        // apply.
        return getCompressionType() < 5;
	}

	@Override
	public long getStartDateTime(int pos) {
		return outputFilter.getStartDateTime(pos);
	}

	@Override
	public long getEndDateTime(int pos) {
		return outputFilter.getEndDateTime(pos);
	}

    /**
     * Returns the bar that was created or changed, or null when the tick was ignored. With
     * compression type 0 and a last bar whose start equals its end, each tick gets its own bar. In
     * block operation, a tick that does not start after the last stored bar is moved to one past
     * that bar's end. A tick with the same start merges into the last bar, and an earlier tick is
     * dropped. Otherwise the tick's start is trimmed to its period. It either merges into the last
     * bar when it belongs there or opens a new period.
     */
    protected ChartDataHistoricTick addTick(ChartDataTick t) {
        double lastPrice = getLastRealClose();
        try {
            long lastTick = lastTickDateTime;
            // Updated before any branch runs, so the merge branch below can detect a tick time
            // that moved even when prices did not.
            lastTickDateTime = (t instanceof InternalTick) ? ((InternalTick)t).getEndDateTime() : t.getStartDateTime();

            if (getCompressionType() == 0) {
                ChartDataHistoricTick last = getLastTick();
                if (last == null || (last.getStartDateTime() == last.getEndDateTime())) {

                    if (!rootFilter.isEmpty()) {
                        ChartDataHistoricTick lastStored = rootFilter.get(rootFilter.size() - 1);
                        if (isBlockOperation) {
                            InternalTick bar = new InternalTick(t);
                            if (isTickFilterInProcess()) {
                                lastMiddle = bar.filterWrongPrices(lastMiddle, getMaximumFilterDelta(), getCorrectionFilterDelta());
                            }
                            if (lastStored.getStartDateTime() >= bar.getStartDateTime()) {
                                bar.setStartDateTime(lastStored.getEndDateTime() + 1);
                                if (bar.getEndDateTime() < bar.getStartDateTime()) {
                                    bar.setEndDateTime(bar.getStartDateTime());
                                }
                            }
                            checkAndAddTick(bar);
                            return bar;
                        } else if (lastStored.getStartDateTime() == t.getStartDateTime()) {
                            InternalTick bar = (InternalTick)lastStored;
                            if (isTickFilterInProcess()) {
                                // The filtered values are put on a new InternalTick built from t,
                                // and that object replaces t for the merge.
                                InternalTick tmp = new InternalTick(t);
                                lastMiddle = tmp.filterWrongPrices(lastMiddle, getMaximumFilterDelta(), getCorrectionFilterDelta());
                                t = tmp;
                            }
                            bar.adaptDataFrom(t);
                            updateLastDayRange(bar);
                            return bar;
                        } else if (t.getStartDateTime() > lastStored.getStartDateTime()) {
                            InternalTick bar = new InternalTick(t);
                            if (isTickFilterInProcess()) {
                                lastMiddle = bar.filterWrongPrices(lastMiddle, getMaximumFilterDelta(), getCorrectionFilterDelta());
                            }
                            checkAndAddTick(bar);
                            clearCache();
                            return bar;
                        }
                        return null;
    				}
					InternalTick bar = new InternalTick(t);
                    if (isTickFilterInProcess()) {
                        lastMiddle = bar.filterWrongPrices(lastMiddle, getMaximumFilterDelta(), getCorrectionFilterDelta());
                    }
                    checkAndAddTick(bar);
                    clearCache();
					return bar;
				}
			}

            long startTime = t.getStartDateTime();
            if (isIntraday()) {
                startTime = DateTimeController.trim(startTime, getCompressionType(), getCompressionSize());
            }
            if (rootFilter.isEmpty()) {
                InternalTick ti = new InternalTick(t);
                if (isTickFilterInProcess()) {
                    lastMiddle = ti.filterWrongPrices(lastMiddle, getMaximumFilterDelta(), getCorrectionFilterDelta());
                }
                checkAndAddTick(ti);

                // Bounds are set after checkAndAddTick, so the day-range check saw the tick's own
                // start time.
                startTime = DateTimeController.trim(startTime, getCompressionType(), getCompressionSize());
                ti.setStartDateTime(startTime);
                ti.setEndDateTime(DateTimeController.addPeriod(startTime, getCompressionType(), getCompressionSize()));
                return ti;
            } else if (isBelongs(startTime, rootFilter.getStartDateTime(rootFilter.size() - 1), rootFilter.getEndDateTime(rootFilter.size() - 1))) {
                InternalTick bar = (InternalTick)rootFilter.get(rootFilter.size() - 1);
                if (isTickFilterInProcess()) {
                    InternalTick tmp = new InternalTick(t);
                    lastMiddle = tmp.filterWrongPrices(lastMiddle, getMaximumFilterDelta(), getCorrectionFilterDelta());
                    t = tmp;
                }

                // A merge counts as a change if adaptDataFrom reports one or the tick time moved;
                // otherwise null is returned and nothing is fired.
                boolean adapted = bar.adaptDataFrom(t) || (lastTick != lastTickDateTime);
                
                updateLastDayRange(bar);
                return adapted ? bar : null;
            } else { // next period
                InternalTick ti = new InternalTick(t);
                if (isTickFilterInProcess()) {
                    lastMiddle = ti.filterWrongPrices(lastMiddle, getMaximumFilterDelta(), getCorrectionFilterDelta());
                }
                startTime = DateTimeController.trim(startTime, getCompressionType(), getCompressionSize());
                ti.setStartDateTime(startTime);
                // The end is never shorter than the tick's own end, even if the tick spans past
                // one period.
                ti.setEndDateTime(Math.max(t.getEndDateTime(), DateTimeController.addPeriod(startTime, getCompressionType(), getCompressionSize())));
                checkAndAddTick(ti);
                return ti;
            }
        } finally {
            // Compares the last stored close before and after the tick. The "before" value is
            // -Double.MAX_VALUE when the cache was empty, so the first real bar sets dynamic to 1.
            double currentPrice = getLastRealClose();
            if (currentPrice < lastPrice) {
                dynamic = -1;
            } else if (currentPrice > lastPrice) {
                dynamic = 1;
            }
        }
    }

    /**
     * Intraday bars are stretched to at least the end of their period. Capacity is ensured before
     * the add. A bar 86,400,000 ms or more after lastDayStartTime starts a new day: for example, a
     * bar at day start + 90,000,000 resets open/high/low. An earlier bar only widens the day's
     * high/low.
     */
    protected void checkAndAddTick(InternalTick bar) {
        if (isIntraday()) {
		    long startTime = DateTimeController.trim(bar.getStartDateTime(), getCompressionType(), getCompressionSize());
            bar.setEndDateTime(Math.max(bar.getEndDateTime(), DateTimeController.addPeriod(startTime, getCompressionType(), getCompressionSize())));
        }
        if (bar.getVolume() == 0) {
            hasVolumeInfo--;
        } else {
            hasVolumeInfo++;
        }
        rootFilter.checkSize(getExtentionValue());
        if (lastDayStartTime == Long.MIN_VALUE || bar.getStartDateTime() - lastDayStartTime >= 86400000L) {
            lastDayStartTime = DateTimeController.trim(bar.getStartDateTime(), 5);
            lastDayHigh = bar.getHighPrice();
            lastDayLow = bar.getLowPrice();
            lastDayOpen = bar.getOpenPrice();
        } else {
            updateLastDayRange(bar);
        }
        rootFilter.add(bar);
    }

    private void updateLastDayRange(ChartDataHistoricTick bar) {
        lastDayHigh = Math.max(lastDayHigh, bar.getHighPrice());
        lastDayLow = Math.min(lastDayLow, bar.getLowPrice());
    }

    @Override
    public double getLastDayOpen() {
        return lastDayOpen;
    }

    @Override
    public double getLastDayLow() {
        return lastDayLow;
    }

    @Override
    public double getLastDayHigh() {
        return lastDayHigh;
    }

    /**
     * Taken from the root filter, so the result is -Double.MAX_VALUE when empty and ignores any
     * output filter.
     */
    public double getLastDayClose() {
        return getLastRealClose();
    }

    @Override
    public void clear() {
        lastDayStartTime = Long.MIN_VALUE;
		clearAndSetInitialSize(getExtentionValue());
	}

	/**
	 * Done under the listener lock. A count of 0 keeps capacity 0; otherwise the extension value
	 * is added, for example 50 + 13 = 63. The output filter is cleared separately only when it is
	 * not the root.
	 */
	public void clearAndSetInitialSize(int count) {
		synchronized (getLock()) {
            lastDayStartTime = Long.MIN_VALUE;
            clearCache();
            hasVolumeInfo = 0;
			rootFilter.clearAndSetInitialSize(count == 0 ? 0 : count + getExtentionValue());
            if (outputFilter != rootFilter) {
    			outputFilter.clearAndSetInitialSize(count == 0 ? 0 : count + getExtentionValue());
            }
			lastTickDateTime = Long.MIN_VALUE;
		}
    }

	@Override
	public int getExtentionValue() {
		return extentionValue;
	}

	@Override
	public long getStartDateTime() {
		// Long.MIN_VALUE marks an empty cache for both ends.
		return isEmpty() ? Long.MIN_VALUE : outputFilter.getStartDateTime(0);
	}

	@Override
	public long getEndDateTime() {
		return isEmpty() ? Long.MIN_VALUE : outputFilter.getEndDateTime(outputFilter.size() - 1);
	}

    @Override
    public long getLastTickEndDateTime() {
        return lastTickDateTime;
    }

    @Override
    public ChartDataHistoricTick get(int pos) {
    	// Reads lock the output filter itself, not the listener lock.
    	synchronized (outputFilter) {
	        return outputFilter.get(pos);
    	}
    }

    /**
     * Subclasses may override this to supply a different root; it runs during field
     * initialization, before any constructor body.
     */
    protected EmptyTickFilter createRootFilter() {
        return new EmptyTickFilter();
	}

    protected boolean isTickFilterInProcess() {
        // Filtering applies only when wrong-tick filtering is on for the current mode, and then
        // always in block operation but only with the new-ticks setting otherwise.
        return isTickFilterActive() && (isBlockOperation ? true : isFilterNewTicks());
    }

    public boolean isTickFilterActive() {
        // These getters and setters read and write the intraday or the historic field according to
        // the current compression type. A value set under one compression is therefore not seen
        // after switching between intraday and historic.
        return isIntraday() ? intradayFilterWrongTicks : historicFilterWrongTicks;
    }

    protected void setTickFilterActive(boolean tickFilterActive) {
        if (isIntraday()) {
            intradayFilterWrongTicks = tickFilterActive;
        } else {
            historicFilterWrongTicks = tickFilterActive;
        }
    }

    public double getMaximumFilterDelta() {
        return isIntraday() ? intradayMaximumFilterDelta : historicMaximumFilterDelta;
    }

    protected void setMaximumFilterDelta(double maximumFilterDelta) {
        if (isIntraday()) {
            intradayMaximumFilterDelta = maximumFilterDelta;
        } else {
            historicMaximumFilterDelta = maximumFilterDelta;
        }
    }

    public double getCorrectionFilterDelta() {
        return isIntraday() ? intradayCorrectionFilterDelta : historicCorrectionFilterDelta;
    }

    protected void setCorrectionFilterDelta(double correctionFilterDelta) {
        if (isIntraday()) {
            intradayCorrectionFilterDelta = correctionFilterDelta;
        } else {
            historicCorrectionFilterDelta = correctionFilterDelta;
        }
    }

    protected boolean isFilterNewTicks() {
        return isIntraday() ? intradayFilterNewTicks : historicFilterNewTicks;
    }

    protected void setFilterNewTicks(boolean filterNewTicks) {
        if (isIntraday()) {
            intradayFilterNewTicks = filterNewTicks;
        } else {
            historicFilterNewTicks = filterNewTicks;
        }
    }

    protected double getLastRealClose() {
        return rootFilter.isEmpty() ? -Double.MAX_VALUE : rootFilter.get(rootFilter.size() - 1).getClosePrice();
    }

    @Override
    public ChartDataHistoricTick getLastTick() {
        int count = size();
        return count > 0 ? get(count - 1) : null;
    }

	@Override
	public double getValue(int pos) {
		int count = size();
		// Positions past the end return the last close, and an empty cache returns 0.
		return count > pos ? get(pos).getClosePrice() : (count > 0 ? get(count - 1).getClosePrice() : 0);
	}

	@Override
	public long getEndPeriod() {
		return endPeriod;
	}

	@Override
	public long getStartPeriod() {
		return startPeriod;
	}

    @Override
    public boolean isReady() {
        // Readiness is read and written under the listener lock.
        synchronized (getLock()) {
            return isReady;
        }
    }

    @Override
    public void setReady(boolean isReady) {
        synchronized (getLock()) {
            this.isReady = isReady;
        }
    }

    @Override
    public int getDynamic() {
        // The root filter decides the reported direction from the one stored by addTick.
        return rootFilter.getDynamic(dynamic);
    }

    @Override
    public void dumpData(PrintStream os) throws IOException {
        for (int i = 0; i < size(); i++) {
            ChartDataHistoricTick rd = get(i);
            os.print(DateTimeController.getDateTimeString(rd.getStartDateTime()));
            os.print(";");
            os.print(DateTimeController.getDateTimeString(rd.getEndDateTime()));
            os.print(";");
            os.print(rd.getOpenPrice());
            os.print(";");
            os.print(rd.getLowPrice());
            os.print(";");
            os.print(rd.getHighPrice());
            os.print(";");
            os.print(rd.getClosePrice());
            os.print(";");
            os.print(rd.getVolume());
            os.println();
        }
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("CompressionType: ").append(ChartControllerManager.getCompressionName(getCompressionType())).append("[").append(getCompressionSize()).append("]");
        result.append(", ").append(super.toString());
        result.append(", Total: ").append(outputFilter.size()).append("\r\n");
        // Lists only the first 100 bars, while the total shows the full size.
        for (int i = 0; i < Math.min(size(), 100); i++) {
            result.append(get(i));
            result.append(",\r\n");
        }
        return result.toString();
    }
}
