/*
 * Base for chart tool indicators: it gives empty defaults for vertical-scale painting and range
 * correction, looks up a localized display name, and attaches an optional mouse hook to the chart
 * component while the object is selected. Construction runs in a fixed order: mouseHook is filled
 * from createMouseHook(), the name is chosen, the parent is attached, and the graphics adapter is
 * created last.
 */
package com.miratra.chart.gui.components.indicators.tools;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.AbstractMultiPaintObject;
import com.miratra.gui.utils.NLS;

import java.awt.Graphics2D;

public abstract class AbstractToolIndicator extends AbstractMultiPaintObject
{
  /**
   * Java runs this initializer after the superclass constructor and before the constructor body,
   * so a subclass override of createMouseHook() runs before that subclass's own fields are set;
   * null means no hook.
   */
  protected MouseHook mouseHook = createMouseHook();
  protected String name;

  public AbstractToolIndicator(ChartComponent chartComponent,
					           ChartMultiPaintObject parent,
					           String name) 
  					throws UnsupportedPaintObjectException
  {
	super(chartComponent, null);
	// A null name falls back to createName(), which by default returns the object id.
	this.name = name != null?name:createName();
	setParent (parent);
    createGraphicsAdapter();
  }

  public void paintVertcalScale(final ChartComponent chartComponent,
	                            final ChartScaleConvertor chartScaleConvertor,
					            final Graphics2D g2D,
					            final ChartScheme chartScheme,
					            final int x,
					            final int y)
  {
  }

  public void paintPositionInfoVertcalScale(final ChartComponent chartComponent,
                                            final ChartScaleConvertor chartScaleConvertor,
                                            final Graphics2D g2D,
                                            final ChartScheme chartScheme,
                                            final long dateTime,
                                            final int x,
                                            final int y) 
  {
  }  

  /**
   * Leaves extrems unchanged, so by default a tool adds nothing to the value range.
   */
  public void correctRangeExtrems(final ChartComponent chartComponent,
		                          final long fromDateTime, 
		                          final long toDateTime, 
                                  final double[] extrems)
  {
  }
   
  public String getName(final boolean shortName)
  {
	  // Short names use the key with ".short" appended, so a name "X" looks up "X.short".
	  return NLS.getNLS(shortName ? name + ".short" : name);
  }
  
  
  public MouseHook getMouseHook() {
    return mouseHook;
  }

  protected MouseHook createMouseHook() {
     return null;
  }
  
 /**
  * При смене выделения мышиный хук подключается к компоненту графика или отключается от него.
  */
  @Override
  public synchronized void setSelected(boolean aValue) 
  {
    // Returning on an unchanged value keeps this method from hooking or unhooking the same hook
    // twice in a row.
    if (aValue == isSelected())
    {
      return;
    }
    super.setSelected(aValue);
    if (getMouseHook() != null) 
    {
      if (aValue) 
      {
        getChartComponent().hookMouse(getMouseHook());
      } 
      else 
      {
        getChartComponent().unhookMouse(getMouseHook());
      }
    }
  }

  public String createName()
  {
	  return getObjectId();
  }
}
