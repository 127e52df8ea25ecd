/*
 * Paints an oval sticker spanning two chart points, the start (dateTime, value) and the end
 * (endDateTime, endValue), which the user can resize. Each paint converts both points to screen
 * coordinates and draws through graphicsAdapter between startPaint and stopPaint. Adapter calls
 * return objects tagged with ids: the outline gets 5, and the four corner handles get 0 to 3 while
 * selected. An optional half-transparent fill is drawn before the outline, so the outline sits on
 * top.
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
 * The auxiliary drawing, which tags special time range on the chart. Looks like an ellipse.
 */
public class ElipseSticker extends AbstractResizeSticker {
	/** Object id */
	public static final String OBJECT_ID = "Sticker.ElipseSticker";

	/**
	 * Constructor
	 * @param chartComponent chart component
	 * @param parent parent object
	 */
	public ElipseSticker(ChartComponent chartComponent, ChartMultiPaintObject parent)
		throws UnsupportedPaintObjectException {

		super(chartComponent, parent);
		// Default sticker colour; the fill and outline below never use it directly but mix it with
		// scheme colours.
		color = Color.yellow;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void paint(ChartComponent chartComponent, Graphics2D g, ChartScheme scheme,
		long startTime, long endTime, int width, int height) {
		// Screen positions are recomputed from the stored chart values on every paint, so the oval
		// follows the current time and value mapping of the trend.
		ChartTrendObject model = getTrendObject();
		int x = model.convertDateTimeToScreen(dateTime);
		int y = model.convertValueToScreen(value);
		int x2 = model.convertDateTimeToScreen(endDateTime);
		int y2 = model.convertValueToScreen(endValue);
		try {
			// stopPaint in the finally block keeps startPaint and stopPaint paired even if a
			// drawing call throws.
			graphicsAdapter.startPaint(g);

			if (isFilled()) {
				// The composite is saved and restored in finally so the 50% alpha does not stay on
				// the shared Graphics2D for later painting.
				Composite oldComposite = g.getComposite();
				try {
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
					g.setColor(ChartDrawTools.mixColors(getColor(), scheme.getCombineColor(), 20));
					// Width and height get +1 because AWT fillOval covers w by h pixels while
					// drawOval covers w+1 by h+1; with x=10 and x2=30 the fill gets width 21,
					// matching the outline drawn with width 20.
					g.fillOval(x, y, x2 - x + 1, y2 - y + 1);
				}
				finally {
					g.setComposite(oldComposite);
				}
			}
			g.setColor(ChartDrawTools.mixColors(
				getColor(), ChartDrawTools.getDifferenceColor(Color.black, scheme.getCombineColor()), 50));

			graphicsAdapter.drawOval(x, y, x2 - x, y2 - y).setId(5);

			// Each handle is a 5x5 square just outside a corner: id 2 at top-left (x-5, y-5), 3 at
			// top-right, 1 at bottom-right and 0 at bottom-left.
			if (isSelected()) {
				graphicsAdapter.fillRect(x - 5, y - 5, 5, 5).setId(2);
				graphicsAdapter.fillRect(x2, y - 5, 5, 5).setId(3);
				graphicsAdapter.fillRect(x2, y2, 5, 5).setId(1);
				graphicsAdapter.fillRect(x - 5, y2, 5, 5).setId(0);
			}
		}
		finally {
			graphicsAdapter.stopPaint();
		}
	}
}
