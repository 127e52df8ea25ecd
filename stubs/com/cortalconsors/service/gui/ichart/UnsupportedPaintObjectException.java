// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * Thrown when a paint object cannot be created in, or attached to, a given parent or chart.
 */
public class UnsupportedPaintObjectException extends Exception {

	public UnsupportedPaintObjectException(String message) {
		super(message);
	}
}
