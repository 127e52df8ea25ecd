package com.miratra.chart.data.core;

import com.miratra.chart.gui.core.DateTimeController;

/**
 * A time span of the zebra together with its span on the index axis. A plain step is
 * proportional: one index unit is one millisecond, so its index width equals its duration.
 * A break step stands for a gap in the data.
 */
public class Step {
	public long startDateTime;
	public long endDateTime;
	public long startIndex;
	public long endIndex;
	public boolean isBreak = false;

	public long getStartDateTime() {
		return startDateTime;
	}

	public long getEndDateTime() {
		return endDateTime;
	}

	public long getStartIndex() {
		return startIndex;
	}

	public long getEndIndex() {
		return endIndex;
	}

	public boolean isBreak() {
		return isBreak;
	}

	/**
	 * Index of the date-time; dates outside the step are extrapolated. isStart tells whether the
	 * date-time opens (true) or closes (false) a span, which matters only for steps that round.
	 */
	public long calculateIndex(long dateTime, boolean isStart) {
		return startIndex + (dateTime - startDateTime);
	}

	/**
	 * Inverse of calculateIndex.
	 */
	public long calculateDateTime(long index) {
		return startDateTime + (index - startIndex);
	}

	/**
	 * Places the step on the index axis from the given start index and returns its end index.
	 */
	public long calculateEndIndex(long index) {
		startIndex = index;
		endIndex = index + (endDateTime - startDateTime);
		return endIndex;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(DateTimeController.getDateTimeString(startDateTime)).append(" <-> ");
		buffer.append(DateTimeController.getDateTimeString(endDateTime));
		buffer.append(", [").append(startIndex).append(", ").append(endIndex).append(")");
		if (isBreak) {
			buffer.append(", break");
		}
		return buffer.toString();
	}
}
