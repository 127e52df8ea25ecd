/*
 * Creates a line indicator with a single click on a chart component. Activating the tool hooks it
 * into the panel's mouse chain. mousePressed then picks a trend, converts the click to a time and
 * a value, and builds the indicator through the subclass's createIndicator. The new indicator
 * starts as a zero-length line at the click point. Whatever happens, the tool deactivates after
 * the click, which unhooks it again.
 */
package com.miratra.chart.gui.components.tools;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartObjectsList;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.ChartComponentImpl;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.indicators.line.AbstractLineIndicator;
import com.miratra.chart.gui.core.ProxyMouseHook;
import com.miratra.gui.utils.NLS;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public abstract class AbstractLineIndicatorTool extends AbstractButtonTool {
    /**
     * @param chartpanel
     * @param icon
     * @param buttonContainer
     */
    protected AbstractLineIndicatorTool(ChartTool chartpanel, String icon, Container buttonContainer) {
        super((ChartPanel) chartpanel, icon, buttonContainer);
    }
    /**
     * Activates tool and hooks on the mouse movements.
     *
     */
    @Override
    public boolean activate() {
        boolean ret = super.activate();
        if (ret) {
            // Hooking happens only on a real inactive-to-active transition, so a repeated activate
            // call does not add the tool to the mouse chain twice.
            chartPanel.hookMouse(this);
        }
        return ret;
    }
    /**
     * Deactivates tool and unhooks from mouse movements.
     */
     @Override
    public boolean deactivate() {
        boolean ret = super.deactivate();
        if (ret) {
            chartPanel.unhookMouse(this);
        }
        return ret;
    }
     /**
      * Creates the line indicator at the pressed position.
      *
      */
     @Override
    public void mousePressed(MouseEvent e) {
        AbstractLineIndicator indicator = null;
        ChartComponentImpl chartComponent = extractChartComponent(e);
        try {
            // A null component fails this check and is reported through the same error dialog as
            // an unsupported one.
            if (!checkAssigment(chartComponent)) {
                throw new UnsupportedPaintObjectException(NLS.getNLS("UnsupportedComponent", new Object[]{getName()}));
            }
            double mouseX = e.getX();
            long timestamp = chartPanel.convertScreenToDateTime(mouseX + 0.1);

            List l = chartComponent.getSelection();
            ChartTrendObject trend = null;
            ChartPaintObject[] objects = null;
            // The first trend object in the current selection wins; the other selected objects are
            // only kept so they can be deselected later.
            if (l != null && !l.isEmpty()) {
                objects = new ChartPaintObject[l.size()];
                l.toArray(objects);
                for (int i=0; i<objects.length; i++) {
                    if (objects[i] instanceof ChartTrendObject) {
                        trend = (ChartTrendObject) objects[i];
                        break;
                    }
                }
            }
            if (trend == null) {
                // Without a selected trend, the component's preferred trend is used; if that is
                // not itself a line, its first visible line child replaces it.
                trend = chartComponent.getPreferredTrendObject();
                if (trend != null && !trend.isLine()) {
                    // prefer the first visible line child; otherwise keep the preferred trend
                    ChartObjectsList children = trend.getChildren();
                    ChartPaintObject object = null;
                    while ((object = children.next(object)) != null) {
                        if (object instanceof ChartTrendObject && object.isVisible()
                                && ((ChartTrendObject) object).isLine()) {
                            trend = (ChartTrendObject) object;
                            break;
                        }
                    }
                }
            }

            // With no usable trend nothing is created, but the tool is still deactivated below.
            if (trend != null) {
                double value = trend.getScaleConverter().convertScreenToValue(e.getY());
                indicator = createIndicator(chartComponent, trend);
                chartPanel.getScheme().assignConfiguration(indicator);
                indicator.setVisible(true);
                indicator.setSelected(true);
                // Start and end share the click's timestamp and value, so a click converting to
                // time t and value v gives the reference points (t, t, v, v), a line of zero
                // length.
                indicator.setReferenceValues(timestamp, timestamp, value, value);
                setInitialState(indicator);
                ((JComponent) chartComponent.getPaintArea()).setCursor(
                indicator.getCursorOver(e));

                // The former selection is cleared only after an indicator was created, so a
                // rejected click or a failing createIndicator leaves it untouched.
                if (objects != null) {
                    for (int i=0; i<objects.length; i++) {
                        objects[i].setSelected(false);
                    }
                }
            }
        } catch (UnsupportedPaintObjectException upoe) {
            // Rejected components and exceptions from createIndicator both end here as an error
            // dialog over the chart component.
            JOptionPane.showMessageDialog(chartComponent, upoe.getLocalizedMessage(),
                    NLS.getNLS("Error"), JOptionPane.ERROR_MESSAGE);
        }
        // tool must be always deactivated after click
        deactivate();
    }

     protected void setInitialState(AbstractLineIndicator indicator) {
         // Requires that the created indicator's mouse hook is a ProxyMouseHook; the state set
         // here is the one the indicator starts with.
         ProxyMouseHook pmh = (ProxyMouseHook) indicator.getMouseHook();
         pmh.setHookState(AbstractLineIndicator.getID(0, 2));
     }

     /**
      * Subclasses build the concrete indicator for the chosen trend; throwing
      * UnsupportedPaintObjectException shows the error dialog and nothing is placed.
      */
     protected abstract AbstractLineIndicator createIndicator(ChartComponent cc, ChartTrendObject to) throws UnsupportedPaintObjectException;
}
