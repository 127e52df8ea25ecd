package com.miratra.chart.gui.dnd;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartConfigurationInterface;
import com.miratra.xml.DomHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helper class for converting the chart configuration to and from XML.
 * <p>
 */
public class DomTransferHelper extends DomHelper {

  private static Logger logger = Logger.getLogger(DomTransferHelper.class.getName());

  /**
   * Creates this configuration.
   *
   * @return the new configuration Element
   */
  public static Element getConfiguration(ChartConfigurationInterface config) {
    try {
      // A fresh root element carries the version attribute before the configuration writes itself
      // into it.
      Element element = DomHelper.createElement("root");
      DomHelper.setAttribute(element, "ChartVersion", "6.0.1");
      config.write(element, 0);
      return element;
    }
    catch (Exception ex) {
      logger.log(1, ex);
      // Returns null on any failure, so callers must handle a null element.
      return null;
    }
  }

  /**
   * Does nothing.
   *
   * @param configuration - the configuration
   */
  public static void setConfiguration(ChartConfigurationInterface configuration) {
  }

  /**
   * Converts the ChartConfiguration to a String.
   * <p>
   * @return the String representation or {@code null} in case of an error
   */
  public static String convertToString(ChartConfigurationInterface config) {
    return convertToString(DomTransferHelper.getConfiguration(config));
  }

  /**
   * Converts the String representation of the ChartConfiguration to a DOM Element.
   * <p>
   * @return the Element or {@code null} in case of an error
   */
  public static Element convertToDom(String configXml) {
    if (configXml != null) {
      try {
        // getBytes uses the platform default charset. This matches the default-charset decoding in
        // convertToString(Node), so round trips are consistent only under one default charset.
        Document doc = readFromStream(new ByteArrayInputStream(configXml.getBytes()));
        return doc.getDocumentElement();
      }
      catch (Exception ex) {
        logger.log(1, ex);
        return null;
      }
    }
    else {
      return null;
    }
  }

  /**
   * Converts the given DOM node to a String.
   * <p>
   *
   * @return the String representation or {@code null} in case of an error
   */
  public static String convertToString(Node dom) {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      writeToStream(dom, out, true);
      // Decodes with the platform default charset.
      return new String(out.toByteArray());
    }
    catch (Exception ex) {
      logger.log(1, ex);
      return null;
    }
  }
}
