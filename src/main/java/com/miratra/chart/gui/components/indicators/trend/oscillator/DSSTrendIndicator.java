/*
 * Draws a double-smoothed stochastic oscillator in a 0–100 panel, with range lines at 20 and 80.
 * Ticks from the parent trend object's tick cache feed DSSCache.firstLevel. That level places each
 * parent value within the high/low range of recent ticks as a percent. The outer DSSCache applies
 * the same percent scaling a second time, to the min and max of the first-level values, and
 * signalLine draws that result. The range lines' signal container watches signalLine.
 * Configuration changes go to both child indicators, and a dependence event is then fired on the
 * first level.
 */
package com.miratra.chart.gui.components.indicators.trend.oscillator;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.core.InternalTick;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.data.indicators.calculators.AbstractMACalculator;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.indicators.line.DoubleHorizontalLineIndicator;
import com.miratra.chart.gui.components.renderers.SimpleTrendRenderer;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.signals.LinesAndTrendSignalContainer;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

public class DSSTrendIndicator extends AbstractChartTrendIndicator {
	public static final String OBJECT_ID = "TrendIndicator.DSS";
	public static final int ASSIGN_TYPE = 1;
	public static final String GROUP = "Oscillator";
	
	SimpleTrendIndicator signalLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), new Color(0x80, 0x80, 0xFF));  
	/**
	 * Range lines at 20 and 80 on the 0–100 scale; the constructor ties their signal container to
	 * signalLine.
	 */
	protected DoubleHorizontalLineIndicator doubleLine  = new DoubleHorizontalLineIndicator(chartComponent, this, getObjectId("Range"), Color.blue, 20, 80); 
	/**
	 * Field initializers run before the constructor body, so setParent in the constructor can
	 * already forward a tick cache here.
	 */
	DSSCache signalLineCache = new DSSCache();
	
	public DSSTrendIndicator(ChartComponent component, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		super(component);
		setParent(parent);
		// 50 is the middle of the 0–100 scale the oscillator is scaled to.
		component.setCenterPoint(50);
		
		signalLine.setParentCache(signalLineCache);
		{
			// This container comes from doubleLine, the same one getSignals returns, so these
			// settings are the ones the indicator exposes.
			LinesAndTrendSignalContainer signals = doubleLine.getSignals();
			signals.setTrendObject(signalLine);
			signals.setInverse(true);
			signals.setVisible(true);
			signals.setOneSignalVisible(false);
			signals.setHeaderPainted(true);
		}
		
		component.addTrendObject(this);
		ChartObjectDescriptor[] renderers = ChartControllerManager.getTrendRenderers(3);  
		signalLine.setSupportedRenderers(renderers);
		signalLine.setRenderer(SimpleTrendRenderer.class);
		doubleLine.setParentProtected(true);
		signalLine.setParentProtected(true);
	}
	
	protected AbstractSignalContainer getSignals() {
		return doubleLine.getSignals();
	}
	
	/**
	 * 
	 * @param minMax - [min, max] pair which will be correct
	 * */
	public void correctRangeExtrems(ChartComponent component, long time0, long time1, double[] minMax) {
		// Widens the range so 0 and 100 stay visible: [15, 70] becomes [0, 100], while [-5, 120]
		// is left unchanged.
		minMax[0] = Math.min(minMax[0], 0);
		minMax[1] = Math.max(minMax[1], 100);
	}
	public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		parent = super.setParent(parent);
		// A non-null parent is cast to ChartTrendObject, and its cache is forwarded only when it
		// is a ChartTickCache, because firstLevel reads high and low prices from InternalTick
		// entries. Any other cache type leaves the previous parent cache in place, while a null
		// parent clears it.
		if(parent != null) {
            ChartDataCache cache = ((ChartTrendObject)parent).getDataCache();
            if(cache instanceof ChartTickCache)
                setParentCache(cache);
        }
        else {
            setParentCache(null);
        }
		return parent;
	}
	
	
	public void setParentCache(ChartDataCache parentCache) {
		// DSSCache overrides setParentCache, so this reaches firstLevel; the outer cache keeps
		// firstLevel as its parent.
		signalLineCache.setParentCache(parentCache);
	}
	
	public String getName(boolean fullName) {
		// Appends firstLevel's parameters followed by the search period to the base name.
		return super.getName(fullName) + parametersAsString(signalLineCache.firstLevel.getParametersString(fullName, true), signalLineCache.getSearchPeriod());
	} 
	
	public boolean updateConfigurationParameters(ConfigurationParameters cp) {
		signalLine.updateConfigurationParameters(cp);
		doubleLine.updateConfigurationParameters(cp);
		return true;
	}   

	public boolean acceptConfigurationParameters(ConfigurationParameters cp) {
		boolean changed = signalLine.acceptConfigurationParameters(cp); 
		// |= evaluates both calls, so doubleLine still takes its parameters when signalLine
		// already reported a change.
		changed |= doubleLine.acceptConfigurationParameters(cp);
		// The event is fired on firstLevel, the cache nearest the tick data, not on the outer
		// cache.
		if(changed)
			signalLineCache.firstLevel.fireDependenceEvent();
		return changed;
	}

	protected static class DSSCache extends MADependenceCache {
		
		/**
		 * Look-back for the min/max window in both levels; the window spans searchPeriod + 1
		 * indices, clipped at 0, e.g. 5..15 for index 15.
		 */
		protected int searchPeriod = 10;
		// first stochastic level: position of the smoothed price within the high/low range of the search period, in percent
		MADependenceCache firstLevel = new MADependenceCache() {
			public double getParentValue(int index) {
				double value = 0, max=-Double.MAX_VALUE, min=Double.MAX_VALUE; 
				InternalTick tick;
				ChartTickCache cache;
				
				// Index 0 always yields 0. Example: highs peaking at 110, lows down to 90 and a
				// parent value of 105 give 100*(105-90)/20 = 75. A flat window (max == min) yields
				// 0 instead of dividing by zero.
				if(index > 0) {
					cache = (ChartTickCache)getParentCache();
					for(int i = Math.max(0, index-DSSCache.this.getSearchPeriod()); i <= index; i++) {
						tick = (InternalTick)cache.get(i);
						max = Math.max(max, tick.getHighPrice());
						min = Math.min(min, tick.getLowPrice());
					}
					value = (max==min) ? 0 : 100*(super.getParentValue(index)-min)/(max-min);
				}
				return value;
			};
		}; 
		
		protected DSSCache() {
			// super is needed because this class's setParentCache forwards to firstLevel, which
			// would make firstLevel its own parent; this way the outer level always reads from
			// firstLevel.
			super.setParentCache(firstLevel);
			setPeriod(14);
		}
		// second stochastic level applied to the smoothed first level values
		public double getParentValue(int index) {
			double value = 0, max=-Double.MAX_VALUE, min=Double.MAX_VALUE;
			// Scans first-level values over the same window for their min and max, then scales the
			// value at index. Example: window values 20..60 with a current 50 give 100*(50-20)/40
			// = 75. Index 0 and a flat window give 0.
			if(index > 0) {
				for(int i = Math.max(0, index - getSearchPeriod()); i <= index; i++) {
					value = super.getParentValue(i);
					max = Math.max(max, value);
					min = Math.min(min, value);
				}
				return max == min ? 0 : 100*(super.getParentValue(index)-min)/(max-min);
			}
			return 0;
		}
		
		public String getParametersString(boolean fullAppearance, boolean firstLevel) {
			String parameters = super.getParametersString(fullAppearance, firstLevel);
			// With the default search period this appends ";10" to the moving-average parameters.
			parameters += ";"+getSearchPeriod();
              
			return parameters;
		}
		
		public boolean setPeriod(int period) {
			super.setPeriod(period);
			// Both levels always get the same period; only firstLevel's result is returned.
			return firstLevel.setPeriod(period);
        }
          
		public AbstractMACalculator setCalculator(AbstractMACalculator calculator) {
			AbstractMACalculator old = super.setCalculator(calculator);
			// firstLevel is still null if this runs before the field initializers, as during the
			// superclass constructor. Otherwise the calculator is copied so both levels smooth the
			// same way.
			if(firstLevel != null) {
				firstLevel.copyCalculatorFrom(this);
			}
			return old;
		}
		
		protected int getSearchPeriod() {
			return searchPeriod;
		}

		 public void setParentCache(ChartDataCache parentCache) {
				firstLevel.setParentCache(parentCache);
		 }
		 
		 public boolean updateConfigurationParameters(ConfigurationParameters cp) {
			boolean modified = super.updateConfigurationParameters(cp);
			if(modified) {
				// Reference is offered only when the superclass reported a change, and
				// acceptConfigurationParameters reads it back under the same key.
				cp.addParameter("Reference", new IntegerField(1, Integer.MAX_VALUE, searchPeriod, 0, 100));
			}
			return modified;
		 } 

 		 public boolean acceptConfigurationParameters(ConfigurationParameters cp) {
					boolean changed = super.acceptConfigurationParameters(cp);
					// Expects the Reference field added by updateConfigurationParameters.
					IntegerField field = (IntegerField) cp.getParameter("Reference");
					AbstractMACalculator calculator = getCalculator();
					// Re-applying the current calculator runs the override above, which copies it
					// into firstLevel after the superclass may have changed it.
					setCalculator(calculator); // force
					if(field.getValue() != searchPeriod) {
						searchPeriod = field.getValue();
						changed = true;
					}
					return changed;
		 }
   		 
 		 public void read(Element element, int version) {
 			super.read(element, version);
 			// A missing attribute keeps the current search period. dataChanged follows because the
 			// period alters every computed value.
 			searchPeriod = DomHelper.getAttribute(element, "Reference", searchPeriod); 
 			dataChanged();
 		}
 		 
 		 public Element write(Element element, int version)
 		  {
 		    Element el = super.write(element, version);
 		    // Stored on the element returned by super.write, next to the moving-average
 		    // attributes.
 		    DomHelper.setAttribute(el, "Reference", searchPeriod);
 		    return el;
 		  }
 
 		 
 	}
	
}
