/*
 * Draws Fibonacci time zones: vertical lines at the start x plus a step times 0, 1, 2, 3, 5, 8,
 * 13, 21 and 34, where the step is the screen distance from start to end divided by 34, so the
 * last line falls on the end date-time. The start and end date-times are set by
 * setReferenceValues, written to and read from the Start and End attributes, and changed by the
 * inner mouse hook while dragging. Ids set on the graphics adapter link painting to hit-testing:
 * lines get 300 and up and handle points 101 and up, and the tooltip and the hook map these ids
 * back.
 */
package com.miratra.chart.gui.components.indicators.tools;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.indicators.line.AbstractLineIndicator;
import com.miratra.chart.gui.components.tools.AbstractRootLineIndicatorTool;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.DynamicIcon;
import com.miratra.chart.gui.core.ProxyMouseHook;
import com.miratra.chart.gui.core.primitives.AbstractCLine;
import com.miratra.xml.DomHelper;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import org.w3c.dom.Element;

public class FibonacciTimeZonesIndicator extends AbstractLineIndicator
{
  public static final String OBJECT_ID = "Indicator.FibonacciTimeZonesIndicator";
  private final static int[] fibonacciNumbers =
	  new int[]{0, 1, 2, 3, 5, 8, 13, 21, 34};
  /**
   * Package-private so the inner hook can move them; both are date-times, converted to x on every
   * paint.
   */
  long startDateTime,
	  endDateTime;

  public static void register()
  {
    ChartController.getInstance().addChartObject(FibonacciTimeZonesIndicatorTool.class);
  }  

  public FibonacciTimeZonesIndicator(ChartComponent chartComponent,
					                 ChartMultiPaintObject parent) 
					      throws UnsupportedPaintObjectException
  {
	super(chartComponent, parent, null);
	dynamicIcon = ChartIconFactory.getDynamicIcon(DynamicIcon.ReferenceIcon.class, "FibonacciTimeZones.png");
	setActivityType(1);
	color = DEFAULT_COLOR;
  }

  public void paint(ChartComponent chartComponent,
					Graphics2D g2D,
					ChartScheme chartScheme,
					long fromDateTime,
					long toDateTime,
					int width, int height) 
  {
	try
	{
	  graphicsAdapter.startPaint(g2D);
      g2D.setColor(getColor());
      
      double dStart = convertDateTimeToScreenDouble(startDateTime),
             dEnd = convertDateTimeToScreenDouble(endDateTime);
      // Example: start x 100 and end x 440 give step 340 / 34 = 10 and lines at 100, 110, 120,
      // 130, 150, 180, 230, 310 and 440.
      double dDelta = (dEnd - dStart) / fibonacciNumbers[fibonacciNumbers.length-1];
      if (dDelta < 0)
      {
    	  // An end left of the start clamps the step to 0, so all lines collapse onto the start.
    	  dDelta = 0;
      }
      int iPrevX = 0;
      for (int i = 0; i < fibonacciNumbers.length; i++) 
      {
          int x = (int)(dStart + fibonacciNumbers[i] * dDelta);
		  graphicsAdapter.drawLine(x, 0, x, height).setId(300 + i);
		  if (isSelected())
		  {
              String str = String.valueOf(fibonacciNumbers[i]);
              int iWidth = ChartDrawTools.calculateWidth(str, g2D.getFontMetrics());
              // A label is drawn only when the gap to the previous line exceeds the label width
              // plus 4 pixels, so crowded lines lose their labels; iPrevX moves on even when a
              // label is skipped.
              if (x - iPrevX > 4 + iWidth)
              {
                g2D.drawString(str, x - iWidth - 2, 10);
              }
		   
			  // With nine entries every line gets a handle at half height, ids 101 to 109, drawn
			  // only while selected; 101 is the start handle and 102 to 109 are the handles the
			  // hook drags to set the end.
			  if (i < 10)
			  {
				paintLinePoint(getGraphicsAdapter(), chartScheme, x, height >> 1).setId(101 + i);
			  }
			  iPrevX = x;
		  }
      }
	 }
	 finally
	 {
	   graphicsAdapter.stopPaint();
	 }
  }

  protected MouseHook createMouseHook()
  {
    return new FibonacciTimeZonesIndicatorHook();
  }

  protected void createSignalsContainer() throws UnsupportedPaintObjectException
  {
	//No signals container
  }

  public void readAdditionalData(Element e, int nVersion) 
  {
	// Only version 0 is read or written; for other versions both fields stay as they are.
	if (nVersion == 0)
	{
	  startDateTime = DomHelper.getAttribute(e, "Start", startDateTime);
      endDateTime = DomHelper.getAttribute(e, "End", endDateTime);
    }
  }
  public void writeAdditionalData(Element e, int nVersion) 
  {
    if (nVersion == 0)
	{
	  DomHelper.setAttribute(e, "Start", startDateTime);
      DomHelper.setAttribute(e, "End", endDateTime);
    }
  }

  public String getTooltipAt (ChartComponent chartComponent, int x, int y)
  {
	 int iId = graphicsAdapter.getId(x, y);
	 String toolTip = super.getTooltipAt (chartComponent, x, y);
	 if (iId >= 300)
	 {
	   // Line id 300 + i maps back to entry i, so id 305 appends " (8%)".
	   toolTip +=  " (" + String.valueOf(fibonacciNumbers[iId-300]) + "%)";
     }
     return toolTip;
   }

