/*
 * Ties a chart tool to a Swing button so that the button's selected state and the tool's active
 * state follow each other. A click on the button runs actionPerformed, which activates or
 * deactivates the tool. Each successful transition then sets the button's selection to match.
 * Subclasses built with an icon name get a new ToolbarButton wired to this action. Their tooltip
 * and name come from a localized key derived from the runtime class name.
 */
package com.miratra.chart.gui.components.tools;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.controls.ToolbarButton;
import com.miratra.gui.utils.NLS;

import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;

public abstract class AbstractButtonTool extends AbstractTool {
    protected AbstractButton button;

    /**
     * Initiates tool with the given button and adds the button to the
     * container if one is given.
     *
     * @param chartpanel
     * @param button
     * @param buttonContainer
     */
    protected AbstractButtonTool(ChartPanel chartpanel, AbstractButton button, Container buttonContainer) {
        super(chartpanel);
        this.button = button;
        // Every button tool starts in the indicator group; subclasses may overwrite groupId after
        // this constructor returns.
        groupId = INDICATOR_GROUP;
        if (buttonContainer != null) {
            buttonContainer.add(button);
        }
    }

    protected AbstractButtonTool(ChartPanel chartpanel, String icon, Container buttonContainer) {
        this(chartpanel, new ToolbarButton(), buttonContainer);
        // setAction makes button clicks call actionPerformed and takes the button's properties
        // from this action, so the icon and tooltip are set only afterwards.
        this.button.setAction(this);

        // set initial icon to be visible
        if (icon != null) {
            Icon ico = ChartIconFactory.getIcon(icon);
            this.button.setIcon(ico);
            this.button.setToolTipText(getName());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The button has already toggled when this runs, so its new selected state says which
        // transition the user asked for.
        if (button.isSelected()) {
            activate();
        } else {
            deactivate();
        }
    }

    @Override
    public boolean activate() {
        boolean ret = super.activate();
        if (ret) {
            this.button.setSelected(true);
        }
        return ret;
    }

    @Override
    public boolean deactivate() {
        boolean ret = super.deactivate();
        if (ret) {
            this.button.setSelected(false);
        }
        return ret;
    }

    public String getName() {
        String clazzName = getClass().getName();
        int pointIndex = clazzName.lastIndexOf('.');
        int dollarIndex = clazzName.lastIndexOf('$');
        // Takes the text after the last dot or dollar sign, so com.a.AlarmTool gives AlarmTool and
        // Outer$StickerTool gives StickerTool; the key looked up is then Tool.AlarmTool.
        String name = clazzName.substring(Math.max(pointIndex, dollarIndex) + 1);
        return NLS.getNLS("Tool." + name);
    }

    /**
     * The base rule accepts any non-null component; subclasses may narrow it.
     */
    protected boolean checkAssigment(ChartComponent cc) {
        return (cc != null);
    }

}
