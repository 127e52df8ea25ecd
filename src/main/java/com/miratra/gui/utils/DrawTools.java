package com.miratra.gui.utils;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Static drawing helpers on java.awt.Graphics. Rectangles accept a negative width or height and
 * are then drawn from the other corner, so callers can pass two corners in any order.
 */
public class DrawTools
{

	public static final boolean IS_MAC = System.getProperty("os.name", "").toLowerCase().startsWith("mac");


	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2)
	{
		g.drawLine(x1, y1, x2, y2);
	}


	public static void drawRect(Graphics g, int x, int y, int width, int height)
	{
		Rectangle r = rectangle(x, y, width, height);
		g.drawRect(r.x, r.y, r.width, r.height);
	}


	public static void fillRect(Graphics g, int x, int y, int width, int height)
	{
		Rectangle r = rectangle(x, y, width, height);
		g.fillRect(r.x, r.y, r.width, r.height);
	}


	/**
	 * The rectangle with a positive size: a negative width or height extends from the other corner.
	 */
	static Rectangle rectangle(int x, int y, int width, int height)
	{
		return new Rectangle(Math.min(x, x + width), Math.min(y, y + height), Math.abs(width), Math.abs(height));
	}


	public static void drawPolyline(Graphics g, int[] xPoints, int[] yPoints, int count)
	{
		g.drawPolyline(xPoints, yPoints, count);
	}


	/**
	 * points[0] holds the x coordinates and points[1] the y coordinates; all points are used.
	 */
	public static void drawPolyline(Graphics g, int[][] points)
	{
		g.drawPolyline(points[0], points[1], points[0].length);
	}


	/**
	 * Draws the text with its baseline at y and returns the x just after its end, so texts can be
	 * chained on one line.
	 */
	public static int drawString(Graphics g, String text, int x, int y)
	{
		g.drawString(text, x, y);
		return x + calculateWidth(text, g.getFontMetrics());
	}


	/**
	 * Draws a dashed line: dashes of dashLength pixels separated by gapLength pixels, starting at
	 * the lower end. Meant for horizontal and vertical lines (a sloped line is stepped along its
	 * longer axis). Only the part inside the clip is walked, so very long lines stay cheap; the
	 * pattern keeps its phase from the line start.
	 */
	public static void drawHorizontalVerticalStrokedLine(Graphics g, int x1, int y1, int x2, int y2, int dashLength, int gapLength)
	{
		int dx = x2 - x1;
		int dy = y2 - y1;
		boolean horizontal = Math.abs(dx) >= Math.abs(dy);
		// Orders the end points along the main axis.
		if (horizontal ? dx < 0 : dy < 0)
		{
			int t = x1; x1 = x2; x2 = t;
			t = y1; y1 = y2; y2 = t;
			dx = -dx;
			dy = -dy;
		}
		int start = horizontal ? x1 : y1;
		int end = horizontal ? x2 : y2;
		int period = Math.max(1, dashLength + gapLength);
		int dash = Math.max(1, dashLength);
		int from = start;
		int to = end;
		Rectangle clip = g.getClipBounds();
		if (clip != null)
		{
			int clipStart = horizontal ? clip.x : clip.y;
			int clipEnd = clipStart + (horizontal ? clip.width : clip.height);
			if (clipStart > from)
				from = start + (clipStart - start) / period * period;
			to = Math.min(to, clipEnd);
		}
		int length = end - start;
		for (int p = from; p <= to; p += period)
		{
			int q = Math.min(p + dash - 1, end);
			if (horizontal)
			{
				int ya = length == 0 ? y1 : y1 + (int) ((long) dy * (p - start) / length);
				int yb = length == 0 ? y1 : y1 + (int) ((long) dy * (q - start) / length);
				g.drawLine(p, ya, q, yb);
			}
			else
			{
				int xa = length == 0 ? x1 : x1 + (int) ((long) dx * (p - start) / length);
				int xb = length == 0 ? x1 : x1 + (int) ((long) dx * (q - start) / length);
				g.drawLine(xa, p, xb, q);
			}
		}
	}


	public static int calculateWidth(String text, FontMetrics metrics)
	{
		return text == null ? 0 : metrics.stringWidth(text);
	}


	/**
	 * Height of one text line without leading: ascent plus descent.
	 */
	public static int calculateHeight(FontMetrics metrics)
	{
		return metrics.getAscent() + metrics.getDescent();
	}


	/**
	 * Mixes two colours: percent of c1 and the rest of c2, channel by channel (alpha included).
	 * For example, red and white at 40 give (255, 153, 153).
	 */
	public static Color mixColors(Color c1, Color c2, int percent)
	{
		int rest = 100 - percent;
		return new Color(
				mixChannel(c1.getRed(), c2.getRed(), percent, rest),
				mixChannel(c1.getGreen(), c2.getGreen(), percent, rest),
				mixChannel(c1.getBlue(), c2.getBlue(), percent, rest),
				mixChannel(c1.getAlpha(), c2.getAlpha(), percent, rest));
	}

	private static int mixChannel(int a, int b, int percent, int rest)
	{
		return Math.max(0, Math.min(255, (a * percent + b * rest + 50) / 100));
	}


	/**
	 * Black for light colours and white for dark ones, by perceived brightness, for text drawn on
	 * a background of the given colour.
	 */
	public static Color getContrastColor(Color color)
	{
		int brightness = (color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114) / 1000;
		return brightness >= 128 ? Color.black : Color.white;
	}


	/**
	 * HTML form of the colour, e.g. "#FF8000".
	 */
	public static String encodeColor(Color color)
	{
		return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}
}
