package com.miratra.chart.gui.components.signals;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartSignal;
import com.miratra.chart.gui.components.indicators.animated.AbstractSignalAnimation;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.Scheme;
import com.miratra.gui.utils.GraphicsAdapter;
import com.miratra.gui.utils.NLS;

import java.awt.Color;
import java.awt.Graphics2D;
import java.text.SimpleDateFormat;

/** Buy or sell signal at a single date-time.
  */
public class BuySellSignal extends AbstractSignal
{
   /** Default marker size.*/
   protected final static int STANDART_SIZE = 3;
   
   /**
    * Signal time in the chart's date-time units.
    */
   private long     startTime;
   /**
    * Chart value where the marker is drawn.
    */
   private double   value;
   /**
    * Source price taken when the signal was built, or -Double.MAX_VALUE without a trend. It is
    * shown first in the info text.
    */
   private double   alarmValue;
   
   /** Creates new buy sell signal.
     * @param signalsContainer container for current signal.
     * @param startDateTime signal time.
     * @param value signal value.
     * @param alarmValue source value that generate the signal.
     * @param type signal type.
     */
   public BuySellSignal( AbstractSignalContainer signalsContainer,
                         long   startDateTime, 
                         double value,
                         double alarmValue,
                         int    type)
   {
      super( signalsContainer, type);

      this.startTime  = startDateTime;
      this.value      = value;
      this.alarmValue = alarmValue;
   }
   /** Returns start date-time for object painting.*/
   @Override
   public long getStartDateTime()
   {
      return startTime;
   }
   /** Returns max end date-time for object painting.*/
   @Override
   public long getEndDateTime()
   {
      // A one-unit span starting at the signal time.
      return startTime + 1;
   }
   /** Creates tooltip information text for given position.
     * @param component stock chart component.
     * @param graphicsAdapter graphics adapter for object.
     * @param x location x.
     * @param y location y.
     * @return component tooltip.
     */
   @Override
   public String getTooltipAt( ChartComponent component, 
                               GraphicsAdapter graphicsAdapter, 
                               int x, int y)
   {
      String info = getInfo();
      
      // For a protected parent, the tooltip also names the parent.
      if( getSignalsContainer().isParentProtected())
      {
         info = NLS.getNLS( "Signal.From", 
                            new Object[]{ info, 
                                          getSignalsContainer().getParent().getName( false)});
      }
      return info;
   } 
   /** Getter for info.
     * @return tooltip String.
     */
   @Override
   public String getInfo()
   {
      SimpleDateFormat format;
      ChartComponent component = getSignalsContainer().getChartComponent();
      // Date format 2 for intraday charts, 5 otherwise.
      if( component.isIntraday())
      {
         format = ChartControllerManager.getDateFormat( 2);
      }
      else
      {
         format = ChartControllerManager.getDateFormat( 5);
      }
      // Text has the form "Buy <alarm value> (<value>); <date>"; any non-buy type reads "Sell".
      return NLS.getNLS( getType() == 1 ? "Buy" : "Sell") + " " +
             component.formatVertical( alarmValue, false) + 
            " (" + 
            component.formatVertical( value, false) + "); " +
            format.format( new Long( startTime));
   }
   /** Getter for vertical pixels for buy/sell signal position.
     * @return signal vertical screen position.
     */
   @Override
   public int getY()
   {
      return convertValueToScreen( value);
   }
   @Override
   public int getX()
   {
      return getSignalsContainer().convertDateTimeToScreen( startTime);
   }
   @Override
   public void paint( ChartComponent component, GraphicsAdapter graphicsAdapter, int x, int y,
                      ChartScheme scheme, boolean fillLiles, int i1, int i2)
   {
      Graphics2D g = graphicsAdapter.getGraphics();
      
      // Drawn only within 5 px outside the paint area, so markers cut by an edge still show.
      if( (x > -5) && (x < (component.getPaintAreaWidth()+5)))
      {
         int size = STANDART_SIZE;
         
         // A selected signal in alarm state 1 gets a yellow 4x4 square around its point.
         if((getAlarmState() == 1) && fillLiles)
         {
            g.setColor( Color.yellow);
            ChartDrawTools.fillRect( g, x-2,y-2,4,4);
            g.setColor( scheme.getColor( Scheme.SIGNAL_BORDER));
            ChartDrawTools.drawRect( g, x-2,y-2,4,4);
         }
         // This is a reference comparison with Color.white.
         if( scheme.getContrastColor() == Color.white)
         {
            size++;
         }
         // Selected markers are 2 px larger. For example, base 3 becomes 5, or 6 with a white
         // contrast color.
         if( fillLiles)
         {
            size += 2;
         }
         int[][] coords;
         if( getType() == 1) // buy
         {
            g.setColor( scheme.getColor( Scheme.SIGNAL_BUY));
            // Buy triangle lies below the point with its apex at (x, y). For size 3: (x-3,y+6),
            // (x+3,y+6), (x,y), (x-2,y+5).
            coords = new int[][]
            {
               { x-size,   (x+size),   x,     x-size+1 },
               { y+(size<<1), y+(size<<1), y, y+(size<<1)-1 }
            };
            size++;
         }
         else if( getType() == 2) // sell
         {
            g.setColor( scheme.getColor( Scheme.SIGNAL_SELL));
            // Sell triangle mirrors the buy triangle above the point, apex down at (x, y).
            coords = new int[][]
            {
               { x-size+1, x,         x+size, x-size },
               { y-(size<<1)+1, y,     y-(size<<1),    y-(size<<1) }
            };
         }
         else{ return; }
         
         // Tagging the filled shape with this signal is what lets getSignal find it under the
         // mouse.
         graphicsAdapter.fillPolygon( coords[0], coords[1], 4)
                 .setUserObject( this);
         g.setColor( scheme.getColor( Scheme.SIGNAL_BORDER));
         ChartDrawTools.drawPolyline( g, coords);
      }
   }
   /** Adapts data of current signal from given one.
     * @param other signal to adapt current from.
     * @return true if any changed were applyed to current object, false otherwise.
     */
   @Override
   public boolean adaptFrom( AbstractSignal other)
   {
      // Besides what the superclass adapts, only the start time is taken over here.
      boolean changed = super.adaptFrom( other);
      BuySellSignal bsOther = (BuySellSignal)other;
      
      if( startTime != bsOther.startTime)
      {
         changed = true;
         startTime = bsOther.startTime;
      }
      
      return changed;
   }
   /** Debug strings.
     */
   @Override
   public String toString()
   {
      return startTime + "; " + value;
   }
   @Override
   public boolean isEquals( AbstractSignal other)
   {
      return super.isEquals( other);
   }
   @Override
   public double getValue(){ return value; }
   @Override
   public void setValue( double value){ this.value = value; }
   public double getAlarmValue(){ return alarmValue; }
   /** Compares value with given signal when both have the same type.
     */
   @Override
   public int getDirection( ChartSignal value)
   {
      BuySellSignal bsValue = (BuySellSignal)value;
      // A 1 here means both are buys (1 & 2 is 0). A higher value then gives 1; an equal one gives
      // -1.
      if( (getType() & bsValue.getType()) == 1)
      {
         return this.value > bsValue.value ? 1 : -1;
      }
      // Both sells: a lower value gives 1. Mixed types give 0.
      if( (getType() & bsValue.getType()) == 2)
      {
         return this.value < bsValue.value ? 1 : -1;
      }
      return 0;
   }
   public boolean scrollToAlarmPosition()
   {
      // Without a chart component nothing scrolls and false is returned.
      boolean scrolled = (getChartComponent() == null) ? false : 
         getChartComponent().getChartPanel().scrollToRange( getStartDateTime(), getEndDateTime());
      
      // create animation object
      try
      {
         // The animation only runs after a successful scroll. Its failures do not change the
         // result.
         if( scrolled)
         {
            ChartPaintObject target = getSignalsContainer().getOwner();
            if( (target instanceof ChartMultiPaintObject) &&
                target.isVisible())
           {
              new AbstractSignalAnimation( (ChartMultiPaintObject)target, this,  Color.magenta, 80);
           }
         }
      }
      catch( Exception e)
      {
      }
      return scrolled;
   }
   public String getAlarmInfo()
   {
      return null;
   }
}
