/*
 * Swing action that toggles the chart's scale lock. Its label is chosen once, at construction,
 * from the current lock state, so it reads Unlock while locked and Lock otherwise.
 */
package com.miratra.chart.gui.actions;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.miratra.chart.gui.ChartComponentImpl;
import com.miratra.gui.utils.NLS;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ConfigurateScaleLockAction extends AbstractAction {

    ChartComponent chartComponent;

    public ConfigurateScaleLockAction(ChartComponent chartComponent) {
        this.chartComponent = chartComponent;
        putValue(NAME, NLS.getNLS(
            ((ChartComponentImpl)chartComponent).isLocked() ? "Menu.Configuration.Scale.Unlock" : "Menu.Configuration.Scale.Lock" ));
    }

    /**
     * Reads the lock flag and writes back its negation. Both casts assume the component is a
     * ChartComponentImpl.
     */
    public void actionPerformed(ActionEvent e) {
        ((ChartComponentImpl)chartComponent).setLocked(!((ChartComponentImpl)chartComponent).isLocked());
    }

}
