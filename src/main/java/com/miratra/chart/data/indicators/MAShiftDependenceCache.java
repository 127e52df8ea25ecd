/*
 * Moving average that can be displaced by shift periods along the time axis. Date lookups add the
 * shift to the index. Indexes beyond either end of the data get dates extrapolated in whole
 * compression intervals from the nearest known start or end date. The shift appears in names and
 * parameter strings, is edited in the dialog within -200 to 200, and is persisted as the Shift
 * attribute.
 */
package com.miratra.chart.data.indicators;

import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.DateTimeController;
import com.miratra.xml.DomHelper;

import org.w3c.dom.Element;

public class MAShiftDependenceCache extends MADependenceCache {
    private int shift = 0;
    private boolean showShift = true;

    public MAShiftDependenceCache(int period, int shift) {
        setShift(shift);
        setPeriod(period);
    }

    public MAShiftDependenceCache() {
    }

    public MAShiftDependenceCache(Class calculatorClazz) {
        super(calculatorClazz);
    }

    public boolean isShowShift() {
        return showShift;
    }

    public void setShowShift(boolean showShift) {
        this.showShift = showShift;
    }

    public void setShift(int shift) {
        this.shift = shift;
    }

    public int getShift() {
        return shift;
    }

    /**
     * Puts the shift before the last character, e.g. SMA(Close;14) with shift 3 becomes
     * SMA(Close;14;3).
     */
    public String getName(boolean nls, boolean parameters) {
        String name = super.getName(nls, parameters);
        if (name != null && getShift() != 0) {
            name = name.substring(0, name.length() - 1) + ";" + getShift() + ")";
        }
        return name;
    }

    /**
     * The shift is appended only when it is nonzero and showShift is on.
     */
    public String getParametersString(boolean nls, boolean full, boolean compressionSizeOnly) {
        String parentParameters = super.getParametersString(nls, full, compressionSizeOnly);
        if (getShift() != 0) {
            if (isShowShift()) {
                parentParameters = parentParameters + ';' + getShift();
            }
        }
        return parentParameters;
    }


    /**
     * Moves a date by diff compression intervals; compression types below 2 are raised to 2 before
     * the interval length is looked up.
     */
    protected long calculateDateTime(long endDateTime, int diff) {
        return endDateTime + diff * DateTimeController.getCompressionValue(Math.max(parentCache.getCompressionType(), 2), parentCache.getCompressionSize());
    }

    /**
     * With a shift the last point may lie past the parent's data. For example, size 90, shift 5,
     * offset 13 and parent size 100 give 95 > 87, so the date is extrapolated 95 - 100 + 13 = 8
     * intervals past this cache's end date. A parent that is itself shifted is never extrapolated.
     */
    public long getEndDateTime() {
        if (shift == 0) {
            return super.getEndDateTime();
        } else {
            int size = size() + getShift();
            if (size > parentSize() - getOffset() && !(parentCache instanceof MAShiftDependenceCache)) {
                return calculateDateTime(super.getEndDateTime(), size - parentSize() + getOffset());
            }
        }
        // Otherwise the date comes from index parentSize - size - shift - 1 through the shifted
        // lookup below.
        return getEndDateTime(parentSize() - size() - getShift() - 1);
    }

    /**
     * Unshifted in-range indexes use the normal lookup. Otherwise the index is moved by the shift:
     * in-range results, or any result with a shifted parent, read that slot. Results past the end
     * extrapolate from the end date, and results before the start extrapolate back from the first
     * date, e.g. index 0, shift -20, offset 13 gives -20 + 13 + 1 = -6 intervals.
     */
    public long getEndDateTime(int index) {
        if (shift == 0 && index < size()) {
            return super.getEndDateTime(index);
        } else {
            int indexWithShift = index + getShift();
            int parentSize = parentSize();
            if ((indexWithShift + getOffset() < parentSize && indexWithShift >= 0) || (parentCache instanceof MAShiftDependenceCache)) {
                return super.getEndDateTime(indexWithShift);
            } else if (indexWithShift >= 0) {
                return calculateDateTime(super.getEndDateTime(), indexWithShift + getOffset() - parentSize + 1);
            } else {
                return calculateDateTime(super.getEndDateTime(0), indexWithShift + getOffset() + 1);
            }
        }
    }

