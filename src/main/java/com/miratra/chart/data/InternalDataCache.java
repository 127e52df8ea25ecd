/*
 * Stores the ticks an InstrumentController receives and acts as the source that
 * InstrumentTickCache.dataArrived copies from. Ticks that start before the newest stored tick are
 * rejected. Single live ticks and batches fire data-arrived events. The bulk loaders set
 * isBlockOperation, which turns off both events and intraday duplicate suppression. setDataAtStart
 * inserts older history in front of the stored ticks and moves overlapping start times forward to
 * keep the order.
 */
package com.miratra.chart.data;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartDataTick;
import com.cortalconsors.service.gui.ichart.ChartInstrument;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.miratra.chart.data.core.InternalTick;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class InternalDataCache extends AbstractTickCache {
    private static Logger logger = Logger.getLogger(InternalDataCache.class.getName());

    private InstrumentController instrumentController;

    /**
     * Key of the last live intraday tick accepted, used to drop exact repeats. Only the
     * tick-adding methods update it while not in block mode.
     */
    private long lastStartDateTime = Long.MIN_VALUE;
    private double lastVolume = Double.MIN_VALUE;
    private double lastClosePrice = Double.MIN_VALUE;

    /**
     * Starts in block mode, so ticks added before the first loader finishes fire no events.
     */
    protected InternalDataCache(int compressionType, int compressionSize, InstrumentController instrumentController) {
        this.instrumentController = instrumentController;
        setCompression(compressionType, compressionSize);
        isBlockOperation = true;
    }

    /**
     * Reports whether the tick was actually stored.
     */
    @Override
    public boolean dataArrived(ChartDataTick newTick, ChartDataCache cache) {
        return addTick(newTick) != null;
    }

    @Override
    protected ChartDataHistoricTick addTick(ChartDataTick newTick) {
        try {
	        if (!instrumentController.isActive()) return null;
	        // Rejects a tick that starts before the newest stored tick. An equal start time is
	        // passed on to the superclass.
	        if (!rootFilter.isEmpty() && rootFilter.get(rootFilter.size()-1).getStartDateTime() > newTick.getStartDateTime()) return null;

	        // For live intraday ticks only, a tick whose start time, volume and close all equal
	        // the previous one is dropped. Example: volume 100 at close 10.5, repeated, is
	        // dropped; the same start with volume 120 is kept.
	        if (isIntraday() && !isBlockOperation) {
	            long startDateTime = newTick.getStartDateTime();
	            double volume = newTick.getVolume();
	            double closePrice = newTick.getClosePrice();
	            if (lastStartDateTime!=startDateTime || lastVolume!=volume || lastClosePrice!=closePrice) {
	                lastStartDateTime = startDateTime;
	                lastVolume = volume;
	                lastClosePrice = closePrice;
	            }
	            else
	                return null;
	        }

	        ChartDataHistoricTick newInternalTick = super.addTick(newTick);

	        // The superclass may return null for a tick it did not store; only stored ticks are
	        // announced.
	        if (!isBlockOperation && newInternalTick!=null) {
	        	try {
		            fireDataArrived(newInternalTick);
	        	}
	        	catch (Throwable throwable) {
	        		logger.log(1, throwable);
	        	}
	        }
	        return newInternalTick;
        }
        catch (Throwable throwable) {
        	logger.log(1, throwable);
        	return null;
		}
    }

    /**
     * Applies the same ordering and duplicate checks as addTick to each tick. It fires one event
     * with all the ticks stored, not one event per tick.
     */
    protected void addTicks(ChartDataTick[] newTicks) {
        try {
	        LinkedList list = new LinkedList();

	        if (instrumentController.isActive() && newTicks!=null && newTicks.length>0) {

	            for (int i=0; i<newTicks.length; i++) {
	                ChartDataTick newTick = newTicks[i];

	                if (!rootFilter.isEmpty() && rootFilter.get(rootFilter.size()-1).getStartDateTime() > newTick.getStartDateTime()) continue;

	                if (isIntraday() && !isBlockOperation) {
	                    long startDateTime = newTick.getStartDateTime();
	                    double volume = newTick.getVolume();
	                    double closePrice = newTick.getClosePrice();
	                    if (lastStartDateTime!=startDateTime || lastVolume!=volume || lastClosePrice!=closePrice) {
	                        lastStartDateTime = startDateTime;
	                        lastVolume = volume;
	                        lastClosePrice = closePrice;
	                    }
	                    else
	                        continue;
	                }

	                ChartDataHistoricTick newInternalTick = super.addTick(newTick);

	                if (newInternalTick!=null)
	                	list.add(newInternalTick);

	            }

	            if (list.size()>0) {
					ChartDataHistoricTick[] addedTicks = (ChartDataHistoricTick[]) list.toArray(new ChartDataHistoricTick[list.size()]);
					try {
						fireDataArrived(addedTicks);
					}
					catch (Throwable throwable) {
						logger.log(1, throwable);
					}
	            }
	        }
        }
        catch (Throwable throwable) {
        	logger.log(1, throwable);
		}
    }

    /**
     * Copies ticks from the collection until one ends at or after the first stored tick's start. A
     * tick starting at or before the previous copied tick's end is moved forward. Example:
     * previous end 1000 and next tick 1000–1000 become 1001–1001.
     */
    protected void setDataAtStart(long startPeriod, long endPeriod, Collection collection) {
        isBlockOperation=true;
        try {
	        if (!instrumentController.isActive()) return;

	        long now = Long.MIN_VALUE+1;
	        long edge = isEmpty() ? Long.MAX_VALUE : get(0).getStartDateTime();
	        InternalTick[] ticks = new InternalTick[collection.size()];
	        int cursor = 0;

			for (Iterator iterator=collection.iterator(); iterator.hasNext();) {
				ChartDataTick chartTick = (ChartDataTick) iterator.next();
	            if (chartTick.getEndDateTime()>=edge)
	                break;

	            InternalTick tick = new InternalTick(chartTick);

	            if (tick.getStartDateTime()<=now) {
	                tick.setStartDateTime(++now);
	                if (tick.getEndDateTime()<tick.getStartDateTime())
	                    tick.setEndDateTime(tick.getStartDateTime());
	            }

	            now = tick.getEndDateTime();
	            ticks[cursor++] = tick;
	        }

	        if (cursor>0) {
	            int length = cursor + size();
	            ChartDataHistoricTick[] elements = rootFilter.getElements();

	            // With no spare slot, a larger array is built with the new ticks first. Otherwise
	            // arraycopy shifts the stored ticks right by cursor within the same array, which
	            // is valid for overlapping copies, and the new ticks fill the front.
	            if (length >= elements.length) {
	                ChartDataHistoricTick[] bigBuffer = new ChartDataHistoricTick[length+getExtentionValue()];

	                System.arraycopy(ticks, 0, bigBuffer, 0, cursor);
	                System.arraycopy(elements, 0, bigBuffer, cursor, size());

	                rootFilter.setElements(bigBuffer);
	            }
	            else {
	                System.arraycopy(elements, 0, elements, cursor, size());
	                System.arraycopy(ticks, 0, elements, 0, cursor);
	            }
	            rootFilter.setSize(length);
	        }

	        // startPeriod only widens toward earlier times. endPeriod is set only if it was still
	        // unset.
	        if (this.startPeriod==Long.MIN_VALUE)
	            this.startPeriod= startPeriod;
	        else
	            this.startPeriod = Math.min(this.startPeriod, startPeriod);
	        if (this.endPeriod==Long.MIN_VALUE)
	            this.endPeriod = endPeriod;
        }
        catch (Throwable throwable) {
        	logger.log(1, throwable);
		}
		finally {
	        isBlockOperation=false;
		}
    }

    /**
     * Replaces the contents. It adds ticks in collection order and stops at the first tick ending
     * at or after endPeriod, with block mode on throughout. startPeriod widens, while endPeriod is
     * overwritten.
     */
    protected void setData(long startPeriod, long endPeriod, Collection collection) {
        clearAndSetInitialSize(collection.size());

        if (this.startPeriod==Long.MIN_VALUE)
            this.startPeriod= startPeriod;
        else
            this.startPeriod = Math.min(this.startPeriod, startPeriod);

        this.endPeriod = endPeriod;
        isBlockOperation=true;
        try {
	        int priority = Thread.currentThread().getPriority();
	        isBlockOperation=true;

			try {
				for (Iterator iterator=collection.iterator(); iterator.hasNext();) {
					ChartDataTick tick = (ChartDataTick) iterator.next();
					if (tick.getEndDateTime() < endPeriod) {
						addTick(tick);
					}
					else
						break;
				}
			}
			finally {
				Thread.currentThread().setPriority(priority);
			}
        }
        catch (Throwable throwable) {
        	logger.log(1, throwable);
		}
        finally {
	        isBlockOperation=false;
        }
    }

    /**
     * Appends without clearing, from the first index for startTimePeriod up to the first tick
     * ending at or after endTimePeriod. dynamic is copied in the finally block, even after a
     * failure.
     */
    protected void setData(long startTimePeriod, long endTimePeriod, ChartTickCache srcCache) {
        isBlockOperation=true;
        try {
	        int startIndex = srcCache.getFirstIndex(startTimePeriod);
	        for (int i=startIndex; i<srcCache.size() && srcCache.get(i).getEndDateTime() < endTimePeriod; i++) {
	            addTick(srcCache.get(i));
	        }
        }
        catch (Throwable throwable) {
        	logger.log(1, throwable);
		}
        finally {
	        isBlockOperation=false;
	        dynamic = srcCache.getDynamic();
        }
    }

    /**
     * Replaces a tick in place, without the ordering or duplicate checks and without firing
     * events.
     */
    public void set(int i, InternalTick newElement) {
        rootFilter.set(i, newElement);
    }

    @Override
    public ChartInstrument getInstrument() {
        return instrumentController==null?null:instrumentController.getChartInstrument();
    }
}
