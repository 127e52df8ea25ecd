/*
 * Shows how far the parent trend's values have moved, in percent, from a reference value. Data
 * flows from the parent trend's tick cache through PerfomanceDependenceCache, which maps each
 * value to its percentage change, then through MASmoothCache, and is drawn by the signalLine child
 * indicator. Status events 9 and 10 invalidate the smoothing cache so the percentages are
 * recomputed. Configuration and naming are delegated to the signal line and its two caches.
 */
package com.miratra.chart.gui.components.indicators.trend.flow;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartStatusChangeEvent;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractMappedDependenceCache;
import com.miratra.chart.data.indicators.MASmoothCache;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.renderers.MountainsTrendRenderer;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.core.ChartControllerManager;

import java.awt.Color;
import java.awt.Graphics2D;

public class PerfomanceTrendIndicator extends AbstractChartTrendIndicator {
	/*
	 * Показывает изменение цены в % относительно опорного значения.
	 */
	public static final String OBJECT_ID = "TrendIndicator.Perfomance";
	public static final String GROUP = "Trend";
	public static final int ASSIGN_TYPE = 1;

	/**
	 * Outside percentage mode, or when the reference time equals the visible range start, the
	 * vertical scale label is taken at the last tick's end time rather than at the anchor time.
	 */
	SimpleTrendIndicator signalLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), new Color(0,160,160)) {
		public void paintPositionInfoVertcalScale(ChartComponent chartComponent, ChartScaleConvertor scaleConvertor,
				Graphics2D graphics, ChartScheme scheme, long anchorDateTime,
				int x, int y) {
			long referenceDateTime = getChartTool().getReferenceDateTime();
			if (!((ChartPanel)getChartTool()).getRootChartComponent().getScaleConverter().isPercentage() || referenceDateTime == getChartTool().getVisibleRangeStartDateTime()) {
				super.paintPositionInfoVertcalScale(chartComponent, scaleConvertor, graphics, scheme, getDataCache().getLastTickEndDateTime(), x, y);
			} else {
				super.paintPositionInfoVertcalScale(chartComponent, scaleConvertor, graphics, scheme, anchorDateTime, x, y);
			}
		}
	};
	PerfomanceDependenceCache signalLineCache = new PerfomanceDependenceCache();
	MASmoothCache smoothCache = new MASmoothCache(signalLineCache);

	{
		// This runs after the field initializers above, so smoothCache already exists and the
		// chain signalLineCache → smoothCache → signalLine is complete before the constructor body
		// runs.
		signalLine.setParentCache(smoothCache);
	}

	public PerfomanceTrendIndicator(ChartComponent chartComponent, ChartMultiPaintObject parentObject) throws UnsupportedPaintObjectException {
		super(chartComponent);
		chartComponent.addTrendObject(this);
		//это содержит описание отрисовки
		ChartObjectDescriptor[] trendRenderers = ChartControllerManager.getTrendRenderers(23);

		signalLine.setSupportedRenderers(trendRenderers);
		signalLine.setRenderer(MountainsTrendRenderer.class);
		signalLine.setParentProtected(true);
		setParent(parentObject);

		//задаем центр диаграммы
		chartComponent.setCenterPoint(0);
		chartComponent.setVerticalScaleName("%");
	}

	public void chartStatusChanged(ChartStatusChangeEvent event) {
		switch (event.getChangeType()) {
			case 9:
				smoothCache.dataChanged();
				break;
			// Mirrors the condition in getValue: recomputation is needed only when the multiplier
			// comes from the info time and not from the trend's reference value.
			case 10:
				long referenceDateTime = getChartTool().getReferenceDateTime();
				if (!((ChartPanel)getChartTool()).getRootChartComponent().getScaleConverter().isPercentage() || referenceDateTime == getChartTool().getVisibleRangeStartDateTime()) {
					smoothCache.dataChanged();
				}
				break;
		}
	}

	protected AbstractSignalContainer getSignals() {
		return null;
	}

	public ChartMultiPaintObject setParent(ChartMultiPaintObject parentObject) throws UnsupportedPaintObjectException {
		ChartMultiPaintObject parent = super.setParent(parentObject);
		if (parent != null) {
			ChartDataCache parentDataCache = ((ChartTrendObject)parent).getDataCache();
			// If the parent's cache is not a tick cache, the previous source cache is kept and not
			// replaced.
			if (parentDataCache instanceof ChartTickCache) {
				setParentCache(parentDataCache);
			}
		} else {
			setParentCache(null);
		}
		return parent;
	}


	public void setParentCache(ChartDataCache parentCache) {
		signalLineCache.setParentCache(parentCache);
	}

	public String getName(boolean full) {
		return super.getName(full) + parametersAsString(new String[]{
				signalLineCache.getParametersString(full, true),
				smoothCache.getName(true, true)
		});
	}

	public boolean updateConfigurationParameters(ConfigurationParameters configurationParameters) {
		signalLine.updateConfigurationParameters(configurationParameters);
		// Always reports true, whatever the signal line did with the parameters.
		return true;
	}

	public boolean acceptConfigurationParameters(ConfigurationParameters configurationParameters) {
		return signalLine.acceptConfigurationParameters(configurationParameters);
	}


	// Класс кеша для обработки дельты цены на основе дельты в %
	protected class PerfomanceDependenceCache extends AbstractMappedDependenceCache {
		/**
		 * cachedDateTime holds the info time the current multiplier was computed for; a multiplier
		 * of 0 means it has not been computed yet.
		 */
		long cachedDateTime = Long.MIN_VALUE;
		double multiplier = 0;

		private PerfomanceDependenceCache() {
			super();
			setSelfUpdated(true);
			setAcceptedValues(AbstractMappedDependenceCache.ALL_COMPLEX_NO_VOLUME);
		}

		public double getValue(int index) {
			try {
				//получаем время
				long referenceDateTime = PerfomanceTrendIndicator.this.getChartTool().getReferenceDateTime();
				//получаем объект из которого берем значения
				Trend t = (Trend)PerfomanceTrendIndicator.this.getParent();
				// In percentage mode with a reference time other than the visible range start, the
				// multiplier is recomputed from the trend's reference value on every call and is
				// not cached.
				if (t != null && ((ChartPanel)PerfomanceTrendIndicator.this.getChartTool()).getRootChartComponent().getScaleConverter().isPercentage() && referenceDateTime != PerfomanceTrendIndicator.this.getChartTool().getVisibleRangeStartDateTime()) {
					// коэфициент от опорного значения тренда
					multiplier = t.getReferenceValue();
					multiplier = 100d / multiplier;
				} else {
					long dateTime = PerfomanceTrendIndicator.this.getChartTool().getInfoDateTime();
					// After dataChanged, both fields are reset. If the info time is also
					// Long.MIN_VALUE, the first-value multiplier is computed once and then reused,
					// because the cached time still matches.
					if ((cachedDateTime != dateTime) || (multiplier == 0)) { //нет кэшированного значения или изменились данные
						//если время не задано
						if (dateTime == Long.MIN_VALUE) {
							//берем первый тик в таблице
							multiplier = parentCache.getValue(0);
						} else {
							cachedDateTime = dateTime;
							int referenceIndex = getExistingIndex(cachedDateTime);
							multiplier = getParentValue(referenceIndex);
						}
						// Example: a reference value of 50 gives a multiplier of 2, so a value of
						// 55 returns 2 × 55 − 100 = 10 percent.
						multiplier = 100d / multiplier;
					}
				}

				//результат = изменение значения в % относительно опорного
				return multiplier * getParentValue(index) - 100d;
			} catch (Exception e) {
				// Any failure, such as a parent that is not a Trend or a failed index lookup, is
				// shown as zero percent change.
				return 0;
			}
		}

		//сброс кэшированного коэфициента и обновление размера
		public long dataChanged(long timeshift) {
			// The reset forces getValue to derive a new multiplier, and the size is taken from the
			// parent because there is one output value per parent value.
			cachedDateTime = Long.MIN_VALUE;
			multiplier = 0;
			size = parentSize();
			return super.dataChanged(timeshift);
		}
	}
}
