/*
 * Base for chart stickers: markers pinned to one point in time (dateTime) and one data value
 * (value) of the trend object that owns them. Screen and scale conversions go through that trend
 * and through the chart component. The scale painting methods show the sticker's time and value
 * only while it is selected. Selecting hooks a StickerHook into the chart so the sticker can be
 * dragged, and deselecting unhooks it. Settings move through the dialog parameter methods and the
 * versioned XML read and write, where version 0 also stores the position and version 2 omits the
 * display type.
 */
package com.miratra.chart.gui.components.stickers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScale;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.ChartComponentImpl;
import com.miratra.chart.gui.components.AbstractPaintObject;
import com.miratra.chart.gui.components.AbstractPaintObjectRenderer;
import com.miratra.chart.gui.config.fields.CheckBoxField;
import com.miratra.chart.gui.config.fields.ComboBoxField;
import com.miratra.chart.gui.core.ProxyMouseHook;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import org.w3c.dom.Element;

public abstract class AbstractSticker extends AbstractPaintObject {
	public static final String GROUP = "Stickers";
	/**
	 * Anchor of the sticker, set through setReferenceValues and moved by dragging. Subclasses read
	 * it when painting.
	 */
	protected long dateTime;
	protected double value;
	/**
	 * When true, correctRangeExtrems widens the vertical range so the sticker's value stays inside
	 * it.
	 */
	protected boolean isCorrectRange = false;
	/**
	 * Created during this class's field initialisation, before any subclass constructor body runs,
	 * so an overriding createMouseHook cannot rely on subclass fields.
	 */
	protected MouseHook mouseHook = createMouseHook();

	public AbstractSticker(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		super(chartComponent, parent);
		createGraphicsAdapter();
		setHeaderPainted(false);
		setActivityType(1);
	}

	public void setReferenceValues(long timestamp, double value) {
		this.dateTime = timestamp;
		this.value = value;
	}

	public ChartTrendObject getTrendObject() {
		// The trend object is the parent of the parent, and the cast assumes that ancestor is a
		// ChartTrendObject.
		return (ChartTrendObject)getParent().getParent();
	}

	public boolean isCorrectRange() {
		return isCorrectRange;
	}

	public void setCorrectRange(boolean isCorrectRange) {
		this.isCorrectRange = isCorrectRange;
	}

	public int convertValueToScreen(double value) {
		return getTrendObject().convertValueToScreen(value);
	}

	public double convertScreenToValue(double screenValue) {
		return getTrendObject().convertScreenToValue(screenValue);
	}

	public double convertValueToScaleValue(double value) {
		return getTrendObject().getScaleConverter().convertValueToScaleValue(value);
	}

	public double convertScaleValueToValue(double value) {
		return getTrendObject().getScaleConverter().convertScaleValueToValue(value);
	}

	public long convertScreenToDateTime(int screenX) {
		return chartComponent.convertScreenToDateTime(screenX);
	}

	/**
	 * values[0] and values[1] are the running minimum and maximum of the vertical scale. The
	 * sticker value is converted to that scale first. For example, range [10, 20] with a sticker
	 * at 25 becomes [10, 25].
	 */
	public void correctRangeExtrems(ChartComponent chartComponent, long intervalStart, long intervalEnd, double[] values) {
		if (isCorrectRange) {
			double v = convertValueToVerticalScale(value);
			values[0] = Math.min(values[0], v);
			values[1] = Math.max(values[1], v);
		}
	}

	public double convertValueToVerticalScale(double value) {
		return getTrendObject().convertValueToVerticalScale(value);
	}

	public void paintPositionInfoVertcalScale(ChartComponent chartComponent, ChartScaleConvertor scaleConverter, Graphics2D g, ChartScheme scheme, long dateTime, int width, int height) {
	}

	public void paintHorizontalScale(ChartComponent chartComponent, ChartScale horizontalScale, Graphics2D g, ChartScheme scheme, long intervalStart, long intervalEnd, int width,
			int height) {
		// Time and value labels on the scales appear only for a selected, visible sticker that has
		// a colour.
		if (isSelected() && getColor() != null && isVisible()) {
			AbstractPaintObjectRenderer.paintDateTime(dateTime, chartComponent, horizontalScale, g, getColor(), intervalStart, intervalEnd, width, height);
		}
	}

