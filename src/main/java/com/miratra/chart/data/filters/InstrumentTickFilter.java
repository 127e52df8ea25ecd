package com.miratra.chart.data.filters;

import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartInstrument;
import com.miratra.chart.data.InstrumentController;
import com.miratra.chart.data.InstrumentTickCache;

/**
 * Root filter of an instrument's tick cache. Its bars may have passed the cache's wrong-tick
 * filter, so the real last tick is taken from the instrument's unfiltered data.
 */
public class InstrumentTickFilter extends EmptyTickFilter {
	private final InstrumentTickCache instrumentCache;
	private ChartInstrument instrument;

	public InstrumentTickFilter(InstrumentTickCache instrumentCache) {
		this.instrumentCache = instrumentCache;
	}

	public void setInstrument(ChartInstrument instrument) {
		this.instrument = instrument;
	}

	public ChartInstrument getInstrument() {
		return instrument;
	}

	public ChartDataHistoricTick getRealLastTick() {
		InstrumentController controller = instrumentCache.getInstrumentController();
		ChartDataHistoricTick tick = controller == null ? null : controller.getLastTick();
		return tick != null ? tick : super.getRealLastTick();
	}

	/**
	 * The data comes from the instrument, so the instrument names it.
	 */
	public String getName(boolean fullName) {
		return instrument == null ? super.getName(fullName) : instrument.getInstrumentName(!fullName);
	}
}
