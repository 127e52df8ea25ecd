/*
 * Base for stickers drawn as a small polygon anchored at the sticker's time and value on the
 * owning trend. paint converts the anchor to screen coordinates and optionally draws a horizontal
 * line from it. It then picks the normal or selected outline, which transform scales by multiplier
 * and moves to the anchor. The filled, line and multiplier settings go through the settings dialog
 * (updateConfigurationParameters and acceptConfigurationParameters) and through XML (write and
 * read), each calling the superclass first so its settings come along.
 */
package com.miratra.chart.gui.components.stickers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.config.fields.CheckBoxField;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.xml.DomHelper;

import java.awt.Color;
import java.awt.Graphics2D;

import org.w3c.dom.Element;

public abstract class AbstractShapeSticker extends AbstractSticker {
	protected boolean isFilled = true;
	protected boolean isPaintLine = false;

	/**
	 * Each shape is two rows, x offsets then y offsets, in unscaled pixels relative to the anchor.
	 * Subclass constructors fill these in, and painting reads them without a null check.
	 */
	protected int[][] normalShape;
	protected int[][] selectedShape;
	/**
	 * Scale factor applied to every shape offset. The starting value 2 lies inside the 1..7 range
	 * that setMultiplier keeps.
	 */
	protected int multiplier = 2;

	public AbstractShapeSticker(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		super(chartComponent, parent);
	}

	public void paint(ChartComponent chartComponent, Graphics2D g, ChartScheme scheme, long intervalStart, long intervalEnd, int width, int height) {
		ChartTrendObject owner = getTrendObject();
		int xPos = owner.convertDateTimeToScreen(dateTime);
		int dropY = owner.convertValueToScreen(value);

		// Stickers anchored before the chart's first shown time are not painted at all, which
		// matches canDisplayed in the superclass.
		if (dateTime < chartComponent.getStartDateTime()) {
			return;
		}

		try {
			// Everything drawn between startPaint and stopPaint is recorded by the graphics
			// adapter, so the polygon hit areas with id 1 can later be looked up under the mouse.
			graphicsAdapter.startPaint(g);

			if (isPaintLine()) {
				// The line colour mixes the sticker colour with the scheme's combine colour, using
				// weight 100 when selected and 50 otherwise. The line runs at the anchor's height
				// from the anchor to the right edge (width).
				g.setColor(ChartDrawTools.mixColors(getColor(), scheme.getCombineColor(), (isSelected() ? 100 : 50)));
				ChartDrawTools.drawHorizontalVerticalStrokedLine(g, xPos, dropY, width, dropY, 1, 7);
			}

			if (isSelected()) {
				paintSelected(chartComponent, g, scheme, intervalStart, intervalEnd, width, height, xPos, dropY);
			} else {
				paintNormal(chartComponent, g, scheme, intervalStart, intervalEnd, width, height, xPos, dropY);
			}
		} finally {
			// Placed in finally so the adapter's paint session is ended even when drawing throws.
			graphicsAdapter.stopPaint();
		}
	}

	/**
	 * Scales every offset by multiplier and adds the anchor position. For example, offset (4, -4)
	 * with multiplier 2 at anchor (100, 50) becomes (108, 42). Only rows 0 and 1 of the result are
	 * filled.
	 */
	protected int[][] transform(int[][] raw, int dx, int dy) {
		// With no scaling and no offset, the raw array itself is returned, not a copy, so callers
		// must not modify the result.
		if (multiplier == 1 && dx == 0 && dy == 0) {
			return raw;
		}

		int[][] shape = new int[raw[0].length][raw[0].length];

		for (int i = 0; i < raw[0].length; i++) {
			shape[0][i] = raw[0][i] * multiplier + dx;
			shape[1][i] = raw[1][i] * multiplier + dy;
		}

		return shape;
	}

	public boolean updateConfigurationParameters(ConfigurationParameters params) {

		boolean result = super.updateConfigurationParameters(params);

		// Fields are only offered when the superclass accepted the parameters.
		// acceptConfigurationParameters reads them back under the same keys.
		if (result) {
			params.addParameter("Multiplier", new IntegerField(1, 7, getMultiplier(), 1, 7));
			params.addParameter("Filled", new CheckBoxField(isFilled()));
			params.addParameter("Line", new CheckBoxField(isPaintLine()));
		}

		return result;
	}

