package com.miratra.chart.gui.components.indicators.trend.volume;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectsList;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractCache;
import com.miratra.chart.data.AbstractMappedDependenceCache;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.gui.AbstractChartPaintArea;
import com.miratra.chart.gui.AbstractScale;
import com.miratra.chart.gui.ChartComponentImpl;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.AbstractPaintObject;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.Scheme;
import com.miratra.gui.utils.NLS;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.text.SimpleDateFormat;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Volume price indicator. Draws one line whose horizontal position is taken from the price cache and whose
 * vertical position is taken from the volume cache, with its own paint area and horizontal price scale.
 */
public class VolumePriceIndicator extends AbstractChartTrendIndicator {
    //region Constants

    //Indicator's identificator
    public static final String OBJECT_ID = "TrendIndicator.VolumePrice";

    //Type of assigning this indicator
    public final static int ASSIGN_TYPE = 1;

    //Indicator's group
    public static final String GROUP="Volume";

    //endregion

    //region Members

    //Price range [min,max] of the visible elements, used by the horizontal scale and the paint area
    private double[] priceRange = {0,0};

    /**
     * Field initializers run after super(component) returns and before the constructor body, so the
     * line already exists when setParent below forwards the parent cache to it.
     */
    VolumePriceLine volumeLine= new VolumePriceLine(super.chartComponent,this,getObjectId("Trend"),new Color(153,102,0));

    //endregion

    //region Constructors

    /**
     * Class constructor. This constructor creates new indicator, attaches it to the given parent and replaces
     * the paint area and the horizontal scale of the chart component with own ones.
     * @param component - current chart component
     * @param parentObject - current window's parent
     * @throws UnsupportedPaintObjectException if this object can't become as parent to volumeprice indicator
     */
    public VolumePriceIndicator(ChartComponent component, ChartMultiPaintObject parentObject) throws UnsupportedPaintObjectException {
        super(component);
        ChartComponentImpl compI = (ChartComponentImpl)component;
        // Called first so the vertical resolution and the parent's cache are taken over before the
        // paint area and scale are replaced.
        setParent(parentObject);
        compI.addTrendObject(this);
        compI.getHorisontalScale().setVisible(true);
        // The new paint area and horizontal scale both read this indicator's priceRange, which the
        // line fills in correctRangeExtrems.
        compI.setPaintArea(new VolumePricePaintArea());
        compI.setHorisontalScale(new VolumePriceHorizontalScale());

        // The listener is added to the paint area installed just above, so it must come after
        // setPaintArea. One instance serves motion and button events, so its popup flag is shared
        // by both.
        ChartPaintAreaMouseListener listener = new ChartPaintAreaMouseListener();
        compI.getPaintArea().addMouseMotionListener(listener);
        compI.getPaintArea().addMouseListener(listener);

        // Set after setParent so that the name copied from the parent is overridden, not the other
        // way round.
        compI.setVerticalScaleName(NLS.getNLS("Price"));
        volumeLine.setParentProtected(true);
        setActivityType(ASSIGN_TYPE);
    }

    //endregion

    //region Public accessed methods

    protected AbstractSignalContainer getSignals() {
        return null;
    }

    /**
     * Set window's parent for current window. Vertical resolution and vertical scale name are taken over
     * from the parent's chart component.
     * @param parentObject - parent to current volume indicator
     * @return - window's parent as returned by the base class
     * @throws UnsupportedPaintObjectException if given parentObject is not valid volume indicator's parent
     */
    public ChartMultiPaintObject setParent(ChartMultiPaintObject parentObject) throws UnsupportedPaintObjectException {
        ChartMultiPaintObject newParent = super.setParent(parentObject);
        if(newParent!=null) {
            // The parent's resolution is passed for both arguments.
            double res = newParent.getChartComponent().getVerticalResolution(true);
            super.getChartComponent().setVerticalResolution(res,res);
            super.getChartComponent().setVerticalScaleName(newParent.getChartComponent().getVerticalScaleName());
            // The parent must be a ChartTrendObject, or the cast throws ClassCastException.
            setParentCache(((ChartTrendObject)newParent).getDataCache());
        } else
            setParentCache(null);
        return newParent;
    }

