package com.miratra.chart.data.filters;

/**
 * The filter that changes nothing: it stores the cache's bars and hands them out as they are.
 * Every tick cache keeps its bars in one (its root filter); choosing it as the output filter means
 * no filtering.
 */
public class EmptyTickFilter extends AbstractTickFilter {
	public static final String OBJECT_ID = "Filter.Empty";

	public EmptyTickFilter() {
	}

	/**
	 * The bars are the data itself, so they change from the same time on.
	 */
	public long dataChanged(long fromDateTime) {
		return fromDateTime;
	}

	/**
	 * Direction of the last price change as the cache counted it; the bars are not altered, so it
	 * stays as it is.
	 */
	public int getDynamic(int dynamic) {
		return dynamic;
	}
}
