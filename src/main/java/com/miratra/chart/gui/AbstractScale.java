/*
 * Base for chart scales that pass mouse events on to the ChartElementInfo found in a hot-area map
 * at the pointer position, and that show tooltips from the same lookup. activeInfo holds the
 * current info only while it keeps consuming events; an unconsumed event clears it. A press
 * records the start point and popup state, a drag of more than 2 pixels cancels the popup, and a
 * release shows the menu from getPopupMenu, which is null here unless a subclass overrides it.
 */
package com.miratra.chart.gui;

import com.cortalconsors.service.gui.ichart.ChartElementInfo;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScale;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.gui.utils.HotAreaAdapter;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;

public abstract class AbstractScale extends JComponent implements MouseMotionListener, MouseListener, MouseWheelListener, ChartScale
{
    /**
     * True from a press on this component until a drag moves more than 2 pixels; mouseReleased
     * shows the popup only while it is true.
     */
    protected boolean                           isPopupActive;
    protected boolean                           lastState;
    protected ChartElementInfo                  activeInfo;
    /**
     * Set on press and release; mouseDragged does nothing while it is null, so a drag that does
     * not follow a press here is ignored.
     */
    protected Point                             startPoint;
    /**
     * Remembers whether the press was the popup trigger, so checkPopup opens the menu on platforms
     * that signal the trigger on press rather than on release.
     */
    protected boolean                           hasPopupTriggerBeenTrue;
    protected HotAreaAdapter hotArea        = new HotAreaAdapter();

    //-------------------------------------------------------------------------------------------------------
    protected AbstractScale()
    {
        super();
        setFont(ChartControllerManager.getBaseFont());
        // Registering with the shared tooltip manager makes Swing ask getToolTipText below as the
        // pointer moves.
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    public HotAreaAdapter getHotArea() {
        return hotArea;
    }

    public boolean isPopupActive()
    {
        return this.isPopupActive;
    }

    protected void checkPopup(MouseEvent e)
    {
        // The menu shows only if the press or the release was a popup trigger and a subclass
        // supplies a menu.
        if (e.isPopupTrigger() || this.hasPopupTriggerBeenTrue)
        {
            JPopupMenu pm = getPopupMenu();
            if (pm != null) pm.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        ChartElementInfo info = getScaleInfo(event);
        // Without an element under the pointer, the component's own tooltip text is used.
        return info == null ? super.getToolTipText() : info.toString();
    }

    protected ChartElementInfo getScaleInfo(MouseEvent event) {
        // Only ChartElementInfo values count; any other object stored in the hot area, or none,
        // gives null.
        Object o = hotArea.getUserObject(event.getX(), event.getY());
        return o instanceof ChartElementInfo ? (ChartElementInfo)o : null;
    }
    @Override
    public abstract int getCorrection();

    //-------------------------------------------------------------------------------------------------------
    public void mouseDragged(MouseEvent e)
    {
        if (this.startPoint != null) {
            // Moving more than 2 pixels on either axis from the start point cancels the popup; for
            // example, a move from (10,10) to (13,10) cancels it, and one to (12,12) does not.
            if (Math.abs(e.getY() - this.startPoint.getY()) > 2 || Math.abs(e.getX() - this.startPoint.getX()) > 2) this.isPopupActive = false;
            if (this.activeInfo != null) {
                this.activeInfo.mouseDragged(e);
                // An info that does not consume the drag loses control, so the next drag looks up
                // the element under the pointer again.
                if (!e.isConsumed()) this.activeInfo = null;
            } else {
                this.activeInfo = getScaleInfo(e);
                if (this.activeInfo != null)
                {
                    this.activeInfo.mouseDragged(e);
                    if (!e.isConsumed()) this.activeInfo = null;
                }
            }
        }
    }

    //-------------------------------------------------------------------------------------------------------
    public void mouseMoved(MouseEvent e)
    {
        this.activeInfo = getScaleInfo(e);
        if (this.activeInfo != null)  {
            this.activeInfo.mouseMoved(e);
            // A moved-over element that does not consume the event is dropped, while an empty spot
            // resets the cursor to the default.
            if (!e.isConsumed()) this.activeInfo = null;
        } else e.getComponent().setCursor(Cursor.getDefaultCursor());
    }

    //-------------------------------------------------------------------------------------------------------
    public void mouseClicked(MouseEvent e)
    {
        this.activeInfo = getScaleInfo(e);
        if (this.activeInfo != null)  {
            this.activeInfo.mouseClicked(e);
            // When the element leaves the click unconsumed, the scale handles selection itself.
            // Selecting an unselected object first unselects the others through the chart
            // component, which must be a ChartComponentImpl for the cast to succeed. A trend
            // object that owns itself becomes the preferred line, and a double click opens its
            // configuration.
            if (!e.isConsumed()) 
            {
                    ChartPaintObject po = activeInfo.getPaintObject();
                    if (po != null) {
                        ChartComponentImpl cc = (ChartComponentImpl)po.getChartComponent();
                        if (!po.isSelected()) {
                            if (cc != null) cc.unSelectAll(po);
                            po.setSelected(true);
                        }
                        if (po instanceof ChartTrendObject && cc != null && po.getOwner() == po) {
                            cc.setPreferredLine((ChartTrendObject)po);
                        }
                        if (e.getClickCount() == 2 && cc != null)
                        {
                        	 cc.configurate(po);
                        }
                    }
                    this.activeInfo = null;
            }
        }
    }

    public void mouseEntered(MouseEvent e)
    {
        // Enter and exit events go only to an element already active from an earlier event; no new
        // lookup is made.
        if (this.activeInfo != null)  {
            this.activeInfo.mouseEntered(e);
            if (!e.isConsumed()) this.activeInfo = null;
        }
    }

    public void mouseExited(MouseEvent e)
    {
        if (this.activeInfo != null)  {
            this.activeInfo.mouseExited(e);
            if (!e.isConsumed()) this.activeInfo = null;
        }
    }

    //-------------------------------------------------------------------------------------------------------
    public void mousePressed(MouseEvent e)
    {
        // The element under the press receives it and stays active only if it consumes the press.
        this.startPoint = e.getPoint();
        this.activeInfo = getScaleInfo(e);
        if (this.activeInfo != null) {
            this.activeInfo.mousePressed(e);
            if (!e.isConsumed()) this.activeInfo = null;
        }
        this.hasPopupTriggerBeenTrue = e.isPopupTrigger();
        // The popup is armed only when the press came from this component itself.
        this.isPopupActive = e.getComponent() == this;
    }

    public void mouseReleased(MouseEvent e)
    {
        // activeInfo gets the release whether or not it consumes it, and is cleared afterwards,
        // ending any drag it handled.
        this.startPoint = e.getPoint();

        if (this.activeInfo != null) {
            this.activeInfo.mouseReleased(e);
            this.activeInfo = null;
        }
        if (this.isPopupActive) checkPopup(e);
    }

    public void paint(Graphics gc)
    {
        // Fills the whole area before Swing paints the content, so the scale's background covers
        // everything left unpainted.
        ChartDrawTools.fillRect(gc, 0, 0, getWidth(), getHeight());
        super.paint(gc);
    }

    /**
     * Default of no menu, so checkPopup shows nothing unless a subclass returns one.
     */
    protected JPopupMenu getPopupMenu() {
        return null;
    }
}