    /**
     * Get this indicator's full name with parameters.
     * @param shortName flag indicates if short name is reuired.
     * @return full name to this indicator or it's short name
     */
    public String getName(boolean shortName) {
        // Only the volume cache's parameters appear in the name; the price cache copies its
        // calculator from the volume cache in refreshDependence.
        return super.getName(shortName)+super.parametersAsString(new Object[]{volumeLine.volumeCache.getParametersString(shortName,true)});
    }

    /**
     * Update cache's parent with given one
     * @param parent the new cached data to be used by this indicator
     */
    public void setParentCache(ChartDataCache parent) {
        // A cache that is not a ChartTickCache throws ClassCastException here; null passes the
        // cast and detaches the line.
        volumeLine.setParentCache((ChartTickCache)parent);
    }

    /**
    * Update indicator's parameters by passing them to the line.
    * @param cp configuration parameters
    * @return always true
    */
   public boolean updateConfigurationParameters(ConfigurationParameters cp) {
       // The line's result is not used; this method always reports true.
       volumeLine.updateConfigurationParameters(cp);
       return true;
   }

   /**
    * Accept configuration parameters by passing them to the line.
    * @param cp new settings data
    * @return if current settings and new ones are different.
    */
  public boolean acceptConfigurationParameters(ConfigurationParameters cp) {
      boolean wasChanged = false;
      // Only the line decides whether anything changed.
      wasChanged|=volumeLine.acceptConfigurationParameters(cp);
      return wasChanged;
  }



    //endregion

    //region Helper Classes

    /**
    * Helper class. Forwards the mouse events of the paint area to the active hook listener of the chart component.
    */
   protected class ChartPaintAreaMouseListener implements MouseListener, MouseMotionListener {

       /**
        * Popup flag, reset when the mouse is dragged
        */
       protected boolean isPopupActive;

       /**
        * Mouse dragged event handler. Resets the popup flag and sends the event to the active hook listener.
        * @param e mouse event
        */
       public void mouseDragged(MouseEvent e) {
           isPopupActive=false;
           getActiveHook().mouseDragged(e);

       }

       /**
        * Mouse moved event handler. Received event will be sent to active hook listener.
        * @param e mouse event
        */
       public void mouseMoved(MouseEvent e) {
           getActiveHook().mouseMoved(e);
       }

       /**
        * Mouse clicked event handler. Received event will be sent to active hook listener.
        * @param e mouse event
        */
       public void mouseClicked(MouseEvent e) {
           getActiveHook().mouseClicked(e);
       }

       /**
        * Mouse entered event handler. Received event will be sent to active hook listener.
        * @param e mouse event
        */
       public void mouseEntered(MouseEvent e) {
           getActiveHook().mouseEntered(e);
       }

       /**
        * Mouse exited event handler. Received event will be sent to active hook listener.
        * @param e mouse event
        */
       public void mouseExited(MouseEvent e) {
           getActiveHook().mouseExited(e);
       }

       /**
        * Mouse pressed event handler. Moves the focus into the chart component and sends the event to the
        * active hook listener.
        * @param e mouse event
        */
       public void mousePressed(MouseEvent e) {
           ((Component)getChartComponent()).requestFocusInWindow();
           // Focus is requested before forwarding, so the hook handles the press with the chart
           // component already focused.
           getActiveHook().mousePressed(e);
       }

       /**
        * Mouse released event handler. Received event will be sent to active hook listener.
        * @param e mouse event
        */
       public void mouseReleased(MouseEvent e) {
           getActiveHook().mouseReleased(e);
       }

       /**
        * Helper method. Returns the first hook listener of the chart component.
        * @return hook listener or null if there is none
        */
       protected MouseHook getActiveHook() {
           ChartComponent cmp = getChartComponent();
           MouseHook m = null;
           // Only the first registered hook receives events; with no hooks the result stays null.
           if(!cmp.getHookListeners().isEmpty())
               m = (MouseHook)cmp.getHookListeners().getFirst();
           return m;
       }
   }

    /**
     * Inner class. Horizontal scale showing the price range of the indicator.
     */
    protected class VolumePriceHorizontalScale extends AbstractScale
    {

        private Dimension preferred;

