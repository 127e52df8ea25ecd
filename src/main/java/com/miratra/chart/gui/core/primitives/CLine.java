/*
 * Line segment between two mutable points, with index 0 as the start and 1 as the end, plus a bit
 * mask telling whether it is active for buy, sell or both. The default line runs from
 * Long.MIN_VALUE to Long.MAX_VALUE at value 0 with both flags set. read and write map the end
 * coordinates to XML attributes only for version 0. The Buy and Sell flags are handled for every
 * version.
 */
package com.miratra.chart.gui.core.primitives;

import com.cortalconsors.service.gui.ichart.ChartConfigurationElements;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.miratra.chart.gui.core.DateTimeController;
import com.miratra.xml.DomHelper;

import org.w3c.dom.Element;

public class CLine implements AbstractCLine, ChartConfigurationElements {

	private static final int BUY_FLAG = 1;
	private static final int SELL_FLAG = 2;

	protected int type = BUY_FLAG | SELL_FLAG;

	protected CPoint[] points;

	public CLine() {
		this(new CPoint(Long.MIN_VALUE, 0), new CPoint(Long.MAX_VALUE, 0));
	}

	public CLine(CPoint startPoint, CPoint endPoint) {
		points = new CPoint[] { startPoint, endPoint };
	}

	public void setEndDateTime(long time) {
		points[1].setDateTime(time);
	}

	public void setStartDateTime(long time) {
		points[0].setDateTime(time);
	}

	public long getEndDateTime() {
		return points[1].getDateTime();
	}

	public long getStartDateTime() {
		return points[0].getDateTime();
	}

	public double getEndValue() {
		return points[1].getValue();
	}

	public double getStartValue() {
		return points[0].getValue();
	}

	public void setStartValue(double value) {
		points[0].setValue(value);
	}

	public void setEndValue(double value) {
		points[1].setValue(value);
	}

	/**
	 * Exchanges the time and the value together, so each pair stays one point.
	 */
	public void swap() {
		// swap values
		long temptime = getStartDateTime();
		setStartDateTime(getEndDateTime());
		setEndDateTime(temptime);

		double tempvalue = getStartValue();
		setStartValue(getEndValue());
		setEndValue(tempvalue);
	}

	/**
	 * Puts the line in order so the start is not later than the end; returns true only when it had
	 * to swap.
	 */
	public boolean check() {
		if (getStartDateTime() > getEndDateTime()) {
			swap();
			return true;
		}
		return false;
	}

	/**
	 * Returns the internal array, so changing its points changes the line.
	 */
	public ChartPoint[] getPoints() {
		return points;
	}

	public void setBuyActive(boolean active) {
		if (active) {
			type |= BUY_FLAG;
		} else {
			// Keeps only the sell bit; with both set, 3 & 2 gives 2.
			type &= SELL_FLAG;
		}
	}

	public void setSellActive(boolean active) {
		if (active) {
			type |= SELL_FLAG;
		} else {
			// Keeps only the buy bit; with both set, 3 & 1 gives 1.
			type &= BUY_FLAG;
		}
	}

	public boolean isBuyActive() {
		return (type & BUY_FLAG) > 0;
	}

	public boolean isSellActive() {
		return (type & SELL_FLAG) > 0;
	}

	public boolean isTemplateSupported(boolean trended) {
		return false;
	}

	public void read(Element element, int version) {
		switch (version) {
		case 0:
			// A missing attribute falls back to the current coordinate.
			setStartDateTime(DomHelper.getAttribute(element, "Start", getStartDateTime()));
			setEndDateTime(DomHelper.getAttribute(element, "End", getEndDateTime()));
			setStartValue(DomHelper.getAttribute(element, "StartValue", getStartValue()));
			setEndValue(DomHelper.getAttribute(element, "EndValue", getEndValue()));
		}
		setBuyActive(DomHelper.getAttribute(element, "Buy", isBuyActive()));
		setSellActive(DomHelper.getAttribute(element, "Sell", isSellActive()));
	}

	public Element write(Element element, int version) {
		switch (version) {
		case 0:
			DomHelper.setAttribute(element, "Start", getStartDateTime());
			DomHelper.setAttribute(element, "End", getEndDateTime());
			DomHelper.setAttribute(element, "StartValue", getStartValue());
			DomHelper.setAttribute(element, "EndValue", getEndValue());
		}
		DomHelper.setAttribute(element, "Buy", isBuyActive());
		DomHelper.setAttribute(element, "Sell", isSellActive());
		return element;
	}

	public String toString() {
		return DateTimeController.getDateTimeString(getStartDateTime()) + ", " + getStartValue() + " <-> " + DateTimeController.getDateTimeString(getEndDateTime()) + ", " + getEndValue();
	}

}
