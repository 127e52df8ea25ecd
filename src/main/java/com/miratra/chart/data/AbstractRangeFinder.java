/*
 * Locates time-ordered elements by date with a binary search over the abstract per-index start and
 * end times. A search result is a long: the low 32 bits hold an index, and the VIRTUAL_POSITION
 * bit marks a date that falls inside no element, in which case the index is the position where
 * that date would go. The other lookups build on this encoding to return a clamped existing index,
 * a first index, or an index to recompute from after a change.
 */
package com.miratra.chart.data;

import com.cortalconsors.lib.data.logservice.Logger;

public abstract class AbstractRangeFinder {
    
    private static Logger logger = Logger.getLogger(AbstractRangeFinder.class.getName());
    
    /**
     * Flag bit above the 32-bit index; isPositionExist tests it and extractPosition drops it.
     */
    public static final long VIRTUAL_POSITION = 1l << 32;

    abstract public long getStartDateTime(int i);

    abstract public long getEndDateTime(int i);

    abstract public int size();

    public long binarySearch(long dateTime, int imin, int imax) {
        // Dates at or past the last element's end report the position after it: for elements
        // [0,10), [10,20), [20,30), date 35 gives 3 with the flag set.
        if (dateTime >= getEndDateTime(imax)) {
            return ++imax | VIRTUAL_POSITION;
        }
        long ldt = getEndDateTime(imax);
        if (dateTime < ldt) {
            int imid = 0;
            while (imax >= imin) {
                // Addition binds before the shift, so this is the midpoint of imin and imax.
                imid = imin + imax >> 1;
                ldt = getStartDateTime(imid);
                if (dateTime < ldt) {
                    imax = imid - 1;
                } else {
                    if (dateTime < getEndDateTime(imid)) {
                        return imid;
                    }
                    imin = imid + 1;
                }
            }
            // Date in a gap: with [0,10), [20,30), date 15 ends the loop at imid 1 with start 20,
            // giving 1 with the flag set.
            return dateTime >= ldt ? ++imid | VIRTUAL_POSITION : imid | VIRTUAL_POSITION;
        }
        return imax;
    }

    public long getElementIndexForDateTime(long dateTime) {
        int imax = size();
        // Long.MAX_VALUE or an empty finder reports the position after the last element.
        return dateTime != Long.MAX_VALUE && imax != 0 ? binarySearch(dateTime, 0, --imax)
                : imax | VIRTUAL_POSITION;
    }

    public int getFirstIndex(long fromDate) {
        return isEmpty() ? 0 : AbstractRangeFinder.extractPosition(getElementIndexForDateTime(fromDate));
    }

    public int getExistingIndex(long dateTime) {
        // The result is clamped into [0, size - 1]: with [0,10), [20,30), date 15 gives 1 and date
        // -5 gives 0, and an empty finder gives 0.
        long pos = getElementIndexForDateTime(dateTime);
        int i = AbstractRangeFinder.extractPosition(pos);
        if (!AbstractRangeFinder.isPositionExist(pos)) {
            ++i;
        }
        if ((i < size()) && (i > 0) && (getStartDateTime(i) > dateTime)) {
            --i;
        }
        if (i >= size()) {
            i = size() - 1;
        }
        if (i < 0) {
            i = 0;
        }
        return i;
    }

    public void clearCache() {
        // default method
    }

    protected long binarySearch(long dateTime) {
        return binarySearch(dateTime, 0, size() - 1);
    }

    public static int extractPosition(long pos) {
        // The int cast keeps the low 32 bits and drops the flag.
        return (int) (pos >>> 0);
    }

    public static boolean isPositionExist(long pos) {
        return (pos & VIRTUAL_POSITION) == 0;
    }

    public static boolean isBelongs(long dateTime, long startDateTime, long endDateTime) {
        return startDateTime <= dateTime && dateTime < endDateTime;
    }

    /**
     * Returns updated index for date
     * 
     * @param fromDate
     * @return updated index for date
     */
    public int getUpdateSinceIndex(long fromDate) {
        // Long.MIN_VALUE means everything changed.
        if (fromDate == Long.MIN_VALUE || isEmpty()) {
            return 0;
        }
        int indx = getFirstIndex(fromDate);
        if (indx >= size()) {
            --indx;
        }
        if (indx < 0) {
            indx = 0;
        } else {
            try {
                if (fromDate < getStartDateTime(indx)) {
                    --indx;
                }
            } catch (Exception e) {
            	// A failing start lookup is logged, and the step back for an earlier date is
            	// skipped.
            	logger.log(1, e);
            }
            // Steps back two more elements: with four elements of width 10 starting at 0, date 25
            // yields 0 and date 35 yields 1.
            indx -= 2;
            if (indx < 0) {
                indx = 0;
            }
        }
        return indx;
    }
    
    public boolean isEmpty() {
        return size() < 1;
    }

}
