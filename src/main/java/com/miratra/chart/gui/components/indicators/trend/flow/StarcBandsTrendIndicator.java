/*
 * Draws bands around a simple moving average of each bar's typical value, with the upper and lower
 * band placed the ATR times a delta factor away from the average. The indicator owns one
 * StartBandsCache, which computes the average and holds an ATR cache plus two band caches that
 * read from it. The constructor hands those band caches to the superclass fields. setParent feeds
 * the parent's data cache into both the average and the ATR. Configuration, naming and XML
 * persistence pass through the average first and then the ATR, whose settings sit in their own
 * group and child element.
 */
package com.miratra.chart.gui.components.indicators.trend.flow;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractDependenceCache;
import com.miratra.chart.data.AbstractMappedDependenceCache;
import com.miratra.chart.data.indicators.ATRCache;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.data.indicators.MAShiftDependenceCache;
import com.miratra.chart.data.indicators.calculators.SMACalculator;
import com.miratra.chart.gui.components.renderers.MountainsTrendRenderer;
import com.miratra.chart.gui.config.fields.DoubleField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

public class StarcBandsTrendIndicator extends AbstractBandTrendIndicator {

	public static final String OBJECT_ID = "TrendIndicator.StarcBands";
	public static final int ASSIGN_TYPE = 1;

	private static final String ATR_ELEMENT_NAME = "ATR";

	public StarcBandsTrendIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		// The parent is passed as null here and set near the end, because setParent casts
		// dataCache, which the next lines create.
		super(chartComponent, null);

		// Average period 5 and ATR period 15 are the starting values; both can be changed through
		// the configuration parameters.
		dataCache = new StartBandsCache(5, 15);
		// The superclass draws from upCache and downCache, so they must be the band caches inside
		// this cache and not separate instances.
		upCache = ((StartBandsCache) dataCache).upCache;
		downCache = ((StartBandsCache) dataCache).downCache;

		color = new Color(100, 230, 255);
		createGraphicsAdapter();

		setSupportedRenderers(ChartControllerManager.getTrendRenderers(21));

		setParent(parent);

		setActivityType(ASSIGN_TYPE);
		setRenderer(MountainsTrendRenderer.class);

