package com.miratra.chart.data;

import com.cortalconsors.service.gui.ichart.ChartInstrument;
import com.miratra.chart.data.core.InstrumentDataListener;

import java.util.HashMap;
import java.util.Map;

/**
 * One per program. Keeps one InstrumentController per instrument, shared by all caches showing
 * it, and disposes of it when the last of them goes. Instruments are told apart by their unique
 * id.
 */
public class DataController {
	private static final DataController instance = new DataController();

	private final Map controllers = new HashMap();

	private DataController() {
	}

	public static DataController getInstance() {
		return instance;
	}

	private static Object getKey(ChartInstrument instrument) {
		Object id = instrument.getUniqueId();
		return id == null ? instrument : id;
	}

	public synchronized InstrumentController addControllerForInstrument(ChartInstrument instrument, InstrumentDataListener listener) {
		Object key = getKey(instrument);
		InstrumentController controller = (InstrumentController) controllers.get(key);
		if (controller == null) {
			controller = new InstrumentController(instrument);
			controllers.put(key, controller);
		}
		controller.addListener(listener);
		return controller;
	}

	public synchronized void removeControllerForInstrument(ChartInstrument instrument, InstrumentDataListener listener) {
		if (instrument == null) {
			return;
		}
		Object key = getKey(instrument);
		InstrumentController controller = (InstrumentController) controllers.get(key);
		if (controller != null && controller.removeListener(listener) == 0) {
			controllers.remove(key);
			controller.dispose();
		}
	}
}
