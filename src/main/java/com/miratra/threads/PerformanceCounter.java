package com.miratra.threads;

import com.miratra.log.ILog;

/**
 * Measures the time since it was created and reports it at debug level.
 */
public class PerformanceCounter {

	private final String name;
	private final long start = System.nanoTime();

	public PerformanceCounter(String name) {
		this.name = name;
	}

	public void print() {
		ILog.log(ILog.DEBUG, PerformanceCounter.class, name + ": " + (System.nanoTime() - start) / 1000000L + " ms");
	}
}
