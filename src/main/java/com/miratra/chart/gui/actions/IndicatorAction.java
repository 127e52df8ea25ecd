/*
 * Menu action that creates an indicator from a descriptor and attaches it under a parent chosen
 * from the current selection or the chart's preferred trend object. Each use moves the descriptor
 * to the front of a shared most-recently-used array. Indicators whose class is a trend indicator
 * get a new ChartComponentImpl on the same chart panel; that component becomes this action's
 * target. If creation fails, the new component is removed and the previous target is restored.
 */
package com.miratra.chart.gui.actions;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartObjectsList;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.ChartComponentImpl;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.gui.utils.NLS;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JOptionPane;

public class IndicatorAction extends AbstractAction {
    private static Logger logger = Logger.getLogger(IndicatorAction.class.getName());

    private static final Icon indicatorIcon = ChartIconFactory.getIcon("Indicator.png");

    /**
     * Most-recently-used descriptors shared by every instance, newest first. Slots stay null until
     * filled, and updates synchronize on the array itself.
     */
    public static final ChartObjectDescriptor[] LAST_USED = new ChartObjectDescriptor[7];
    protected ChartObjectDescriptor descriptor;
    protected String group;
    protected ChartComponent chartComponent;

    /**
     * Leaves descriptor and group unset, for subclasses that choose the descriptor later and set
     * it before calling actionPerformed.
     */
    protected IndicatorAction(ChartComponent chartComponent) {
        this.chartComponent = chartComponent;
    }

    public IndicatorAction(ChartObjectDescriptor descriptor, String group, ChartComponent chartComponent) {
        this(chartComponent);
        this.descriptor = descriptor;
        this.group = group;
        // NAME and the HTML variant show the same two descriptor names; the HTML form colours the
        // bracketed part blue.
        putValue(NAME, descriptor.getName(false) + " (" + descriptor.getName(true) + ")");
        putValue("NAME_HTML", "<html>"+descriptor.getName(false) + " <font color=blue>(" + descriptor.getName(true) + ")</font></html>");
        putValue(SMALL_ICON, indicatorIcon);
    }

    /**
     * Picks the parent in this order: a selected multi-paint object first, otherwise the chart's
     * preferred trend object. If that result is a trend indicator, its first visible multi-paint
     * child is used instead. Returns null when the component is null or no candidate exists.
     */
    public static ChartMultiPaintObject getPreferredParent(ChartComponent chartComponent) {
        ChartMultiPaintObject parent = null;
        if (chartComponent != null) {
            // check for selected chart multi paint object
            List selection = chartComponent.getSelection();
            if (!selection.isEmpty() && (selection.get(0) instanceof ChartMultiPaintObject))
                parent = (ChartMultiPaintObject) selection.get(0);
            // try to find indicator container
            if (parent == null) {
                parent = chartComponent.getPreferredTrendObject();
            }
            // seach for object in selected indicator container if available
            if (parent instanceof AbstractChartTrendIndicator) {
                ChartObjectsList children = parent.getChildren();
                if (children != null && chartComponent != null) {
                    ChartPaintObject o = null;
                    do {
                        // next(null) yields the first child. The loop stops at the end of the list
                        // or at the first visible multi-paint child; invisible or single children
                        // are skipped.
                        if ((o = children.next(o)) == null)
                            break;
                        else if (o.isVisible() && o instanceof ChartMultiPaintObject) {
                            parent = (ChartMultiPaintObject) o;
                            break;
                        }
                    } while (true);
                }
            }
        }
        return parent;
    }

    public void actionPerformed(ActionEvent e) {
        ChartComponentImpl cc = null;
        ChartComponent previous = chartComponent;
        // put used function item on first place
        synchronized (LAST_USED) {
            // Finds the descriptor by identity, not equals. If it sits at index 3, slots 0 to 2
            // shift to 1 to 3, overwriting its old place, and it goes to slot 0. If it is absent,
            // i becomes 7 and is clamped to 6, so slots 0 to 5 shift down and the oldest entry is
            // dropped.
            int i = 0;
            for (; i < LAST_USED.length && LAST_USED[i] != descriptor; i++);
            i = Math.min(LAST_USED.length - 1, i);
            System.arraycopy(LAST_USED, 0, LAST_USED, 1, i);
            LAST_USED[0] = descriptor;
        }
        try {
            try {
                // The parent is resolved from the original component before any new component is
                // created.
                ChartMultiPaintObject preferredParent = getPreferredParent(chartComponent);
                // new indicator will be visible in new window
                if (AbstractChartTrendIndicator.class.isAssignableFrom(descriptor.getChartObjectClass()))
                    chartComponent = cc = new ChartComponentImpl((ChartPanel) chartComponent.getChartPanel());
                // Throwing after the new component exists is covered by the catch below, which
                // removes that component again.
                if (preferredParent == null)
                    throw new UnsupportedPaintObjectException(NLS.getNLS("NoMatchedObject"));
                // The descriptor constructs the object reflectively. A constructor failure arrives
                // wrapped in InvocationTargetException, which is unwrapped so an
                // UnsupportedPaintObjectException reaches its own handler and shows a dialog.
                ChartPaintObject indicator = (ChartPaintObject) descriptor.createObject(new Object[] {chartComponent, null});
                indicator.setParent(preferredParent);
            } catch (InvocationTargetException exc) {
                // expected in constractor!!!
                throw exc.getTargetException();
            }
        } catch (UnsupportedPaintObjectException exc) {
            // Rolls back the window switch before showing the dialog, so the dialog is parented to
            // the original component.
            if (cc != null) {
                ((ChartPanel) cc.getChartPanel()).removeChartComponent(cc);
                chartComponent = previous;
                cc = null;
            }
            JOptionPane.showMessageDialog((Component) chartComponent, exc.getLocalizedMessage(), NLS.getNLS("Error"), JOptionPane.ERROR_MESSAGE);
        } catch (Throwable t) {
            // Any other failure is rolled back the same way and only logged, without a dialog.
            if (cc != null) {
                ((ChartPanel) cc.getChartPanel()).removeChartComponent(cc);
                chartComponent = previous;
            }
            logger.log(1, t);
        }
    }

    public String getGroup() {
        return group;
    }

}
