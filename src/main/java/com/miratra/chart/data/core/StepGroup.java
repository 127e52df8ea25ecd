package com.miratra.chart.data.core;

/**
 * A zebra stripe: a span of one compression period drawn gray or white, or a break. It refers to
 * the step it was cut from.
 */
public class StepGroup extends Step {
	public Step step;
	public boolean isGray = false;

	public String toString() {
		return super.toString() + (isGray ? ", gray" : "");
	}
}
