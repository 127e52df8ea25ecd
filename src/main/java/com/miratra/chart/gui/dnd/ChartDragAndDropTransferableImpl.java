/*
 * Carries an array of chart instruments through drag and drop, offered either as the array itself
 * or as an XML string. getTransferData builds the XML anew on each call, writing each instrument
 * through the chart manager into its own Instrument element under one root.
 */
package com.miratra.chart.gui.dnd;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartDragAndDropTransferable;
import com.cortalconsors.service.gui.ichart.ChartInstrument;
import com.miratra.log.ILog;
import com.miratra.xml.DomHelper;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ChartDragAndDropTransferableImpl implements ChartDragAndDropTransferable {

  private static Logger logger = Logger.getLogger(ChartDragAndDropTransferableImpl.class.getName());

  /**
   * Flavours are matched by identity with ==, so only these exact constant instances are accepted;
   * an equal but distinct DataFlavor gets UnsupportedFlavorException.
   */
  private static DataFlavor[] flavors = new DataFlavor[] { DataFlavor.stringFlavor, CHART_INSTRUMENTS_FLAVOUR };
  private ChartInstrument[] instruments = null;

  public ChartDragAndDropTransferableImpl(ChartInstrument[] instruments) {
    this.instruments = instruments;
  }

  /**
   * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
   */
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    try {
      if (flavor == CHART_INSTRUMENTS_FLAVOUR) {
        return instruments;
      }
      else if (flavor == DataFlavor.stringFlavor) {
        // An instrument whose write throws is logged and skipped, and one for which
        // writeInstrument returns null is left out, so three instruments can yield a document with
        // two Instrument elements.
        Document doc = DomTransferHelper.createDocument(null);
        Element elemChartInstruments = doc.getDocumentElement();
        DomHelper.setAttribute(elemChartInstruments, "ChartVersion", "6.0.1");
        for (int n = 0; n < instruments.length; n++) {
          try {
            Element element = DomHelper.createElement(elemChartInstruments, "Instrument", false);
            if (ChartController.getInstance().getChartManager().writeInstrument(element, instruments[n]) != null) {
              elemChartInstruments.appendChild(element);
            }
          }
          catch (Exception ex) {
            ILog.log(4, ex);
          }
        }

        return DomTransferHelper.convertToString(doc);
      }
    }
    catch (Exception ex) {
      logger.log(1, ex);
    }

    // Reached for any other flavour and also when building the string fails, so callers see the
    // same exception in both cases.
    throw new UnsupportedFlavorException(flavor);
  }

  /**
   * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
   */
  public DataFlavor[] getTransferDataFlavors() {
    return flavors;
  }

  /**
   * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
   */
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return flavor == DataFlavor.stringFlavor || flavor == ChartDragAndDropTransferable.CHART_INSTRUMENTS_FLAVOUR;
  }
}
