package com.miratra.chart.gui.core;

/**
 * Debug traces of the chart, printed only when the system property "com.miratra.chart.debug"
 * is true.
 */
public class Debug {
	private static final boolean enabled = Boolean.getBoolean("com.miratra.chart.debug");

	public static boolean isEnabled() {
		return enabled;
	}

	public static void info(String message) {
		if (enabled) {
			System.out.println(message);
		}
	}
}
