package com.miratra.gui.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;

import javax.swing.Icon;

/**
 * Draws on the Graphics2D given to startPaint and records each drawn figure as a hot area, so
 * the painted object can later tell what lies under the mouse (getId, getUserObject, contains).
 * startPaint forgets the areas of the previous paint; continuePaint keeps them. Start and stop
 * calls nest: the graphics of the enclosing start is restored when an inner stopPaint runs.
 */
public class GraphicsAdapter extends HotAreaAdapter
{

	private final ArrayList<Graphics2D> graphicsStack = new ArrayList<Graphics2D>();
	private Graphics2D graphics;


	public synchronized void startPaint(Graphics2D g)
	{
		if (graphicsStack.isEmpty())
			clear();
		continuePaint(g);
	}


	public synchronized void continuePaint(Graphics2D g)
	{
		graphicsStack.add(g);
		graphics = g;
	}


	public synchronized void stopPaint()
	{
		if (!graphicsStack.isEmpty())
			graphicsStack.remove(graphicsStack.size() - 1);
		graphics = graphicsStack.isEmpty() ? null : graphicsStack.get(graphicsStack.size() - 1);
	}


	/**
	 * The graphics being painted on, null outside startPaint/stopPaint.
	 */
	public Graphics2D getGraphics()
	{
		return graphics;
	}


	public void setColor(Color color)
	{
		graphics.setColor(color);
	}


	public Shape drawLine(int x1, int y1, int x2, int y2)
	{
		DrawTools.drawLine(graphics, x1, y1, x2, y2);
		return add(new Shape(new Line2D.Float(x1, y1, x2, y2), false));
	}


	public Shape drawHorizontalVerticalStrokedLine(int x1, int y1, int x2, int y2, int dashLength, int gapLength)
	{
		DrawTools.drawHorizontalVerticalStrokedLine(graphics, x1, y1, x2, y2, dashLength, gapLength);
		return add(new Shape(new Line2D.Float(x1, y1, x2, y2), false));
	}


	public Shape drawPolyline(int[] xPoints, int[] yPoints, int count)
	{
		DrawTools.drawPolyline(graphics, xPoints, yPoints, count);
		Path2D.Float path = new Path2D.Float(Path2D.WIND_NON_ZERO, Math.max(count, 1));
		for (int i = 0; i < count; i++)
		{
			if (i == 0)
				path.moveTo(xPoints[i], yPoints[i]);
			else
				path.lineTo(xPoints[i], yPoints[i]);
		}
		return add(new Shape(path, false));
	}


	public Shape drawPolyline(int[][] points)
	{
		return drawPolyline(points[0], points[1], points[0].length);
	}


	public Shape drawRect(int x, int y, int width, int height)
	{
		DrawTools.drawRect(graphics, x, y, width, height);
		return createRect(x, y, width, height, false);
	}


	public Shape fillRect(int x, int y, int width, int height)
	{
		DrawTools.fillRect(graphics, x, y, width, height);
		return createRect(x, y, width, height, true);
	}


	public Shape drawOval(int x, int y, int width, int height)
	{
		graphics.drawOval(x, y, width, height);
		return add(new Shape(new Ellipse2D.Float(x, y, width, height), false));
	}


	public Shape fillOval(int x, int y, int width, int height)
	{
		graphics.fillOval(x, y, width, height);
		return add(new Shape(new Ellipse2D.Float(x, y, width, height), true));
	}


	public Shape fillPolygon(int[] xPoints, int[] yPoints, int count)
	{
		graphics.fillPolygon(xPoints, yPoints, count);
		return createFilledPolygon(xPoints, yPoints, count);
	}


	/**
	 * Adds a polygon hot area without drawing it.
	 */
	public Shape createFilledPolygon(int[] xPoints, int[] yPoints, int count)
	{
		// Polygon keeps its own copy of the points; callers reuse their arrays.
		return add(new Shape(new Polygon(xPoints, yPoints, count), true));
	}


	/**
	 * Paints the icon with its top left corner at x, y; its whole rectangle becomes hot.
	 */
	public Shape paintIcon(Icon icon, int x, int y)
	{
		icon.paintIcon(null, graphics, x, y);
		return add(new Shape(new Rectangle(x, y, icon.getIconWidth(), icon.getIconHeight()), true));
	}
}