        /**
         * Default constructor.
         */
        protected VolumePriceHorizontalScale() {
            super();
            // Width 0 leaves the width to the layout; the height is fixed once here, so a later
            // font change does not alter it.
            preferred = new Dimension(0,this.getFontMetrics(this.getFont()).getHeight());
            // The scale listens to its own events, but every handler below is empty.
            addMouseListener(this);
            addMouseMotionListener(this);
            this.setDoubleBuffered(true);
            // The background is copied once; the chart tool must be a ChartPanel for the cast to
            // succeed.
            this.setBackground(((ChartPanel)VolumePriceIndicator.this.getChartTool()).getBackground());
        }

        /**
         * @return current preferred size, one font line high
         */
        public Dimension getPreferredSize() {
            return preferred;
        }

        public int getCorrection() { return 0; }

        /**
         * Override of setVisible method. This scale always stays visible.
         * @param b ignored
         */
        public void setVisible(boolean b) {
            // Any request, including false, keeps the scale shown.
            super.setVisible(true);
        }

        /**
         * Paints the price ticks of the scale.
         * @param graphics standard desktop graphics, java.awt.graphics
         */
        public void paint(Graphics graphics) {

            hotArea.clear();

            ChartScheme sch = VolumePriceIndicator.this.getChartTool().getScheme();
            // The color is set before super.paint, so anything the base class draws with the
            // current color uses this mix.
            graphics.setColor(ChartDrawTools.mixColors(getBackground(),sch.getCombineColor(),30));
            super.paint(graphics);

            ChartComponent chartComponent = VolumePriceIndicator.this.getChartComponent();
            int ww = getWidth()-1;
            int hh = getHeight()-1;

            double[] positions = chartComponent.calculateScalePositions(priceRange,null,null,ww);

            // With fewer than two positions no ticks are drawn, only the base painting.
            if(positions!=null && positions.length>1) {
                double additionalCoef = 8;
                // 8 px of the width are kept free. Example: ww=408, range [10,20] gives 40 px per
                // unit, so price 15 lands at 2+200=202.
                double pxInVolume = (ww-additionalCoef)/(priceRange[1]-priceRange[0]);
                int lastTickPosition = 0;
                FontMetrics metrics = graphics.getFontMetrics();
                for(int i=0; i<positions.length; i++) {
                    int pos = 2+(int)(pxInVolume*(positions[i]-priceRange[0]));
                    // A tick is skipped when it would fall on the previous label plus a 3 px gap.
                    // Example: a tick at 100 with a 30 px label lets the next tick through only
                    // above 133.
                    if(pos>lastTickPosition) {
                        graphics.setColor(sch.getColor(Scheme.GRID_LINE));
                        ChartDrawTools.drawLine(graphics,pos,0,pos,hh);
                        String tick = ChartDrawTools.doubleToString(positions[i]);
                        graphics.setColor(sch.getColor(Scheme.TEXT));
                        // The label starts 2 px right of the tick line and 3 px above the bottom.
                        graphics.drawString(tick,pos+2,hh-3);
                        lastTickPosition = pos+ChartDrawTools.calculateWidth(tick,metrics)+3;
                    }
                }
            }
        }

        /**
         * Ignored
         * @param e unsupported
         */
        public void mousePressed(MouseEvent e) {  }

        /**
         * Ignored
         * @param e unsupported
         */
        public void mouseReleased(MouseEvent e) {  }

        /**
         * Ignored
         * @param mouseEvent unsupported
         */
        public void mouseDragged(MouseEvent mouseEvent) {}

        /**
         * Ignored
         * @param mouseEvent unsupported
         */
        public void mouseMoved(MouseEvent mouseEvent) {}

        /**
         * Ignored
         * @param mouseEvent unsupported
         */
        public void mouseClicked(MouseEvent mouseEvent) {}

        /**
         * Ignored
         * @param mouseWheelEvent unsupported
         */
        public void mouseWheelMoved(MouseWheelEvent mouseWheelEvent) {}

        /**
         * Ignored
         * @param mouseEvent unsupported
         */
        public void mouseEntered(MouseEvent mouseEvent) {}

        /**
         * Ignored
         * @param mouseEvent unsupported
         */
        public void mouseExited(MouseEvent mouseEvent) {}
    }

