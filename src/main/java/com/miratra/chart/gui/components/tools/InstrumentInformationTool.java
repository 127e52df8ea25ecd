/*
 * Switches the chart panel's info mode between 2 and 0 from a toolbar toggle, and saves and
 * restores that state through an Activity attribute. Whether the tool counts as active is read
 * from the panel's info mode, not from the base active flag.
 */
package com.miratra.chart.gui.components.tools;

import com.cortalconsors.service.gui.ichart.ChartTool;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.xml.DomHelper;

import org.w3c.dom.Element;

public class InstrumentInformationTool extends AbstractButtonTool {
	public static final String OBJECT_ID = AbstractTool.OBJECT_ID + "InstrumentInformation";

    public InstrumentInformationTool(ChartTool chartpanel) {
        super((ChartPanel) chartpanel, "InfoSign.png", chartpanel.getToolbar());
        // Selects the button when the panel is already in info mode 2. Because isActive then
        // already reports true, the activate call returns false without changing anything, and the
        // DataInfo group is set only after this.
        if (this.chartPanel.getInfoMode() == 2) {
            this.button.setSelected(true);
            activate();
        }
        this.groupId = "DataInfo";
    }

	@Override
	public boolean activate() {
		boolean ret = super.activate();
		if (ret) {
			this.chartPanel.setInfoMode(2);
			this.chartPanel.update(true);
		}
		return ret;
	}

	@Override
	public boolean deactivate() {
		boolean ret = super.deactivate();
		if (ret) {
			this.chartPanel.setInfoMode(0);
			this.chartPanel.update(true);
		}
		return ret;
	}

	@Override
	public boolean isActive() {
		return this.chartPanel.getInfoMode() == 2;
	}

	@Override
	public void read(Element elem, int property) {
		super.read(elem, property);
		// A missing Activity attribute reads as false and deactivates the tool.
		if (DomHelper.getAttribute(elem, "Activity", false)) {
			activate();
		} else {
			deactivate();
		}
	}

	@Override
	public Element write(Element elem, int property) {
		// Writes nothing for property 1; otherwise adds a ChartObject element that carries the
		// object id and the current activity.
		if (property != 1) {
			elem = DomHelper.createElement(elem, "ChartObject", true);
			DomHelper.setAttribute(
					elem,
					"ObjectId",
					ChartControllerManager.getObjectId(this)
			);
			DomHelper.setAttribute(elem, "Activity", isActive());
			return elem;
		} else {
			return null;
		}
	}
}
