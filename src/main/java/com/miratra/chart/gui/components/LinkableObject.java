/*
 * Declares one callback that receives a ChartPaintObject as the removed source.
 */
package com.miratra.chart.gui.components;

import com.cortalconsors.service.gui.ichart.ChartPaintObject;

public interface LinkableObject
  {
  void processRemoveSource(ChartPaintObject source);
  }
