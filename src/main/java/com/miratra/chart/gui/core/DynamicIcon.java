package com.miratra.chart.gui.core;

import com.cortalconsors.service.gui.ichart.ChartScheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * Icon of a paint object in chart headers and lists. Its height follows the line height of the
 * place it is drawn in (setIconHeight), and it is drawn with the colors of the current scheme.
 */
public abstract class DynamicIcon implements Icon {
	protected int height = 12;

	public int getIconHeight() {
		return height;
	}

	public void setIconHeight(int height) {
		this.height = height;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		paintIcon(c, null, g, x, y);
	}

	/**
	 * Paints the icon with the colors of the scheme; a null scheme means default colors.
	 */
	public abstract void paintIcon(Component c, ChartScheme scheme, Graphics g, int x, int y);

	/**
	 * A base image icon scaled to the icon height, keeping its proportions.
	 */
	public static class ReferenceIcon extends DynamicIcon {
		private Icon baseIcon;

		public ReferenceIcon(Icon baseIcon) {
			this.baseIcon = baseIcon;
		}

		public int getIconWidth() {
			if (baseIcon == null || baseIcon.getIconHeight() <= 0) {
				return 0;
			}
			return baseIcon.getIconWidth() * height / baseIcon.getIconHeight();
		}

		public void paintIcon(Component c, ChartScheme scheme, Graphics g, int x, int y) {
			if (baseIcon == null || baseIcon.getIconHeight() <= 0) {
				return;
			}
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.translate(x, y);
				double scale = (double) height / baseIcon.getIconHeight();
				g2.scale(scale, scale);
				baseIcon.paintIcon(c, g2, 0, 0);
			} finally {
				g2.dispose();
			}
		}
	}

	/**
	 * A buy triangle (pointing up) beside a sell triangle (pointing down), in the signal colors
	 * of the scheme.
	 */
	public static class BuySellIcon extends DynamicIcon {
		public int getIconWidth() {
			return height;
		}

		public void paintIcon(Component c, ChartScheme scheme, Graphics g, int x, int y) {
			int half = height >> 1;
			Color outline = scheme == null ? Color.black : scheme.getColor(Scheme.SIGNAL_BORDER);
			int[][] buy = new int[][] {{x, x + half, x + (half >> 1), x}, {y + height, y + height, y, y + height}};
			int sx = x + half;
			int[][] sell = new int[][] {{sx, sx + half, sx + (half >> 1), sx}, {y, y, y + height, y}};
			g.setColor(scheme == null ? new Color(0, 160, 0) : scheme.getColor(Scheme.SIGNAL_BUY));
			g.fillPolygon(buy[0], buy[1], 3);
			g.setColor(outline);
			ChartDrawTools.drawPolyline(g, buy);
			g.setColor(scheme == null ? new Color(200, 0, 0) : scheme.getColor(Scheme.SIGNAL_SELL));
			g.fillPolygon(sell[0], sell[1], 3);
			g.setColor(outline);
			ChartDrawTools.drawPolyline(g, sell);
		}
	}
}
