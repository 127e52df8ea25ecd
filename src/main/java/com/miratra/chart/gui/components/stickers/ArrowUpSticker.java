/*
 * Green sticker shaped as an arrow that sits below its anchor and points up at it, built from
 * AbstractShapeSticker's outlines.
 */
package com.miratra.chart.gui.components.stickers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;

import java.awt.Color;

public class ArrowUpSticker extends AbstractShapeSticker {
	public static final String OBJECT_ID = "Sticker.ArrowUpSticker";

	public ArrowUpSticker(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		super(chartComponent, parent);
		this.color = Color.green;
		// Mirror of the down arrow: positive y offsets lie below the anchor, so at multiplier 2
		// the normal arrow reaches 16 pixels under the value.
		normalShape = new int[][] { { 0, 4, 2, 2, -2, -2, -4, 0 }, { 0, 4, 4, 8, 8, 4, 4, 0 } };
		selectedShape = new int[][] { { 0, 6, 3, 3, -3, -3, -6, 0 }, { 0, 6, 6, 10, 10, 6, 6, 0 } };
	}
}
