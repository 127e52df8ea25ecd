/*
 * Base for chart paint objects that hold an ordered list of child paint objects and forward
 * drawing, hit testing, activation, range correction and persistence to them. Most forwarding
 * happens only when this object's owner is the chart's preferred trend object, and then usually
 * only to visible children. Children are addressed by dotted 1-based position paths, which read
 * uses to match saved elements to existing children. Removing a child either detaches it or, for
 * parent-protected children, only hides and deselects it.
 */
package com.miratra.chart.gui.components;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectsList;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScale;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.xml.DomHelper;

import java.awt.Graphics2D;

import org.w3c.dom.Element;

public abstract class AbstractMultiPaintObject extends AbstractPaintObject implements ChartMultiPaintObject {

    private static Logger logger = Logger.getLogger(AbstractMultiPaintObject.class.getName());

    /**
     * Created on the first add and reset to null when it becomes empty, so every traversal checks
     * for null first.
     */
    protected PaintObjectsList children = null;

    /**
     * Decides whether this object's own hit test takes priority over its children in getObjectAt.
     */
    protected boolean isThisPreferred = false;

    protected AbstractMultiPaintObject(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        super(chartComponent, parent);
    }

    /**
     * Widens the extremes only through visible children, and only while the owner is the preferred
     * trend object of the given component.
     */
    public void correctRangeExtrems(ChartComponent chartComponent, long firstDATA, long lastDATA, double[] extrems) {
        if (children != null && getOwner() ==  chartComponent.getPreferredTrendObject()) {
            ChartPaintObject child = null;
            while ((child = children.next(child)) != null)
                if (child.isVisible())
                    child.correctRangeExtrems(chartComponent, firstDATA, lastDATA, extrems);
        }
    }

    public void setActive(boolean active) {
        super.setActive(active);
        // Unlike the painting methods, this reaches hidden children too, provided the owner is the
        // preferred trend object.
        if (children != null && getOwner() == chartComponent.getPreferredTrendObject()) {
            ChartPaintObject child = null;
            while ((child = children.next(child)) != null)
                child.setActive(active);
        }
    }

    /**
     * When isThisPreferred is true, an own hit wins and children are tried only when it misses.
     * Otherwise children are tried first and the own hit is the fallback. Among children, the last
     * one in list order that reports a hit wins, because each hit overwrites o. Example: children
     * A and B both hit, so B is returned.
     */
    public ChartPaintObject getObjectAt(ChartComponent chartComponent, int x, int y) {
        ChartPaintObject o = isThisPreferred ? super.getObjectAt(chartComponent, x, y) : null;
        if (o == null && children != null && getChartComponent() != null && getOwner() == getChartComponent().getPreferredTrendObject()) {
            ChartPaintObject child = null;
            while ((child = children.next(child)) != null) {
                ChartPaintObject o1 = child.getObjectAt(chartComponent, x, y);
                if (o1 != null)
                    o = o1;
            }
        }
        return (o != null || isThisPreferred) ? o : super.getObjectAt(chartComponent, x, y);
    }

    /**
     * Always returns true. The child receives this object's component and triggers an
     * update(false) only when a component is already set; listeners are notified in both cases.
     */
    public boolean addPaintObject(ChartPaintObject paintObject) {
        if (children == null)
            children = new PaintObjectsList();
        children.add(paintObject);
        ChartComponent cc = getChartComponent();
        if (cc != null) {
            paintObject.setChartComponent(cc);
            cc.update(false);
        }
        fireObjectChanged();
        return true;
    }

    /**
     * A parent-protected child stays in the list and is only hidden and deselected. An unprotected
     * child is removed, and an emptied list is dropped.
     */
    public void removePaintObject(ChartPaintObject paintObject) {
        if (!paintObject.isParentProtected()) {
            if (children != null) {
                children.remove(paintObject);
                if (children.isEmpty())
                    children = null;
            }
        } else {
            paintObject.setVisible(false);
            paintObject.setSelected(false);
        }
        fireObjectChanged();
    }
    
