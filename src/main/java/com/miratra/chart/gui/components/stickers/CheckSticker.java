package com.miratra.chart.gui.components.stickers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;

import java.awt.Color;

/**
 * The auxiliary drawing, which tags special time range on the chart. Look`s like check-sign.
 */
public class CheckSticker extends AbstractShapeSticker {
	/** Object id */
	public static final String OBJECT_ID = "Sticker.CheckSticker";

	/**
	 * Constructor
	 * @param chartComponent chart component
	 * @param parent parent object
	 */
	public CheckSticker(ChartComponent chartComponent, ChartMultiPaintObject parent)
		throws UnsupportedPaintObjectException {
		super(chartComponent, parent);
		color = Color.green;

		// Each shape has two rows of equal length, paired by index. The outline starts and ends at
		// (0, 0), so it closes on the anchor point.
		normalShape = new int[][]{
				{0, 7, 7, 6, 0,-2,-3,-3, 0},
				{0,-7,-8,-8,-2,-4,-4,-3, 0}
		};
		// This is the outline used while selected. It is slightly larger, reaching -9 in the
		// second row where the normal one stops at -8.
		selectedShape = new int[][]{
				{0, 7, 7, 5, 0,-1,-3,-5,-5,-1},
				{0,-7,-9,-9,-4,-4,-6,-6,-4, 0}
		};
	}
}
