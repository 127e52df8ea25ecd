package com.miratra.chart.data;

/**
 * A calculated cache that recalculates itself whenever its data changes: its own change events
 * recalculate it before its dependants (self-updated), and so does a change of its parent. By
 * default element i is the parent's value at i + offset; subclasses override calculate.
 */
public class SimpleDependenceCache extends CalculatedDependenceCache {

	public SimpleDependenceCache() {
		setSelfUpdated(true);
	}

	/**
	 * Makes room for the parent's data, recalculates from the changed time and takes the size
	 * calculate returns.
	 */
	@Override
	public synchronized long dataChanged(long since) {
		since = super.dataChanged(since);
		// the calculations read their parent: without one there is nothing to calculate
		if (parentCache == null) {
			size = 0;
			return since;
		}
		check(parentSize() - getOffset(), true);
		size = Math.max(0, calculate(since));
		return since;
	}

	@Override
	protected int calculate(long since) {
		int end = parentSize() - getOffset();
		for (int i = getUpdateSinceIndex(since); i < end; i++) {
			setValue(i, getParentValue(i + getOffset()));
		}
		return Math.max(0, end);
	}
}
