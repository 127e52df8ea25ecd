/*
 * Lays out a chart from four child components and acts as a drag-and-drop source and target for
 * chart instruments. The header goes on top, the horizontal scale at the bottom, the vertical
 * scale on the right and the paint area fills the rest. The header and paint area setters keep
 * ChartDragAndDropController registration in step with the current children, the paint area setter
 * also keeps tooltip registration in step, and hierarchyChanged unregisters both once the
 * component loses its parent. A drag starts only on a trend and carries the instruments of the
 * selected trends. A drop turns either the instrument flavor or an XML string into instruments and
 * passes them to instrumentsArrived, which subclasses override.
 */
package com.miratra.chart.gui;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartDragAndDropInterface;
import com.cortalconsors.service.gui.ichart.ChartInstrument;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPaintObjectsContainer;
import com.cortalconsors.service.gui.ichart.ChartScale;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.dnd.ChartDragAndDropController;
import com.miratra.chart.gui.dnd.ChartDragAndDropTransferableImpl;
import com.miratra.chart.gui.dnd.DomTransferHelper;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AbstractChartComponent extends JComponent implements HierarchyListener, ChartPaintObjectsContainer,
        ChartDragAndDropInterface, ChartComponent {
    //-------------------------------------------------------------------------------------------------------
    private static Logger logger = Logger.getLogger(AbstractChartComponent.class.getName());

    /**
     * Each setter removes the previous child before adding the new one, so at most one component
     * of each kind is a child; passing null only removes the old one.
     */
    private AbstractScale horizontalScale;
    private AbstractChartComponentHeader header;
    /**
     * doLayout sets this component's bounds without a null check, so a paint area must be set
     * before the component is laid out.
     */
    private AbstractChartPaintArea paintArea;
    private AbstractScale verticalScale;

    //-------------------------------------------------------------------------------------------------------
    protected AbstractChartComponent() {
        super();
        // Listening to its own hierarchy lets hierarchyChanged see the moment the component is
        // detached from its parent.
        addHierarchyListener(this);
        setDoubleBuffered(false);
    }

    //-------------------------------------------------------------------------------------------------------
    public void setHorisontalScale(AbstractScale horisontalScale) {
        if (this.horizontalScale != null) remove(this.horizontalScale);
        this.horizontalScale = horisontalScale;
        if (horisontalScale != null) add(horisontalScale);
    }

    //-------------------------------------------------------------------------------------------------------
    public AbstractScale getHorisontalScale() {
        return this.horizontalScale;
    }

    //-------------------------------------------------------------------------------------------------------
    public void hierarchyChanged(HierarchyEvent e) {
        // Hierarchy events fire for many changes; only a missing parent triggers unregistering.
        // Within this class registration happens only in setPaintArea and setHeader, so a
        // component added back later has no drag-and-drop registration until those setters run
        // again.
        if (getParent() == null) {
            ChartDragAndDropController.unregister(this, this.paintArea);
            ChartDragAndDropController.unregister(this, this.header);
        }
    }

    //-------------------------------------------------------------------------------------------------------
    public ChartScale getVerticalScale() {
        return this.verticalScale;
    }

    //-------------------------------------------------------------------------------------------------------
    public void setVerticalScale(AbstractScale verticalScale) {
        if (this.verticalScale != null) remove(this.verticalScale);
        this.verticalScale = verticalScale;
        if (verticalScale != null) add(verticalScale);
    }

    //-------------------------------------------------------------------------------------------------------
    public void setPaintArea(AbstractChartPaintArea paintArea) {
        // The old paint area is taken out of the children, the drag-and-drop controller and the
        // shared tooltip manager; the new one is put into all three, so tooltips and drops follow
        // whichever paint area is current.
        if (this.paintArea != null) {
            remove(this.paintArea);
            ChartDragAndDropController.unregister(this, this.paintArea);
            ToolTipManager.sharedInstance().unregisterComponent(this.paintArea);
        }
        this.paintArea = paintArea;
        if (paintArea != null) {
            add(paintArea);
            ChartDragAndDropController.register(this, paintArea);
            ToolTipManager.sharedInstance().registerComponent(paintArea);
        }
    }

    //-------------------------------------------------------------------------------------------------------
    public AbstractChartPaintArea getPaintArea() {
        return this.paintArea;
    }

    //-------------------------------------------------------------------------------------------------------
    public AbstractChartComponentHeader getHeader() {
        return this.header;
    }

    //-------------------------------------------------------------------------------------------------------
    public void setHeader(AbstractChartComponentHeader header) {
        // Same swap as setPaintArea, but the header is not registered with the tooltip manager.
        if (this.header != null) {
            remove(this.header);
            ChartDragAndDropController.unregister(this, this.header);
        }
        this.header = header;
        if (header != null) {
            add(header);
            ChartDragAndDropController.register(this, header);
        }
    }

    //-------------------------------------------------------------------------------------------------------
    public ChartComponent getChartComponent() {
        return this;
    }

    //-------------------------------------------------------------------------------------------------------
    public void doLayout() {
        // Heights and widths come from preferred sizes, and a missing or hidden child counts as 0,
        // so the other children take its space.
        int headerHeight = this.header != null && this.header.isVisible() ? this.header.getPreferredSize().height : 0;
        int horizontalScaleHeight = this.horizontalScale != null && this.horizontalScale.isVisible() ? this.horizontalScale.getPreferredSize().height : 0;
        int verticalScaleWidth = this.verticalScale != null && this.verticalScale.isVisible() ? this.verticalScale.getPreferredSize().width : 0;

        // Example: 800x600 with header 20 high, horizontal scale 30 high and vertical scale 60
        // wide gives the vertical scale (740,0,60,600), header (0,0,740,20), horizontal scale
        // (0,570,740,30) and paint area (0,20,740,550).
        int width = getWidth();
        int height = getHeight();

        // A hidden vertical scale still gets bounds, with width 0. It is laid out at once so its
        // own children follow the new bounds.
        if (this.verticalScale != null) {
            this.verticalScale.setBounds(width - verticalScaleWidth, 0, verticalScaleWidth, height);
            this.verticalScale.doLayout();
        }
        if (this.header != null) this.header.setBounds(0, 0, width - verticalScaleWidth, headerHeight);
        if (this.horizontalScale != null) this.horizontalScale.setBounds(0, height - horizontalScaleHeight, width - verticalScaleWidth, horizontalScaleHeight);
        this.paintArea.setBounds(0, headerHeight, width - verticalScaleWidth, height - headerHeight - horizontalScaleHeight);

        // Passes the width shared by the header, paint area and horizontal scale to the subclass
        // hook.
        setPaintAreaWidth(width - verticalScaleWidth);
    }

    /**
     * Hook called at the end of every doLayout; it does nothing here.
     */
    protected void setPaintAreaWidth(int width) {

    }

    //-------------------------------------------------------------------------------------------------------
    public java.awt.datatransfer.Transferable dragRecognized(DragGestureEvent dge, boolean recursive) {
        // A drag starts only when the source holds paint objects and the object under the drag
        // origin is a Trend. It then carries the instruments of every selected Trend, not only the
        // one under the cursor, and skips other selected objects. Returning null, as when no trend
        // is selected, starts no drag.
        if (dge.getComponent() instanceof ChartPaintObjectsContainer) {
            ChartPaintObjectsContainer cpo = (ChartPaintObjectsContainer) dge.getComponent();
            Point p = dge.getDragOrigin();
            if (cpo.getPaintObjectAt((int) p.getX(), (int) p.getY()) instanceof Trend) {
                List co = cpo.getSelection();
                ArrayList instrumentList = new ArrayList(co.size());
                Iterator it = co.iterator();
                while (it.hasNext()) {
                    ChartPaintObject o = (ChartPaintObject) it.next();
                    if (o instanceof Trend) instrumentList.add(((Trend) o).getInstrument());
                }
                if (instrumentList.size() > 0) {
                    ChartInstrument[] instruments = new ChartInstrument[instrumentList.size()];
                    instrumentList.toArray(instruments);
                    return new ChartDragAndDropTransferableImpl(instruments);
                }
            }
        }
        return null;
    }

    //-------------------------------------------------------------------------------------------------------
    public boolean isDataFlavorsSupported(DataFlavor[] flavors) {
        // Flavors are compared by identity, so only the very stringFlavor or
        // CHART_INSTRUMENTS_FLAVOUR instances match. The loop returns true at the first match and
        // false for an empty array.
        for (int i = 0; i < flavors.length; i++) {
            if (flavors[i] == DataFlavor.stringFlavor || flavors[i] == ChartDragAndDropTransferableImpl.CHART_INSTRUMENTS_FLAVOUR) return true;
        }
        return false;
    }

    //-------------------------------------------------------------------------------------------------------
    public void dragGestureRecognized(DragGestureEvent dge) {
        Transferable t = dragRecognized(dge, false);
        // A null cursor lets the drag source choose its default cursor; this component is the drag
        // source listener, whose callbacks below are empty.
        if (t != null) dge.startDrag(null, t, this);
    }

    //-------------------------------------------------------------------------------------------------------
    public void dragEnter(DropTargetDragEvent dtde) {
        // Enter, over and action-change events all go through acceptOrRejectDrag, and its result
        // is ignored.
        acceptOrRejectDrag(dtde);
    }

    //-------------------------------------------------------------------------------------------------------
    public void dragExit(DropTargetEvent dte) {
    }

    //-------------------------------------------------------------------------------------------------------
    public void dragOver(DropTargetDragEvent dtde) {
        acceptOrRejectDrag(dtde);
    }

    //-------------------------------------------------------------------------------------------------------
    public void dropActionChanged(DropTargetDragEvent dtde) {
        acceptOrRejectDrag(dtde);
    }

    //-------------------------------------------------------------------------------------------------------
    public void drop(DropTargetDropEvent dtde) {
        try {
            int dropAction = dtde.getDropAction();
            // Only copy or move actions are accepted; any other action rejects the drop.
            if ((dropAction & DnDConstants.ACTION_COPY_OR_MOVE) != 0) {
                dtde.acceptDrop(dtde.getDropAction());
                try {
                    ChartInstrument[] res = null;
                    Transferable t = dtde.getTransferable();
                    // The instrument flavor wins when both are offered; a drop with neither flavor
                    // leaves res null, and instrumentsArrived still receives it.
                    if (t.isDataFlavorSupported(ChartDragAndDropTransferableImpl.CHART_INSTRUMENTS_FLAVOUR)) {
                        res = (ChartInstrument[]) t.getTransferData(ChartDragAndDropTransferableImpl.CHART_INSTRUMENTS_FLAVOUR);
                    } else
                    if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                        String xmlStr = (String) t.getTransferData(DataFlavor.stringFlavor);
                        try {
                            // Every element named Instrument anywhere in the parsed XML is read
                            // through the chart manager; elements that read as null are dropped
                            // from the result.
                            NodeList nl = DomTransferHelper.convertToDom(xmlStr).getElementsByTagName("Instrument");
                            ArrayList instrumentList = new ArrayList(nl.getLength());
                            for (int i=0; i<nl.getLength(); i++) {
                                Element e = (Element) nl.item(i);
                                ChartInstrument ci = ChartController.getInstance().getChartManager().readInstrument(e);
                                if (ci != null) instrumentList.add(ci);
                            }
                            res = new ChartInstrument[instrumentList.size()];
                            instrumentList.toArray(res);
                        } catch (Exception ignore) {}
                    }
                    // The location is in the coordinates of the drop target's component, which is
                    // passed along with it.
                    instrumentsArrived(res, dtde.getDropTargetContext().getComponent(), dtde.getLocation());
                } catch (Exception ex) {
                    logger.log(1, ex);
                }
                // Every accepted drop ends with dropComplete(false), whether instrumentsArrived
                // returned or its failure was logged.
                dtde.getDropTargetContext().dropComplete(false);
            } else dtde.rejectDrop();
        } catch (Exception ex) {
            logger.log(1, ex);
        }
    }

    //-------------------------------------------------------------------------------------------------------
    boolean acceptOrRejectDrag(DropTargetDragEvent dtde) {
        // With the instrument flavor and a source allowing copy or move, the drag is accepted as
        // COPY only when the current action includes neither copy nor move; for example, a MOVE
        // action leaves it unanswered and returns false. Every other drag is accepted as COPY.
        // rejectDrag is never called, and the result is true exactly when acceptDrag was called.
        boolean ret = false;
        int dropAction = dtde.getDropAction();
        int sA = dtde.getSourceActions();

        if (dtde.isDataFlavorSupported(ChartDragAndDropTransferableImpl.CHART_INSTRUMENTS_FLAVOUR) && (sA & DnDConstants.ACTION_COPY_OR_MOVE) != 0) {
            if ((dropAction & DnDConstants.ACTION_COPY_OR_MOVE) == 0) {
                dtde.acceptDrag(DnDConstants.ACTION_COPY);
                ret = true;
            }
        } else {
            dtde.acceptDrag(DnDConstants.ACTION_COPY);
            ret = true;
        }
        return ret;
    }

    /**
     * Drag source callbacks for drags started in dragGestureRecognized; none of them react here.
     */
    public void dragDropEnd(DragSourceDropEvent dsde) {

    }

    public void dragEnter(DragSourceDragEvent e) {

    }

    public void dragExit(DragSourceEvent e) {

    }

    public void dragOver(DragSourceDragEvent dsde) {

    }

    public void dropActionChanged(DragSourceDragEvent dsde) {

    }

    /**
     * Subclass hook for dropped instruments. The array may be null or empty, and dc and point are
     * the drop target component and drop location.
     */
    protected void instrumentsArrived(ChartInstrument[] iia, Component dc, Point point) {

    }
}
