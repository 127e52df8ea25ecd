/*
 * Routes AWT drag-and-drop events on components to the chart drag-and-drop handlers registered for
 * them. register attaches one shared listener to a component as both drag gesture listener and
 * drop target, and records a Registration holding the handlers. unregister detaches that listener
 * once the last handler is gone. When a drag starts, each handler of the source component may
 * supply a Transferable, and these are bundled into one ChartMultiTransferable. On enter,
 * drag-over, action change and drop, the first handler whose flavour check accepts the offered
 * flavours gets the event.
 */
package com.miratra.chart.gui.dnd;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartDragAndDropInterface;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.HashMap;

/**
 * Controller for the Drag &amp; Drop events.
 * <p>
 * Implements method for dropActionChanged(DropTargetDragEvent) of
 * DropTargetListener.
 */
public class ChartDragAndDropController implements DropTargetListener, DragSourceListener, DragGestureListener {

  private static Logger logger = Logger.getLogger(ChartDragAndDropController.class.getName());
  /**
   * The single instance given to every recognizer, drop target and startDrag call, so unregister
   * can remove it by identity and all synchronized blocks below lock the same object.
   */
  private static ChartDragAndDropController listener = new ChartDragAndDropController();
  /**
   * Maps each Component to its Registration; an entry exists only while the component has at least
   * one handler, because unregister drops it when the Registration becomes empty.
   */
  private static HashMap registrations = new HashMap();

  private static class Registration {

    /**
     * Handlers in registration order; no handlers is stored as null, never as an empty array,
     * which isEmpty relies on.
     */
    ChartDragAndDropInterface[] targets = null;
    DragGestureRecognizer recognizer;
    DropTarget dropTarget;

    public Registration(DragGestureRecognizer recognizer, DropTarget dropTarget) {
      this.recognizer = recognizer;
      this.dropTarget = dropTarget;
    }

    public synchronized void add(ChartDragAndDropInterface dragAndDrop) {
      if (dragAndDrop != null) {
        ChartDragAndDropInterface[] oldTargets = null;
        ChartDragAndDropInterface[] newTargets = null;
        // Copies into a new array one longer, so adding b to [a] yields [a, b].
        if (this.targets != null) {
          oldTargets = this.targets;
          newTargets = new ChartDragAndDropInterface[oldTargets.length + 1];
          System.arraycopy(oldTargets, 0, newTargets, 0, oldTargets.length);
        }
        else {
          newTargets = new ChartDragAndDropInterface[1];
        }
        newTargets[newTargets.length - 1] = dragAndDrop;
        this.targets = newTargets;
      }
    }

    public synchronized void remove(ChartDragAndDropInterface dragAndDrop) {
      if (dragAndDrop != null) {
        try {
          ChartDragAndDropInterface[] oldTargets = this.targets;
          // The new array is one shorter, so removing b from [a, b, c] yields [a, c]. If the
          // handler is absent, the copy overflows, the exception is swallowed and targets stays
          // unchanged; a null targets array is caught the same way.
          ChartDragAndDropInterface[] newTargets = new ChartDragAndDropInterface[this.targets.length - 1];
          int indexer = 0;
          for (int n = 0; n < oldTargets.length; n++) {
            if (oldTargets[n] != dragAndDrop) {
              newTargets[indexer++] = oldTargets[n];
            }
          }
          // Removing the only handler leaves a zero-length array, stored as null so isEmpty
          // reports true.
          if (newTargets.length == 0) {
            this.targets = null;
          }
          else {
            this.targets = newTargets;
          }
        }
        catch (Exception ex) {
        }
      }
    }

    public synchronized boolean isEmpty() {
      return this.targets == null;
    }
  }

  /**
   * When the last handler leaves, the listener is removed from the recognizer and drop target, the
   * component's drop target is cleared and the map entry dropped, so a later register starts
   * afresh. Null arguments or an unregistered component are ignored.
   */
  public static void unregister(ChartDragAndDropInterface dragAndDrop, Component component) {
    if (dragAndDrop != null && component != null) {
      Registration registration = (Registration)registrations.get(component);
      if (registration != null) {
        registration.remove(dragAndDrop);
        if (registration.isEmpty()) {
          registration.recognizer.removeDragGestureListener(listener);
          registration.dropTarget.removeDropTargetListener(listener);
          component.setDropTarget(null);
          registrations.remove(component);
        }
      }
    }
  }

  public static void register(ChartDragAndDropInterface dragAndDrop, Component component) {
    // Without a display (headless) there is no drag and drop to register with.
    if (dragAndDrop != null && component != null && !GraphicsEnvironment.isHeadless()) {
      // Removing the handler first keeps it from appearing twice for the same component; if it was
      // the only handler, the registration is torn down and rebuilt below.
      unregister(dragAndDrop, component);
      Registration registration = (Registration)registrations.get(component);
      if (registration == null) {
        DragGestureRecognizer recognizer = null;
        recognizer = DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(component, DnDConstants.ACTION_COPY_OR_MOVE, listener);

        // Active drop target with no flavour map, sending every drop-side event for the component
        // to the shared listener.
        DropTarget dropTarget = new DropTarget(component, DnDConstants.ACTION_COPY_OR_MOVE, listener, true, null);

        registration = new Registration(recognizer, dropTarget);
        registrations.put(component, registration);
      }
      registration.add(dragAndDrop);
    }
  }

