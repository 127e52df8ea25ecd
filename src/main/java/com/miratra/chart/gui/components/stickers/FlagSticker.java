package com.miratra.chart.gui.components.stickers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;

import java.awt.Color;

/**
 * The auxiliary drawing, which tags special time range on the chart. The flag icon.
 */
public class FlagSticker extends AbstractShapeSticker {
	/** Object id */
	public static final String OBJECT_ID = "Sticker.FlagSticker";

	/**
	 * Constructor
	 * @param chartComponent chart component
	 * @param parent parent object
	 */
	public FlagSticker(ChartComponent chartComponent, ChartMultiPaintObject parent)
		throws UnsupportedPaintObjectException {
		super(chartComponent, parent);
		color = Color.yellow;

		// The first four points draw a short stroke through the anchor at (0, 0). The flag box
		// follows, reaching 5 across and -9 up, and the outline returns to (0, 0).
		normalShape = new int[][]{
				{0, 1,-1, 0, 0, 5, 5, 0, 0},
				{0, 0, 0, 0,-5,-5,-9,-9, 0}
		};
		// This is the larger outline used while selected: 7 across and -10 up.
		selectedShape = new int[][]{
				{0, 1,-1, 0, 0, 7, 7, 0, 0},
				{0, 0, 0, 0,-4,-4,-10,-10, 0}
		};
	}
}
