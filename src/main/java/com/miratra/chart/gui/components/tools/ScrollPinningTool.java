/*
 * Toolbar toggle that pins the chart's left position: activate sets the panel's
 * left-position-fixed flag and deactivate clears it. The constructor matches the button to the
 * flag already set on the panel, and read and write carry the active state through an XML element.
 */
package com.miratra.chart.gui.components.tools;

import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.indicators.panel.PercentageReferenceLineIndicator;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.xml.DomHelper;

import org.w3c.dom.Element;

public class ScrollPinningTool extends AbstractButtonTool
{
    public static final String OBJECT_ID = "Tool.ScrollPinning";

    PercentageReferenceLineIndicator   indicator;

    public ScrollPinningTool(ChartTool se) throws UnsupportedPaintObjectException
    {
        super((ChartPanel)se, "ScrollTool.png", se.getToolbar());
        // If the panel is already pinned, the button is selected and the tool activated, so button
        // and panel agree from the start.
        if (this.chartPanel.isLeftPositionFixed())
        {
            button.setSelected(true);
            activate();
        }
        groupId = "Scroll";
    }

    public boolean activate()
    {
        if (super.activate())
        {
            this.chartPanel.setLeftPositionFixed(true);
            return true;
        }
        return false;
    }

    public boolean deactivate()
    {
        if (super.deactivate())
        {
            this.chartPanel.setLeftPositionFixed(false);
            return true;
        }
        return false;
    }

    public void read(Element em, int paintTime)
    {
        super.read(em, paintTime);
        // The Activity attribute defaults to false, so an element without it leaves the tool as it
        // is.
        if (DomHelper.getAttribute(em, "Activity", false)) activate();
    }

    public Element write(Element parent, int paintTime)
    {
        // Only an active tool is saved, and nothing is written when paintTime is 1; a returned
        // null means no element.
        if (!isActive())
            return null;
        if (paintTime == 1)
            return null;

        Element em = DomHelper.createElement(parent, "ChartObject", true);
        DomHelper.setAttribute(em, "ObjectId", ChartControllerManager.getObjectId(this));
        DomHelper.setAttribute(em, "Activity", true);

        return em;
    }
}
