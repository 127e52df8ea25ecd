/*
 * Receives the scheme from Scheme.fireChanged whenever that scheme notifies its listeners.
 */
package com.miratra.chart.gui.core;

import com.cortalconsors.service.gui.ichart.ChartScheme;

public interface SchemeChangeListener {
    public void schemeChanged(ChartScheme scheme);
}
