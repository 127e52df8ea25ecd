/*
 * Horizontal line whose start and end share one value, written as a single Value attribute. The
 * min and max values are stored here but not applied by this code.
 */
package com.miratra.chart.gui.core.primitives;

import com.miratra.xml.DomHelper;

import org.w3c.dom.Element;

public class CLineHorizontal extends CLine {

	protected double minValue = -Double.MAX_VALUE;
	protected double maxValue = Double.MAX_VALUE;

	public void setMaxValue(double maxDate) {
		this.maxValue = maxDate;
	}

	public void setMinValue(double minDate) {
		this.minValue = minDate;
	}

	public double getMaxValue() {
		return this.maxValue;
	}

	public double getMinValue() {
		return this.minValue;
	}

	/**
	 * Setting both ends to d keeps the line level.
	 */
	public void setValue(double d) {
		setStartValue(d);
		setEndValue(d);
	}

	public void read(Element element, int version) {
		switch (version) {
		case 0:
			setStartDateTime(DomHelper.getAttribute(element, "Start", getStartDateTime()));
			setEndDateTime(DomHelper.getAttribute(element, "End", getEndDateTime()));
		}
		setValue(DomHelper.getAttribute(element, "Value", getStartValue()));
		setBuyActive(DomHelper.getAttribute(element, "Buy", isBuyActive()));
		setSellActive(DomHelper.getAttribute(element, "Sell", isSellActive()));
	}

	public Element write(Element element, int version) {
		switch (version) {
		case 0:
			// Unbounded ends are left out, so reading them back keeps the open range of a new
			// line.
			if (getStartDateTime() != Long.MIN_VALUE)
				DomHelper.setAttribute(element, "Start", getStartDateTime());
			if (getEndDateTime() != Long.MAX_VALUE)
				DomHelper.setAttribute(element, "End", getEndDateTime());
		}
		DomHelper.setAttribute(element, "Value", getStartValue());
		DomHelper.setAttribute(element, "Buy", isBuyActive());
		DomHelper.setAttribute(element, "Sell", isSellActive());
		return element;
	}

}
