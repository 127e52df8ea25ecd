/*
 * Combines several Transferables into one, as collected when a drag starts on a component with
 * several handlers. Each query goes through the contained transferables in the order they were
 * added.
 */
package com.miratra.chart.gui.dnd;

import com.cortalconsors.service.gui.ichart.ChartDragAndDropTransferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class ChartMultiTransferable implements ChartDragAndDropTransferable {

  private LinkedList transferables = new LinkedList();

  public ChartMultiTransferable() {
  }

  public void addTransferable(Transferable transferable) {
    transferables.add(transferable);
  }

  /**
   * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
   */
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    // The first transferable supporting the flavour supplies the data and later ones are never
    // asked, so with two instrument transferables only the first one's instruments are returned.
    Iterator iter = transferables.iterator();
    Transferable next;
    while (iter.hasNext()) {
      next = (Transferable)iter.next();
      if (next.isDataFlavorSupported(flavor)) {
        return next.getTransferData(flavor);
      }
    }
    throw new UnsupportedFlavorException(flavor);
  }

  /**
   * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
   */
  public DataFlavor[] getTransferDataFlavors() {
    // Flavours are concatenated without removing duplicates: two transferables each offering
    // string and instrument flavours give a four-element array. With no transferables the result
    // is an empty array.
    ArrayList result = new ArrayList();
    Iterator iter = transferables.iterator();
    Transferable next;
    while (iter.hasNext()) {
      next = (Transferable)iter.next();
      DataFlavor[] flavors = next.getTransferDataFlavors();
      if (flavors != null) {
        for (int n = 0; n < flavors.length; n++) {
          result.add(flavors[n]);
        }
      }
    }
    DataFlavor[] dataFlavor = new DataFlavor[result.size()];
    result.toArray(dataFlavor);
    return dataFlavor;
  }

  /**
   * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
   */
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    // Returns true as soon as one transferable supports the flavour; an empty list gives false.
    boolean result = false;
    Iterator iter = transferables.iterator();
    Transferable next;
    while (iter.hasNext()) {
      next = (Transferable)iter.next();
      result = next.isDataFlavorSupported(flavor);
      if (result) {
        return result;
      }
    }
    return result;
  }
}
