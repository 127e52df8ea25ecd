/*
 * Draws the sticker's value as a boxed label that starts just right of the point (dateTime,
 * value). The value is formatted according to stickerType and measured with the current font. The
 * box is filled and outlined with the text inside, and a 4-pixel stub links the point to the box.
 * A hit rectangle with id 1 is registered through graphicsAdapter. With line painting on, a
 * stroked horizontal line continues from past the box to the right edge of the chart.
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
 * with a label placed to the right of the point.
 */
public class RightLabelSticker extends AbstractLabelSticker {
	/** Object id */
	public static final String OBJECT_ID = "Sticker.RightLabelSticker";

	/**
	 * Constructor
	 * @param chartComponent chart component
	 * @param parent parent object
	 */
	public RightLabelSticker(ChartComponent chartComponent, ChartMultiPaintObject parent)
		throws UnsupportedPaintObjectException {
		super(chartComponent, parent);
		// Default colour for the box outline and the text.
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
			// value to the vertical scale, and type 1 formats without percentage. Any other type
			// formats the raw value in the chart's mode.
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
			// Only a value still in percentage mode gets the " %" suffix.
			if (percentage) {
				sValue += " %";
			}
			FontMetrics fm = g.getFontMetrics();
			int iTextWidth = ChartDrawTools.calculateWidth(sValue, fm);
			int iTextHeight = ChartDrawTools.calculateHeight(fm);

			g.setColor(scheme.getCombineColor());
			// The box starts 5 px right of the point and is iTextWidth + 6 wide, centred
			// vertically by half the text height. Example: with point x=200 and text width 40, the
			// box spans 205 to 251.
			ChartDrawTools.fillRect(g, xInfoPosition + 5, yInfoPosition - (iTextHeight >> 1),
				iTextWidth + 6, iTextHeight);

			g.setColor(getColor());
			ChartDrawTools.drawRect(g, xInfoPosition + 5, yInfoPosition - (iTextHeight >> 1),
				iTextWidth + 6, iTextHeight);
			// The text starts 3 px inside the box (208 in the example), with its baseline 4 px
			// below the point. When selected, a second copy one pixel right makes it look bold.
			g.drawString(sValue, xInfoPosition + 8, yInfoPosition + 4);
			if (isSelected()) {
				g.drawString(sValue, xInfoPosition + 9, yInfoPosition + 4);
			}
			// The stub covers 200 to 204 in the example, ending one pixel before the box.
			ChartDrawTools.drawLine(g, xInfoPosition, yInfoPosition, xInfoPosition + 4, yInfoPosition);
			// The hit area starts at the point itself and is iTextWidth + 10 wide, covering the
			// stub and the box. It is raised 2 px relative to the box.
			graphicsAdapter.createRect(xInfoPosition, yInfoPosition -
				2 - (iTextHeight >> 1), iTextWidth + 10, iTextHeight, true).setId(1);
			if (isPaintLine()) {
				g.setColor(ChartDrawTools.mixColors(getColor(), scheme.getCombineColor(), isSelected() ? 100 : 50));
				// The line starts at xInfoPosition + iTextWidth + 12, one pixel past the box's
				// right edge (252 in the example), so it never crosses the label. It is at full
				// weight when selected and at weight 50 otherwise.
				ChartDrawTools.drawHorizontalVerticalStrokedLine(g, xInfoPosition + iTextWidth + 12,
					yInfoPosition, width, yInfoPosition, 1, 7);
			}
		}
		finally {
			graphicsAdapter.stopPaint();
		}
	}
}