    /**
     * Shifted indexes follow the same end-date rules as getEndDateTime(int).
     */
    public long getLastTickDateTime(int index) {
        if (shift == 0 && index < size()) {
            return super.getLastTickDateTime(index);
        } else {
            int indexWithShift = index + getShift();
            int parentSize = parentSize();
            if ((indexWithShift + getOffset() < parentSize && indexWithShift >= 0) || (parentCache instanceof MAShiftDependenceCache)) {
                return super.getEndDateTime(indexWithShift);
            } else if (indexWithShift >= 0) {
                return calculateDateTime(super.getEndDateTime(), indexWithShift + getOffset() - parentSize + 1);
            } else {
                return calculateDateTime(super.getEndDateTime(0), indexWithShift + getOffset() + 1);
            }
        }
    }

    /**
     * With a shift, or beyond the data, the adapted start is the shifted start date.
     */
    public long getAdaptedStartDateTime(int i) {
        if (shift == 0 && i < size()) {
            return super.getAdaptedStartDateTime(i);
        } else {
            return getStartDateTime(i);
        }
    }

    /**
     * Same extrapolation rules as getEndDateTime().
     */
    public long getLastTickEndDateTime() {
        if (shift == 0) {
            return super.getLastTickEndDateTime();
        } else {
            int size = size() + getShift();
            if (size > parentSize() - getOffset() && !(parentCache instanceof MAShiftDependenceCache)) {
                return calculateDateTime(super.getEndDateTime(), size - parentSize() + getOffset());
            }
        }
        return getEndDateTime(parentSize() - size() - getShift() - 1);
    }

    /**
     * Here extrapolation starts from the parent's own first or last start date, e.g. parent size
     * 100, offset 13 and shifted index 95 give 95 - 100 + 1 + 13 = 9 intervals after the parent's
     * last start.
     */
    public long getStartDateTime(int i) {
        if (shift == 0 && i < size()) {
            return super.getStartDateTime(i);
        } else {
            int index = i + getShift();
            int parentSize = parentSize();
            if ((index + getOffset() < parentSize && index >= 0) || (parentCache instanceof MAShiftDependenceCache)) {
                return super.getStartDateTime(index);
            } else if (index >= 0) {
                return calculateDateTime(parentCache.getStartDateTime(parentSize - 1), index - parentSize + 1 + getOffset());
            } else {
                return calculateDateTime(parentCache.getStartDateTime(0), index + getOffset() + 1);
            }
        }
    }

    /**
     * The Shift field is bounded to -200..200, starts at the current shift, and is added only when
     * the parent reports new parameters.
     */
    public boolean updateConfigurationParameters(ConfigurationParameters configurationParameters) {
        boolean newParameters = super.updateConfigurationParameters(configurationParameters);
        if (newParameters) {
            configurationParameters.addParameter("Shift", new IntegerField(-200, 200, shift, -50, 50));
        }
        return newParameters;
    }

    /**
     * A changed shift only marks the result as updated.
     */
    public boolean acceptConfigurationParameters(ConfigurationParameters configurationParameters) {
        boolean updated = super.acceptConfigurationParameters(configurationParameters);
        IntegerField shiftField = (IntegerField) configurationParameters.getParameter("Shift");
        if (shiftField != null) {
            if (shiftField.getValue() != shift) {
                setShift(shiftField.getValue());
                updated = true;
            }
        }
        return updated;
    }

    public Element write(Element element, int type) {
        Element me = super.write(element, type);
        DomHelper.setAttribute(me, "Shift", getShift());
        return me;
    }

    /**
     * A missing Shift attribute keeps the current shift.
     */
    public void read(Element element, int type) {
        super.read(element, type);
        setShift(DomHelper.getAttribute(element, "Shift", getShift()));
    }
}