    /**
     * Paint area of this indicator. Paints alternating vertical bands at the price tick positions, the
     * horizontal lines and all chart lines.
     */
    protected class VolumePricePaintArea extends AbstractChartPaintArea {

        /**
         * Paints the background bands, horizontal lines and chart lines, the preferred trend object last.
         * If there are not enough scale positions only the background rectangle is painted.
         * @param graphics classical java.awt.Graphics
         */
        public void paint(Graphics graphics) {
            int ww = getWidth()-1;
            int hh = getHeight()-1;
            Graphics2D gr = (Graphics2D)graphics;
            Stroke current = gr.getStroke();
            ChartScheme sch = VolumePriceIndicator.this.getChartTool().getScheme();
            try {
                ChartComponent chartComponent = getChartComponent();
                double[] positions = chartComponent.calculateScalePositions(priceRange,null,null,ww);
                // With at most two positions only the background is filled and no lines are
                // painted; the finally block still draws the border.
                if(positions==null || positions.length<=2) {
                    graphics.setColor(sch.getColor(Scheme.LIGHT_BACKGROUND));
                    ChartDrawTools.fillRect(graphics,0,0,ww,hh);
                    return;
                }
                int lastPotision = 0;
                double additionalCoef = 8;
                // Same ww-8 mapping as the horizontal scale and the line, so bands, ticks and
                // points line up.
                double pxInPrice = (ww-additionalCoef)/(priceRange[1]-priceRange[0]);
                for(int i=0;i<positions.length; i++) {
                    int currentPosition = 3+(int)(pxInPrice*(positions[i]-priceRange[0]));
                    // Band i spans from the previous position to position i, with colors
                    // alternating by index.
                    graphics.setColor(i%2==0?sch.getColor(Scheme.LIGHT_BACKGROUND):sch.getColor(Scheme.DARK_BACKGROUND));
                    ChartDrawTools.fillRect(graphics, lastPotision, 0,currentPosition-lastPotision,hh);

                    graphics.setColor(sch.getColor(Scheme.GRID_LINE));
                    // currentPosition-1 equals 2 plus the offset, the same x as the matching tick
                    // on the horizontal scale.
                    ChartDrawTools.drawLine(graphics, currentPosition-1, 0, currentPosition-1, hh);
                    lastPotision = currentPosition;
                }
                // The last band continues the alternation as index positions.length.
                graphics.setColor((positions.length)%2==0?sch.getColor(Scheme.LIGHT_BACKGROUND):sch.getColor(Scheme.DARK_BACKGROUND));
                ChartDrawTools.fillRect(graphics,lastPotision,0,ww-lastPotision,hh);
                ((ChartComponentImpl)chartComponent).paintHorizontalLines(graphics,sch,ww,hh);

                // The preferred trend object is painted after all other lines, so it is drawn on
                // top.
                ChartTrendObject cmp = VolumePriceIndicator.this.getPreferredTrendObject();
                ChartPaintObject line = null;
                long left = chartComponent.getVisibleRangeStartPoint();
                long right = chartComponent.getVisibleRangeEndPoint();
                ChartObjectsList lst = chartComponent.getChartLines();

                while((line=lst.next(line))!=null) {
                    if(line!=cmp) {
                        if(line.isReady()) {
                            try {
                                //the preferred trend object is painted after all other lines
                                line.paint(chartComponent,gr,sch,left,right,ww,hh);
                            } catch (Exception e) {
                                //if for the some reases component can't be paint, it must be ingnored
                            }
                        }
                    }
                }

                if(cmp!=null) {
                    if(cmp.isReady()) {
                        try {
                            cmp.paint(chartComponent,gr,sch,left,right,ww,hh);
                        } catch (Exception e) {
                            //if for the some reases component can't be paint, it must be ingnored
                        }
                    }
                }


            } finally {
                // Runs after the early return or a failing line as well; the stroke changed by
                // line painters is restored and the border is drawn.
                graphics.setColor(Color.gray);
                gr.setStroke(current);
                ChartDrawTools.drawRect(graphics,0,0,ww,hh); //border
            }
        }

        /**
         * Returns the paint object of the chart component at the specified coordinates.
         * @param x - first coordinates
         * @param y - second coordinates
         * @return chart paint object, i.e. component searched by coordinates
         */
        public ChartPaintObject getPaintObjectAt(int x,int y){
            return getChartComponent().getPaintObjectAt(x,y);
        }

