package com.miratra.chart.gui.core;

import com.miratra.chart.gui.core.primitives.CPoint;
import com.miratra.chart.gui.core.primitives.CTrendPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Stateless numeric and geometric helpers for chart drawing. The two log lookup tables are filled
 * once, in the static initializer, and are only read afterwards.
 */
public class ChartMath {

	public static final double LOG_10 = Math.log(10);
	public static final double BACK_LOG_10 = 1 / LOG_10;

	private static final Comparator dateTimeComparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			return Long.compare(((CPoint) o1).getDateTime(), ((CPoint) o2).getDateTime());
		}
	};

	/**
	 * Slot i holds ln(i). Slot 0 stays 0 and is never read, because log(x) only indexes this table
	 * for x > 2.
	 */
	private static double[] logTable = new double[4000];
	/**
	 * Slot i holds ln(i / 500). Slot 0 is never read, because log(x) only reaches this table for x
	 * > fractionStep, which gives an index of at least 1.
	 */
	private static double[] fractionLogTable = new double[500];
	/**
	 * Step of 1/500 = 0.002 between entries of fractionLogTable.
	 */
	private static double fractionStep = 1 / (double) fractionLogTable.length;

	static {
		for (int i = 1; i < logTable.length; i++) {
			logTable[i] = Math.log(i);
		}

		for (int i = 1; i < fractionLogTable.length; i++) {
			fractionLogTable[i] = Math.log(fractionStep * i);
		}
	}

	/**
	 * Quickly calculates x raised to the power of y. For a negative y the
	 * reciprocal is returned.
	 * 
	 * @param x
	 *            the base
	 * @param y
	 *            the exponent
	 * @return x to the power of y
	 */
	public static double fastPower(long x, long y) {
		// Exponentiation by squaring over |y|. An even exponent squares the base and halves; an
		// odd one multiplies into the result. Example: 3^5 gives res 3, then x 9, 81, then res
		// 243. y = 0 returns 1.
		long res = 1;
		long absY = Math.abs(y);
		while (absY > 0) {
			if ((absY & 1) == 0) {
				absY = absY >> 1; // absY = absY / 2;
				x = x * x;
			} else {
				absY--;
				res = res * x;
			}
		}
		return y < 0 ? 1d / res : res;
	}

	/**
	 * Calculates a logarithm of a value to an arbitrary base.
	 * 
	 * @param value
	 *            The value
	 * @param baseValue
	 *            The base
	 * @param eps
	 *            The precision
	 * @return The log
	 */
	public static double log(double value, double baseValue, double eps) {
		// value must be positive and baseValue greater than 1, or the loop never ends. Whole
		// powers of the base are divided out into res. Each squaring then yields one binary digit
		// of the fraction, at half the previous weight. Example: log(8, 2, eps) divides 8 → 4 → 2
		// → 1 for res 3, then only halves precision until it drops below eps.
		double res = 0;
		double precision = 1;
		double reciprocalBaseValue = 1 / baseValue;

		while (Math.abs(precision) >= eps || value <= reciprocalBaseValue || value >= baseValue) {
			if (value >= baseValue) {
				value *= reciprocalBaseValue;
				res += precision;
			} else if (value <= reciprocalBaseValue) {
				value *= baseValue;
				res -= precision;
			} else {
				value = value * value;
				precision *= 0.5;
			}
		}

		return res;
	}

	/**
	 * log(x) - natural logarithm calculation method
	 * 
	 * For x between fractionStep and 1 and for x between 2 and
	 * logTable.length - 2 the value is taken from a lookup table and corrected
	 * with a short series. All other values are calculated by Math.log().
	 */
	public static double log(double x) {
		// Values outside (0.002, 3998] go straight to Math.log. This keeps every table index
		// below, (int) x or (int) (500 * x), within its array.
		if (x <= fractionStep || x > logTable.length - 2)
			return Math.log(x);
		if (x < 1) {
			// Scaling by 500 makes the table index floor(500x). Then ln(x) = ln(n/500) +
			// ln(500x/n). Example: x = 0.3 gives 150, n = 150, remainder 0, result ln(0.3).
			x *= fractionLogTable.length;
			int n = (int) x;
			// r = x/n - 1 lies in [0, 1/n). The bracket evaluates r - r²/2 + r³/3 - r⁴/4, the
			// series for ln(1 + r).
			x = x / n - 1;
			double p = x * x;
			return fractionLogTable[n] + (x - p * (0.5 - x * 0.33333333 + p * 0.25));
		}
		// n >= 2 here, so r < 0.5 and the four series terms stay close. Example: x = 10.5, n = 10,
		// r = 0.05, result ln(10) + 0.04879.
		if (x > 2) {
			int n = (int) x;
			x = x / n - 1;
			double p = x * x;
			return logTable[n] + (x - p * (0.5 - x * 0.33333333 + p * 0.25));
		}
		// For x in [1, 2] the index would be 1 and r could approach 1, where the short series is
		// poor, so Math.log is used.
		return Math.log(x);
	}

	/**
	 * Extension of log(x) method into areas that are analytically wrong (x
	 * <= 0)
	 * 
	 */
	public static double bidirectionalLog(double x) {
		// Odd extension: the sign is mirrored, so -100 gives -ln(100), and 0 maps to 0.
		if (x > 0) {
			return log(x);
		} else if (x < 0) {
			return -log(-x);
		} else
			return 0;
	}

	/**
	 * Merges two point arrays into one array sorted by date time.
	 * 
	 * @param candleList
	 *            first points
	 * @param changeOpenTimeCandleList
	 *            second points
	 * @return combined sorted points.
	 */
	public static CPoint[] mergeCPoints(CPoint[] candleList, CPoint[] changeOpenTimeCandleList) {
		CPoint[] results = new CPoint[candleList.length + changeOpenTimeCandleList.length];
		System.arraycopy(candleList, 0, results, 0, candleList.length);
		System.arraycopy(changeOpenTimeCandleList, 0, results, candleList.length, changeOpenTimeCandleList.length);

		// Arrays.sort on objects is stable, so points with equal date time keep candleList entries
		// ahead of the second array's.
		Arrays.sort(results, dateTimeComparator);

		return results;
	}

	public static boolean isIntersect(double start1, double end1, double start2, double end2) {
		if (end1 < start2)
			return false;
		if (end2 < start1)
			return false;
		return true;
	}

	/**
	 * Calculates the intersection point of two line segments together with
	 * its trend.
	 * 
	 * @param x1
	 *            first x coordinate of the first line.
	 * @param y1
	 *            first y cooridinate of the first line.
	 * @param x2
	 *            second x coordinate of the first line.
	 * @param y2
	 *            second y cooridinate of the first line.
	 * @param x3
	 *            first x coordinate of the second line.
	 * @param y3
	 *            first y coordinate of the second line.
	 * @param x4
	 *            second x coordinate of the second line.
	 * @param y4
	 *            second y cooridinate of the second line.
	 * @return intersection point of the lines. Return null if the segments do
	 *         not intersect.
	 */
	public static CTrendPoint getIntersectionPoint(long x1, double y1, long x2, double y2, long x3, double y3, long x4, double y4) {

		// Parametric form: t runs along the first segment and s along the second. A zero
		// denominator means the segments are parallel or collinear.
		double y_1_2 = y2 - y1;
		double y_4_3 = y4 - y3;
		double x_1_2 = x2 - x1;
		double x_4_3 = x4 - x3;
		double x_1_3 = x1 - x3;
		double y_3_1 = y3 - y1;
		double denominator = x_4_3 * y_1_2 - y_4_3 * x_1_2;
		if (denominator != 0) {
			double s = (x_1_2 * y_3_1 + y_1_2 * x_1_3) / denominator;
			// Bounds are inclusive, so touching endpoints count as an intersection.
			if (!(0 <= s && s <= 1))
				return null;
			double t = (x_4_3 * y_3_1 + y_4_3 * x_1_3) / denominator;
			if (!(0 <= t && t <= 1))
				return null;
			double x = x1 + t * x_1_2;
			double y = y1 + t * y_1_2;
			int trend = 0;
			if (x_1_2 != 0) {
				double k = y_1_2 / x_1_2;
				// b is the first line's y at x3, since y1 + k * (x3 - x1). The second segment's
				// start lying above it gives trend -1, below it gives 1, and a fully flat meeting
				// gives 0.
				double b = y1 - k * x_1_3;
				if (y3 > b) {
					if (y1 == y2 && y1 == y4)
						trend = 0;
					else
						trend = -1;
				} else if (y3 < b) {
					if (y1 == y2 && y1 == y4)
						trend = 0;
					else
						trend = 1;
				} else {
					// Start of the second segment lies on the first line, so the side of its end
					// point decides the trend.
					double y4b = (x4 - x1) * k + y1;
					if (y4 > y4b)
						trend = 1;
					else if (y4 < y4b)
						trend = -1;
				}
				System.err.println("7:" + trend + ", (" + x1 + "," + y1 + ")-(" + x2 + "," + y2 + ") " + "(" + x3 + "," + y3 + ")-(" + x4 + "," + y4 + "), ");
			} else {
				if (y3 < y4)
					trend = 1;
				else if (y3 > y4)
					trend = -1;
				else {
					if (y1 < y2)
						trend = 1;
					else if (y1 > y2)
						trend = -1;
				}
				System.err.println("8:" + trend + ", (" + x1 + "," + y1 + ")-(" + x2 + "," + y2 + ") " + "(" + x3 + "," + y3 + ")-(" + x4 + "," + y4 + "), ");
			}
			// Casting to long truncates the fractional x toward zero.
			return new CTrendPoint((long) x, y, trend);
		} else {
			// Only overlapping vertical segments on one x are handled here; every other parallel
			// pair yields null.
			if (x1 == x2 && x3 == x4 && x1 == x3) {
				if (y4 < y2 && y2 < y3)
					return new CTrendPoint(x1, y2, -1);
				else if (y4 > y2 && y2 > y3)
					return new CTrendPoint(x1, y2, 1);
				else if (y2 < y4 && y4 < y1)
					return new CTrendPoint(x1, y4, 1);
				else if (y2 > y4 && y4 > y1)
					return new CTrendPoint(x1, y4, -1);
				else if (y2 > y4 && y1 < y3)
					return new CTrendPoint(x1, y3, -1);
				else if (y2 < y4 && y1 > y3)
					return new CTrendPoint(x1, y1, 1);
			}
		}
		return null;
	}

	/**
	 * Like the method above, but first rejects segments whose y ranges do not
	 * overlap and derives the trend of the result from the given trend.
	 */
	public static CTrendPoint getIntersectionPoint(long x1, double y1, long x2, double y2, long x3, double y3, long x4, double y4, int trend) {
		// Rejects pairs whose y spans do not overlap before any division is done.
		if (y1 > y2) {
			if (y3 > y4) {
				if (y4 > y1 || y3 < y2) {
					return null;
				}
			} else {
				if (y3 > y1 || y4 < y2) {
					return null;
				}
			}
		} else {
			if (y3 > y4) {
				if (y4 > y2 || y3 < y1) {
					return null;
				}
			} else {
				if (y3 > y2 || y4 < y1) {
					return null;
				}
			}
		}
		double y_1_2 = y2 - y1;
		double y_4_3 = y4 - y3;
		double x_1_2 = x2 - x1;
		double x_4_3 = x4 - x3;
		double denominator = x_4_3 * y_1_2 - y_4_3 * x_1_2;
		if (denominator != 0) {
			double x_1_3 = x1 - x3;
			double y_3_1 = y3 - y1;
			// Inverted once so the two parameters are computed with multiplications.
			denominator = 1 / denominator;
			double s = (x_1_2 * y_3_1 + y_1_2 * x_1_3) * denominator;
			if (!(0 <= s && s <= 1))
				return null;
			double t = (x_4_3 * y_3_1 + y_4_3 * x_1_3) * denominator;
			if (!(0 <= t && t <= 1))
				return null;
			double x = x1 + t * x_1_2;
			double y = y1 + t * y_1_2;
			if (x_1_2 != 0) {
				double k = y_1_2 / x_1_2;
				double b = y1 - k * x_1_3;
				if (y3 > b) {
					// A given trend of 0 takes its sign from the side the second segment starts
					// on. Otherwise the given trend is flipped, or set to 0 when both segments lie
					// flat at one level.
					if (trend == 0)
						trend = -1;
					else {
						if (y1 == y2 && y2 == y4)
							trend = 0;
						else if (y3 == y4 && y2 == y4)
							trend = 0;
						else {
							if (trend == 1)
								trend = -1;
							else if (trend == -1)
								trend = 1;
							else
								trend = 0;
						}
					}
				} else if (y3 < b) {
					if (trend == 0)
						trend = 1;
					else {
						if (y1 == y2 && y2 == y4)
							trend = 0;
						else if (y3 == y4 && y2 == y4)
							trend = 0;
						else {
							if (trend == 1)
								trend = -1;
							else if (trend == -1)
								trend = 1;
							else
								trend = 0;
						}
					}
				} else {
					double y4b = (x4 - x1) * k + y1;
					if (y4 > y4b)
						trend = 1;
					else if (y4 < y4b)
						trend = -1;
					else
						trend = 0;
				}
			} else {
				if (x1 == x2) {
					if (y1 < y2)
						trend = -1;
					else if (y1 > y2)
						trend = 1;
					else
						trend = 0;
				} else if (x3 == x4) {
					if (y3 < x4)
						trend = 1;
					else if (y3 > y4)
						trend = -1;
					else
						trend = 0;
				} else {
					if (y3 < y4)
						trend = 1;
					else if (y3 > y4)
						trend = -1;
					else if (y1 < y2)
						trend = 1;
					else if (y1 > y2)
						trend = -1;
					else
						trend = 0;
				}
			}
			return new CTrendPoint((long) x, y, trend);
		} else {
			if (x1 == x2 && x3 == x4 && x1 == x3) {
				if (y4 < y2 && y2 < y3)
					return new CTrendPoint(x1, y2, -1);
				else if (y4 > y2 && y2 > y3)
					return new CTrendPoint(x1, y2, 1);
				else if (y2 < y4 && y4 < y1)
					return new CTrendPoint(x1, y4, 1);
				else if (y2 > y4 && y4 > y1)
					return new CTrendPoint(x1, y4, -1);
				else if (y2 > y4 && y1 < y3)
					return new CTrendPoint(x1, y3, -1);
				else if (y2 < y4 && y1 > y3)
					return new CTrendPoint(x1, y1, 1);
			}
		}
		return null;
	}

	/**
	 * calculates angle between line and horizontal axis.
	 * 
	 * @param x1
	 *            first x coordinate of the line.
	 * @param y1
	 *            first y cooridinate of the line.
	 * @param x2
	 *            second x coordinate of the line.
	 * @param y2
	 *            second y cooridinate of the line.
	 * @return angle between line and horizontal axis(in radians). The value is
	 *         in range of -Pi/2 to Pi/2, or -Pi or Pi for vertical lines.
	 */
	public static double calculateLineAngle(double x1, double y1, double x2, double y2) {
		// atan covers (-π/2, π/2). Vertical lines return ±π by y direction instead. Segments drawn
		// right to left fold into the same range, so direction is lost. Example: (0,0)-(1,1) gives
		// π/4.
		if (x1 == x2) {
			if (y2 < y1) {
				return -Math.PI;
			} else {
				return Math.PI;
			}
		} else {
			return Math.atan((y2 - y1) / (x2 - x1));
		}
	}

	/**
	 * Rotates point around beginning of the axis.
	 * 
	 * @param z
	 *            x coordinate.
	 * @param w
	 *            y coordinate.
	 * @param alpha
	 *            rotate angle in radians.
	 * @return array of new coordinates, zNew: first element and wNew: second
	 *         element.
	 */
	public static double[] rotateByCenter(double z, double w, double alpha) {
		// Counter-clockwise in a y-up frame. Example: (1, 0) turned by π/2 gives about (0, 1).
		double sin = Math.sin(alpha);
		double cos = Math.cos(alpha);
		double[] point = new double[2];
		point[0] = z * cos - w * sin;
		point[1] = z * sin + w * cos;
		return point;
	}

	/**
	 * calculates multiplier by measuring how much y coordinate is from x point
	 * up to x coordinate of endPoint of the line. This helps to calculate y
	 * coordinate of any point by knowing the x coordinate and line endpoints.
	 * 
	 * @param x1
	 *            x coordinate of first point.
	 * @param x2
	 *            x coordinate of second point.
	 * @param x
	 *            x coordinate of the point that we want to know the y
	 *            coordinate.
	 * @param max
	 *            maximum y coordinate of the line.
	 * @return the multiplier, or 0 if it is undefined.
	 */
	public static double calculateMultiplierSameX(double x1, double x2, double x, double max) {
		// Example: x1 = 0, x2 = 10, x = 4, max = 6 gives 4 / 8 = 0.5.
		double res = x2 - x1 - (max - x);
		// Checking that the multiplier will not be undefinite or NaN
		if (res == 0) {
			return 0;
		} else {
			return (x - x1) / res;
		}
	}

	/**
	 * calculates multiplier by measuring how much y coordinate is from x point
	 * up to x coordinate of endPoint of the line. This helps to calculate y
	 * coordinate of any point by knowing the x coordinate and line endpoints.
	 * 
	 * @param x1
	 *            first x coordinate.
	 * @param x2
	 *            second x coordinate.
	 * @param x
	 *            x coordinate of the point that we want to know the y
	 *            coordinate.
	 * @return the multiplier, or 0 if it is undefined.
	 */
	public static double calculateMultiplierSameX(double x1, double x2, double x) {
		// Fraction of the way from x1 to x. Example: x1 = 2, x2 = 6, x = 3 gives 0.25.
		double res = x2 - x1;
		// Checking that the multiplier will not be undefinite or NaN
		if (res == 0) {
			return 0;
		} else {
			return (x - x1) / res;
		}
	}

	/**
	 * Find the intersection points between a series of points and a axis
	 * parallel line
	 * 
	 * @param y
	 *            the y value of the line
	 * @param points
	 *            the series of points
	 * @return the intersection points between the points and the line at given
	 *         y value
	 */
	public static CTrendPoint[] findIntersection(double y, CPoint[] points) {
		if (points == null || points.length < 2) {
			return new CTrendPoint[0];
		}

		ArrayList list = new ArrayList();

		CPoint preCPoint = points[0];
		for (int i = 1; i < points.length; i++) {
			CPoint point = points[i];

			double preValue = preCPoint.getValue();
			double curValue = point.getValue();

			// Inclusive tests also catch segments that only touch y. A point lying exactly on y is
			// therefore reported by both adjacent segments. A flat segment at y gives multiplier
			// 0, i.e. its start time.
			if ((curValue <= y && preValue >= y) || (curValue >= y && preValue <= y)) {
				double multiplier = calculateMultiplierSameX(preValue, curValue, y);
				// Example: (t 100, v 5) to (t 200, v 15) with y = 10 gives multiplier 0.5, time
				// 150, trend -1.
				double datetime = preCPoint.getDateTime() + multiplier * (point.getDateTime() - preCPoint.getDateTime());

				// 0.001 of slack keeps crossings at the segment ends despite rounding in the
				// interpolation.
				if (preCPoint.getDateTime() <= datetime + 0.001 && datetime - 0.001 <= point.getDateTime()) {
					int trend = 0;
					if (preValue > y) {
						trend = 1;
					} else if (curValue > y) {
						trend = -1;
					}
					list.add(new CTrendPoint((long) datetime, y, trend));
				}
			}

			preCPoint = point;
		}

		CTrendPoint[] array = new CTrendPoint[list.size()];
		list.toArray(array);
		return array;
	}

	/**
	 * Finds intersection points between two curves. Both curves are walked
	 * segment by segment in date time order and the intersection points of
	 * overlapping segments are collected.
	 * 
	 * @param curve1
	 *            curve of first line.
	 * @param curve
	 *            curve of second line.
	 * @return array of intersection points.
	 */
	public static CPoint[] findIntersection(CPoint[] curve1, CPoint[] curve) {
		// Both curves must be sorted by ascending date time for the walk below.
		if (curve1 == null || curve == null || curve1.length < 2 || curve.length < 2) {
			return new CPoint[0];
		}

		ArrayList list = new ArrayList();

		int i = 1;
		int j = 1;

		long preDate1 = curve1[0].getDateTime();
		long preDate = curve[0].getDateTime();
		do {
			long date1 = curve1[i].getDateTime();
			long date = curve[j].getDateTime();

			// Tests only segment pairs whose time spans overlap.
			if (date1 >= preDate && date >= preDate1) {
				CTrendPoint trendPoint = getIntersectionPoint(preDate1, curve1[i - 1].getValue(), date1, curve1[i].getValue(), preDate, curve[j - 1].getValue(), date, curve[j].getValue());

				if (trendPoint != null) {
					list.add(trendPoint);
				}
			}

			// The segment ending earlier advances; both advance when the ends coincide. The walk
			// stops when either curve runs out.
			boolean advanceFirst = date1 <= date;
			boolean advanceSecond = date <= date1;

			if (advanceFirst) {
				preDate1 = date1;
				i++;
			}

			if (advanceSecond) {
				preDate = date;
				j++;
			}
		} while (i < curve1.length && j < curve.length);

		CPoint[] array = new CPoint[list.size()];
		list.toArray(array);
		return array;
	}

	/**
	 * Finds whether a point is inside a rectangle
	 * 
	 * @param pxIn
	 *            x location of the point
	 * @param pyIn
	 *            y location of the point
	 * @param x1
	 *            x location of point1
	 * @param y1
	 *            y location of point1
	 * @param x2
	 *            x location of point2
	 * @param y2
	 *            y location of point2
	 * @return true if the point is inside the rectangle
	 */
	public static boolean containsInRect(double pxIn, double pyIn, double x1, double y1, double x2, double y2) {
		// Corners may come in any order; edges count as inside.
		if (x1 < x2) {
			if (pxIn < x1 || pxIn > x2) {
				return false;
			}
		} else // x1 >= x2
		{
			if (pxIn < x2 || pxIn > x1) {
				return false;
			}
		}

		// Yes, now we're super-sure that pxIn is within x1, x2 range.

		if (y1 < y2) {
			if (pyIn < y1 || pyIn > y2) {
				return false;
			}
		} else // y1 >= y2
		{
			if (pyIn < y2 || pyIn > y1) {
				return false;
			}
		}

		// The point is within x1, x2 and y1, y2.

		return true;
	}

	/**
	 * Search maximum among 3 numbers.
	 * 
	 * @param a
	 *            first element
	 * @param b
	 *            second element
	 * @param c
	 *            third element
	 * @return the maximum element
	 */
	public static double max(double a, double b, double c) {
		return (a > b) ? ((a > c) ? a : c) : (b > c) ? b : c;
	}

	/**
	 * Search minimum among 3 numbers.
	 * 
	 * @param a
	 *            first element
	 * @param b
	 *            second element
	 * @param c
	 *            third element
	 * @return the minimum element
	 */
	public static double min(double a, double b, double c) {
		return (a < b) ? ((a < c) ? a : c) : (b < c) ? b : c;
	}

	/**
	 * Search maximum among 3 numbers.
	 * 
	 * @param a
	 *            first element
	 * @param b
	 *            second element
	 * @param c
	 *            third element
	 * @return the maximum element
	 */
	public static int max(int a, int b, int c) {
		return (a > b) ? ((a > c) ? a : c) : (b > c) ? b : c;
	}

	/**
	 * Search minimum among 3 numbers.
	 * 
	 * @param a
	 *            first element
	 * @param b
	 *            second element
	 * @param c
	 *            third element
	 * @return the minimum element
	 */
	public static int min(int a, int b, int c) {
		return (a < b) ? ((a < c) ? a : c) : (b < c) ? b : c;
	}

	/**
	 * Search maximum among 3 numbers.
	 * 
	 * @param a
	 *            first element
	 * @param b
	 *            second element
	 * @param c
	 *            third element
	 * @return the maximum element
	 */
	public static long max(long a, long b, long c) {
		return (a > b) ? ((a > c) ? a : c) : (b > c) ? b : c;
	}

	/**
	 * Search minimum among 3 numbers.
	 * 
	 * @param a
	 *            first element
	 * @param b
	 *            second element
	 * @param c
	 *            third element
	 * @return the minimum element
	 */
	public static long min(long a, long b, long c) {
		return (a < b) ? ((a < c) ? a : c) : (b < c) ? b : c;
	}
}
