package com.miratra.chart.gui.components.signals;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.AlarmSource;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartInstrument;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.DataChangeListener;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.core.AlarmEventImpl;
import com.miratra.chart.data.core.AlarmProcessor;
import com.miratra.chart.data.indicators.SignalsCache;
import com.miratra.chart.gui.ChartComponentImpl;
import com.miratra.chart.gui.components.AbstractMultiPaintObject;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.animated.AbstractSignalAnimation;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.config.fields.CheckBoxField;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.DynamicIcon;
import com.miratra.chart.gui.core.primitives.AbstractControlLine;
import com.miratra.chart.gui.core.primitives.CTrendPoint;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Signal layer that keeps buy/sell signals sorted by time in signalsCache, paints them and raises
 * alarm events. Subclasses fill updateCache in checkSignals and merge it through adaptSince.
 */
public abstract class AbstractSignalContainer extends AbstractMultiPaintObject
                                              implements DataChangeListener,
                                                         AlarmSource
{
   private static Logger logger = Logger.getLogger(AbstractSignalContainer.class.getName());
   
   private boolean  inverse          = false;
   private boolean  alarmsActive     = false;
   private boolean onlyAlarmVisible = false;
   private boolean oneSignalVisible = true;
   
   private String   nameKey          = null;
   private boolean animateLastSignal = false;
   
   /**
    * Only new signals starting at or after this time raise alarms. Long.MIN_VALUE means unset;
    * Long.MAX_VALUE blocks them all.
    */
   protected long  alarmCheckTime = Long.MIN_VALUE;
   protected AbstractSignal    lastSignal     = null;
   
   /**
    * Painted and hit-tested signals. paint reads it while holding its monitor.
    */
   protected SignalsCache<AbstractSignal> signalsCache = new SignalsCache<AbstractSignal>();
   /**
    * Signals built by the current check. adaptSince merges them into signalsCache and always
    * empties this cache.
    */
   protected SignalsCache<AbstractSignal> updateCache  = new SignalsCache<AbstractSignal>();
   
   public AbstractSignalContainer(ChartComponent component,
                                  ChartMultiPaintObject owner, 
                                  String nameKey)
      throws UnsupportedPaintObjectException
   {
      super(component,owner);
      createGraphicsAdapter();

      // With no key, the object id becomes the key for getName's lookups (key and key + ".short").
      if( nameKey == null)
      {
         nameKey = getObjectId();
      }
      this.nameKey = nameKey;
      
      dynamicIcon = ChartIconFactory.getDynamicIcon(DynamicIcon.BuySellIcon.class, null);
      setActivityType(1);
   }
   @Override
   public List getListeners(){
      return null;
   }

   public boolean isOneSignalVisible()
   {
      return oneSignalVisible;
   }
   public void setOneSignalVisible(boolean oneSignalVisible)
   {
      if(this.oneSignalVisible != oneSignalVisible){
         this.oneSignalVisible = oneSignalVisible;
      }
   }
   public boolean isOnlyAlarmVisible()
   {
      return onlyAlarmVisible;
   }
   public void setOnlyAlarmVisible(boolean onlyAlarmVisible)
   {
      this.onlyAlarmVisible = onlyAlarmVisible;
   }
   /** Removes object form chart.
     */
   @Override
   public boolean remove()
   {
      // The cache is cleared only when the superclass actually removed the object.
      if( super.remove())
      {
         signalsCache.clear();
         return true;
      }
      return false;
   }
   /** Method inherited from DataChangeListener interface.
     * Called when dependence subject changes its data series.
     * @param startDateTime minimum affected start date-time.
     * @return real affected recently start date-time.
     */
   @Override
   public synchronized long dataChanged( long startDateTime)
   {
      // Errors are logged and swallowed, so a failed check never reaches the notifier. The given
      // time is returned unchanged.
      try
      {
         checkSignals( startDateTime);
      }
      catch( Exception exc) { logger.log(1, exc); };
      
      return startDateTime;
   }
   /** Rechecks signals from the earliest possible date-time.
     */
   public synchronized long dataChanged()
   {
      // Long.MIN_VALUE asks for a recheck of the whole series.
      return dataChanged( Long.MIN_VALUE);
   }
   /** Fires dependence's event. Fires event for all interested subscribers.*/
   public void fireDependenceEvent( long startDateTime)
   {
   }
   /** Paints vertical scale.
     * @param component the chart component to paint self relative to.
     * @param convertor current vertical scale convertor.
     * @param g graphics to draw by.
     * @param scheme color scheme to draw by
     * @param informationOnly information drawing mode.
     * @param zorder paint zorder.
     */
   @Override
   public void paintVertcalScale( ChartComponent component,
                                  ChartScaleConvertor convertor,
                                  Graphics2D g,
                                  ChartScheme scheme, 
                                  int informationOnly, int zorder)
   {
      super.paintVertcalScale( component, convertor, g, scheme, informationOnly, zorder);
   }
   /** Paints popup information in vertical scale.
     * @param component the chart component to paint self relative to.
     * @param convertor current vertical scale convertor.
     * @param g graphics to draw by.
     * @param scheme color scheme to draw by
     * @param position the position date-time.
     * @param informationOnly information drawing mode.
     * @param zorder paint zorder.
     */
   @Override
   public void paintPositionInfoVertcalScale( ChartComponent component,
                                              ChartScaleConvertor convertor,
                                              Graphics2D g,
                                              ChartScheme scheme,
                                              long position,
                                              int informationOnly, 
                                              int zorder
                                             )
   {
      super.paintPositionInfoVertcalScale( component, convertor, g, scheme, position, 
                                           informationOnly, zorder);
   }
   /**
    * @see com.cortalconsors.service.gui.ichart.ChartPaintObject#correctRangeExtrems(com.cortalconsors.service.gui.ichart.ChartComponent, long, long, double[])
    */
   @Override
   public void correctRangeExtrems(ChartComponent component, 
                                   long fromTime, long toTime,
                                   double[] extrems)
   {
      super.correctRangeExtrems( component, fromTime, toTime, extrems);
   }
   /** Paints object.
     * @param component the chart component to paint self relative to.
     * @param g graphics to paint by.
     * @param scheme color scheme to paint by
     * @param from start time horizontal coordinates in time units.
     * @param to end time horizontal coordinates in time units.
     * @param subIntervals vertical subintervals in pixels.
     * @param zorder paint zorder.
     */
   @Override
   public void paint( ChartComponent component, Graphics2D g, ChartScheme scheme,
                      long from, long to, int subIntervals, int zorder)
   {
      super.paint( component, g, scheme, from, to, subIntervals, zorder);
      
      if( signalsCache.isEmpty()){ return; }
      
      try
      {
         graphicsAdapter.startPaint(g);
         
         // One signal before the visible range is included, so a marker just left of the edge is
         // still drawn. beg is taken before the lock, end under it.
         int beg        = Math.max( 0, signalsCache.getFirstIndex( from) - 1);
         boolean fillLines = isSelected();
         
         synchronized( signalsCache)
         {
            int size        = signalsCache.size();
            // One past the first index for the end time, clamped to the size.
            int end         = Math.min( size, signalsCache.getFirstIndex( to) + 1);
            
            // Thinning threshold grows by one pixel per 128 signals in range. For example, 1000
            // signals give 1000>>7 = 7 px.
            int pixPerVal = Math.max( 1, (end-beg)>>7);
            // Below 250 signals in range every visible signal is painted.
            boolean paintAll = (end-beg) < 250;
            
            long time;
            int x,y;
            
            int prevPrice1X = Integer.MIN_VALUE;
            int prevPrice1Y = Integer.MIN_VALUE;
            int prevPrice2X = Integer.MIN_VALUE;
            int prevPrice2Y = Integer.MIN_VALUE;
            int _x;
            int _y;
            AbstractSignal signal;
            
            if( beg < size)
            {
               do
               {
                  signal = signalsCache.get( beg);
                  time = signal.getStartDateTime();
                  x = signal.getX();
                  y = signal.getY();
                  
                  // определяем ближайшие сверху и снизу рисованные сигналы
                  if( signal.getType() == 1) // buy
                  {
                     _x = prevPrice1X;
                     _y = prevPrice1Y;
                  }
                  else
                  {
                     _x = prevPrice2X;
                     _y = prevPrice2Y;
                  }
                  
                  if( signal.isVisible())
                  {
                     // A signal is skipped when its Manhattan distance to the previous visible
                     // signal of its kind is within pixPerVal. The last signal is always drawn.
                     if( paintAll || (signal==lastSignal) || (Math.abs((long)_x-x)+Math.abs((long)_y-y)) > pixPerVal)
                     {
                        signal.paint( component, graphicsAdapter, x, y, scheme, fillLines, subIntervals, zorder);
                     }
                     
                     // The previous position moves on for every visible signal, painted or not.
                     if( signal.getType() == 1)
                     {
                        prevPrice1X = x;
                        prevPrice1Y = y;
                     }
                     else
                     {
                        prevPrice2X = x;
                        prevPrice2Y = y;
                     }
                  }
               }
               while( (time <= to) && (++beg < end));
            }
         }
      }
      finally
      {
         // Runs even if a paint fails, so the adapter is never left in painting state.
         graphicsAdapter.stopPaint();
      }
   }
   /** Searches signal on given position.
     * @param component component to perform test on.
     * @param x, y position in the suites with internals.
     * @return nearest buy/sell signal.
     */
   public AbstractSignal getSignal( ChartComponent component, int x, int y)
   {
      // if signals not paints we do nothing
      if( signalsCache.isEmpty()){ return null; }
      // Only markers registered during the last paint can be hit; skipped or off-screen signals
      // return null.
      return (AbstractSignal)graphicsAdapter.getUserObject( x, y);
   }
   /** Adds buy/sell signals for trend intersections to update cache.
     * @param line current control line.
     * @param intersection array of trend intersections.
     * @param info additional signal info.
     */
   protected void adaptIntersection( AbstractControlLine line,
                                     CTrendPoint[] intersection,
                                     String info)
   {
      int direction;
      AbstractSignal  signal;
      
      for( int i=0; i<intersection.length; i++) 
      {
         // A zero trend means no crossing and yields no signal.
         if( intersection[i].getTrend() != 0)
         {
            // 1 - buy, 2 - sell
            direction = inverse ? 
                        (intersection[i].getTrend() > 0 ? 2 : 1) :
                        (intersection[i].getTrend() > 0 ? 1 : 2);
            
            if( (( direction == 1) && line.isBuyActive()) ||
                 ((direction == 2) && line.isSellActive()))
            {
               Trend trend = getTrend();
               // Without a trend the alarm value is -Double.MAX_VALUE.
               double alarmValue = trend == null ? -Double.MAX_VALUE : 
                                                   trend.getLastPrice(); 
               signal = new BuySellSignal( this,
                                           intersection[i].getDateTime(),
                                           intersection[i].getValue(),
                                           alarmValue,
                                           direction);
               signal.setAdditionalInfo( info);
               updateCache.addElement( signal);
            }
         }
      }
   }
   /** Adapt signals cache to update cache.
     * @param from minimum changed date-time.
     * @param to maximum changed date-time.
     */
   protected synchronized void adaptSince( long from, long to)
   {
      try
      {
         int i=0;
         AbstractSignal old, buy;
         
         // The start is pulled back to the earliest new signal so the whole merge range is
         // covered.
         if( !updateCache.isEmpty())
         {
            // check time on related to signal objects
            from = Math.min( from, updateCache.getStartDateTime());
         }
         
         // find first index for from time
         i = signalsCache.getFirstIndex( from);
         
         // On the first merge only signals from the newest new one onward can raise alarms. This
         // keeps history from flooding the alarm processor.
         if( (alarmCheckTime == Long.MIN_VALUE) &&
             (updateCache.size() > 0))
         {
            alarmCheckTime = updateCache.getStartDateTime( updateCache.size()-1);
         }
         
         // Walks both caches in step: i in signalsCache from the start index, j over the new
         // signals.
         for( int j=0; j<updateCache.size(); j++, i++)
         {
            if( i < signalsCache.size())
            {
               // existance of old signal
               old = signalsCache.get( i);
               buy = updateCache.get( j);
               
               // A matching signal is updated in place, so its alarm state is kept. A change to an
               // alarmed signal raises a type 1 event.
               if( old.isEquals(buy))
               {
                  // adapt update and alarm information for signal
                  if( old.adaptFrom( buy))
                  {
                     if( old.getAlarmState() == 1)
                     {
                        // generate new modify alarm event
                        AlarmProcessor.getInstance().add(
                           new AlarmEventImpl( old,
                                               1,
                                               old.getAlarmSource(),
                                               old.getChartInstrument()));
                     }
                  }
               }
               else
               {
                  // A mismatch overwrites slot i. The alarm check below uses the object that
                  // replace returns.
                  old = signalsCache.replace( i, buy);
                  // put to alarm processor if necessary
                  if( (from > 0) && isAlarmsActive() && 
                      (old.getAlarmState() == 0))
                  {
                     if( old.getStartDateTime() >= alarmCheckTime)
                     {
                        checkAlarm( old);
                     }
                  }
               }
            }
            else
            {
               buy =  updateCache.get( j);
               signalsCache.addElement( buy);
               // put to alarm processor if necessary
               if( (from > 0) && (to != Long.MIN_VALUE) && 
                   isAlarmsActive() && 
                   (buy.getAlarmState() == 0))
               {
                  if( buy.getStartDateTime() >= alarmCheckTime)
                  {
                     checkAlarm( buy);
                  }
               }
               // Keeps i at the end so clearAfterIndex removes nothing that was just appended.
               i = signalsCache.size();
            }
         }
         
         // Drops old signals past the rebuilt range that the new check no longer produced.
         signalsCache.clearAfterIndex( i);
      }
      catch( Exception exc) { logger.log( 1, exc); }
      finally
      {
         // Runs even after a failure, so stale entries never leak into the next merge.
         updateCache.removeOnly();
         
         AbstractSignal act = signalsCache.isEmpty() ? 
                      null :
                      signalsCache.get( signalsCache.size()-1);
         
         // With alarms active, a new last signal goes through setLastSignal to raise events.
         // Otherwise it is only stored.
         if( isAlarmsActive())
         {
            setLastSignal( act);
         }
         else
         {
            lastSignal = act;
         }
      }
   }
   protected void setLastSignal( AbstractSignal lastSignal)
   {
      // Events fire only when the last signal really changes.
      if( this.lastSignal != lastSignal)
      {
         if( lastSignal != null)
         {
            AbstractSignal old = this.lastSignal;
            this.lastSignal = lastSignal;
            // Only a last signal in alarm state 1 raises an event or an animation.
            if( lastSignal.getAlarmState() == 1)
            {
               // event type 3 if the previous last signal is not older, otherwise 4
               int type = (old != null) && 
                           (old.getStartDateTime() >= lastSignal.getStartDateTime()) ?
                           3 : 
                           4;
               AlarmProcessor.getInstance().add( 
                         new AlarmEventImpl( lastSignal, 
                                             type,
                                             this, 
                                             getInstrument()));
               
               if( animateLastSignal)
               {
                  // Animation failures are ignored; the event above has already been queued.
                  try
                  {
                     ChartPaintObject target = lastSignal.getSignalsContainer().getOwner();
                     if( (target instanceof ChartMultiPaintObject) &&
                         (target.isVisible()))
                     {
                        Color color  = getChartTool().getScheme()
                                               .getUpDownColor(lastSignal.getType() == 1, false);
                        new AbstractSignalAnimation( (ChartMultiPaintObject)target, 
                                                     lastSignal, 
                                                     color, 20);
                     }
                  }
                  catch( Exception e)
                  {
                  }
               }
            }
         }
         else
         {
            // Clearing the last signal raises a type 3 event with a null signal.
            this.lastSignal = null;
            AlarmProcessor.getInstance().add( 
                  new AlarmEventImpl( null,
                                      3, 
                                      this, getInstrument()));
         }
      }
   }
   @Override
   public String getTooltipAt( ChartComponent component, int x, int y)
   {
      AbstractSignal signal = getSignal( component, x, y);
      return signal == null ? super.getTooltipAt( component, x, y) : 
                              signal.getTooltipAt( component, graphicsAdapter, x, y);
   }
   /** Reads data entries for object.
     * @param node document node contains saved data.
     */
   @Override
   public void read( Element node, int version)
   {
      super.read( node, version);
      // Each setter falls back to its current value when the attribute is missing. setAlarmsActive
      // also triggers a full recheck.
      setAlarmsActive( DomHelper.getAttribute( node, "Alarms", isAlarmsActive()));
      setOnlyAlarmVisible( DomHelper.getAttribute( node, "OnlyAlarms", isOnlyAlarmVisible()));
      setOneSignalVisible( DomHelper.getAttribute( node, "Last", isOneSignalVisible()));
   }
   /** Writes data.
     * @param node document element to save data to it.
     * @return element the data was written to.
     */
   @Override
   public Element write( Element node, int version)
   {
      Element element = super.write( node, version);
      DomHelper.setAttribute( element, "Alarms", isAlarmsActive());
      DomHelper.setAttribute( element, "OnlyAlarms", isOnlyAlarmVisible());
      DomHelper.setAttribute( element, "Last",isOneSignalVisible());
      
      return element;
   }
   public SignalsCache getSignalCache()
   {
      return signalsCache;
   }
   /** Creates plain object name.
     */
   @Override
   public String getName( boolean shortName)
   {
      return NLS.getNLS( shortName ? nameKey + ".short" : nameKey );
   }
   /** Returns mouse hook for given signals container.*/
   public MouseHook getMouseHook()
   {
      return null;
   }
   /** Creates mouse hook for given signals container.*/
   protected MouseHook createMouseHook()
   {
      return null;
   }
   /** Sets alarms activity state for object.
     * @param active alarms activity state.
     */
   @Override
   public void setAlarmsActive( boolean active)
   {
      // Turning alarms off cancels every cached signal. It sets the check time to Long.MAX_VALUE
      // so no later signal qualifies, and clears the last signal, which raises a type 3 event.
      alarmsActive = active;
      if( !alarmsActive)
      {
         signalsCache.cancelBeforeIndex( signalsCache.size());
         setAlarmCheckTime( Long.MAX_VALUE);
         setLastSignal( null);
      }
      // Every call rechecks from the earliest time, whether or not the state changed.
      dataChanged();
   }
   @Override
   public boolean isAlarmsActive()
   {
      return alarmsActive;
   }
   @Override
   public boolean isAlarmSource()
   {
      return true;
   }
   /** Attach-detaches mouse listener for this paint-object
     * and does appropriate repaining.
     * @param select selection mode.
     */
   @Override
   public synchronized void setSelected( boolean select)
   {
      if( select != isSelected())
      {
         super.setSelected( select);
         
         // With the null hook returned here, selection never hooks the mouse unless getMouseHook
         // is overridden.
         if( getMouseHook() != null)
         {
            if( select)
            {
               ((ChartComponentImpl)getChartComponent()).hookMouse( getMouseHook());
            }
            else
            {
               ((ChartComponentImpl)getChartComponent()).unhookMouse( getMouseHook());
            }
         }
      }
   }
   public boolean isInverse()
   {
      return inverse;
   }
   public void setInverse( boolean inverse)
   {
      this.inverse = inverse;
   }
   public AlarmSource getSignalsSource()
   {
      ChartPaintObject owner = getOwner();
      // Casts to AlarmSource. A parent that does not implement it throws ClassCastException.
      return (AlarmSource)(owner instanceof AbstractChartTrendIndicator ?
                           owner : getParent());
   }
   public ChartInstrument getInstrument()
   {
      Trend trend = getTrend();
      return trend == null ? null : trend.getInstrument();
   }
   public Trend getTrend()
   {
      // Walks up the parent chain to the nearest Trend. Returns null when there is none.
      ChartMultiPaintObject obj = getParent();
      while( obj != null)
      {
         if( obj instanceof Trend)
         {
            return (Trend)obj;
         }
         obj = obj.getParent();
      }
      return null;
   }
   /** Returns current paint object (and all it's dependent)
     * configuration parameters.
     * @param update configuration parameters to fill in.
     * @return true if any parameters were put into given update,
     * false otherwise.
     */
   @Override
   public boolean updateConfigurationParameters( ConfigurationParameters update)
   {
      boolean superChanged = super.updateConfigurationParameters( update);
      
      // Own fields are added only when the superclass added some.
      if( superChanged)
      {
         if( isAlarmSource())
         {
            update.addParameter( "Alarms",  new CheckBoxField( isAlarmsActive()));
            update.addParameter( "OnlyAlarms",  new CheckBoxField( isOnlyAlarmVisible()));
         }
         update.addParameter( "Single", new CheckBoxField( isOneSignalVisible()));
      }
      
      return superChanged;
   }
   /** Accepter for configuration parameters.
     * Allows preciselly change current paint object state in according on given
     * configuration update.<br>
     * @param update - provided update parameters.
     * @return result of the superclass parameters accepting.
     */
   @Override
   public boolean acceptConfigurationParameters( ConfigurationParameters update)
   {
      boolean superChanged = super.acceptConfigurationParameters( update);
      
      if( isAlarmSource())
      {
         CheckBoxField field = (CheckBoxField)update.getParameter( "Alarms");
         // Each setter runs only on a real change, since setAlarmsActive triggers a full recheck.
         if(( field != null) && (field.isSelected() != isAlarmsActive()))
         {
            setAlarmsActive( field.isSelected());
         }
         field = (CheckBoxField)update.getParameter( "OnlyAlarms");
         if(( field != null) && (field.isSelected() != isOnlyAlarmVisible()))
         {
            setOnlyAlarmVisible( field.isSelected());
         }
      }
      
      CheckBoxField field = (CheckBoxField)update.getParameter( "Single");
      if(( field != null) && (field.isSelected() != isOneSignalVisible()))
      {
         setOneSignalVisible( field.isSelected());
      }
      return superChanged;
   }
   public void clearAlarms()
   {
      if( !signalsCache.isEmpty())
      {
         // Uses the end time of the newest signal, so the newest signal itself can no longer raise
         // an alarm.
         alarmCheckTime = signalsCache.getEndDateTime( signalsCache.size()-1);
      }
      else
      {
         alarmCheckTime = Long.MIN_VALUE;
      }
      
      AbstractSignal signal;
      int index = signalsCache.size();
      while( --index >= 0)
      {
         signal = signalsCache.get( index);
         // Signals in state 2 are left alone; all others are cancelled.
         if( signal.getAlarmState() != 2)
         {
            signal.cancel();
         }
      }
      getChartComponent().update( false);
   }
   public void clear()
   {
      if( !signalsCache.isEmpty())
      {
         // Unlike clearAlarms, this uses the start time, so a signal rebuilt at the newest
         // position can alarm again.
         alarmCheckTime = signalsCache.getStartDateTime( signalsCache.size()-1);
      }
      else
      {
         alarmCheckTime = Long.MIN_VALUE;
      }
      signalsCache.clear();
   }
   public AbstractSignal getLastSignal()
   {
      return lastSignal;
   }
   public long getAlarmCheckTime()
   {
      return alarmCheckTime;
   }
   public void setAlarmCheckTime( long alarmCheckTime)
   {
      this.alarmCheckTime = alarmCheckTime;
   }
   protected void checkAlarm( AbstractSignal signal)
   {
      try
      {
         // Type 0 signals never raise alarms.
         if( signal.getType() != 0)
         {
            AlarmProcessor.getInstance().add( 
                        new AlarmEventImpl( signal.createAlarm(),  
                                            0, 
                                            signal.getAlarmSource(), 
                                            signal.getChartInstrument()));
         }
      }
      catch( Exception e)
      {
      }
   }
   protected abstract void checkSignals( long startDateTime);
}