        /**
         * This method just return current selected objects of the chart component.
         * @return list with selected components.
         */
        public List getSelection(){ return getChartComponent().getSelection(); }

        /**
         * The component is always the indicator's own.
         */
        public ChartComponent getChartComponent() {
            return VolumePriceIndicator.this.getChartComponent();
        }
    }

    /**
     * Single line of volume price indicator. Each point is placed horizontally by the price cache value
     * and vertically by the volume cache value.
     */
    private class VolumePriceLine extends AbstractPaintObject {

        //name key of this chart object
        private String lineName;

        //cache of prices
        private MADependenceCache priceCache = new MADependenceCache();

        //cache of volumes
        private MADependenceCache volumeCache = new MADependenceCache();

        public VolumePriceLine(ChartComponent chartComponent, ChartMultiPaintObject parentObject, String name, Color clr) throws UnsupportedPaintObjectException {
            super(chartComponent,parentObject);
            lineName = name;
            super.color = clr;
            super.createGraphicsAdapter();
            priceCache.setAcceptedValues(AbstractMappedDependenceCache.VOLUME);
            priceCache.setMapValue(AbstractMappedDependenceCache.VOLUME);
            volumeCache.setPeriod(20);
            // Runs after the volume cache period is set, so the price cache copies the configured
            // calculator.
            refreshDependence();
        }

        /**
         * Name of line, i.e. line's key see line constructor
         * @return localized name or short name of the line
         */
        public String getName(boolean shrtName) {
            // Without a name key the base name is used; otherwise the key, or key+".short", is
            // localized.
            return lineName==null?super.getName(shrtName):NLS.getNLS(shrtName?(lineName+".short"):lineName);
        }

        /**
         * Calculates the extrems of the visible elements. The volume extrems are merged into the given array,
         * the price extrems are stored in the indicator's price range.
         * @param chartComponent common chart component instance
         * @param from first rect's parameter, left
         * @param to last rect's parameter, right
         * @param minMax double array of minimal and maximal values [min,max]
         */
        public void correctRangeExtrems(ChartComponent chartComponent, long from, long to, double[] minMax) {
            // Start values are opposite extremes, so the first element replaces both. If the cache
            // is empty, priceRange becomes [MAX_VALUE,-MAX_VALUE] and minMax keeps its values.
            double minPrice = Double.MAX_VALUE;   //minimal price
            double maxPrice = -Double.MAX_VALUE;  //maximal price
            double minVolume = Double.MAX_VALUE;   //minimal volume
            double maxVolume = -Double.MAX_VALUE;  //maximal volume

            if(!priceCache.isEmpty()) {
                long val = priceCache.getElementIndexForDateTime(from);
                boolean exact = AbstractCache.isPositionExist(val);
                int index = AbstractCache.extractPosition(val);
                // Without an exact match the position is moved back one element, unless already at
                // 0, so the element before from is included.
                if(!exact && index>0) index--;
                // Here the method returns without touching minMax, and priceRange keeps its previous
                // values.
                if(priceCache.size()<=index || priceCache.getEndDateTime(index)>to)
                    return;
                // do-while: the first element has already been checked against to above.
                do {
                    if(priceCache.getEndDateTime(index)>to)
                        break;
                    // Both caches share one parent, so index addresses the same element in
                    // each.
                    double volume = volumeCache.getValue(index);
                    double price = priceCache.getValue(index);
                    if(minVolume>volume) minVolume = volume;
                    if(maxVolume<volume) maxVolume = volume;
                    if(minPrice>price) minPrice = price;
                    if(maxPrice<price) maxPrice = price;
                } while(++index<priceCache.size());
            }
            // Volume extremes are merged with those of other lines on the shared vertical scale;
            // the price range belongs to this indicator alone and is overwritten.
            minMax[0] = Math.min(minMax[0],minVolume);
            minMax[1] = Math.max(minMax[1],maxVolume);
            VolumePriceIndicator.this.priceRange[0] = minPrice;
            VolumePriceIndicator.this.priceRange[1] = maxPrice;
        }

