/*
 * Builds a mass-index style line from tick ranges. xCache averages each tick's high-low range, and
 * yCache averages xCache again. MassIndexCache sums the ratio of the two over a rolling window,
 * which the constructor sets to 20. The parent trend object's tick cache feeds xCache, and
 * signalLine draws the sums under a horizontal line whose value also sets the chart's center
 * point. MassIndexCache groups its two inner averages' settings under separate headings and stores
 * them as First and Second child elements.
 */
package com.miratra.chart.gui.components.indicators.trend.oscillator;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.data.indicators.calculators.SMACalculator;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.indicators.line.HorizontalLineIndicator;
import com.miratra.chart.gui.components.renderers.MountainsTrendRenderer;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.signals.LinesAndTrendSignalContainer;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

public class MassIndexIndicator extends AbstractChartTrendIndicator {
    public static final String OBJECT_ID = "TrendIndicator.MassIndex";
    public static final int ASSIGN_TYPE = 1;
    
    SimpleTrendIndicator signalLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), new Color(160, 200, 0));  
    /**
     * The chart is re-centred on the line each time its value is set, so the center follows the
     * configured level instead of staying at 0.
     */
    HorizontalLineIndicator horizontalLine = new HorizontalLineIndicator(chartComponent, this, getObjectId("Range"), Color.blue, 0) {
    	public void setValue(int index, double value, boolean sourceChange) {
    		super.setValue(index, value, sourceChange);
    		chartComponent.setCenterPoint(getValue(index));
    	}
    }; 
    /**
     * Initialized with the fields, before the constructor body wires it through setParent and sets
     * its period.
     */
    MassIndexCache signalLineCache = new MassIndexCache();
    
    public MassIndexIndicator(ChartComponent component, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        super(component);
        setParent(parent);
        
        signalLine.setParentCache(signalLineCache);
        // Each output value sums 20 ratios.
        signalLineCache.setPeriod(20);
        {
        	LinesAndTrendSignalContainer signals = horizontalLine.getSignals();
        	signals.setTrendObject(signalLine);
        	signals.setInverse(false);
        	signals.setVisible(true);
        	signals.setOneSignalVisible(false);
        	signals.setHeaderPainted(true);
        }
        
        component.addTrendObject(this);
        ChartObjectDescriptor[] renderers = ChartControllerManager.getTrendRenderers(7);
        signalLine.setSupportedRenderers(renderers);
        signalLine.setRenderer(MountainsTrendRenderer.class);
        horizontalLine.setParentProtected(true);
        signalLine.setParentProtected(true);
        // Centers on 0, the horizontal line's initial value.
        component.setCenterPoint(0);
    }
    
    protected AbstractSignalContainer getSignals() {
    	return horizontalLine.getSignals();
    }

	public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		
		parent = super.setParent(parent);
		// Only a ChartTickCache is forwarded, because xCache reads high and low prices from its
		// ticks. Any other cache type keeps the previous parent, while a null parent clears it.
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
		// MassIndexCache forwards this to xCache, the start of its chain.
		signalLineCache.setParentCache(parentCache);
	}
	
	public String getName(boolean fullName) {
		// Parameters are listed in this order: the outer sum, then the first and second averages.
		return super.getName(fullName) + 
			parametersAsString(
					signalLineCache.getParametersString(fullName, true),
					signalLineCache.xCache.getParametersString(fullName, true),
					signalLineCache.yCache.getParametersString(fullName, true)
					);
	} 
	
	public boolean updateConfigurationParameters(ConfigurationParameters cp) {
		signalLine.updateConfigurationParameters(cp);
		horizontalLine.updateConfigurationParameters(cp);
		return true;
	}   

	public boolean acceptConfigurationParameters(ConfigurationParameters cp) {
		boolean changed = signalLine.acceptConfigurationParameters(cp); 
		// |= evaluates both calls, so horizontalLine takes its parameters even after signalLine
		// reported a change.
		changed |= horizontalLine.acceptConfigurationParameters(cp);
		if(changed)
			signalLineCache.fireDependenceEvent();
		return changed;
	}

	/**
	 * Non-static because it builds group names through MassIndexIndicator.this.getObjectId.
	 */
	protected class MassIndexCache extends MADependenceCache implements Configurator {
		// high-low range of each tick
		MADependenceCache xCache = new MADependenceCache() {
			public double getParentValue(int index) {
				// The parent must be a ChartTickCache. Math.abs keeps the range non-negative even
				// when high is below low.
				ChartDataHistoricTick tick = ((ChartTickCache)getParentCache()).get(index);
				return Math.abs(tick.getHighPrice() - tick.getLowPrice());
			}
		}; 
		/**
		 * A moving average of xCache, giving the second smoothing level.
		 */
		MADependenceCache yCache = new MADependenceCache();
		
		protected MassIndexCache() {
			super(SMACalculator.class);
			xCache.setPeriod(9);
			yCache.setPeriod(9);
			// The chain is tick cache, then xCache, then yCache, then this cache.
			// super.setParentCache is needed because this class's override forwards to xCache.
			yCache.setParentCache(xCache);
			super.setParentCache(yCache);
			setCalculatorChangeble(false);
		}
		
		 public synchronized void setParentCache(ChartDataCache parentCache){
			 xCache.setParentCache(parentCache);
		 }
		 public double getParentValue(int index) {
			 // Pairs yCache index i with xCache index i plus yCache's offset, e.g. with offset 8,
			 // index 0 pairs with xCache index 8. A zero divisor yields 0.
			 return yCache.getValue(index) == 0 ? 0 : xCache.getValue(index+yCache.getOffset())/yCache.getValue(index);
		 }    

		 // running sum of the ratios over the period
		 public int calculate(long t0) {              
	          // dataSize counts outputs after dropping the first offset parent values; nothing is
	          // computed when the parent has no more values than offset.
	          int size = parentSize() , period =  getPeriod(), dataSize = Math.max(0, size - offset);
	          if(dataSize > 0) {
	        	  // Starts one index before the first parent index for t0, or at 0 for a full
	        	  // recalculation. A start inside the first period is moved back to 0, because the
	        	  // seed sum is built only by adding values from index 0.
	        	  int firstElement = (t0==Long.MIN_VALUE ? 0 : getParentFirstIndex(t0) - 1);  
	        	  firstElement = (firstElement < period) ? 0 : firstElement;
	        	  double val, sum = 0;
	        	  for(int i = firstElement; i < size; i++) {
	        		  val = getParentValue(i); 
	        		  // Within the first period the ratios are accumulated, and the running total
	        		  // is stored as output 0 once i equals offset.
	        		  if(i < period) {
	        			  sum += val;
	        			  if(i==offset)
	        				  setMAValue(i - offset, sum);
	        			  }
	        		  else {
							// Later outputs slide the window: previous output plus the new ratio
							// minus the ratio one period back, e.g. 6 + 4 - 1 = 9.
							double prev = getParentValue(i-period);  
							double pureValue = getMAValue(i-offset-1);
							val = pureValue + (val - prev);
	                        setMAValue(i - offset, val );
		                  
						}
					}
	          }
	          return dataSize;
	     }	 
		 
		 public boolean updateConfigurationParameters(ConfigurationParameters cp) {
			boolean modified = super.updateConfigurationParameters(cp);
			if(modified) {
				cp.addParameter("Period", new IntegerField(1, Integer.MAX_VALUE, getPeriod(), 0, 100));
			}
			// The group names place the inner caches' fields under First and Second, and
			// acceptConfigurationParameters sets the same names before reading them. Their results
			// do not affect the return value.
			cp.setDefaultGroupName(NLS.getNLS(MassIndexIndicator.this.getObjectId("First")));
			xCache.updateConfigurationParameters(cp);
			cp.setDefaultGroupName(NLS.getNLS(MassIndexIndicator.this.getObjectId("Second")));
			yCache.updateConfigurationParameters(cp);
			return modified;
		 } 

 		 public boolean acceptConfigurationParameters(ConfigurationParameters cp) {
					boolean changed = super.acceptConfigurationParameters(cp);
					IntegerField field = (IntegerField) cp.getParameter("Period");
					// Only the outer period decides changed; the inner caches' accept results are
					// not folded in.
					if(field.getValue() != getPeriod()) {
						setPeriod(field.getValue());
						changed = true;
					}
					cp.setDefaultGroupName(NLS.getNLS(MassIndexIndicator.this.getObjectId("First")));
					xCache.acceptConfigurationParameters(cp);
					cp.setDefaultGroupName(NLS.getNLS(MassIndexIndicator.this.getObjectId("Second")));
					yCache.acceptConfigurationParameters(cp);
					return changed;
		 }
   		 
 		 public void read(Element element, int version) {
 			// The inner caches are restored from the optional First and Second children before the
 			// outer level; a missing child keeps that cache's settings.
 			Element el = DomHelper.getElement(element, "First"); 
 			if(el != null) {
 				xCache.read(el, version);
 			}
 			el = DomHelper.getElement(element, "Second");
 			if(el != null) {
 				yCache.read(el, version);
 			}
 			super.read(element, version); 			
 		}
 		 
 		 public Element write(Element element, int version)
 		  {
 		    Element el = super.write(element, version);
			// The child names match those read back in read.
			Element firstElement = DomHelper.createElement(el, "First", true);  
			xCache.write(firstElement, version);
			Element secondElement = DomHelper.createElement(el, "Second", true);  
			yCache.write(secondElement, version);
			return el;
 		  }
 		 
	}
	
}