  public AbstractCLine getLine(int index)
  {
    return null;
  }

  public int getLinesCount()
  {
    return 0;
  }

  public void setReferenceValues(long startDateTime, long endDateTime, double startValue, double endValue)
  {
    this.startDateTime = startDateTime;
    this.endDateTime = endDateTime;
  }
  
  public static class FibonacciTimeZonesIndicatorTool extends AbstractRootLineIndicatorTool
  {
	public FibonacciTimeZonesIndicatorTool(ChartTool chartTool)
	{
	  super(chartTool, "FibonacciTimeZones.png", chartTool.getToolbar());
	}

	/**
	 * State 109 is the handle for entry 8 (34); dividing by 34 and multiplying back by 34 puts the
	 * end exactly at the mouse, so the end of a new indicator follows the cursor.
	 */
	protected void setInitialState(AbstractLineIndicator chartObject)
	{
	  ((ProxyMouseHook)chartObject.getMouseHook()).setHookState(109);
	}
	
	protected AbstractLineIndicator createIndicator(ChartComponent chartComponent,
													ChartTrendObject chartTrendObject) 
		                                throws UnsupportedPaintObjectException 
	{
      return new FibonacciTimeZonesIndicator(chartComponent, chartTrendObject);
	}
  }
  
  
  /**
   * hookState -
   * # 1 - горизонтальное смещение левой точки
   * # 3 - горизонтальное смещение отрезка
   * # 101 - смещение стартовой точки
   * # 102..200 - точки Fib(), задающие конец отрезка
   */
  protected class FibonacciTimeZonesIndicatorHook extends ProxyMouseHook
  {
	/**
	 * xDiff1 and xDiff2 are the offsets from the grab point to the start and end x, captured in
	 * check() for segment moves.
	 */
	int xPos,
        xDiff1,
        xDiff2;
	

	public void mouseDragged (MouseEvent e)
	{
	  // check runs first, so a drag that starts with no state takes its state from the element
	  // under the mouse.
	  check(e);
	  mouseDraggedImpl (e);
	}

    protected void mouseDraggedImpl (MouseEvent e)
	{
	  /**
	   * если при drag - выпрыгиваем за пределы графика, инициируем scroll
	   * и меняем параметр
	   */
	  long dateTime = getChartTool().getAutoScroller().process(e);
		
	  // States 3, 101 and the handle states scroll to the auto-scroller's dateTime, while state 1
	  // scrolls to the new start; when scrollToDateTime returns false, the chart is updated
	  // explicitly.
	  switch (hookState)
	  {
	    case 1:
	    {
	      startDateTime = chartComponent.convertScreenToDateTime (e.getX());
          if (!chartComponent.scrollToDateTime(startDateTime))
		  {
		    chartComponent.update(true);
		  }
	    }	
		return;
	    case 3:
	    {
	      // Subtracting the stored offsets moves start and end together and keeps the segment's
	      // screen width.
	      startDateTime = chartComponent.convertScreenToDateTime(e.getX() - xDiff1);
		  endDateTime = chartComponent.convertScreenToDateTime(e.getX() - xDiff2);
          if (!chartComponent.scrollToDateTime(dateTime))
		  {
		    chartComponent.update(true);
		  }
	    }
		return;
		case 101:
		{
		  startDateTime = chartComponent.convertScreenToDateTime(e.getX());
          if (!chartComponent.scrollToDateTime(dateTime))
		  {
		    chartComponent.update(true);
		  }
		}
		return;
		default:
		{
		  // Стартовая точка зафиксирована, шаг вычисляется по перетаскиваемой точке Fib()
		  if (hookState >= 102 && hookState <= 200)
		  {
   		    double dX = (double)e.getX(),
               dX0 = convertDateTimeToScreenDouble (startDateTime),
               dDX = (dX - dX0)/ (double)fibonacciNumbers[hookState-101];
          	 if (dDX < 0)
          	 {
          		 dDX = 0;
          	 }
             dX = dX0 + (double)fibonacciNumbers[fibonacciNumbers.length-1] * dDX;
		    endDateTime = chartComponent.convertScreenToDateTime (dX);
		    if (!chartComponent.scrollToDateTime(dateTime))
	   	    {
   	 	      chartComponent.update(true);
	   	    }
           }
           // Only states outside 1, 3 and 101 pass the drag on to the superclass; those three
           // return early.
           super.mouseDragged(e);
		}
	  }
	}

	public void mousePressed (MouseEvent e)
	{
	  super.mousePressed (e);
      check(e);
	}

	public void mouseReleased (MouseEvent e)
	{
	  getChartTool().getAutoScroller().stopScroll();
	  // Resetting to -1 makes the next press or drag choose the state again in check().
	  hookState = -1;
      super.mouseReleased (e);
	}

    /**
     * Если состояние не задано, оно берётся по элементу под мышью.
     * Захват одной из линий (id >= 300) переводит хук в смещение всего отрезка.
     */
    protected void check(MouseEvent e)
    {
      if (hookState == -1)
	  {
	    // Handle ids 101 to 109 become the hook state directly and select the start handle or one
	    // of the end-setting handles.
	    hookState = graphicsAdapter.getId(e.getX(), e.getY());
        if (hookState >= 300)
		{
         hookState = 3;
		 xPos = e.getX();
         xDiff1 = xPos - convertDateTimeToScreen(startDateTime);
         xDiff2 = xPos - convertDateTimeToScreen(endDateTime); 
		}
      }
    }	  
  }
}
