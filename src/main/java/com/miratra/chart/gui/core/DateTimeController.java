package com.miratra.chart.gui.core;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time arithmetic on the compression types of ChartControllerManager: 0 Tick, 1 Millisecond,
 * 2 Second, 3 Minute, 4 Hour, 5 Day, 6 Week, 7 Month, 8 Quarter, 9 Year.
 * Times are millisecond values that the chart reads and formats in GMT (wall-clock time), so
 * every calendar computation here is done in GMT.
 */
public class DateTimeController {
	private static final long SECOND = 1000L;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	private static final long WEEK = 7 * DAY;

	/**
	 * Length of one unit of each compression type. Month, quarter and year are average lengths.
	 */
	private static final long[] UNIT_VALUES = {
			1L, 1L, SECOND, MINUTE, HOUR, DAY, WEEK, 30 * DAY, 91 * DAY, 365 * DAY
	};

	/**
	 * 1970-01-01 was a Thursday; weeks start on ChartControllerManager.WEEK_START_DAY (Monday),
	 * three days earlier.
	 */
	private static final long WEEK_OFFSET = 3 * DAY;

	/**
	 * A zebra group start this close before the next boundary belongs to the next period (day
	 * and longer types), so day ticks stamped a few hours ahead of midnight do not make slivers.
	 */
	private static final long ZEBRA_ADAPTATION = 3 * HOUR;

	/**
	 * Number of days that stands for "all days".
	 */
	private static final int ALL_DAYS = -1 >>> 2;

	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	static {
		dateTimeFormat.setTimeZone(GMT);
	}

	/**
	 * Current wall-clock time in the chart's time base (local time read as GMT).
	 */
	public static long now() {
		long time = System.currentTimeMillis();
		return time + TimeZone.getDefault().getOffset(time);
	}

	/**
	 * Length of one unit of the compression type.
	 */
	public static long getCompressionValue(int compressionType) {
		return getCompressionValue(compressionType, 1);
	}

	/**
	 * Length of size units of the compression type; saturates at Long.MAX_VALUE.
	 */
	public static long getCompressionValue(int compressionType, int compressionSize) {
		long unit = UNIT_VALUES[compressionType];
		if (compressionSize > Long.MAX_VALUE / unit) {
			return Long.MAX_VALUE;
		}
		return unit * compressionSize;
	}

	/**
	 * Number of days that a period of the given type and size covers (at least 1 for positive
	 * sizes); Integer.MAX_VALUE as size means all days.
	 */
	public static int getDays(int timePeriodType, int timePeriodSize) {
		if (timePeriodSize == Integer.MAX_VALUE) {
			return ALL_DAYS;
		}
		long value = getCompressionValue(timePeriodType, timePeriodSize);
		return (int) Math.min(ALL_DAYS, (value + DAY - 1) / DAY);
	}

	public static long trim(long dateTime, int compressionType) {
		return trim(dateTime, compressionType, 1);
	}

	/**
	 * Start of the compression period (type, size) that holds dateTime. Fixed-length periods are
	 * counted from the epoch (weeks from a Monday), months, quarters and years from year 0.
	 */
	public static long trim(long dateTime, int compressionType, int compressionSize) {
		compressionSize = Math.max(1, compressionSize);
		switch (compressionType) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			return floor(dateTime, getCompressionValue(compressionType, compressionSize));
		case 6:
			return floor(dateTime + WEEK_OFFSET, getCompressionValue(6, compressionSize)) - WEEK_OFFSET;
		default:
			Calendar calendar = getCalendar(dateTime);
			int months = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
			int step = compressionType == 7 ? compressionSize : compressionType == 8 ? 3 * compressionSize
					: 12 * compressionSize;
			months -= Math.floorMod(months, step);
			calendar.clear();
			calendar.set(months / 12, months % 12, 1);
			return calendar.getTimeInMillis();
		}
	}

	/**
	 * dateTime plus size units of the compression type; months, quarters and years in calendar
	 * steps.
	 */
	public static long addPeriod(long dateTime, int compressionType, int compressionSize) {
		if (compressionType < 7) {
			return dateTime + getCompressionValue(compressionType, compressionSize);
		}
		Calendar calendar = getCalendar(dateTime);
		calendar.add(Calendar.MONTH, compressionType == 7 ? compressionSize : compressionType == 8 ? 3 * compressionSize
				: 12 * compressionSize);
		return calendar.getTimeInMillis();
	}

	/**
	 * Start of a period of size units before dateTime: dateTime trimmed to one unit and rolled
	 * back by size units. Days roll back over working days only (Saturday and Sunday are
	 * skipped), so the period reaches size trading days back.
	 */
	public static long trimAndRollback(long dateTime, int timePeriodType, int timePeriodSize) {
		long start = trim(dateTime, timePeriodType, 1);
		if (timePeriodType == 5) {
			Calendar calendar = getCalendar(start);
			for (int i = 0; i < timePeriodSize; i++) {
				do {
					calendar.add(Calendar.DAY_OF_MONTH, -1);
				} while (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
						|| calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
			}
			return calendar.getTimeInMillis();
		}
		return addPeriod(start, timePeriodType, -timePeriodSize);
	}

	/**
	 * Like trim, but a time just before the next boundary of a day or longer period is taken
	 * as the start of that next period.
	 */
	public static long trimAndAdaptForZebra(long dateTime, int compressionType, int compressionSize) {
		long start = trim(dateTime, compressionType, compressionSize);
		if (compressionType >= 5) {
			long next = addPeriod(start, compressionType, compressionSize);
			if (next - dateTime <= ZEBRA_ADAPTATION) {
				return next;
			}
		}
		return start;
	}

	public static String getDateTimeString(long dateTime) {
		synchronized (dateTimeFormat) {
			return dateTimeFormat.format(new Date(dateTime));
		}
	}

	private static long floor(long dateTime, long period) {
		return dateTime - Math.floorMod(dateTime, period);
	}

	private static Calendar getCalendar(long dateTime) {
		Calendar calendar = Calendar.getInstance(GMT);
		calendar.setTimeInMillis(dateTime);
		return calendar;
	}
}