        /**
         * Paint this sngle line into chart component given,
         *
         * @param chartComponent common chart component instance
         * @param gd common java graphics object
         * @param ps color scheme
         * @param from first rect's parameter, left
         * @param to last rect's parameter, right
         * @param width common width, i.e. current paint area width
         * @param height common height, i.e. current paint area height
         */
        public void paint(ChartComponent chartComponent, Graphics2D gd, ChartScheme ps, long from, long to, int width, int height) {
            if(!priceCache.isEmpty()) {
                // Row 0 holds x, row 1 holds y, and row 2 holds the element index; they are sized
                // for the whole cache.
                int[][] pts = new int[3][priceCache.size()];
                int currentPosition = 0;
                // MIN_VALUE guarantees that the first point is stored, so currentPosition is at
                // least 1 after the loop, which the last dot below relies on.
                int lastx = Integer.MIN_VALUE, lasty = Integer.MIN_VALUE;
                long val = priceCache.getElementIndexForDateTime(from);
                boolean exact = AbstractCache.isPositionExist(val);
                int index = AbstractCache.extractPosition(val);
                if(!exact && index>0) index--;
                if(priceCache.size()>index) {
                    // If the first element ends after to, nothing is painted.
                    if(priceCache.getEndDateTime(index)<=to) {
                        double additionalCoef = 8;
                        // Uses the priceRange set in correctRangeExtrems; offset 3 matches the
                        // band boundaries of the paint area.
                        double pxInPrice = (chartComponent.getPaintAreaWidth()-additionalCoef)/(priceRange[1]-priceRange[0]);
                        long dt = getChartTool().getInfoDateTime();
                        int selPos = -1;
                        do {
                            long begin = priceCache.getStartDateTime(index);
                            long end = priceCache.getEndDateTime(index);
                            if(end>to) break;
                            int yval = chartComponent.convertValueToScreen(volumeCache.getValue(index));
                            int xval = 3+(int)(pxInPrice*(priceCache.getValue(index)-priceRange[0]));
                            // The selected element is the one whose [begin,end) contains the info
                            // date time.
                            boolean selItem = begin<=dt && dt<end;
                            // Consecutive points on the same pixel are merged unless selected.
                            // Example: two elements both at (120,45) store only the first.
                            if(lastx!=xval || lasty!=yval || selItem) {
                                pts[0][currentPosition] = lastx = xval;
                                pts[1][currentPosition] = lasty = yval;
                                pts[2][currentPosition] = index;
                                if(selItem) selPos = currentPosition;
                                currentPosition++;
                            }
                        } while(++index<priceCache.size());
                        gd.setColor(getColor());
                        graphicsAdapter.startPaint(gd);
                        graphicsAdapter.drawPolyline(pts[0],pts[1],currentPosition); //main line
                        if(isSelected()) {
                            // The shifts are (-1,0), then (+1,+1), giving (0,+1), then (0,-1),
                            // back at the origin.
                            gd.translate(-1,0);
                            ChartDrawTools.drawPolyline(gd,pts[0],pts[1],currentPosition);
                            gd.translate(1,1);
                            ChartDrawTools.drawPolyline(gd,pts[0],pts[1],currentPosition);
                            gd.translate(0,-1);
                        }
                        for(int i=0; i<currentPosition; i++) { //vertices
                            // Each vertex gets a 3x3 square tagged with its element index, which
                            // getTooltipAt reads back through getId.
                            graphicsAdapter.fillRect(pts[0][i]-1,pts[1][i]-1,3,3).setId(pts[2][i]);
                        }
                        // index-1 is the last element the loop passed, whether it stopped at the
                        // cache end or at an element ending after to.
                        graphicsAdapter.fillRect(pts[0][currentPosition-1]-2,pts[1][currentPosition-1]-2,5,5).setId(index-1); //last dot
                        if(selPos>-1) {
                            //marker of the element at the info date time
                            gd.setColor(ps.getColor(Scheme.INFO_TOOLS));
                            graphicsAdapter.fillRect(pts[0][selPos]-2,pts[1][selPos]-2,5,5).setId(pts[2][selPos]);
                            graphicsAdapter.drawRect(pts[0][selPos]-4,pts[1][selPos]-4,8,8).setId(pts[2][selPos]);
                            gd.setColor(ps.getColor(Scheme.LIGHT_BACKGROUND));
                            graphicsAdapter.drawRect(pts[0][selPos]-3,pts[1][selPos]-3,6,6).setId(pts[2][selPos]);
                        }
                        // Pairs with startPaint above.
                        graphicsAdapter.stopPaint();
                    }
                }
            }
        }

