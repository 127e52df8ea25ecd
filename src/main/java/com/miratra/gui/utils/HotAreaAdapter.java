package com.miratra.gui.utils;

import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Records hot areas (hit zones) in screen coordinates, each with an id and a user object, and
 * finds the one under a point. Areas added later lie on top, as they would when painted.
 */
public class HotAreaAdapter
{

	/**
	 * Distance in pixels within which a point still hits an outline (a line or a frame).
	 */
	public static final int OUTLINE_TOLERANCE = 3;

	/**
	 * One hot area: a filled area is hit inside; an outline is hit near its edges.
	 */
	public static class Shape
	{
		private final java.awt.Shape geometry;
		private final boolean filled;
		private int id = -1;
		private Object userObject;

		public Shape(java.awt.Shape geometry, boolean filled)
		{
			this.geometry = geometry;
			this.filled = filled;
		}

		public Shape setId(int id)
		{
			this.id = id;
			return this;
		}

		public int getId()
		{
			return id;
		}

		public Shape setUserObject(Object userObject)
		{
			this.userObject = userObject;
			return this;
		}

		public Object getUserObject()
		{
			return userObject;
		}

		public boolean contains(int x, int y)
		{
			if (filled)
				// Pixel centres, so fillRect(x, y, w, h) is hit from x to x + w - 1.
				return geometry.contains(x + 0.5, y + 0.5);
			Rectangle bounds = geometry.getBounds();
			bounds.grow(OUTLINE_TOLERANCE + 1, OUTLINE_TOLERANCE + 1);
			if (!bounds.contains(x, y))
				return false;
			double[] c = new double[6];
			double startX = 0, startY = 0, lastX = 0, lastY = 0;
			double limit = OUTLINE_TOLERANCE * OUTLINE_TOLERANCE;
			for (PathIterator it = geometry.getPathIterator(null, 1.0); !it.isDone(); it.next())
			{
				switch (it.currentSegment(c))
				{
					case PathIterator.SEG_MOVETO:
						startX = lastX = c[0];
						startY = lastY = c[1];
						if (Point2D.distanceSq(x, y, lastX, lastY) <= limit)
							return true;
						break;
					case PathIterator.SEG_LINETO:
						if (Line2D.ptSegDistSq(lastX, lastY, c[0], c[1], x, y) <= limit)
							return true;
						lastX = c[0];
						lastY = c[1];
						break;
					case PathIterator.SEG_CLOSE:
						if (Line2D.ptSegDistSq(lastX, lastY, startX, startY, x, y) <= limit)
							return true;
						lastX = startX;
						lastY = startY;
						break;
				}
			}
			return false;
		}
	}

	private final ArrayList<Shape> shapes = new ArrayList<Shape>();


	protected synchronized Shape add(Shape shape)
	{
		shapes.add(shape);
		return shape;
	}


	/**
	 * Adds a rectangular hot area; filled makes the whole inside hot, otherwise only its frame.
	 * A negative width or height extends from the other corner.
	 */
	public Shape createRect(int x, int y, int width, int height, boolean filled)
	{
		return add(new Shape(DrawTools.rectangle(x, y, width, height), filled));
	}


	public synchronized void clear()
	{
		shapes.clear();
	}


	/**
	 * The topmost area under the point, or null.
	 */
	protected synchronized Shape getShape(int x, int y)
	{
		for (int i = shapes.size() - 1; i >= 0; i--)
		{
			Shape shape = shapes.get(i);
			if (shape.contains(x, y))
				return shape;
		}
		return null;
	}


	/**
	 * Id of the topmost area under the point; -1 when there is none (or it has no id).
	 */
	public int getId(int x, int y)
	{
		Shape shape = getShape(x, y);
		return shape == null ? -1 : shape.getId();
	}


	/**
	 * User object of the topmost area under the point that has one, or null.
	 */
	public synchronized Object getUserObject(int x, int y)
	{
		for (int i = shapes.size() - 1; i >= 0; i--)
		{
			Shape shape = shapes.get(i);
			if (shape.getUserObject() != null && shape.contains(x, y))
				return shape.getUserObject();
		}
		return null;
	}


	public boolean contains(int x, int y)
	{
		return getShape(x, y) != null;
	}
}