    public boolean remove() {
        // Children are removed only if this object's own removal succeeded.
        if (super.remove()) {
            removeAll();
            return true;
        }
        return false;
    }

    public void removeAll() {
        if (children != null)
            for(ChartPaintObject o = children.first(); o != null; o = children == null ? null : children.first()) {
                o.setParentProtected(false);
                o.remove();
            }
    }

    /**
     * Only visible children receive the new component; hidden ones keep whatever component they
     * had.
     */
    public void setChartComponent(ChartComponent chartComponent) {
        super.setChartComponent(chartComponent);
        if (children !=null && getChartComponent() != null) {
            ChartPaintObject child = null;
            while ((child = children.next(child)) != null)
                if (child.isVisible())
                    child.setChartComponent(getChartComponent());
        }
    }

    public ChartObjectsList getChildren() {
        return children;
    }

    /**
     * Builds a dotted 1-based path by depth-first search. Example: the third child of this
     * object's second child gives "2.3". Returns "" for this object itself and null when obj is
     * not found.
     */
    public String getObjectReference(ChartPaintObject obj) {
        if (obj == this)
            return "";
        if (children != null) {
            int index = 1;
            ChartPaintObject child = null;
            while ((child = children.next(child)) != null) {
                if (child == obj)
                    return String.valueOf(index);
                else if (child instanceof AbstractMultiPaintObject) {
                    String ref = ((AbstractMultiPaintObject)child).getObjectReference(obj);
                    if (ref != null)
                        return String.valueOf(index) + "." + ref;
                }
                index++;
            }
        }
        return null;
    }

    /**
     * Inverse of getObjectReference: "2.3" takes the second child, then its third child. An index
     * beyond the list, zero or negative leaves child null, so null is returned. A non-numeric part
     * raises a parse error, which is logged, and null is returned.
     */
    public ChartPaintObject getObjectByReference(String ref) {
        try {
            if (ref == null || ref.length()==0)
                return this;
            // get parts index and child path
            int idx, dotIndex = ref.indexOf('.');
            String childRef;
            if (dotIndex == -1) {
                idx = Integer.parseInt(ref);
                childRef = null;
            } else {
                idx = Integer.parseInt(ref.substring(0, dotIndex));
                childRef = ref.substring(dotIndex+1);
            }
            // get child
            if (children != null) {
                int i=1;
                ChartPaintObject child = null;
                while ((child = children.next(child)) != null)
                    if (i++ == idx)
                        break;
                if (childRef == null)
                    return child;
                else if (child instanceof AbstractMultiPaintObject)
                    return ((AbstractMultiPaintObject)child).getObjectByReference(childRef);
            }
        } catch(Exception e) {
            logger.log(1, e);
        }
        return null;
    }

    public void removeTemplateChildren(boolean intraday) {
        if (children != null) {
            // Walks backwards and fetches the previous node before removing the current one, so
            // removal never breaks the traversal.
            for (ChartPaintObject child = children.last(); child != null;) {
                ChartPaintObject current = child;
                child = (ChartPaintObject)child.pervious();

                if (current.canDisplayed(intraday) && current.isTemplateSupported(intraday))
                    current.remove();
            }
        }
    }

    public void read(Element el, int mode) {
        // load paint objects
        Element[] objs = DomHelper.getElements(el, "ChartObject");
        for (int i = 0; i < objs.length; i++) {
            ChartPaintObject obj = null;
            String objectId = objs[i].getAttribute("ObjectId");
            // With an ObjectId a new instance is created under this object. Without one, the saved
            // element is matched to the existing child at the same 1-based position, as in element
            // 2 to child "2".
            if (objectId.length() > 0)
                obj = (ChartPaintObject)ChartControllerManager.createInstanceById(objectId, getChartComponent(), this);
            else {
                obj = getObjectByReference(String.valueOf(i + 1));
            }
            if (obj != null) {
                try {
                    // The parent is set only for objects that have none yet. A failure in one
                    // child is logged and the remaining elements are still read.
                    if (obj.getParent() == null)
                        obj.setParent(this);
                    obj.read(objs[i], mode);
                }catch(Exception e) {
                    logger.log(1, e);
                }
            }
        }
        // This object's own attributes are read after all children.
        super.read(el, mode);
    }

