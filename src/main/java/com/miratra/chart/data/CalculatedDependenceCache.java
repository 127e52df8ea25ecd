/*
 * Holds one calculated double per position of a dependent cache in an array that grows on demand;
 * reads beyond the end fall back to the last value.
 */
package com.miratra.chart.data;

public class CalculatedDependenceCache extends AbstractMappedDependenceCache {
    protected static final double[] EMPTY_ARRAY = new double[0];

	protected double calculatedValues[] = EMPTY_ARRAY;

    public CalculatedDependenceCache() {
    }

    @Override
    public synchronized long dataChanged(long firstDateTime) {
        return super.dataChanged(firstDateTime);
    }

    protected int calculate(long firstDateTime) {
        return size();
    }

    public int getParentFirstIndex(long firstDateTime) {
    	return parentCache.getFirstIndex(firstDateTime);
    }

    @Override
    public int check(int endIndex, boolean usePreviousValues) {
        // Grows to endIndex+100 only when the array is shorter than endIndex, so repeated small
        // growth is avoided; returns endIndex clamped to 0.
        if (calculatedValues.length < endIndex) {
            extendData(endIndex + 100, usePreviousValues);
        }
        return Math.max(endIndex, 0);
    }

    protected void extendData(int newSize, boolean usePreviousValues) {
        // Without usePreviousValues, every value resets to 0; otherwise at most size() values are
        // kept.
        double names[] = new double[newSize];
        if (usePreviousValues) {
            System.arraycopy(calculatedValues, 0, names, 0, Math.min(size(), calculatedValues.length));
        }
        calculatedValues = names;
    }

    @Override
    public void setValue(int pos, double v) {
        // Out-of-range positions are ignored rather than growing the array; check must run first.
        if (pos >= 0 && pos < calculatedValues.length) {
            calculatedValues[pos] = v;
        }
    }

    @Override
    public double getValue(int pos) {
        // Past the end, the last stored value is returned; an empty array or a negative position
        // returns 0.
        if (pos >= calculatedValues.length) return (calculatedValues.length > 0) ? calculatedValues[calculatedValues.length - 1] : 0;
        return pos >= 0 ? calculatedValues[pos] : 0;
    }

    @Override
    public void clear() {
        super.clear();
        calculatedValues = EMPTY_ARRAY;
    }
}
