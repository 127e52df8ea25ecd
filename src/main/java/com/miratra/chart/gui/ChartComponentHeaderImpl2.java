package com.miratra.chart.gui;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectsList;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPaintObjectsContainer;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.miratra.chart.gui.components.renderers.InvisibleTrendRenderer;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.DynamicIcon;
import com.miratra.data.links.BLink;
import com.miratra.data.links.BList;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

/**
 * This class provides the header for a single ChartComponent. It is responsible for printing the names of the paint objects, their
 * dynamic icons, if available, and their alarm state. If the names do not fit into one row, the header falls back to a second label
 * mode and wraps into several rows, which are shown while the mouse is over the header.
 */
public class ChartComponentHeaderImpl2 extends AbstractChartComponentHeader implements MouseMotionListener, MouseListener, ChartPaintObjectsContainer, LayoutManager
{
    private static final Icon warningIcon = ChartIconFactory.getIcon("SWarning.png");
    private static final Icon loadIcon = ChartIconFactory.getIcon("SLoad.png");
    
    private static final Icon scrollDownIcon = ChartIconFactory.getIcon("ScrollDown.png");
    private static final Icon minimizeIcon = ChartIconFactory.getIcon("Minimize.png");
    
    private static final int ROW_GAP = 3;
    
    private static final int MODE_FIRST = 0;
    private static final int MODE_DEFAULT = MODE_FIRST;
    private static final int MODE_SECOND = 1;
    
    private static final int KIND_FIRST = 0;
    private static final int KIND_SECOND = 1;
    private static final int KIND_THIRD = 2;
    private static final int KIND_FOURTH = 3;
    
    
    /** The height needed to show all rows of the header */
    private int requiredHeight = 0;
    
    /** Saves the height, we used as minimum height */
    private int lineHeight;
    
    /** This indicator helps us to determine, if the mouse is in the header */
    private boolean hovered = false;
    
    /** The chart which is managed by this header */
    protected ChartComponentImpl chartComponent;
    
    /** If the header needs to recalculate*/
    private boolean needsRecalculate = true;
    
    /** Our preferred size, which is also our minimum size */
    private Dimension preferredSize;
    
    private int labelMode = MODE_DEFAULT;
    
    //Caching of the update
    private int lastAvailableWidth = -1;
    
    
    private PaintObjectSlotList headerSlots = new PaintObjectSlotList();

    /**
     * The default constructor.
     * @param chart The ChartComponent that is managed by this header
     */
    protected ChartComponentHeaderImpl2(final ChartComponentImpl chart)
    {
        // Must be set before the constructor ends, since getFontMetrics below depends on the font;
        // every row height in this class is derived from this font.
        this.chartComponent = chart;
        this.setFont(ChartControllerManager.getBaseFont());
        
        // One text row is the font height, for example 16 px; layout and paint derive all vertical
        // offsets from this value.
        this.lineHeight = this.getFontMetrics(this.getFont()).getHeight() + 0;
        
        // The height stays at one row here. The expanded height is applied only through setSize in
        // updateHeight, so a parent layout that uses the preferred size sees a single row.
        this.preferredSize = new Dimension(100, this.lineHeight);
        
        this.addMouseMotionListener(this);
        this.addMouseListener(this);
        
        this.setBackground(((ChartPanel) chart.getChartPanel()).getBackground());
    }
    
    /**
     * @see java.awt.Component#getPreferredSize()
     */
    @Override
    public Dimension getPreferredSize()
    {
        return this.preferredSize;
    }

    /**
     * Returns the chart which is managed by this header.
     */
    @Override
    public ChartComponent getChartComponent()
    {
        return this.chartComponent;
    }

    /**
     * Marks the header for a new layout on the next paint.
     */
    @Override
    protected void recalculate()
    {
        this.needsRecalculate = true;
    }
    
