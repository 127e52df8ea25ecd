/*
 * Toggles alarms on the objects selected across all chart components of the panel. On status
 * changes of type 5 it enables its button only when the selection is non-empty and every selected
 * object is an alarm source. It also picks an icon that shows whether a click will add or remove
 * alarms. A click never leaves the tool active: activate flips the alarms and returns false, and
 * deactivate does nothing.
 */
package com.miratra.chart.gui.components.tools;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartStatusChangeEvent;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.core.ChartIconFactory;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Tool which toggles the alarms of the selected chart objects.
 *
 */
public class AlarmTool extends AbstractButtonTool {
    public static final String OBJECT_ID = AbstractTool.OBJECT_ID + "Alarm";

    public AlarmTool(ChartTool chartpanel) {
        super((ChartPanel) chartpanel, "Alarm.png", chartpanel.getToolbar());
        // Stays disabled until a status change finds an alarmable selection.
        this.button.setEnabled(false);
    }

    /**
     * Enables the button only if all selected objects are alarm sources.
     */
    @Override
    public void chartStatusChanged(ChartStatusChangeEvent event) {
        if (event.getChangeType() == 5) {
            // An empty selection never enters the loop, so the button is disabled. A single
            // non-source object also disables it. active becomes true if any source already has
            // alarms on.
            boolean allAlarmable = false;
            boolean active = false;
            List selectionList = collectSelections();
            Iterator it = selectionList.iterator();
            ChartPaintObject cpo = null;
            for (; it.hasNext(); ) {
                cpo = (ChartPaintObject) it.next();
                if (cpo.isAlarmSource()) {
                    allAlarmable = true;
                    active = active | cpo.isAlarmsActive();
                } else {
                    allAlarmable = false;
                    break;
                }
            }
            this.button.setIcon(ChartIconFactory.getIcon(
                    allAlarmable ?
                    (active ? "AlarmDelete.png" : "AlarmAdd.png") :
                "Alarm.png"));
            this.button.setEnabled(allAlarmable);
        }
        super.chartStatusChanged(event);
    }

    /**
     * Toggles the alarms of the selected objects and updates the button icon.
     * The tool never stays active.
     */
    @Override
    public boolean activate() {
        // Deselecting right away keeps the toggle button from staying pressed, since the tool
        // never becomes active.
        this.button.setSelected(false);

        boolean remove = false;
        Iterator it = null;
        ChartPaintObject cpo = null;
        List selectionList = collectSelections();
        it = selectionList.iterator();
        for (; it.hasNext(); ) {
            cpo = (ChartPaintObject) it.next();
            // If any selected object has alarms on, all of them are switched off; only when none
            // has are all switched on. For example, two selected objects with one alarm active
            // both end with alarms off, and the icon shows AlarmAdd.
            remove |= cpo.isAlarmsActive();
        }
        it = selectionList.iterator();
        for (; it.hasNext(); ) {
            cpo = (ChartPaintObject) it.next();
            cpo.setAlarmsActive(!remove);
            ChartComponent cc = cpo.getChartComponent();
            if (cc != null) {
                cc.fireObjectChanged(cpo);
            }
        }

        this.button.setIcon(ChartIconFactory.getIcon(
            !remove ? "AlarmDelete.png" : "AlarmAdd.png"));

        this.chartPanel.repaint();
        // super.activate is never called, so the base active flag stays false.
        return false;
    }

    /**
     * Does nothing!
     */
    @Override
    public boolean deactivate() {
        return false;
    }

    private List collectSelections() {
        List selectionList = new LinkedList();
        ChartComponent cc = null;
        int ccCount = this.chartPanel.getChartComponentsAmount();
        // Walks the components from the last index down to zero and appends each one's selection,
        // so objects of later components come first in the list.
        for (int i = ccCount-1; i > -1; i--) {
            cc = this.chartPanel.getChartComponent(i);
            selectionList.addAll(cc.getSelection());
        }
        return selectionList;
    }
}
