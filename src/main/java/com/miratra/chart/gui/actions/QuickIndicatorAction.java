/*
 * Insert-key variant of the indicator action: it first asks the user for an indicator in a modal
 * search dialog titled after the preferred parent. It then stores the choice as the descriptor and
 * runs the inherited creation and most-recently-used logic.
 */
package com.miratra.chart.gui.actions;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.miratra.chart.gui.config.FindIndicatorDialog;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.gui.utils.NLS;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class QuickIndicatorAction extends IndicatorAction {

    public QuickIndicatorAction(ChartComponent chartComponent) {
        super(chartComponent);
        putValue(NAME, NLS.getNLS("Menu.Indicators.QuickSearch"));
        putValue(SMALL_ICON, ChartIconFactory.getIcon("IndicatorContainerFind.png"));
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
    }

    public void actionPerformed(ActionEvent e) {
        Window w = SwingUtilities.getWindowAncestor((Component) chartComponent);
        ChartPaintObject preferredParent = getPreferredParent(chartComponent);
        // Without a preferred parent the dialog never opens, matching the inherited action, which
        // would reject the call.
        if (preferredParent != null) {
            FindIndicatorDialog dlg = null;
            String title = NLS.getNLS("Menu.Indicators.QuickSearch.For", preferredParent.getName(false));
            // The dialog can only be built with a Frame or Dialog owner. Any other window
            // ancestor, or none, silently skips the search.
            if (w instanceof Frame)
                dlg = new FindIndicatorDialog((Frame)w, chartComponent, title);
            else if (w instanceof Dialog)
                dlg = new FindIndicatorDialog((Dialog)w, chartComponent, title);
            if (dlg != null) {
                dlg.setModal(true);
                dlg.setVisible(true);
                // Only a modal result of 1 with a non-null selection proceeds. The descriptor
                // field is overwritten each time, so it holds the last pick.
                if (dlg.getModalResult() == 1) {
                    descriptor = dlg.getSelectedIndicator();
                    if (descriptor != null)
                        super.actionPerformed(e);
                }
            }
        }
        ((Component)chartComponent).requestFocus();
    }

}
