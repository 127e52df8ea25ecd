package com.miratra.chart.gui.components.indicators.animated;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.AbstractPaintObject;
import com.miratra.gui.utils.AnimatorTimer;
import com.miratra.gui.utils.interfaces.AbstractAnimator;

import java.awt.Graphics2D;

import org.w3c.dom.Element;

/**
 * Base object for all animated elements on chart. Animated object always tide
 * to some parent chart object or to some chart component. For this reason this
 * object is not persisted.
 */
public abstract class AbstractAnimatedObject extends AbstractPaintObject
		implements AbstractAnimator
{
	/**
	 * Subclasses create and start this timer; this class never assigns it.
	 */
	protected AnimatorTimer	animatorTimer;

	public AbstractAnimatedObject(ChartComponent chartComponent, ChartMultiPaintObject parent)
			throws UnsupportedPaintObjectException
	{
		super(chartComponent, parent);
		// Animated elements draw no header.
		setHeaderPainted(false);
	}

	/**
	 * Animated elements can not change chart range.
	 */
	public void correctRangeExtrems(ChartComponent chartComponent, long startTime, long finishTime,
			double[] extremes)
	{}

	/**
	 * Animated element can not have current position value assosiated with.
	 */
	public void paintPositionInfoVertcalScale(ChartComponent chartComponent,
			ChartScaleConvertor scaleConvertor, Graphics2D g, ChartScheme scheme, long time,
			int leftMarging, int bottomMarging)
	{}

	/**
	 * Animated elements do not have any generall setup.
	 */
	public boolean updateConfigurationParameters(ConfigurationParameters parameters)
	{
		// Returning false means no configuration change is taken.
		return false;
	}

	/**
	 * Animated elements do not have any generall setup.
	 */
	public boolean acceptConfigurationParameters(ConfigurationParameters parameters)
	{
		return false;
	}

	/**
	 * Animated elements should not be marked to persistance
	 */
	public Element write(Element dom, int mode)
	{
		// Returning null keeps the element out of the written document, and read ignores input, so
		// animations are never restored.
		return null;
	}

	/**
	 * Animated elements should not be marked to persistance
	 */
	public void read(Element dom, int mode)
	{}

	/**
	 * Animated element have nothing to paint at vertical scale.
	 */
	@Override
	public void paintVertcalScale(ChartComponent chartComponent, ChartScaleConvertor scaleConvertor,
			Graphics2D g, ChartScheme scheme, int leftMarging, int bottomMarging)
	{}
}