    public Element write(Element parent, int mode) {
        Element el = super.write(parent, mode);
        if (children != null) {
            ChartPaintObject child = null;
            while ((child = children.next(child)) != null) {
                // In mode 1, children that do not support templates for the chart's current
                // intraday state are left out of the output.
                if (mode == 1 && !child.isTemplateSupported(chartComponent.isIntraday()))
                    continue; // skip it
                child.write(el, mode);
            }
        }
        return el;
    }

    public void paint(ChartComponent chartComponent, Graphics2D g, ChartScheme cs, long firstDATA, long lastDATA, int firstBar, int lastBar) {
        // Visible children are painted in list order, so later children draw over earlier ones.
        if (children != null && getOwner()==chartComponent.getPreferredTrendObject()) {
            ChartPaintObject child = null;
            while ((child = children.next(child)) != null)
                if (child.isVisible())
                    child.paint(chartComponent, g, cs, firstDATA, lastDATA, firstBar, lastBar);
        }
    }

    public void paintInfo(ChartComponent chartComponent, Graphics2D g, ChartScheme cs, long firstDATA, long lastDATA, int firstBar, int lastBar) {
        if (children != null && getOwner()==chartComponent.getPreferredTrendObject()) {
            ChartPaintObject child = null;
            while ((child = children.next(child)) != null)
                if (child.isVisible())
                    child.paintInfo(chartComponent, g, cs, firstDATA, lastDATA, firstBar, lastBar);
        }
    }

    public void paintPositionInfoVertcalScale(ChartComponent chartComponent, ChartScaleConvertor vs, Graphics2D g, ChartScheme cs, long firstDATA, int firstBar, int lastBar) {
        // Stricter than the other painting methods: the owner must be this object itself, and
        // isShowChildren must also hold.
        if (children != null && isShowChildren() && getOwner() == this) {
            ChartPaintObject child = null;
            while ((child = children.next(child)) != null)
                if (child.isVisible())
                    child.paintPositionInfoVertcalScale(chartComponent, vs, g, cs, firstDATA, firstBar, lastBar);
        }
    }

    protected boolean isShowChildren() {
        return getOwner() == chartComponent.getPreferredTrendObject() && isPaintable();
    }

    public void paintVertcalScale(ChartComponent chartComponent, ChartScaleConvertor vs, Graphics2D g, ChartScheme cs, int firstBar, int lastBar) {
        // Selected children are skipped here, as in paintHorizontalScale; unlike paint, this also
        // requires isPaintable().
        if (children != null && getOwner() ==  chartComponent.getPreferredTrendObject() && isPaintable()) {
            ChartPaintObject child = null;
            while ((child = children.next(child)) != null)
                if (child.isVisible() && !child.isSelected())
                    child.paintVertcalScale(chartComponent, vs, g, cs, firstBar, lastBar);
        }
    }

    public void paintHorizontalScale(ChartComponent chartComponent, ChartScale hs, Graphics2D g, ChartScheme cs, long firstDATA, long lastDATA, int firstBar, int lastBar) {
        if (children != null && getOwner() ==  chartComponent.getPreferredTrendObject() && isPaintable()) {
            ChartPaintObject child = null;
            while ((child = children.next(child)) != null)
                if (child.isVisible() && !child.isSelected())
                    child.paintHorizontalScale(chartComponent, hs, g, cs, firstDATA, lastDATA, firstBar, lastBar);
        }
    }

}