    /**
     * Paints the header for a single paint object. 
     * @param g The Graphics object
     * @param chartScheme The scheme of the ChartPanel, for color painting
     * @param paintObject The paint object, whose header we want to paint
     * @param previousSlot The slot that was used last
     * @param iconHeight The height of the dynamic icon
     * @param mode The mode for the label
     * @return The slot that was used last, or null if there are no more slots
     */
    private PaintObjectSlot paintHeader(Graphics g, ChartScheme chartScheme, ChartPaintObject paintObject, PaintObjectSlot previousSlot, int iconHeight, int mode)
    {
        // We will not paint invisible objects
        if(!paintObject.isVisible())
            return previousSlot;
        
        if(paintObject.isHeaderPainted())
        {
            // Slots are consumed in the same order layoutHeader created them. The visibility and
            // isHeaderPainted checks here must match the layout pass, or a name is drawn in
            // another object's slot.
            PaintObjectSlot slot = headerSlots.nextSlot(previousSlot);
            if(slot == null)
                return null;
            previousSlot = slot;
            
            int x = slot.x;
            int y = slot.y;
            
            boolean isSelected = paintObject.isSelected();
            
            // Is this paint object alarm source, we will paint a small background for this.
            if(paintObject.isAlarmSource() && paintObject.isAlarmsActive())
            {
                g.setColor(chartScheme.isDarkScheme() ? Color.blue : Color.yellow);
                // The highlight starts 3 px left of the slot and is 5 px wider, so it also covers
                // part of the 6 px gap that layout leaves before each slot.
                ChartDrawTools.fillRect(g, x - 1 - 2, y + 1, slot.width + 3 + 2, this.lineHeight);
            }
            
            
            // Paint and calculate the icon width of this paint object, if the dynamic icon is availalbe
            Icon dynIcon = paintObject.getDynamicIcon();
            if(dynIcon instanceof DynamicIcon)
            {
                DynamicIcon icon = (DynamicIcon) dynIcon;
                // This must be the same height layout used, lineHeight - 4, or the drawn icon
                // width differs from the width reserved in the slot.
                icon.setIconHeight(iconHeight);
                icon.paintIcon(this, chartScheme, g, x, y + 2);
                
                x += icon.getIconWidth() + 3;
            }
            
            if (!(paintObject).isReady()) 
            {
                // The status icons are drawn 7 px left of the text, into the gap before the slot.
                // The load icon takes precedence over the warning icon.
                loadIcon.paintIcon(this, g, x - 7, y + iconHeight - 4);
            }
            // Paint the warning sign is the paint object is not painted
            else if (!paintObject.isPaintable() || paintObject.getPaintStatus() != null)
            {
                warningIcon.paintIcon(this, g, x - 7, y + iconHeight - 4);
            }
            
            // Get the name of the object
            String name = paintObject.getName(mode != MODE_FIRST);
            
            // If we have a name
            if(name != null && name.length() > 0)
            {
                // The chart's preferred trend object is highlighted. All other names use a mix of
                // the scheme's contrast and combine colors.
                Color lineColor = (paintObject == this.chartComponent.getPreferredTrendObject())
                                ? (chartScheme.isDarkScheme() ? Color.orange : Color.blue)
                                : ChartDrawTools.mixColors(chartScheme.getContrastColor(),chartScheme.getCombineColor(), 80);
                
                g.setColor(lineColor);
                g.drawString(name, x, y + iconHeight + 1);
                if (isSelected)
                {
                	// A selected name is drawn a second time, one pixel to the right, to make it
                	// look bold.
                	g.drawString(name,x+1,y+iconHeight+1);
                }
                
                // Paint the underline, in case the paint object is not paintable
                boolean paintUnderline = !paintObject.isPaintable();
                
                // In case the paint object is a ChartTrendObject and the Renderer is InvisibleTrendRenderer, we will also paint the
                // underline for this
                if(!paintUnderline && paintObject instanceof ChartTrendObject)
                {
                    ChartTrendObject trendObject = (ChartTrendObject) paintObject;
                    
                    // If there is a renderer
                    if(trendObject.getRenderer() != null)
                    {
                        // Check if it is an instanceof InvisibleTrendRenderer
                        paintUnderline |= (trendObject.getRenderer().getClass() == InvisibleTrendRenderer.class);
                    }
                }
                
                if(paintUnderline)
                {
                    // For example, with lineHeight 16 the icon height is 12, so yHint is 8. The
                    // line then sits at y + 8, above the text baseline at y + 13.
                    int yHint = (iconHeight >> 1) + 2;
                    ChartDrawTools.drawLine(g, x, y + yHint, x + ChartDrawTools.calculateWidth(name, g.getFontMetrics()), y + yHint);
                }
            }
        }
        
        // If this is an instanceof ChartMultiPaintObject, we will do a recursive call to paint
        if(paintObject instanceof ChartMultiPaintObject)
        {
            ChartObjectsList children = ((ChartMultiPaintObject) paintObject).getChildren();
            
            // null check
            if(children != null)
            {
                ChartPaintObject child = null;
                
                while((child = children.next(child)) != null)
                    previousSlot = this.paintHeader(g, chartScheme, child, previousSlot, iconHeight, mode);
            }
        }
        
        return previousSlot;
    }
    
