/*
 * Linked list of chart paint objects, built on BList with typed accessors, that stays sorted by
 * preferred z-order. add scans from the front and inserts before the first element with a strictly
 * greater z-order.
 */
package com.miratra.chart.gui.components;

import com.cortalconsors.service.gui.ichart.ChartObjectsList;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.miratra.data.links.BList;

public class PaintObjectsList extends BList implements ChartObjectsList
  {
public synchronized void remove(ChartPaintObject obj)
    {
    super.remove(obj);
    }
public ChartPaintObject next(ChartPaintObject obj)
    {
    return (ChartPaintObject)super.next(obj);
    }
  /**
   * With z-orders 1, 2 and 5, a new element with z-order 2 lands after the existing 2 and before
   * 5, so equal orders keep insertion order. If no element has a greater order, the element is
   * appended, and an empty list gets it as its only element.
   */
  public synchronized void add(ChartPaintObject po)
    {
    // add so pos priority is automatically preserved
    ChartPaintObject cur = null;
    ChartPaintObject prev = null;
    while((cur = next(cur)) != null)
      {
      if (cur.getPrefferedZOrder() > po.getPrefferedZOrder())
        {
        // add in front of cur
        if (prev == null)
          addFirst(po); // prev == null . make first
        else
          add(po , prev);
        return;
        }
      prev = cur;
      }
    super.add(po);
    }
  public ChartPaintObject first()
    {
    return (ChartPaintObject)super.firstImpl();
    }
  public ChartPaintObject last()
    {
    return (ChartPaintObject)super.lastImpl();
    }
  public synchronized void clear()
    {
    super.clear();

    }
  }