	public boolean updateConfigurationParameters(ConfigurationParameters params) {

		boolean result = super.updateConfigurationParameters(params);

		// Fields are added only when the superclass accepted the parameters, and the display type
		// is offered only on the root chart component.
		if (result) {
			// General
			if (getChartComponent().isRoot()) {
				String[] types = new String[TYPE_NAME.length];
				String mode = "";

				for (int i = 0; i < TYPE_NAME.length; i++) {
					// Entry 1 gets an Intraday or Historic label suffix, depending on the chart.
					if (i == 1) {
						types[i] = NLS.getNLS("DisplayType." + TYPE_NAME[i] + "." + (getChartComponent().isIntraday() ? "Intraday" : "Historic"));
					} else {
						types[i] = NLS.getNLS("DisplayType." + TYPE_NAME[i]);
					}

					// Picks the label of the current activity type as the preselected combo entry.
					if (i == getActivityType()) {
						mode = types[i];
					}
				}

				params.addParameter("DisplayType", new ComboBoxField(types, mode));
			}

			params.addParameter("Correction", new CheckBoxField(isCorrectRange));
		}

		return result;
	}

	public boolean acceptConfigurationParameters(ConfigurationParameters params) {

		boolean result = super.acceptConfigurationParameters(params);

		CheckBoxField checkBoxField = (CheckBoxField)params.getParameter("Correction");
		// Both fields may be absent, for example DisplayType on a non-root chart, so each is
		// checked for null before use.
		if (checkBoxField != null) {
			if (checkBoxField.isSelected() != isCorrectRange) {
				isCorrectRange = !isCorrectRange;
				result = true;
			}
		}

		ComboBoxField comboField = (ComboBoxField)params.getParameter("DisplayType");
		if (comboField != null) {
			if (comboField.getSelectedIndex() != getActivityType()) {
				setActivityType(comboField.getSelectedIndex());

				// Activity type 1 also records whether the chart is intraday at the moment it is
				// chosen.
				if (getActivityType() == 1) {
					isIntraday = getChartComponent().isIntraday();
				}

				result = true;
			}
		}

		return result;

	}

	public void paintVertcalScale(ChartComponent chartComponent, ChartScaleConvertor scaleConverter, Graphics2D g, ChartScheme scheme, int horizontalCoord, int directions) {
		if (isSelected() && getColor() != null && isVisible()) {
			AbstractPaintObjectRenderer.paintValue(this, value, getTrendObject(), getColor(), chartComponent, scaleConverter, g, horizontalCoord, directions, null);
		}
	}

	public boolean canDisplayed(boolean isRange) {
		// A sticker anchored before the chart's start time is never displayed, whatever the
		// superclass allows.
		return super.canDisplayed(isRange) && dateTime >= chartComponent.getStartDateTime();
	}

	public MouseHook getMouseHook() {
		return mouseHook;
	}

	protected boolean isObjectSupported(ChartMultiPaintObject object) {
		return super.isObjectSupported(object) && (object != null);
	}

	public boolean isTemplateSupported(boolean filterChecked) {
		return false;
	}

	public void read(Element p, int version) {
		super.read(p, version);

		// Only format version 0 keeps the anchor as Time and Value attributes here, and version 2
		// does not carry a display type. Each read branch mirrors the matching write.
		if (version == 0) {
			dateTime = DomHelper.getAttribute(p, "Time", dateTime);
			value = DomHelper.getAttribute(p, "Value", value);
		}

		if (version != 2) {
			// A missing DisplayType falls back to the first type name before being mapped to its
			// index.
			setActivityType(DomHelper.mapValueToIndex(DomHelper.getAttribute(p, "DisplayType", TYPE_NAME[0]), TYPE_NAME));
		}

		isCorrectRange = DomHelper.getAttribute(p, "Correction", isCorrectRange);
	}

