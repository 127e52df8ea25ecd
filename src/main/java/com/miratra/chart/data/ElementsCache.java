package com.miratra.chart.data;

import com.cortalconsors.service.gui.ichart.ChartSignal;

/**
 * Elements on the time axis, kept in the order they were added (which callers keep ascending in
 * time), with time lookups from the range finder.
 */
public class ElementsCache<T extends ChartSignal> extends AbstractRangeFinder {
	private Object[] elements = new Object[16];
	private int size = 0;

	public int size() {
		return size;
	}

	@SuppressWarnings("unchecked")
	public T getElement(int i) {
		return (T) elements[i];
	}

	public void setElement(int i, T element) {
		elements[i] = element;
	}

	public synchronized void addElement(T element) {
		if (size == elements.length) {
			Object[] buffer = new Object[size << 1];
			System.arraycopy(elements, 0, buffer, 0, size);
			elements = buffer;
		}
		elements[size++] = element;
	}

	public long getStartDateTime(int i) {
		return getElement(i).getStartDateTime();
	}

	public long getEndDateTime(int i) {
		return getElement(i).getEndDateTime();
	}

	/**
	 * Start of the first element; Long.MIN_VALUE when empty.
	 */
	public long getStartDateTime() {
		return isEmpty() ? Long.MIN_VALUE : getStartDateTime(0);
	}

	/**
	 * End of the last element; Long.MIN_VALUE when empty.
	 */
	public long getEndDateTime() {
		return isEmpty() ? Long.MIN_VALUE : getEndDateTime(size - 1);
	}

	/**
	 * Removes every element through clearAfterIndex, so subclasses can release them.
	 */
	public void clear() {
		clearAfterIndex(0);
	}

	/**
	 * Removes every element without anything else being done with them.
	 */
	public synchronized void removeOnly() {
		for (int i = 0; i < size; i++) {
			elements[i] = null;
		}
		size = 0;
	}

	/**
	 * Keeps the first count elements.
	 */
	public synchronized void clearAfterIndex(int count) {
		count = Math.max(0, Math.min(size, count));
		for (int i = count; i < size; i++) {
			elements[i] = null;
		}
		size = count;
	}

	/**
	 * Removes the first count elements.
	 */
	public synchronized void clearBeforeIndex(int count) {
		count = Math.max(0, Math.min(size, count));
		System.arraycopy(elements, count, elements, 0, size - count);
		for (int i = size - count; i < size; i++) {
			elements[i] = null;
		}
		size -= count;
	}
}
