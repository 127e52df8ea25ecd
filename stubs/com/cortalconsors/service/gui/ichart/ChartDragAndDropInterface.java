// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetListener;

/**
 * Drag source and drop target of a chart.
 */
public interface ChartDragAndDropInterface extends DragGestureListener, DragSourceListener, DropTargetListener {
	/** The data to drag for the gesture, or null when nothing is to be dragged. */
	Transferable dragRecognized(DragGestureEvent event, boolean recursive);

	boolean isDataFlavorsSupported(DataFlavor[] flavors);
}
