/*
 * Swing action bound to the Delete key that removes the chart's current selection. The label is
 * chosen at construction: with exactly one selected object it names that object, otherwise it uses
 * a generic delete-selected text.
 */
package com.miratra.chart.gui.actions;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.miratra.chart.gui.ChartComponentImpl;
import com.miratra.gui.utils.NLS;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class DeleteAction extends AbstractAction {

    ChartComponent chartComponent;

    public DeleteAction(ChartComponent chartComponent) {
        this.chartComponent = chartComponent;
        // The selection is read only here, so a later change of selection does not relabel the
        // action. A null list would throw at size().
        List selection = chartComponent.getSelection();
        putValue(NAME, selection.size() == 1 ?
                NLS.getNLS("Menu.Configuration.Delete", ((ChartPaintObject)selection.get(0)).getName(false)) :
                NLS.getNLS("Menu.Configuration.Delete.Selected"));
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    }

    /**
     * Delegates removal to the implementation class; the cast fails for any other ChartComponent
     * type.
     */
    public void actionPerformed(ActionEvent e) {
        ((ChartComponentImpl)chartComponent).removeSelected();
    }

}