		if (signals != null) {
			signals.setFirstTrendObject(this);
		}
	}

	@Override
	public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		parent = super.setParent(parent);
		// The parent must be a ChartTrendObject; its cache becomes the source of both the average
		// and the ATR, and clearing the parent clears both.
		if (parent != null) {
			((MADependenceCache) dataCache).setParentCache(((ChartTrendObject) parent).getDataCache());
		} else {
			((MADependenceCache) dataCache).setParentCache(null);
		}

		return parent;
	}

	@Override
	public String getName(boolean editMode) {
		StartBandsCache cache = ((StartBandsCache) dataCache);
		return super.getName(editMode) + parametersAsString(cache.getParametersString(editMode, true), cache.atrCache.getParametersString(editMode, true));
	}

	@Override
	public void read(Element element, int version) {
		super.read(element, version);
		StartBandsCache cache = (StartBandsCache) dataCache;
		cache.read(element, version);
		// Reading sets periods and delta without a recalculation of its own, so the dependence
		// event makes dependent caches rebuild from the new settings.
		cache.fireDependenceEvent();
	}

	@Override
	public Element write(Element element, int version) {
		Element res = super.write(element, version);
		dataCache.write(res, version);
		return res;
	}

	/**
	 * Moving average with upper and lower bands shifted by the ATR times delta.
	 */
	protected class StartBandsCache extends MAShiftDependenceCache {
		/**
		 * This cache listens to the ATR, so an ATR change also reaches the bands.
		 */
		ATRCache atrCache = new ATRCache();

		/**
		 * With an average of 100, an ATR of 2 and the default 1.33, the bands sit at 102.66 and
		 * 97.34.
		 */
		protected double delta = 1.33;

		AbstractDependenceCache upCache = new AbstractDependenceCache() {
			@Override
			public double getValue(int index) {
				// The average and the ATR start at different parent ticks, so each is read shifted
				// by its distance to the later start. Example: average offset 4 and ATR offset 14
				// give off 14, reading the average at index + 10 and the ATR at index + 0, both
				// for the same tick.
				int off = Math.max(StartBandsCache.this.getOffset(), atrCache.getOffset());
				return getParentValue(index + (off - StartBandsCache.this.getOffset())) + atrCache.getValue(index + (off - atrCache.getOffset())) * delta;
			}

			@Override
			public long dataChanged(long time) {
				// The band is as long as the shorter series; its offset is how much later the ATR
				// starts than the average, or 0 when the ATR starts first, matching the shifts in
				// getValue.
				size = Math.min(parentSize(), atrCache.size());
				offset = atrCache.getOffset() < StartBandsCache.this.getOffset() ? 0 : atrCache.getOffset() - StartBandsCache.this.getOffset();
				return super.dataChanged(time);
			}
		};

		AbstractDependenceCache downCache = new AbstractDependenceCache() {
			@Override
			public double getValue(int index) {
				int off = Math.max(StartBandsCache.this.getOffset(), atrCache.getOffset());
				return getParentValue(index + (off - StartBandsCache.this.getOffset())) - atrCache.getValue(index + (off - atrCache.getOffset())) * delta;
			}

			@Override
			public long dataChanged(long time) {
				size = Math.min(parentSize(), atrCache.size());
				offset = atrCache.getOffset() < StartBandsCache.this.getOffset() ? 0 : atrCache.getOffset() - StartBandsCache.this.getOffset();
				return super.dataChanged(time);
			}
		};

		protected StartBandsCache(int avgPeriod, int atrPeriod) {
			super(SMACalculator.class);

			setAcceptedValues(AbstractMappedDependenceCache.ALL_COMPLEX_NO_VOLUME);
			setMapValue(AbstractMappedDependenceCache.TYPICAL);

			// Both band caches take this cache as parent, so their getParentValue and parentSize
			// refer to the moving average, not to the ticks.
			upCache.setParentCache(this);
			downCache.setParentCache(this);

			atrCache.addDataChangeListener(this);

			setPeriod(avgPeriod);
			atrCache.setPeriod(atrPeriod);
		}

		@Override
		public synchronized void setParentCache(ChartDataCache parent) {
			// The ATR receives the same parent, so both series read the same ticks.
			atrCache.setParentCache(parent);
			super.setParentCache(parent);
		}

		@Override
		public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
			boolean result = super.updateConfigurationParameters(parameters);
			// Delta is offered only when the average added its own parameters; switching the
			// default group afterwards places the ATR's parameters in their own group.
			if (result) {
				parameters.addParameter("Delta", new DoubleField(0.1, 10, delta, 0.01, 2, 0.01));
			}

			parameters.setDefaultGroupName(NLS.getNLS(StarcBandsTrendIndicator.this.getObjectId(ATR_ELEMENT_NAME)));
			atrCache.updateConfigurationParameters(parameters);

			return result;
		}

		@Override
		public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
			boolean result = super.acceptConfigurationParameters(parameters);
			double newDelta = ((DoubleField) parameters.getParameter("Delta")).getValue();
			if (delta != newDelta) {
				delta = newDelta;
				result = true;
			}

			// The group name must match the one set in updateConfigurationParameters so the ATR
			// finds its own fields.
			parameters.setDefaultGroupName(NLS.getNLS(StarcBandsTrendIndicator.this.getObjectId(ATR_ELEMENT_NAME)));
			result |= atrCache.acceptConfigurationParameters(parameters);

			if (result) {
				// The ATR is recalculated before this cache so the bands read an up-to-date ATR.
				atrCache.dataChanged();
				dataChanged();
			}

			return result;
		}

		@Override
		public void read(Element element, int version) {
			// The ATR settings live in a child element, while Delta is an attribute of the element
			// itself; a missing child or attribute keeps the current values.
			Element el = DomHelper.getElement(element, ATR_ELEMENT_NAME);

			delta = DomHelper.getAttribute(element, "Delta", delta);

			if (el != null) {
				atrCache.read(el, version);
			}

			super.read(element, version);
		}

		@Override
		public Element write(Element element, int version) {
			Element res = super.write(element, version);
			Element el = DomHelper.createElement(res, ATR_ELEMENT_NAME, true);
			atrCache.write(el, version);
			DomHelper.setAttribute(res, "Delta", delta);
			return res;
		}
	}
}