    /**
     * Layouts the header for a singe paint object.
     * @param paintObject The pain object
     * @param previousSlot The slot that was used last
     * @param fontMetrics The FontMetrics object for calculating sizes
     * @param pos 0: current horizontal position, 1: current vertical position, 2: maximum horizontal position, 3: dynamic icon height
     * @param mode The mode for the label
     * @return The slot that was used last
     * @throws AWTException If the object does not fit in the first label mode and the layouting process needs to restart
     */
    private PaintObjectSlot layoutHeader(ChartPaintObject paintObject, PaintObjectSlot previousSlot, FontMetrics fontMetrics, int[] pos, int mode) throws AWTException
    {
        if(paintObject.isHeaderPainted())
        {
            PaintObjectSlot slot = headerSlots.nextSlot(previousSlot);
            if(slot == null)
            {
                slot = new PaintObjectSlot();
                // Slots are reused between layouts. A new one is appended only when the existing
                // list has none after previousSlot.
                headerSlots.addSlot(slot);
            }
            previousSlot = slot;
            
            Color color = paintObject.getColor();
            
            // The width of the object
            int w = 0;
            
            Icon dynIcon = paintObject.getDynamicIcon();
            
            if(dynIcon instanceof DynamicIcon)
            {
                DynamicIcon icon = (DynamicIcon) dynIcon;
                // pos[3] is lineHeight - 2, so the icon gets lineHeight - 4, the same height
                // paintHeader uses.
                icon.setIconHeight(pos[3]-2);
                
                w += icon.getIconWidth() + 3;
            }
            else
            {
                if(color != null)
                    w += pos[3] + 3;
            }
            
            
            String name = paintObject.getName(mode != 0);
            
            if(name != null)
            {
                w += ChartDrawTools.calculateWidth(name, fontMetrics);
            }
            
            
            if (pos[0] + w > pos[2]) 
            {
                if (mode == MODE_FIRST) 
                {
                    // The exception is used only to abort the first label mode. layoutRows catches
                    // it and restarts the whole layout in MODE_SECOND.
                    throw new AWTException(null);
                }
                else if (mode == MODE_SECOND) 
                {
                    // An object is wrapped only if it is not already at the row start (x = 6). An
                    // object wider than the row stays on its row and overflows, instead of
                    // wrapping again on every pass.
                    if (pos[0] > 6) 
                    {
                        pos[0] = 6;
                        // Worked example with lineHeight 16: pos[3] is 14, so the next row starts
                        // 16 px lower and requiredHeight becomes 16 + 16 = 32. Later, layoutRows
                        // adds one pixel, giving 33.
                        pos[1] += pos[3] + 2;
                        this.requiredHeight = pos[1] + this.lineHeight;
                    }
                }
            }
            
            // Adjust the position
            slot.width = w;
            slot.x = pos[0];
            slot.y = pos[1];
            slot.paintObject = paintObject;
            
            // There are 6 px between slots. For example, a 14 px icon slot (14 + 3) plus a 50 px
            // name gives w = 67, so the next slot starts 73 px further right.
            pos[0] += w + 6;
        }
        
        // Check if we need to do this recursive, as ChartMultiPaintObject might have children
        if(paintObject instanceof ChartMultiPaintObject)
        {
            ChartObjectsList children = ((ChartMultiPaintObject) paintObject).getChildren();
            
            // null check
            if(children != null)
            {
                ChartPaintObject child = null;
                
                while((child = children.next(child)) != null)
                {
                    // We will not layout invisible objects
                    if(!child.isVisible())
                        continue;
                    
                    // Layout
                    previousSlot = layoutHeader(child, previousSlot, fontMetrics, pos, mode);
                }
            }
        }
        
        return previousSlot;
    }
    
