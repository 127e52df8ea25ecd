/*
 * Base for stickers that show multi-line text in a box centred on the sticker's anchor. paint
 * measures the lines, fills and outlines the box, draws the text (twice, one pixel apart, when
 * selected), and registers the box as a hit area with id 1 so the inherited drag handling can move
 * it. The text is edited as the dialog's default field and stored in the Info XML attribute.
 */
package com.miratra.chart.gui.components.stickers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.config.fields.TextAreaField;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.gui.utils.GraphicsAdapter;
import com.miratra.xml.DomHelper;

import java.awt.FontMetrics;
import java.awt.Graphics2D;

import org.w3c.dom.Element;

public abstract class AbstractTextSticker extends AbstractSticker {
	/**
	 * Null means no text yet. paint and acceptConfigurationParameters both treat it as empty.
	 */
	String text = null;

	public AbstractTextSticker(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		super(chartComponent, parent);
	}

	public void paint(ChartComponent chartComponent, Graphics2D g, ChartScheme scheme, long intervalStart, long intervalEnd, int width, int height) {
		ChartTrendObject owner = getTrendObject();

		int xPos = owner.convertDateTimeToScreen(dateTime);
		int yPos = owner.convertValueToScreen(value);

		try {

			// Empty or blank text is replaced by six spaces so the box keeps a visible width and
			// can still be grabbed.
			String toParse = text == null ? "" : text.trim();
			if (toParse.length() < 1) {
				toParse = "      ";
			}

			graphicsAdapter.startPaint(g);

			// Carriage returns become spaces before splitting on newlines, so text with CRLF line
			// ends leaves no stray characters.
			String[] lines = toParse.replace('\r', ' ').split("\n");

			FontMetrics metrics = g.getFontMetrics();
			int boxWidth = 0;
			int boxHeight = 0;

			// Box width is the widest line, and the height adds the line height minus one pixel
			// for each line.
			for (int i = 0; i < lines.length; i++) {
				boxWidth = Math.max(boxWidth, ChartDrawTools.calculateWidth(lines[i], metrics));
				boxHeight += ChartDrawTools.calculateHeight(metrics) - 1;
			}

			// Centres the box on xPos. For example, boxWidth 40 gives boxX = xPos - 28, and the
			// box drawn from boxX + 5 with width 46 spans xPos - 23 to xPos + 23.
			int boxX = xPos - ((boxWidth >> 1) + 8);

			g.setColor(scheme.getCombineColor());
			ChartDrawTools.fillRect(g, boxX + 5, yPos - (boxHeight >> 1), boxWidth + 6, boxHeight);
			g.setColor(getColor());
			ChartDrawTools.drawRect(g, boxX + 5, yPos - (boxHeight >> 1), boxWidth + 6, boxHeight);

			int textY = yPos - (boxHeight >> 1) + 10;
			for (int i = 0; i < lines.length; i++) {
				String singleLine = lines[i];
				g.drawString(singleLine, boxX + 8, textY);

				if (isSelected()) {
					// Drawing the line again one pixel to the right makes selected text look bold.
					g.drawString(singleLine, boxX + 9, textY);
				}

				textY += ChartDrawTools.calculateHeight(metrics) - 1;
			}

			// The hit rectangle is slightly wider and two pixels higher than the visible box. Its
			// id 1 matches the drag state StickerHook acts on.
			graphicsAdapter.createRect(boxX, yPos - 2 - (boxHeight >> 1), boxWidth + 10, boxHeight, true).setId(1);
		} finally {
			graphicsAdapter.stopPaint();
		}
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void read(Element p, int version) {
		super.read(p, version);
		setText(DomHelper.getAttribute(p, "Info", getText()));
	}

	public Element write(Element p, int version) {
		Element result = super.write(p, version);
		DomHelper.setAttribute(result, "Info", getText());
		return result;
	}

	public boolean updateConfigurationParameters(ConfigurationParameters params) {

		boolean result = super.updateConfigurationParameters(params);

		if (result) {
			TextAreaField field = new TextAreaField(getText());
			params.addParameter("Info", field);
			params.setDefaultField(field);
		}

		return result;

	}

	public boolean acceptConfigurationParameters(ConfigurationParameters params) {

		boolean result = super.acceptConfigurationParameters(params);

		// Both sides are compared trimmed, and the stored text is trimmed too, so only whitespace
		// edits do not count as a change.
		String current = getText() == null ? "" : getText().trim();
		if (!((TextAreaField)params.getParameter("Info")).getText().trim().equals(current)) {
			setText(((TextAreaField)params.getParameter("Info")).getText().trim());
			result = true;
		}

		return result;

	}

	/**
	 * Draws the baseput label to the left of xpos and a 5 by 5 square outside each corner of the
	 * given rectangle.
	 */
	protected void paintSelection(GraphicsAdapter graphics, int xpos, int ypos, int width, int height, String baseput) {
		Graphics2D g = graphics.getGraphics();
		g.drawString(baseput, xpos - width - 6, ypos + 4);

		graphics.fillRect(xpos - 5, ypos - 5, 5, 5);
		graphics.fillRect(xpos - 5, ypos + height + 5, 5, 5);

		graphics.fillRect(xpos + width + 5, ypos - 5, 5, 5);
		graphics.fillRect(xpos + width + 5, ypos + height + 5, 5, 5);
	}

	/**
	 * Screen x of the anchor, computed the same way paint does.
	 */
	protected int getTextXPosition() {
		ChartTrendObject owner = getTrendObject();
		int xPos = owner.convertDateTimeToScreen(dateTime);
		return xPos;
	}

	protected int getTextYPosition() {
		ChartTrendObject owner = getTrendObject();
		int yPos = owner.convertValueToScreen(value);
		return yPos;
	}
}
