/*
 * Draws a short red pulse on the chart's vertical scale rather than in the plot. It attaches to
 * the component's preferred trend object and runs on an AnimatorTimer built with 50, while
 * getFrequence reports 10. Each frame grows the radius by 7 and repaints the scale;
 * paintVertcalScale draws the fading disc and paint draws nothing. animationFinished removes the
 * object.
 */
package com.miratra.chart.gui.components.indicators.animated;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.gui.utils.AnimatorTimer;
import com.miratra.log.ILog;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;

public class LockOnAnimation extends AbstractAnimatedObject
{
	private static final int	MAX_RADIUS	= 28;
	private static final int	RADIUS_STEP	= 7;

	int							radius		= 1;

	public LockOnAnimation(ChartComponent chartComponent) throws UnsupportedPaintObjectException
	{
		super(chartComponent, chartComponent.getPreferredTrendObject());
		animatorTimer = new AnimatorTimer(50, this);
		animatorTimer.start();
	}

	public void paint(ChartComponent chartComponent, Graphics2D g, ChartScheme scheme,
			long chartStartTime, long chartFinishTime, int cursorPositionY,
			int cursorPositionX)
	{}

	public void paintVertcalScale(ChartComponent chartComponent, ChartScaleConvertor scaleConvertor,
			Graphics2D g, ChartScheme scheme, int leftMarging, int bottomMarging)
	{
		try
		{
			// Opacity falls as the circle grows: about 0.58 at radius 1 and about 0.16 at radius
			// 22.
			AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					(MAX_RADIUS - radius) * 0.5f / MAX_RADIUS + 0.1f);
			g.setColor(Color.red);
			g.setComposite(composite);
			int iconWidth = 16;
			// circle centered on the lock-on icon in the top right corner of the scale
			int centerX = getChartComponent().getVerticalScale().getWidth() - iconWidth / 2;
			// With an icon width of 16, the centre lies 8 pixels in from the scale's right edge
			// and 8 pixels down, shifted up by the scale's correction.
			int centerY = iconWidth / 2 - getChartComponent().getVerticalScale().getCorrection();
			g.fillOval(centerX - radius, centerY - radius, radius << 1, radius << 1);
		}
		catch(Exception e)
		{
			ILog.log(4, e);
		}
		g.setPaintMode();
	}

	public boolean animateNextFrame(long idleCount)
	{
		radius += RADIUS_STEP;
		((Component) getChartComponent().getVerticalScale()).repaint();
		// Starting from 1, the radius goes 8, 15, 22, which return true, and 29, which returns
		// false; the limit here is MAX_RADIUS rather than MAX_RADIUS + 1.
		if(radius <= MAX_RADIUS)
		{
			return true;
		}
		return false;
	}

	public long getFrequence()
	{
		return 10;
	}

	public void animationFinished()
	{
		remove();
	}

	public void animationStarted()
	{}
}