    /**
     * This method will layout the header. It tries label mode MODE_FIRST first, but might fall back to MODE_SECOND if it does not fit on
     * the header. It will return the mode and adjust the height for the header.
     * @param g The Graphics object
     * @return The label mode in which the layouting process worked.
     */
    private int layoutRows(Graphics g)
    {
        ChartObjectsList chartLines = this.chartComponent.getChartLines();
        
        if(chartLines.isEmpty())
        {
            this.requiredHeight = this.lineHeight;
            // An empty chart always uses the first label mode and has a single row.
            return 0;
        }
        
        
        int mode = -1;
        FontMetrics fontMetrics = g.getFontMetrics();
        
        // Array that contains the variable information. 0: paint x position. 1: paint y position.. 2: maximum x position. 3: dynamic icon height
        int[] pos = new int[]{0, 0, this.getAvailableWidth(), this.lineHeight - 2};
        PaintObjectSlot previousSlot = null;
        
        // The post-increment runs mode 0 and then mode 1. Each retry restarts from the first slot
        // and one row. Only MODE_SECOND can never throw, so the loop always ends with a complete
        // layout.
        while(mode++ < MODE_SECOND)
        {
            pos[1] = 0;
            pos[0] = 6;
            
            this.requiredHeight = this.lineHeight;
            
            previousSlot = null;
            ChartPaintObject paintObject = null;
            
            try
            {
                while((paintObject = chartLines.next(paintObject)) != null)
                {
                    // We will not layout invisible content
                    if(!paintObject.isVisible())
                        continue;
                    
                    // Layout
                    previousSlot = layoutHeader(paintObject, previousSlot, fontMetrics, pos, mode);
                }
                
                // If we reach this line, then the layouting was performed nicely
                break;
            }
            catch(AWTException exception)
            {
                continue;
            }
        }
        
        // This drops slots left over from an earlier, longer layout, so hit tests cannot return
        // objects that are no longer laid out.
        this.headerSlots.clearAfterSlot(previousSlot);
        
        // The extra pixel is added only when rows wrapped. A single row keeps requiredHeight equal
        // to lineHeight, and paint relies on that equality to decide whether more rows exist.
        if(this.requiredHeight != this.lineHeight)
            ++ this.requiredHeight;
        
        return mode;
    }

    private int getAvailableWidth()
    {
        // Room for the minimize icon is kept free at the right edge. With no chart lines, the
        // result is negative, but the layout is then never run.
        int width = this.chartComponent.getChartLines().isEmpty() ? 0 : this.getWidth() - 2;
        width -= minimizeIcon.getIconWidth() + 2;
        
        return width;
    }
    
    /**
     * This method will be called on repaint. If needed, it will call the layoutRows(...) and paints the header
     * @param g The Graphics object to paint on
     */
    private void paintHeaders(Graphics g)
    {
        ChartObjectsList chartLines = this.chartComponent.getChartLines();
        
        if(!chartLines.isEmpty())
        {
            // lastAvailableWidth starts at -1, so the first paint always lays out. Later, a resize
            // triggers a new layout even without recalculate().
            if(this.needsRecalculate || this.getAvailableWidth() != this.lastAvailableWidth)
            {
                this.lastAvailableWidth = this.getAvailableWidth();
                this.labelMode = layoutRows(g);
                // This resizes a hovered header at once if the new layout needs a different number
                // of rows.
                this.updateHeight();
                this.needsRecalculate = false;
            }
            
            int dynIconHeight = this.lineHeight - 4;
            
            PaintObjectSlot previousSlot = null;
            ChartPaintObject paintObject = null;
            ChartScheme scheme = this.chartComponent.getChartPanel().getScheme();
            
            while((paintObject = chartLines.next(paintObject)) != null)
                previousSlot = paintHeader(g, scheme, paintObject, previousSlot, dynIconHeight, this.labelMode);
        }
        else
        {
            this.headerSlots.clear();
        }
    }
    
    
    /**
     * @see javax.swing.JComponent#paint(java.awt.Graphics)
     */
    @Override
    public void paint(Graphics g)
    {
        int width = this.getWidth();
        int height = this.getHeight();
        
        ChartScheme scheme = this.chartComponent.getChartPanel().getScheme();
        g.setColor(ChartDrawTools.mixColors(this.getBackground(), scheme.getCombineColor(), 30));
        ChartDrawTools.fillRect(g, 0, 0, width, height);
        
        // Paint the headers
        this.paintHeaders(g);
        
        //We paint a seperator line if we are expanded. Else the scroll icon, if not all rows fit
        if(this.getHeight() != this.lineHeight)
        {
            g.setColor(Color.GRAY);
            ChartDrawTools.drawLine(g, 0, height - 1, width, height - 1);
        }
        else if(this.requiredHeight != this.lineHeight && !this.chartComponent.getChartLines().isEmpty())
        {
            g.setColor(this.getBackground());
            // The background is filled behind the scroll icon so names running under it are
            // hidden.
            ChartDrawTools.fillRect(g, width - 6 - scrollDownIcon.getIconWidth(), 1, scrollDownIcon.getIconWidth() + 6, height);
            scrollDownIcon.paintIcon(this, g, width - scrollDownIcon.getIconWidth() - 4, (height - 2) >> 1);
        }
        
        g.setColor(Color.GRAY);
        ChartDrawTools.drawLine(g, 0, 0, width, 0);     //top line
        ChartDrawTools.drawLine(g, 0, 1, 0, height - 1);    //left line
        ChartDrawTools.drawLine(g, width - 1, 1, width - 1, height - 1);    //right line
    }
    