        /**
         * Returns the date or date range of the element at the given coordinates.
         * @param chartComponent common chart component instance
         * @param x first coordinate point x
         * @param y secondcoordinate point y
         * @return formatted date or date range of the element, or the base tooltip
         */
        public String getTooltipAt(ChartComponent chartComponent, int x, int y) {
            try {
                // A negative id means no tagged element lies at x,y.
                int elementIndex = graphicsAdapter.getId(x,y);
                if(elementIndex>=0) {
                    int cType = chartComponent.getChartPanel().getCompressionType();
                    int cSize = chartComponent.getChartPanel().getCompressionSize();
                    SimpleDateFormat sdf = ChartControllerManager.getDateFormat(cType);
                    long d1 = priceCache.getStartDateTime(elementIndex);
                    long d2 = priceCache.getEndDateTime(elementIndex);
                    String s = null;
                    // A range is shown only when the element spans time and the compression test
                    // holds; otherwise only the start.
                    if(d1<d2 && (cSize>1 || cType>5))
                        s = sdf.format(new Long(d1))+" - "+sdf.format(new Long(d2));
                    if(s==null)
                        s = sdf.format(new Long(d1));
                    return s;
                }
            } catch(Exception e) { }
            // Any failure above also falls back to the base tooltip.
            return super.getTooltipAt(chartComponent, x, y);
        }

        /**
         * Sets the given cache as parent of the volume and price caches.
         * @param newParent new parent to this line
         */
        public void setParentCache(ChartTickCache newParent) {
            // One shared parent keeps the indices of both caches aligned.
            volumeCache.setParentCache(newParent);
            priceCache.setParentCache(newParent);
        }

        /**
         * Copies the calculator of the volume cache to the price cache and fires the dependence event.
         */
        private void refreshDependence() {
            // Called after every change to the volume cache (construction, accept, read), so the
            // price cache follows its settings.
            priceCache.copyCalculatorFrom(volumeCache);
            priceCache.fireDependenceEvent();

        }

        public void paintPositionInfoVertcalScale(ChartComponent chartComponent, ChartScaleConvertor convertor,
                                                  Graphics2D g2, ChartScheme scheme, long dateTime, int width, int height) {
            //nothing to paint
        }

        public void paintVertcalScale(ChartComponent chartComponent, ChartScaleConvertor convertor, Graphics2D g2, ChartScheme scheme, int width, int height) {
            //nothing to paint
        }

        public boolean updateConfigurationParameters(ConfigurationParameters cp) {
            // Only the base class result is returned; the volume cache's result is ignored.
            boolean changed = super.updateConfigurationParameters(cp);
            volumeCache.updateConfigurationParameters(cp);
            return changed;
        }

        public boolean acceptConfigurationParameters(ConfigurationParameters cp) {
            boolean wasChanged = super.acceptConfigurationParameters(cp);
            wasChanged|=volumeCache.acceptConfigurationParameters(cp);
            // Refreshed even when nothing changed.
            refreshDependence();
            // The chart component is updated only on change.
            if(wasChanged) ((ChartComponentImpl)chartComponent).updateAll();
            return wasChanged;
        }

        /**
       * Reads the parameters of this line and of the volume cache from the given XML element.
       * @param me XML element storage
       * @param errorType passed through to the base class and the volume cache
       */
        public void read(Element me, int errorType) {
            super.read(me,errorType);
            volumeCache.read(me,errorType);
            // Reading only restores the volume cache, so the price cache is refreshed from it.
            refreshDependence();
        }

        /**
         * Writes the parameters of this line and of the volume cache.
         *
         * @param me XML element storage
         * @param errorType passed through to the base class and the volume cache
         * @return element written by the base class
         */
        public Element write(Element me, int errorType) {
            Element ret = super.write(me,errorType);
            // The volume cache is written into the element returned by the base class.
            volumeCache.write(ret,errorType);
            return ret;
        }
    }

    //end region

}
