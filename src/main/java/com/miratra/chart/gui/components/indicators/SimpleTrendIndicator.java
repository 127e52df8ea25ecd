package com.miratra.chart.gui.components.indicators;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.gui.utils.NLS;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Simple trend line indicator object.
 */
public class SimpleTrendIndicator extends AbstractTrendIndicator
{
	private static Logger logger       = Logger.getLogger(SimpleTrendIndicator.class.getName());
	/** indicator identifier. */
	public static final String	   OBJECT_ID = "TrendIndicator.Simple";
	/** default indicator name. */
	protected String	           name;

	/**
	 * Regular creation constructor.
	 * 
	 * @param chartComponent
	 *            chart component where this object will reside
	 * @param target
	 *            trend line to which indicator will be attached
	 * @param id
	 *            indicator identifier
	 * @param color
	 *            indicator color
	 * @throws UnsupportedPaintObjectException
	 */
	public SimpleTrendIndicator(ChartComponent chartComponent, ChartMultiPaintObject target,
			String id, Color color) throws UnsupportedPaintObjectException
	{
		// Color and name must be set before createGraphicsAdapter is called.
		super(chartComponent, target);
		this.color = color;
		this.name = id;
		createGraphicsAdapter();
	}

	/**
	 * Returns indicator visible name.
	 * 
	 * @param appendParameters
	 *            if this parameter is true, the short name is returned
	 */
	public String getName(boolean appendParameters)
	{
		// A null id falls back to the superclass name. Otherwise the id is an NLS key; for the
		// short form ".short" is appended, so id "X" looks up "X.short".
		if(name == null)
			return super.getName(appendParameters);
		if(appendParameters)
			return NLS.getNLS(name + ".short");

		return NLS.getNLS(name);
	}

	/**
	 * Corrects trendlines range extrem value on chart if needed and cache
	 * actual range values based on corrected or user specified values.
	 * 
	 * @param chartComponent
	 *            chart component
	 * @param startTime
	 *            Chart visible interval start date
	 * @param finishTime
	 *            Chart visible interval finish date
	 * @param extremes
	 *            Extrems container, this must be two elements array. First
	 *            extrem value is minimum and second is maximum.
	 */
	public void correctRangeExtrems(ChartComponent chartComponent,
			long startTime, long finishTime, double[] extremes)
	{
		// The renderer adjusts the min/max array in place first, then the superclass sees the
		// adjusted values. The renderer must not be null here, and remove() sets it to null.
		renderer.correctRangeExtrems(this, getDataCache(), chartComponent, startTime, finishTime,
				extremes);
		super.correctRangeExtrems(chartComponent, startTime, finishTime, extremes);
	}

	/**
	 * Paints trend line on chart.
	 * 
	 * @param chartComponent
	 *            chart component
	 * @param g
	 *            graphics
	 * @param scheme
	 *            chart color sheme
	 * @param chartStartTime
	 *            chart start time on this page
	 * @param chartFinishTime
	 *            chart finish time on this page
	 * @param bottomEdge
	 *            chart bottom edge Y coordinat
	 * @param leftEdge
	 *            chart bottom edge X coordinat
	 */
	public void paint(ChartComponent chartComponent, Graphics2D g, ChartScheme scheme,
			long chartStartTime, long chartFinishTime, int bottomEdge, int leftEdge)
	{
		try
		{
			// startPaint is always paired with stopPaint through the finally block. Renderer
			// failures are only logged, so super.paint still runs.
			graphicsAdapter.startPaint(g);
			g.setColor(getColor());
			try
			{
				renderer.paint(this, chartComponent, g, scheme, isSelected(), chartStartTime,
						chartFinishTime, true);
			}
			catch(Exception e)
			{
				logger.log(1, e);
			}
			super.paint(chartComponent, g, scheme, chartStartTime, chartFinishTime, bottomEdge,
					leftEdge);
		}
		finally
		{
			graphicsAdapter.stopPaint();
		}
	}

	/**
	 * Paints current chart position lable at vertical scale.
	 * 
	 * @param chartComponent
	 *            chart
	 * @param scaleConvertor
	 *            scale convertor
	 * @param g
	 *            graphics
	 * @param scheme
	 *            chart scheme
	 * @param time
	 *            chart current position
	 * @param leftMarging
	 *            left marging
	 * @param bottomMarging
	 *            bottom marging of the chart
	 */
	public void paintPositionInfoVertcalScale(final ChartComponent chartComponent,
			final ChartScaleConvertor scaleConvertor,
			final Graphics2D g, final ChartScheme scheme,
			final long time, final int leftMarging, final int bottomMarging)
	{
		// The renderer's label is drawn before the superclass adds its own.
		renderer.paintIndicatorVertcalScale(this, chartComponent, scaleConvertor,
				g, scheme, time, leftMarging, bottomMarging);
		super.paintPositionInfoVertcalScale(chartComponent, scaleConvertor, g, scheme, time,
				leftMarging, bottomMarging);
	}

	/**
	 * Removes line from chart object tree.
	 * 
	 * @return success value, true on success
	 */
	public boolean remove()
	{
		if(super.remove())
		{
			// The renderer is released only after a successful removal. The cast selects the
			// ChartTrendRenderer overload.
			setRenderer((ChartTrendRenderer) null);
			return true;
		}
		return false;
	}
}