    /**
     * @see com.cortalconsors.service.gui.ichart.ChartPaintObjectsContainer#getSelection()
     */
    @Override
    public List getSelection()
    {
        return this.chartComponent.getSelection();
    }
    
    private void updateHeight()
    {
        // The header is expanded to all rows only while the mouse is over it. Otherwise, it shows
        // one row.
        int height = this.hovered ? this.requiredHeight : this.lineHeight;
        
        if(this.getHeight() != height)
        {
            this.setSize(this.getWidth(), height);
        }
    }

    @Override
    public ChartPaintObject getPaintObjectAt(int x, int y)
    {
        PaintObjectSlot slot = null;
        int dynIconHeight = this.lineHeight-4;
        while((slot = headerSlots.nextSlot(slot)) != null)
        {
            // The hit area is only the icon height (lineHeight - 4) below slot.y, and both x
            // bounds are inclusive. The first matching slot wins.
            if(slot.x <= x && x <= slot.x + slot.width && slot.y <= y && slot.y <= y && y <= slot.y + dynIconHeight)
                return slot.paintObject;
        }
        
        return null;
    }

    /**
     * @see java.awt.event.MouseMotionListener#mouseMoved(MouseEvent)
     */
    @Override
    public void mouseMoved(MouseEvent e)
    {
        ChartPaintObject paintObject = this.getPaintObjectAt(e.getX(), e.getY());
        // The hand cursor marks a clickable name. The tooltip is rebuilt on each move because
        // paint status and alarm state can change.
        this.setCursor(Cursor.getPredefinedCursor(paintObject != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        
        if(paintObject != null)
        {
            String paintState = paintObject.getPaintStatus();
            String toolTip = paintObject.getTooltip(chartComponent);
            
            // If there is a paint status, we will append it to the tooltip
            if(paintState != null)
                toolTip += " - " + paintState;
            
            // If we are alarm source, we will append the alarm picture to this
            if(paintObject.isAlarmSource() && paintObject.isAlarmsActive())
                toolTip += "&nbsp;<img src=\"" + ChartIconFactory.getIconUrl("SmallAlarm.png") + "\" border=0/>";
            
            // The tooltip is rendered as HTML so the alarm image can be embedded.
            this.setToolTipText("<html>" + toolTip + "</html>");
        }
        else
        {
            this.setToolTipText(null);
        }
    }

    /**
     * @see java.awt.event.MouseMotionListener#mouseDragged(MouseEvent)
     */
    @Override
    public void mouseDragged(MouseEvent e)
    {
    }

    /**
     * @see java.awt.event.MouseListener#mousePressed(MouseEvent)
     */
    protected boolean hasPopupTriggerBeenTrue;
    @Override
    public void mousePressed(MouseEvent e)
    {
        this.getParent().requestFocusInWindow();
        
        // Depending on the platform, AWT reports the popup trigger on press or on release. Storing
        // it here lets mouseReleased open the menu in both cases.
        hasPopupTriggerBeenTrue = e.isPopupTrigger();
        
        ChartPaintObject paintObject = this.getPaintObjectAt(e.getX(), e.getY());
        
        if(paintObject != null)
        {
            // Ctrl toggles the selection, whatever button is pressed, and takes precedence over
            // the button checks below.
            if((e.getModifiersEx() & ChartComponentImpl.CTRL_DOWN) != 0)
            {
                paintObject.setSelected(!paintObject.isSelected());
            }
            else if(e.getButton() == MouseEvent.BUTTON1)
            {
                // On a left click, we unselect all other objects
                this.chartComponent.unSelectAll(paintObject);
                paintObject.setSelected(true);
            }
            else if (e.getButton() == MouseEvent.BUTTON3)
            {
            	// A right click adds to the selection without clearing others, so the context menu
            	// acts on the existing selection.
            	paintObject.setSelected(true);
            }
            // The parent is repainted because selection is also shown outside the header.
            this.getParent().repaint();
        }
        else
        {
            this.chartComponent.unSelectAll(null);
            this.getParent().repaint(); 
        }
    }

    /**
     * @see java.awt.event.MouseListener#mouseClicked(MouseEvent)
     */
    @Override
    public void mouseClicked(MouseEvent e)
    {
        ChartPaintObject paintObject = this.getPaintObjectAt(e.getX(), e.getY());
        
        if(paintObject == null)
        {
            // A double click on empty header space toggles this chart as the panel's exclusive
            // chart component.
            if(e.getClickCount() == 2)
            {
                ChartPanel panel = (ChartPanel) this.chartComponent.getChartPanel();
                
                if(panel.getExclusiveChartComponent() == this.chartComponent)
                    panel.setExclusiveChartComponent(null);
                else
                    panel.setExclusiveChartComponent(this.chartComponent);
            }
        }
        
        // Use the chartComponentImpl method to process the clicking
        this.chartComponent.processClicked(paintObject, e);
    }

    /**
     * @see java.awt.event.MouseListener#mouseEntered(MouseEvent)
     */
    @Override
    public void mouseEntered(MouseEvent e)
    {
        this.hovered = true;
        this.updateHeight();
    }

    /**
     * @see java.awt.event.MouseListener#mouseExited(MouseEvent)
     */
    @Override
    public void mouseExited(MouseEvent e)
    {
        this.hovered = false;
        this.updateHeight();
    }

    /**
     * 
     * @see java.awt.event.MouseListener#mouseReleased(MouseEvent)
     */
    @Override
    public void mouseReleased(MouseEvent e)
    {
        if(e.isPopupTrigger() || hasPopupTriggerBeenTrue)
        {
            JPopupMenu menu = null;
            ChartPaintObject paintObject = this.getPaintObjectAt(e.getX(), e.getY());
            
            if(paintObject != null)
                menu = paintObject.getContextMenu(null);
            
            if(menu == null)
            {
                // Falls back to the chart's own popup menu when the object offers no context menu
                // or no object was hit.
                menu = this.chartComponent.getPopupMenu();
            }
            
            menu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * @see java.awt.LayoutManager#layoutContainer(Container)
     */
    @Override
    public void layoutContainer(Container c)
    {
    }

    /**
     * @see java.awt.LayoutManager#minimumLayoutSize(Container)
     */
    @Override
    public Dimension minimumLayoutSize(Container c)
    {
        return new Dimension(0, 0);
    }

    /**
     * @see java.awt.LayoutManager#preferredLayoutSize(Container)
     */
    @Override
    public Dimension preferredLayoutSize(Container c)
    {
        return new Dimension(0, 0);
    }

    /**
     * @see java.awt.LayoutManager#addLayoutComponent(String, Component)
     */
    @Override
    public void addLayoutComponent(String name, Component comp)
    {
    }

    /**
     * @see java.awt.LayoutManager#removeLayoutComponent(Component)
     */
    @Override
    public void removeLayoutComponent(Component comp)
    {
    }
    
    private static class PaintObjectSlotList extends BList
    {
        /**
         * Mutations of the slot list are synchronized on the list.
         */
        @Override protected synchronized void clear()
        {
            super.clear();
        }
        
        protected synchronized void addSlot(PaintObjectSlot slot)
        {
            super.add(slot);
        }
        
        protected synchronized void clearAfterSlot(PaintObjectSlot slot)
        {
            super.clearAfter(slot);
        }
        
        public PaintObjectSlot nextSlot(PaintObjectSlot slot)
        {
            return (PaintObjectSlot) super.next(slot);
        }
    }
    
    private static class PaintObjectSlot extends BLink
    {
        int x;
        int y;
        int width;
        ChartPaintObject paintObject;
    }
}
