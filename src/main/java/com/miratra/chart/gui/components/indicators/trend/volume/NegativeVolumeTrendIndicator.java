package com.miratra.chart.gui.components.indicators.trend.volume;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;

/**
 * Negative Volume Index —  Compares current Volume with the Volume from the 
 * previous day and makes a decision for price direction. If current volume is 
 * lower than the previous day, apply calculation.
 */
public class NegativeVolumeTrendIndicator extends AbstractNPVolumeIndex
{
	public static final String OBJECT_ID = "TrendIndicator.NegativeVolumeIndex";

	public NegativeVolumeTrendIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException
	{
		super(chartComponent, new VICache()
		{
			@Override
			protected boolean checkVolume(double preVolume, double volume)
			{
				// The price change is applied only on bars whose volume fell. Equal volumes leave
				// the index unchanged.
				return preVolume > volume;
			}
		});
		setParent(parent);
	}
}
