package com.miratra.chart.data.core;

import com.miratra.chart.data.InstrumentController;
import com.miratra.chart.data.InternalDataCache;

/**
 * Receives the data an InstrumentController fetched for it. The cache is null when the request
 * failed.
 */
public interface InstrumentDataListener {
	void dataArrived(InternalDataCache cache, InstrumentController controller);
}
