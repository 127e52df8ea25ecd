package com.miratra.chart.data.core;

/**
 * A step whose index span is set by its calculator (e.g. a renderer giving each brick or column a
 * fixed width) instead of following its duration. Date-times inside the step are mapped linearly
 * onto its index span; outside it one index unit is one millisecond, as for a plain step.
 */
public class NonProportionalStep extends Step {

	public long calculateIndex(long dateTime, boolean isStart) {
		if (dateTime < startDateTime) {
			return startIndex - (startDateTime - dateTime);
		}
		if (dateTime >= endDateTime) {
			return endIndex + (dateTime - endDateTime);
		}
		long duration = endDateTime - startDateTime;
		double position = (double) (dateTime - startDateTime) * (endIndex - startIndex) / duration;
		return startIndex + (long) (isStart ? Math.floor(position) : Math.ceil(position));
	}

	public long calculateDateTime(long index) {
		if (index < startIndex) {
			return startDateTime - (startIndex - index);
		}
		if (index >= endIndex) {
			return endDateTime + (index - endIndex);
		}
		return startDateTime + (long) ((double) (index - startIndex) * (endDateTime - startDateTime) / (endIndex - startIndex));
	}

	/**
	 * The index span is kept as the calculator set it; only its start moves to the given index.
	 */
	public long calculateEndIndex(long index) {
		endIndex = index + (endIndex - startIndex);
		startIndex = index;
		return endIndex;
	}
}
