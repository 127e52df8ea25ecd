package com.miratra.chart.gui.components.stickers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;

import java.awt.Color;

/**
 * The auxiliary drawing, which tags special time range on the chart. Look`s like Stop sign.
 */
public class StopSticker extends AbstractShapeSticker {
	/** Object id */
	public static final String OBJECT_ID = "Sticker.StopSticker";

	/**
	 * Constructor
	 * @param chartComponent chart component
	 * @param parent parent object
	 */
	public StopSticker(ChartComponent chartComponent, ChartMultiPaintObject parent)
		throws UnsupportedPaintObjectException {
		super(chartComponent, parent);
		color = Color.red;

		// The normal outline has 17 points and starts and ends at (0, 1), so it closes. It stays
		// within ±4 in both rows.
		normalShape = new int[][]{
				{ 0, 3, 4, 4, 1, 4, 4, 3, 0,-3,-4,-4,-1,-4,-4,-3,  0},
				{ 1, 4, 4, 3, 0,-3,-4,-4,-1,-4,-4,-3, 0, 3, 4, 4,  1}
		};
		// The larger outline used while selected has 20 points and reaches 6 and -5 in both rows.
		selectedShape = new int[][]{
			{ 1, 4, 6, 6, 3, 3, 6, 6, 4, 1, 0,-3,-5,-5,-2,-2,-5,-5,-3, 0},
			{ 3, 6, 6, 4, 1, 0,-3,-5,-5,-2,-2,-5,-5,-3, 0, 1, 4, 6, 6, 3}
		};
	}
}
