/*
 * Paints a rectangle sticker spanning two chart points, the start (dateTime, value) and the end
 * (endDateTime, endValue), which the user can resize. Both points are converted to screen
 * coordinates on every paint, and all drawing happens between graphicsAdapter startPaint and
 * stopPaint. An optional half-transparent fill is drawn first and the outline on top of it. The
 * outline returns an object tagged id 5, and while selected the four corner handles are tagged 0
 * to 3.
 */
package com.miratra.chart.gui.components.stickers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.core.ChartDrawTools;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;

/**
 * The auxiliary drawing, which tags special time range on the chart. Look`s like rectangle-sign.
 */

public class RectangeSticker extends AbstractResizeSticker {
	/** Object id */
	public static final String OBJECT_ID = "Sticker.RectangeSticker";

	/**
	 * Constructor
	 * @param chartComponent chart component
	 * @param parent parent object
	 */
	public RectangeSticker(ChartComponent chartComponent, ChartMultiPaintObject parent)
		throws UnsupportedPaintObjectException {

		super(chartComponent, parent);
		// Default colour; the fill and outline use mixtures of it with scheme colours.
		color = Color.yellow;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void paint(ChartComponent chartComponent, Graphics2D g, ChartScheme scheme,
		long startTime, long endTime, int width, int height) {
		// Stored chart values are converted afresh on every paint, so the rectangle tracks the
		// current time and value mapping.
		ChartTrendObject model = getTrendObject();
		int x = model.convertDateTimeToScreen(dateTime);
		int y = model.convertValueToScreen(value);
		int x2 = model.convertDateTimeToScreen(endDateTime);
		int y2 = model.convertValueToScreen(endValue);
		try {
			// stopPaint in finally keeps the adapter's start and stop calls paired even when
			// drawing fails.
			graphicsAdapter.startPaint(g);

			if (isFilled()) {
				// The previous composite is restored in finally so the 50% alpha applies only to
				// the fill.
				Composite oldComposite = g.getComposite();
				try {
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
					g.setColor(ChartDrawTools.mixColors(getColor(), scheme.getCombineColor(), 20));
					// The fill uses the same width and height as the outline at 300, passed
					// through ChartDrawTools rather than the adapter, so it adds no hit object of
					// its own.
					ChartDrawTools.fillRect(g, x, y, x2 - x, y2 - y);
				}
				finally {
					g.setComposite(oldComposite);
				}
			}
			// Outline colour: the sticker colour mixed with weight 50 with a colour derived from
			// black and the scheme's combine colour.
			g.setColor(ChartDrawTools.mixColors(
				getColor(), ChartDrawTools.getDifferenceColor(Color.black, scheme.getCombineColor()), 50));

			graphicsAdapter.drawRect(x, y, x2 - x, y2 - y).setId(5);

			if (isSelected()) {
				// The handles are 5x5 squares outside the corners. Those on the right and bottom
				// start at x2+1 and y2+1, past the outline's far edge. Ids: 2 top-left, 3
				// top-right, 1 bottom-right, 0 bottom-left.
				graphicsAdapter.fillRect(x - 5, y - 5, 5, 5).setId(2);
				graphicsAdapter.fillRect(x2 + 1, y - 5, 5, 5).setId(3);
				graphicsAdapter.fillRect(x2 + 1, y2 + 1, 5, 5).setId(1);
				graphicsAdapter.fillRect(x - 5, y2 + 1, 5, 5).setId(0);
			}
		}
		finally {
			graphicsAdapter.stopPaint();
		}
	}
}