	public Element write(Element p, int version) {
		// Returning null skips saving a sticker whose time lies more than 86400 * 7 = 604800 time
		// units before the chart's start, but only when its intraday flag matches the chart's.
		if (dateTime + 86400 * 7 < chartComponent.getStartDateTime() && isIntraday() == chartComponent.isIntraday()) {
			return null;
		}
		Element result = super.write(p, version);

		if (version != 2) {
			DomHelper.setAttribute(result, "DisplayType", DomHelper.mapIndexToValue(getActivityType(), TYPE_NAME));
		}

		if (version == 0) {
			DomHelper.setAttribute(result, "Time", dateTime);
			DomHelper.setAttribute(result, "Value", value);
		}

		DomHelper.setAttribute(result, "Correction", isCorrectRange);

		return result;
	}

	public synchronized void setSelected(boolean isSelected) {
		// Returning early on an unchanged state keeps the hook from being registered twice or
		// removed when it was never added.
		if (isSelected == isSelected()) {
			return;
		}

		super.setSelected(isSelected);

		// Registering the hook while selected lets the chart forward mouse events to it, so
		// dragging works only on a selected sticker.
		if (getMouseHook() != null) {
			if (isSelected) {
				((ChartComponentImpl)getChartComponent()).hookMouse(getMouseHook());
			} else {
				((ChartComponentImpl)getChartComponent()).unhookMouse(getMouseHook());
			}
		}
	}

	protected MouseHook createMouseHook() {
		return new StickerHook();
	}

	/**
	 * Drag handler for a selected sticker. hookState is -1 while idle. The first press or drag
	 * records which adapter id lies under the mouse and how far the mouse is from the anchor, and
	 * later drags move the anchor by that same offset.
	 */
	protected class StickerHook extends ProxyMouseHook {
		/**
		 * Offsets between the mouse and the anchor at grab time, as an index difference and a
		 * scale value difference. They keep the sticker from jumping to put its anchor under the
		 * cursor.
		 */
		long startDateTimeDelta;
		double startValueDelta;
		long xPos;
		double yPos;

		public void mouseDragged(MouseEvent e) {
			check(e);
			mouseDraggedImpl(e);
		}

		protected void mouseDraggedImpl(MouseEvent e) {
			// The auto scroller may scroll the chart when the mouse nears an edge, and its
			// returned time is scrolled to after the sticker moves.
			long resultTime = getChartTool().getAutoScroller().process(e);

			switch (hookState) {
				// State 1 is the id the shape and text stickers give their hit areas. For example,
				// with the anchor at index 100 and a grab at index 103 (delta 3), dragging to
				// index 110 moves the anchor to index 107.
				case 1: {
					long positionIndex = chartComponent.convertScreenToIndex(e.getX());
					double positionValue = chartComponent.convertScreenToScaleValue(e.getY());

					// Clamped to the chart's start time so a sticker cannot be dragged to a point
					// where it would no longer be displayed.
					dateTime = Math.max(chartComponent.getStartDateTime(), chartComponent.convertIndexToDateTime(positionIndex - startDateTimeDelta));
					// The new value is rounded through the trend's vertical resolution helper with
					// step 0.01.
					value = getTrendObject().adaptForVerticalResolution(convertScaleValueToValue(positionValue - startValueDelta), 0.01);

					chartComponent.scrollToDateTime(resultTime);
					chartComponent.update(false);
					break;
				}
			}

			check(e);
			super.mouseDragged(e);
		}

		public void mouseClicked(MouseEvent e) {
			super.mouseClicked(e);
		}

		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);
			check(e);
		}

		public void mouseReleased(MouseEvent e) {
			// Releasing stops auto scrolling and resets hookState to -1, so the next press
			// measures its offsets again.
			getChartTool().getAutoScroller().stopScroll();
			hookState = -1;
			chartComponent.update(false);
			super.mouseReleased(e);
		}

		protected void check(MouseEvent e) {
			// Runs only while idle, so the offsets are captured once per grab and stay fixed for
			// the rest of the drag.
			if (hookState == -1) {
				int selectionId = graphicsAdapter.getId(e.getX(), e.getY());

				xPos = chartComponent.convertScreenToIndex(e.getX());
				yPos = chartComponent.convertScreenToScaleValue(e.getY());
				startDateTimeDelta = xPos - chartComponent.convertDateTimeToIndex(dateTime);
				startValueDelta = yPos - convertValueToScaleValue(value);

				hookState = selectionId;
			}
		}
	}
}
