package com.miratra.chart.gui.components.tools;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartTool;

import java.awt.Container;

/**
 * Line indicator tool which only accepts the root chart component.
 *
 */
public abstract class AbstractRootLineIndicatorTool extends AbstractLineIndicatorTool {

    /**
     * Calls super.
     */
    public AbstractRootLineIndicatorTool(ChartTool chartpanel, String icon, Container buttonContainer) {
        super(chartpanel, icon, buttonContainer);
    }

    /**
     * Method <code>checkAssigment</code> overides super implementation to
     * check if root chart component is present.
     *
     */
    @Override
    protected boolean checkAssigment(ChartComponent cc) {
        // The short-circuit keeps isRoot() from being called on null. Non-root components fail the
        // check and trigger the unsupported-component dialog.
        return super.checkAssigment(cc) && cc.isRoot();
    }
}
