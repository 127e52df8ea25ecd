package com.miratra.math;

/**
 * Numeric helpers.
 */
public class IMath {

	private IMath() {
	}

	/**
	 * Sorts the array in ascending order, in place.
	 */
	public static void quickSort(double[] a) {
		quickSort(a, 0, a.length - 1);
	}

	private static void quickSort(double[] a, int lo, int hi) {
		while (lo < hi) {
			double pivot = a[(lo + hi) >>> 1];
			int i = lo, j = hi;
			while (i <= j) {
				while (a[i] < pivot) i++;
				while (a[j] > pivot) j--;
				if (i <= j) {
					double t = a[i];
					a[i++] = a[j];
					a[j--] = t;
				}
			}
			// recurse into the smaller part, loop on the larger one
			if (j - lo < hi - i) {
				quickSort(a, lo, j);
				lo = i;
			}
			else {
				quickSort(a, i, hi);
				hi = j;
			}
		}
	}
}