  /**
   * Wrapper for dragDropEnd(DragSourceDropEvent)
   */
  public void dragDropEnd(DragSourceDropEvent dsde) {
  }

  /**
   * Wrapper for dragEnter(DragSourceDragEvent)
   */
  public void dragEnter(DragSourceDragEvent dsde) {
  }

  /**
   * Wrapper for dragExit(DragSourceEvent)
   */
  public void dragExit(DragSourceEvent dse) {
  }

  /**
   * Wrapper for dragOver(DragSourceDragEvent)
   */
  public void dragOver(DragSourceDragEvent dsde) {
  }

  /**
   * Wrapper for dropActionChanged(DragSourceDragEvent)
   */
  public void dropActionChanged(DragSourceDragEvent dsde) {
  }

  /**
   * Wrapper for dragGestureRecognized(DragGestureEvent)
   */
  public void dragGestureRecognized(DragGestureEvent dge) {
    recognizeDrag(dge);
  }

  /**
   * Asks each handler of the source component via dragRecognized(dge, false) and adds each
   * non-null result in handler order. With handlers [a, b] where only b returns data, the drag
   * carries just b's Transferable. No drag starts if no handler contributed; the return value says
   * whether one did.
   */
  private boolean recognizeDrag(DragGestureEvent dge) {
    Component component = dge.getComponent();
    Registration registration = (Registration)registrations.get(component);
    boolean doDrag = false;
    if (registration != null) {
      ChartMultiTransferable multiTransferable = new ChartMultiTransferable();
      Transferable next;
      synchronized (this) {
        for (int n = 0; n < registration.targets.length; n++) {
          next = registration.targets[n].dragRecognized(dge, false);
          if (next != null) {
            multiTransferable.addTransferable(next);
            doDrag = true;
          }
        }
      }
      if (doDrag) {
        dge.startDrag(null, multiTransferable, this);
      }
    }
    return doDrag;
  }

  /**
   * Wrapper for dragOver(DropTargetDragEvent)
   */
  public void dragOver(DropTargetDragEvent dtde) {
    ChartDragAndDropInterface drag = getSupportedDrag(dtde);
    if (drag != null) {
      drag.dragOver(dtde);
    }
  }

  /**
   * Wrapper for dropActionChanged(DropTargetDragEvent)
   */
  public void dropActionChanged(DropTargetDragEvent dtde) {
    ChartDragAndDropInterface drag = getSupportedDrag(dtde);
    if (drag != null) {
      drag.dropActionChanged(dtde);
    }
  }

  /**
   * Wrapper for dragExit(DropTargetEvent)
   */
  public void dragExit(DropTargetEvent dte) {
  }

  /**
   * Wrapper for drop(DropTargetDropEvent)
   */
  public void drop(DropTargetDropEvent dtde) {
    // The first handler, in registration order, accepting the current flavours takes the drop and
    // the method returns; this controller neither accepts nor completes it itself. With no
    // matching handler or no registration the drop is rejected, and any exception is only logged.
    try {
      Component component = dtde.getDropTargetContext().getComponent();
      DataFlavor[] flavors = dtde.getCurrentDataFlavors();

      Registration registration = (Registration)registrations.get(component);
      synchronized (this) {
        if (registration != null) {
          for (int n = 0; n < registration.targets.length; n++) {
            if (registration.targets[n].isDataFlavorsSupported(flavors)) {
              registration.targets[n].drop(dtde);
              return;
            }
          }
        }
      }
      dtde.rejectDrop();
    }
    catch (Exception ex) {
      logger.log(1, ex);
    }
  }

  /**
   * Wrapper for dragEnter(DropTargetDragEvent)
   */
  public void dragEnter(DropTargetDragEvent dtde) {
    ChartDragAndDropInterface drag = getSupportedDrag(dtde);
    if (drag != null) {
      drag.dragEnter(dtde);
    }
  }

  /**
   * supports one of the given data flavors
   */
  protected ChartDragAndDropInterface getSupportedDrag(DropTargetDragEvent dtde) {
    // Uses the same first-match rule as drop, so with handlers [a, b] both accepting the flavours,
    // a alone receives these events. Returns null for an unregistered component or when no handler
    // accepts, and callers then skip the event.
    Component component = dtde.getDropTargetContext().getComponent();
    DataFlavor[] flavors = dtde.getCurrentDataFlavors();
    Registration registration = (Registration)registrations.get(component);
    synchronized (this) {
      if (registration != null) {
        for (int n = 0; n < registration.targets.length; n++) {
          if (registration.targets[n].isDataFlavorsSupported(flavors)) {
            return registration.targets[n];
          }
        }
      }
      else {
        return null;
      }
    }
    return null;
  }
}
