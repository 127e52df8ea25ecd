/*
 * Shows a percentage reference line indicator while the tool is active and stores its reference
 * time in the configuration. The tool owns one indicator for its whole lifetime. Activation adds
 * the indicator to the panel; deactivation removes it and resets the panel's reference time.
 * Status changes enable the button only for a percentage root component and readjust the
 * indicator.
 */
package com.miratra.chart.gui.components.tools;

import com.cortalconsors.service.gui.ichart.ChartStatusChangeEvent;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.indicators.panel.PercentageReferenceLineIndicator;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.xml.DomHelper;

import org.w3c.dom.Element;

/**
 * Production of refrence line indicator.
 *
 *
 */
public class PercentageReferenceLineTool extends AbstractButtonTool {
	public static final String OBJECT_ID = AbstractTool.OBJECT_ID + "Percentage";

	/**
	 * Created once in the constructor and reused on every activation rather than recreated.
	 */
	PercentageReferenceLineIndicator indicator = null;

	public PercentageReferenceLineTool(ChartTool chartpanel) throws UnsupportedPaintObjectException {
		super((ChartPanel) chartpanel, "PReferenceTool.png",
				chartpanel.getToolbar());
		this.indicator = new PercentageReferenceLineIndicator(this.chartPanel);
		this.groupId = PERCENTAGE_GROUP;
	}

	//
	// ChartComponentListener
	//

	/**
	 * Enables the button only for a percentage root component and adapts the
	 * indicator reference.
	 */
	@Override
	public void chartStatusChanged(ChartStatusChangeEvent event) {
		// Disabled when the panel has no root component or the root is not a percentage chart.
		this.button.setEnabled(this.chartPanel.getRootChartComponent() != null
				&& this.chartPanel.getRootChartComponent().isPercentage());
		this.indicator.adaptIndicatorReference();
		super.chartStatusChanged(event);
	}

	//
	// ChartToolObject
	//

	/**
	 * Activates.
	 *
	 */
	@Override
	public boolean activate() {
		boolean ret = super.activate();
		if (ret) {
			this.indicator.adaptIndicatorReference();
			this.chartPanel.addIndicator(this.indicator);
			this.indicator.setSelected(true);
			// Passes the indicator's own stored time back through setDateTime once it has been
			// added to the panel.
			this.indicator.setDateTime(this.indicator.getDateTime());
		}
		return ret;
	}

	/**
	 * Deactivates.
	 *
	 */
	@Override
	public boolean deactivate() {
		boolean ret = super.deactivate();
		if (ret) {
			this.indicator.setSelected(false);
			this.chartPanel.removeIndicator(this.indicator, false);
			// After the indicator is removed, Long.MIN_VALUE is written as the panel's reference
			// time, and updateAll redraws with it.
			this.chartPanel.setReferenceDateTime(Long.MIN_VALUE);
			this.chartPanel.updateAll();
		}
		return ret;
	}

	//
	// ChartProvider
	//

	/**
	 * Reads the reference time and activates the tool.
	 */
	@Override
	public void read(Element elem, int property) {
		// A missing Time attribute gives 0. The time is set before activate so the indicator is
		// added with the stored time, and it is deselected afterwards because activate selects it.
		this.indicator.setDateTime(DomHelper
				.getAttribute(elem, "Time", 0));
		super.read(elem, property);
		activate();
		this.indicator.setSelected(false);
	}

	/**
	 * Writes the reference time while the tool is active.
	 */
	@Override
	public Element write(Element elem, int property) {
		// Writes nothing while the tool is inactive or for property 1, so only an active tool is
		// stored.
		if (isActive() && property != 1) {
			elem = DomHelper.createElement(elem, "ChartObject", true);
			DomHelper.setAttribute(
					elem,
					"ObjectId",
					ChartControllerManager
							.getObjectId(this));
			DomHelper.setAttribute(elem, "Time", this.indicator
					.getDateTime());
			return elem;
		} else {
			return null;
		}
	}

}