	public boolean acceptConfigurationParameters(ConfigurationParameters params) {

		boolean result = super.acceptConfigurationParameters(params);

		IntegerField fieldMultiplier = (IntegerField)params.getParameter("Multiplier");

		try {
			int v = fieldMultiplier.getValue();
			if (v != multiplier) {
				setMultiplier(v);
				result = true;
			}
		} catch (Exception ignore) {
		}

		// Each setting counts as changed only when the dialog value differs from the current one.
		// This keeps result false when nothing was edited.
		if (((CheckBoxField)params.getParameter("Filled")).isSelected() != isFilled()) {
			setFilled(!isFilled);
			result = true;
		}

		if (((CheckBoxField)params.getParameter("Line")).isSelected() != isPaintLine()) {
			setPaintLine(!isPaintLine);
			result = true;
		}

		return result;
	}

	public Element write(Element p, int version) {
		Element result = super.write(p, version);
		DomHelper.setAttribute(result, "Filled", isFilled());
		DomHelper.setAttribute(result, "Line", isPaintLine());
		DomHelper.setAttribute(result, "Multiplier", getMultiplier());
		return result;
	}

	/**
	 * The current values serve as defaults, so a missing attribute keeps them. A stored multiplier
	 * outside 1..7 is clamped by setMultiplier.
	 */
	public void read(Element p, int version) {
		super.read(p, version);
		setFilled(DomHelper.getAttribute(p, "Filled", isFilled()));
		setPaintLine(DomHelper.getAttribute(p, "Line", isPaintLine()));
		setMultiplier(DomHelper.getAttribute(p, "Multiplier", getMultiplier()));
	}

	public int getMultiplier() {
		return multiplier;
	}

	public void setMultiplier(int multiplier) {
		// Values are clamped to 1..7, the range the settings dialog offers, so 0 becomes 1 and 9
		// becomes 7.
		this.multiplier = Math.min(7, Math.max(1, multiplier));
	}

	public boolean isPaintLine() {
		return isPaintLine;
	}

	public void setPaintLine(boolean isPaintLine) {
		this.isPaintLine = isPaintLine;
	}

	public boolean isFilled() {
		return isFilled;
	}

	public void setFilled(boolean isFilled) {
		this.isFilled = isFilled;
	}

	protected void paintNormal(ChartComponent component, Graphics2D g, ChartScheme scheme, long intervalStart, long intervalEnd, int width, int height, int xPos, int yPos) {
		// Normal outline at the current multiplier, placed at the anchor.
		int[][] shape = transform(normalShape, xPos, yPos);

		g.setColor(getColor());

		if (isFilled()) {
			// The polygon is registered with id 1, which StickerHook treats as grabbing the
			// sticker for dragging. The outline is then drawn in the sticker colour mixed with
			// black (weight 20).
			graphicsAdapter.fillPolygon(shape[0], shape[1], shape[0].length).setId(1);
			g.setColor(ChartDrawTools.mixColors(getColor(), Color.black, 20));
		} else {
			graphicsAdapter.createFilledPolygon(shape[0], shape[1], shape[0].length).setId(1);
		}

		ChartDrawTools.drawPolyline(g, shape);
	}

	/**
	 * called for rendering of selected sticker
	 */
	protected void paintSelected(ChartComponent chartComponent, Graphics2D g, ChartScheme scheme, long intervalStart, long intervalEnd, int width, int height, int xPos, int yPos) {
		// Same drawing steps as paintNormal, but using the larger selectedShape so a selected
		// sticker stands out.
		int[][] shape = transform(selectedShape, xPos, yPos);

		g.setColor(getColor());

		if (isFilled()) {
			graphicsAdapter.fillPolygon(shape[0], shape[1], shape[0].length).setId(1);
			g.setColor(ChartDrawTools.mixColors(getColor(), Color.black, 20));
		} else {
			graphicsAdapter.createFilledPolygon(shape[0], shape[1], shape[0].length).setId(1);
		}

		ChartDrawTools.drawPolyline(g, shape);
	}
}
