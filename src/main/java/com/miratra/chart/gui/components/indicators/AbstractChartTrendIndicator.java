/*
 * Draws a trend indicator that hangs off a parent chart line and also serves as its own alarm
 * source and scale converter. While the indicator is inactive, its parent is held in
 * inactiveParent instead of the base class, so setActive, setParent and getParent all branch on
 * isActive(). Painting happens only when that parent exists and reports ready. Alarm calls go to
 * the container from the subclass's getSignals, falling back to the base behaviour when it returns
 * null. The constructor registers the object as a status listener on the chart tool, and a
 * successful remove unregisters it.
 */
package com.miratra.chart.gui.components.indicators;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.AlarmSource;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartStatusChangeEvent;
import com.cortalconsors.service.gui.ichart.ChartStatusChangeListener;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.DynamicIcon;

import java.awt.Graphics2D;

/**
 * Abstract trend line object which sticks to parent chart line and is deleted
 * automatically when parent line is deleted. Activity type of this line is set
 * to the indicator type.
 */
public abstract class AbstractChartTrendIndicator extends AbstractTrendIndicator
		implements AlarmSource, ChartStatusChangeListener
{
	private static Logger			logger			= Logger.getLogger(AbstractChartTrendIndicator.class.getName());
	/** parent kept while the indicator is inactive. */
	private ChartMultiPaintObject	inactiveParent	= null;

	/**
	 * ChartTrendIndicator
	 * 
	 * @param chartComponent
	 *            ChartComponent
	 */
	public AbstractChartTrendIndicator(ChartComponent chartComponent)
			throws UnsupportedPaintObjectException
	{
		// The base starts with no parent; one is attached later through setParent.
		super(chartComponent, null);
		isLine = false;
		dynamicIcon = ChartIconFactory.getDynamicIcon(DynamicIcon.ReferenceIcon.class, "Indicator.png");
		setActivityType(1);
		// This resolution is applied to the whole chart component, not only to this indicator.
		chartComponent.setVerticalResolution(0.001, 0);
		// This is paired with removeStatusChangeListener in remove(), which runs only after a
		// successful base removal.
		getChartTool().addStatusChangeListener(this);
	}

	public ChartPaintObject getOwner()
	{
		return this;
	}

	/**
	 * Indicator reference point.
	 * 
	 * @return always zero.
	 */
	public double getReferenceValue()
	{
		return 0.0;
	}

	protected void removeFromParent(ChartMultiPaintObject object)
	{}

	protected ChartMultiPaintObject addToParent(ChartMultiPaintObject object)
	{
		return object;
	}

	public String getTooltip(ChartComponent cc)
	{
		return getName(false);
	}

	public void paint(ChartComponent cc, Graphics2D g2d, ChartScheme scheme, long startTime,
			long endTime, int xStartingPoint, int deltaX)
	{
		// This goes through getParent, so the parent held while inactive also counts.
		ChartPaintObject parent = getParent();
		if((parent != null) && parent.isReady())
			super.paint(cc, g2d, scheme, startTime, endTime, xStartingPoint, deltaX);
	}

	public void chartStatusChanged(ChartStatusChangeEvent ev)
	{}

	public synchronized void setActive(boolean active)
	{
		try
		{
			// The step order matters in both directions. When activating, the base must be active
			// first so that setParent reaches super.setParent instead of storing the parent back
			// into inactiveParent. When deactivating, the parent is read and detached while still
			// active, and only then is the base deactivated.
			if(isActive() != active)
			{
				if(active)
				{
					super.setActive(active);
					setParent(inactiveParent);
					inactiveParent = null;
				}
				else
				{
					inactiveParent = getParent();
					setParent(null);
					super.setActive(active);
				}
			}
		}
		catch(Exception e)
		{
			// Any exception, including UnsupportedPaintObjectException from setParent, is logged
			// at level 1 and not rethrown to the caller.
			logger.log(1, e);
		}
	}

	public synchronized ChartMultiPaintObject setParent(ChartMultiPaintObject parent)
			throws UnsupportedPaintObjectException
	{
		// While inactive, a supported parent is only remembered and an unsupported one is ignored;
		// both paths return null.
		if(isActive())
			return super.setParent(parent);
		else if(isObjectSupported(parent))
		{
			inactiveParent = parent;
			return null;
		}
		return null;
	}

	public ChartMultiPaintObject getParent()
	{
		if(isActive())
			return super.getParent();
		else
			return inactiveParent;

	}

	public boolean remove()
	{
		if(super.remove())
		{
			getChartTool().removeStatusChangeListener(this);
			// The chart component is removed from the panel only at index 1 or above, so the
			// component at index 0 and any negative index are left alone.
			if(((ChartPanel) chartComponent.getChartPanel()).getComponentIndex(
					getChartComponent()) >= 1)
				((ChartPanel) chartComponent.getChartPanel())
						.removeChartComponent(getChartComponent());

			return true;
		}
		return false;
	}

	public boolean isAlarmsActive()
	{
		AbstractSignalContainer signals = getSignals();
		if(signals == null)
			return super.isAlarmsActive();
		return signals.isAlarmsActive();
	}

	public void setAlarmsActive(boolean toggle)
	{
		AbstractSignalContainer signals = getSignals();
		if(signals == null)
			super.setAlarmsActive(toggle);
		else
			signals.setAlarmsActive(toggle);
	}

	public void clearAlarms()
	{
		AbstractSignalContainer signals = getSignals();
		if(signals != null)
			signals.clearAlarms();

	}

	public ChartScaleConvertor getScaleConverter()
	{
		return this;
	}

	abstract protected AbstractSignalContainer getSignals();
}
