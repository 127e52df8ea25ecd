/*
 * Draws the sticker's value as a boxed label that ends just left of the point (dateTime, value).
 * The value is formatted according to stickerType and measured with the current font. A box is
 * filled and outlined, the text is drawn inside it, and a 4-pixel stub joins the box to the point.
 * A hit rectangle with id 1 is registered through graphicsAdapter. When line painting is on, a
 * stroked horizontal line runs from the point to the right edge of the chart.
 */
package com.miratra.chart.gui.components.stickers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.core.ChartDrawTools;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * The auxiliary drawing, which tags a value on the chart
 * with a label placed to the left of the point.
 */
public class LeftLabelSticker extends AbstractLabelSticker {
	/** Object id */
	public static final String OBJECT_ID = "Sticker.LeftLabelSticker";

	/**
	 * Constructor
	 * @param chartComponent chart component
	 * @param parent parent object
	 */
	public LeftLabelSticker(ChartComponent chartComponent, ChartMultiPaintObject parent)
		throws UnsupportedPaintObjectException {
		super(chartComponent, parent);
		// Default colour, used for the box outline and the text.
		color = Color.red;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void paint(ChartComponent chartComponent, Graphics2D g, ChartScheme scheme,
		long startTime, long endTime, int width, int height) {
		ChartTrendObject model = getTrendObject();
		int xInfoPosition = model.convertDateTimeToScreen(dateTime);
		int yInfoPosition = model.convertValueToScreen(value);
		try {
			graphicsAdapter.startPaint(g);
			// The percentage mode starts from the chart's setting. stickerType 0 converts the
			// stored value to the vertical scale before formatting. Type 1 formats it without
			// percentage and without the " %" suffix. Any other type formats the raw value in the
			// chart's mode.
			boolean percentage = chartComponent.isPercentage();
			double vValue = value;
			switch (stickerType) {
				case 0:
					vValue = model.convertValueToVerticalScale(vValue);
					break;
				case 1:
					percentage = false;
					break;
			}
			String sValue = chartComponent.formatVertical(model, vValue, percentage);
			// The suffix depends on the final flag, so type 1 never shows " %".
			if (percentage) {
				sValue += " %";
			}
			FontMetrics fm = g.getFontMetrics();
			int iTextWidth = ChartDrawTools.calculateWidth(sValue, fm);
			int iTextHeight = ChartDrawTools.calculateHeight(fm);

			g.setColor(scheme.getCombineColor());
			// The box's left edge is xInfoPosition - iTextWidth - 10 and its width is iTextWidth +
			// 6, so its right edge sits 4 px left of the point. Example: with point x=200 and text
			// width 40, the box spans 150 to 196 and the stub at 223 spans 196 to 200. iTextHeight
			// >> 1 halves the height, which centres the box vertically on the point.
			ChartDrawTools.fillRect(g, xInfoPosition - iTextWidth - 4 - 6,
				yInfoPosition - (iTextHeight >> 1), iTextWidth + 6, iTextHeight);

			g.setColor(getColor());
			ChartDrawTools.drawRect(g, xInfoPosition - iTextWidth - 4 - 6,
				yInfoPosition - (iTextHeight >> 1), iTextWidth + 6, iTextHeight);

			// The text starts 3 px inside the box (153 in the example), with a fixed baseline 4 px
			// below the point.
			g.drawString(sValue, xInfoPosition - iTextWidth - 2 - 5, yInfoPosition + 4);
			if (isSelected()) {
				// While selected, the same string is drawn again one pixel to the right, which
				// makes it look bold.
				g.drawString(sValue, xInfoPosition - iTextWidth - 1 - 5, yInfoPosition + 4);
			}
			ChartDrawTools.drawLine(g, xInfoPosition - 4, yInfoPosition, xInfoPosition, yInfoPosition);
			// The hit area is 4 px wider than the box, so it reaches exactly the point's x and
			// also covers the stub. It is shifted 2 px up from the box.
			graphicsAdapter.createRect(xInfoPosition - iTextWidth - 4 - 6, yInfoPosition -
				2 - (iTextHeight >> 1), iTextWidth + 10, iTextHeight, true).setId(1);
			if (isPaintLine()) {
				// The line is drawn at full weight (100) when selected and at 50 otherwise. It
				// starts at the point and runs right, away from the label.
				g.setColor(ChartDrawTools.mixColors(getColor(), scheme.getCombineColor(), isSelected() ? 100 : 50));
				ChartDrawTools.drawHorizontalVerticalStrokedLine(g, xInfoPosition, yInfoPosition,
					width, yInfoPosition, 1, 7);
			}
		}
		finally {
			graphicsAdapter.stopPaint();
		}
	}
}
