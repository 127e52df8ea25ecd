// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * Data carried by a drag of chart instruments.
 */
public interface ChartDragAndDropTransferable extends Transferable {
	/** Flavour whose transfer data is a ChartInstrument[], the instruments themselves (within the program). */
	DataFlavor CHART_INSTRUMENTS_FLAVOUR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=\""
			+ ChartInstrument[].class.getName() + "\"", "Chart instruments");
}
