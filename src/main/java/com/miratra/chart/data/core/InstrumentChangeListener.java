package com.miratra.chart.data.core;

import com.cortalconsors.service.gui.ichart.ChartInstrument;
import com.miratra.chart.data.TrendTickCache;

/**
 * Told when the instrument shown by a trend's cache is replaced.
 */
public interface InstrumentChangeListener {
	void instrumentChanged(TrendTickCache cache, ChartInstrument oldInstrument, ChartInstrument newInstrument);
}
