/*
 * Draws an expanding, fading disc around a signal's position on its parent chart object. The
 * constructor starts an AnimatorTimer with the given speed. Each animateNextFrame grows the radius
 * by 7 and requests a chart update, and paint draws the disc at the current radius.
 * animationFinished removes the object.
 */
package com.miratra.chart.gui.components.indicators.animated;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.signals.AbstractSignal;
import com.miratra.gui.utils.AnimatorTimer;
import com.miratra.log.ILog;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;

public class AbstractSignalAnimation extends AbstractAnimatedObject
{
	private static final int	MAX_RADIUS	= 28;
	private static final int	RADIUS_STEP	= 7;

	AbstractSignal				signal;
	int							radius		= 1;
	int							speed;

	public AbstractSignalAnimation(ChartMultiPaintObject chartMultiObject,
			final AbstractSignal signal, final Color color, final int speed)
			throws UnsupportedPaintObjectException
	{
		super(chartMultiObject.getChartComponent(), chartMultiObject);
		this.signal = signal;
		this.color = color;
		this.speed = speed;
		animatorTimer = new AnimatorTimer(speed, this);
		animatorTimer.start();
	}

	public void paint(ChartComponent chartComponent, Graphics2D g, ChartScheme scheme,
			long chartStartTime, long chartFinishTime, int cursorPositionY,
			int cursorPositionX)
	{
		if(signal.isCanceled())
		{
			// A cancelled signal sets the radius to 29, so the next frame raises it to 36 and
			// animateNextFrame returns false.
			radius = MAX_RADIUS + 1;
			return;
		}
		try
		{
			// fades out as the circle grows
			AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					(MAX_RADIUS - radius) * 0.5f / MAX_RADIUS + 0.1f);
			g.setColor(color);
			g.setComposite(composite);
			int centerX = signal.getX();
			int centerY = signal.getY();
			// Because radius << 1 is the diameter, the oval's bounds are centred on the signal
			// point.
			g.fillOval(centerX - radius, centerY - radius, radius << 1, radius << 1);
		}
		catch(Exception e)
		{
			ILog.log(4, e);
		}
		// This runs even after a failure, returning the context to paint mode after the
		// translucent drawing.
		g.setPaintMode();
	}

	public boolean animateNextFrame(long idleCount)
	{
		radius += RADIUS_STEP;
		getChartComponent().update(false);
		// Starting from 1, the radius goes 8, 15, 22, 29, and each of these returns true because
		// 29 <= 29; the step to 36 returns false.
		if(radius <= MAX_RADIUS + 1)
		{
			return true;
		}
		return false;
	}

	/**
	 * This is the same value the timer was built with in the constructor.
	 */
	public long getFrequence()
	{
		return speed;
	}

	public void animationFinished()
	{
		remove();
	}

	public void animationStarted()
	{}
}
