/*
 * Base for tool indicators drawn over a trend: the parent is cast to ChartTrendObject, and
 * conversions between values, scale values and screen positions are delegated to it or to its
 * scale converter. getSnapPoint searches the data around a date-time for the snap value closest on
 * screen to a given date-time and value, and falls back to a new point at those coordinates. The
 * two value-to-screen conversions log failures and return 0, while the other conversions let
 * exceptions through.
 */
package com.miratra.chart.gui.components.indicators.tools;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.core.primitives.CPoint;

import java.awt.Color;

public abstract class AbstractTrendReferenceIndicator extends AbstractDependenceToolIndicator
{
  private static Logger logger = Logger.getLogger (AbstractTrendReferenceIndicator.class.getName());
  protected static final Color DEFAULT_COLOR = new Color(0x006699);

  public AbstractTrendReferenceIndicator(ChartComponent chartComponent,
		                     ChartMultiPaintObject parent,
		                     String name) 
		                     throws UnsupportedPaintObjectException
  {
	super(chartComponent, parent, name);
  }
  
  
  //Ввод-вывод с учетом вертикальной шкалы
  public double convertValueToScreenDouble(double dValue)
  {
    try 
    {
      return getTrendObject().getScaleConverter().convertValueToScreenDouble(dValue);
	}
	catch (Exception e) 
	{
	  // Any exception, including one from a parent that is null or not a trend, is logged and
	  // turned into screen position 0.0.
	  logger.log (1, e);
	  return 0.0;
	}
  }

  protected boolean isObjectSupported(ChartMultiPaintObject object)
  {
    return super.isObjectSupported(object);
  }  

  public int convertValueToScreen(double value) 
  {
    try 
    {
      return getTrendObject().convertValueToScreen(value);
	}
	catch (Exception e) 
	{
	  logger.log (1, e);
	  return 0;
	}
  }
  
  public double convertValueToVerticalScale(double value)
  {
	  return getTrendObject().convertValueToVerticalScale(value);
  }
    
  
  public double convertScreenToValue(double x) 
  {
	  return getTrendObject().convertScreenToValue(x);
  }
  
  public ChartTrendObject getTrendObject()
  {
      // Throws ClassCastException if the parent is not a ChartTrendObject; a null parent yields
      // null, which getSnapPoint checks for.
      return (ChartTrendObject) getParent();
  }
  
  public double convertValueToScaleValue (final double value)
  {
      return getTrendObject().getScaleConverter().convertValueToScaleValue(value);
  }

  public double convertScaleValueToValue(final double value)
  {
      return getTrendObject().getScaleConverter().convertScaleValueToValue(value);
  }

  /**
   * Returns the largest of value and all snap values, so 5 with points 3 and 7 gives 7; an empty
   * array returns value unchanged.
   */
  protected double getMaxSnap(double value, ChartPoint[] snapPoints)
  {
    for (int i = 0; i < snapPoints.length; i++) 
    {
      value = Math.max(value, snapPoints[i].getValue()); 
    }
    return value;
  } 

  protected double getMinSnap(double value, ChartPoint[] snapPoints)
  {
    for (int i = 0; i < snapPoints.length; i++) 
    {
      value = Math.min(value, snapPoints[i].getValue()); 
    }
    return value;
  }
  
  public ChartPoint getSnapPoint(double value, long dateTime)
  {
    ChartPoint mValue = null;
	if (getTrendObject() != null)
    {
      ChartDataCache dataCache = getTrendObject().getDataCache();
      if (dataCache != null && !dataCache.isEmpty())
	  {
	    int index = dataCache.getExistingIndex (dateTime);
		// Starting at MAX_VALUE lets the first finite distance become the initial candidate.
		double dDistance = Double.MAX_VALUE;
		double dResultX = convertDateTimeToScreenDouble (dateTime);
	    double dResultY = convertValueToScreenDouble (value);
		// Scans outward from index, covering index-39 to index+39 and checking forward before
		// backward; at i = 0 the same index is checked twice, and the second pass cannot replace
		// the first because the comparison is strict.
		for (int i = 0; i < 40; i++)
		{
		  if (index + i < dataCache.size())
		  {
            ChartPoint[] snapValue = getTrendObject().getSnapValues (index+i);
		    if (snapValue != null)
			{
	         for (int j = 0; j < snapValue.length; j++) 
             {
			   double dX = convertDateTimeToScreenDouble (snapValue[j].getDateTime());
			   double dY = convertValueToScreenDouble (snapValue[j].getValue());
			   // The squared pixel distance is enough for comparison without a square root:
			   // offsets of 3 and 4 give 25.
			   double dAct = (dX-dResultX)*(dX-dResultX) + (dY-dResultY)*(dY-dResultY);
			   if (dAct < dDistance)
			   {
				 mValue = snapValue[j];
				 dDistance = dAct;
				 if (dDistance < 0.0001)
				 {
				   // This break leaves only the loop over the snap values at this index; the outer
				   // scan carries on.
				   break;
                 }
			   }
			 } 
			}
		   }
		   if (index - i >= 0)
		   {
	        ChartPoint[] snapValue = getTrendObject().getSnapValues (index-i);
		    if (snapValue != null)
			{
	         for (int j = 0; j < snapValue.length; j++) 
             {
			   double dX = convertDateTimeToScreenDouble (snapValue[j].getDateTime());
			   double dY = convertValueToScreenDouble (snapValue[j].getValue());
			   double dAct = (dX-dResultX)*(dX-dResultX) + (dY-dResultY)*(dY-dResultY);
			   if (dAct < dDistance)
			   {
				 mValue = snapValue[j];
				 dDistance = dAct;
				 if (dDistance < 0.0001)
				 {
				   break;
				 }
			   }
			 } 
		    }
		   }
        }
      }
    }
	if (mValue == null)
	{
      // When there is no trend, no data or no snap value, a new point is returned at the requested
      // date-time and value.
      mValue = new CPoint (dateTime, value);
	}
	return mValue;
  }    
}
