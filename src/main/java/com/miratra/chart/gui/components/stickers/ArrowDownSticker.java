/*
 * Red sticker shaped as an arrow that sits above its anchor and points down at it, built from
 * AbstractShapeSticker's outlines.
 */
package com.miratra.chart.gui.components.stickers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;

import java.awt.Color;

public class ArrowDownSticker extends AbstractShapeSticker {
	public static final String OBJECT_ID = "Sticker.ArrowDownSticker";

	public ArrowDownSticker(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		super(chartComponent, parent);
		this.color = Color.red;
		// Eight points starting and ending at the tip (0, 0). Negative y offsets lie above the
		// anchor on screen, so with the default multiplier 2 the normal arrow rises 16 pixels
		// above the value.
		normalShape = new int[][] { { 0, 4, 2, 2, -2, -2, -4, 0 }, { 0, -4, -4, -8, -8, -4, -4, 0 } };
		selectedShape = new int[][] { { 0, 6, 3, 3, -3, -3, -6, 0 }, { 0, -6, -6, -10, -10, -6, -6, 0 } };
	}
}
