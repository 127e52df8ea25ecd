/*
 * Draws a momentum line. MomentumCache subtracts each parent value from the one reference - 1
 * indices later, MASmoothCache smooths that difference, and signalLine draws the smoothed result.
 * The line sits under a horizontal line whose value also sets the chart's center point. The parent
 * trend object's tick cache is MomentumCache's source, and after construction the reference is 20.
 * The reference is configured and persisted through MomentumCache's Reference field and attribute.
 */
package com.miratra.chart.gui.components.indicators.trend.oscillator;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractMappedDependenceCache;
import com.miratra.chart.data.SimpleDependenceCache;
import com.miratra.chart.data.indicators.MASmoothCache;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.indicators.line.HorizontalLineIndicator;
import com.miratra.chart.gui.components.renderers.MountainsTrendRenderer;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.signals.LinesAndTrendSignalContainer;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

public class MomentumIndicator extends AbstractChartTrendIndicator {
    public static final String OBJECT_ID = "TrendIndicator.Momentum";
    public static final int ASSIGN_TYPE = 1;
    public static final String GROUP = "Oscillator";
	
    SimpleTrendIndicator signalLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), new Color(128, 128, 255));  
    /**
     * The chart is re-centred on the line each time its value is set.
     */
    HorizontalLineIndicator horizontalLine = new HorizontalLineIndicator(chartComponent, this, getObjectId("Range"), Color.blue, 0) {
    	public void setValue(int index, double value, boolean sourceChange) {
    		super.setValue(index, value, sourceChange);
    		chartComponent.setCenterPoint(getValue(index));
    	}
    }; 
    MomentumCache signalLineCache = new MomentumCache();
    /**
     * Declared after signalLineCache because this initializer passes that cache in; in the reverse
     * order it would receive null.
     */
    MASmoothCache smoothCache = new MASmoothCache(signalLineCache);
    
    public MomentumIndicator(ChartComponent component, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        super(component);
        setParent(parent);
        
        // signalLine reads the smoothed cache, not MomentumCache directly.
        signalLine.setParentCache(smoothCache);
        // Reference 20 gives an offset of 19, so each value spans 20 ticks.
        signalLineCache.setReference(20);
        {
        	LinesAndTrendSignalContainer signals = horizontalLine.getSignals();
        	signals.setTrendObject(signalLine);
        	signals.setInverse(true);
        	signals.setVisible(true);
        	signals.setOneSignalVisible(false);
        	signals.setHeaderPainted(true);
        }
        
        component.addTrendObject(this);
        ChartObjectDescriptor[] renderers = ChartControllerManager.getTrendRenderers(23);
        signalLine.setSupportedRenderers(renderers);
        signalLine.setRenderer(MountainsTrendRenderer.class);
        horizontalLine.setParentProtected(true);
        signalLine.setParentProtected(true);
        component.setCenterPoint(0);
    }
    
    protected AbstractSignalContainer getSignals() {
    	return horizontalLine.getSignals();
    }

	public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		
		parent = super.setParent(parent);
		// Only a ChartTickCache is forwarded. Another cache type keeps the previous parent, and a
		// null parent clears it.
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
		// Only MomentumCache takes the source; smoothCache always reads from MomentumCache.
		signalLineCache.setParentCache(parentCache);
	}
	
	public String getName(boolean fullName) {
		// Lists the momentum parameters in short form, then the smoothing cache's full name.
		return super.getName(fullName) + 
			parametersAsString(
					signalLineCache.getParametersString(fullName, false),
					smoothCache.getName(true, true)
					);
	} 
	
	public boolean updateConfigurationParameters(ConfigurationParameters cp) {
		signalLine.updateConfigurationParameters(cp);
		horizontalLine.updateConfigurationParameters(cp);
		return true;
	}   

	public boolean acceptConfigurationParameters(ConfigurationParameters cp) {
		// |= evaluates both calls, so horizontalLine takes its parameters regardless of
		// signalLine's result.
		boolean changed = signalLine.acceptConfigurationParameters(cp); 
		changed |= horizontalLine.acceptConfigurationParameters(cp);
		if(changed)
			signalLineCache.fireDependenceEvent();
		return changed;
	}

	protected static class MomentumCache extends SimpleDependenceCache  implements Configurator {
		/**
		 * The default of 1 means offset 0, so every difference is zero until setReference is
		 * called.
		 */
		int reference = 1; 
		
		protected MomentumCache() {
			setAcceptedValues(AbstractMappedDependenceCache.ALL_COMPLEX_NO_VOLUME);
		}
		
		 // difference between the value "reference - 1" ticks ahead and the current one
		 public int calculate(long t0) {              
	          // Example: reference 20 sets offset 19, so output 0 is p[19] - p[0] and there are
	          // parentSize - 19 outputs. The loop starts at the index getUpdateSinceIndex gives
	          // for t0. When the parent has fewer values than the offset, size is negative and
	          // nothing is set.
	          int size = parentSize() - getOffset(), t0i = getUpdateSinceIndex(t0); 
 	          for(int i = t0i; i < size; i++)
 	        	  setValue(i, getParentValue(i+offset) - getParentValue(i));
	          return size;
	     }
  
		 public int getReference() {
			 return reference;
		 }
		 
		 public void setReference(int reference) {
			 // The offset is kept at reference - 1, and the event announces the change to
			 // dependants.
			 this.reference = reference; 
			 setOffset(reference - 1);
			 fireDependenceEvent();
		 }
 		 
		 public boolean updateConfigurationParameters(ConfigurationParameters cp) {
			boolean modified = super.updateConfigurationParameters(cp);
			if(modified) {
				cp.addParameter(
						"Reference", 
						new IntegerField(1, Integer.MAX_VALUE, getReference(), 0, 100)
						);
			}
			return modified;
		 } 

 		 public boolean acceptConfigurationParameters(ConfigurationParameters cp) {
					boolean changed = super.acceptConfigurationParameters(cp);
					// Expects the Reference field added by updateConfigurationParameters.
					IntegerField field = (IntegerField) cp.getParameter("Reference");
					if(field.getValue() != getReference()) {
						setReference(field.getValue());
						changed = true;
					}
					return changed;
		 }
 		 
		 public String getParametersString(boolean fullAppearance, boolean extended) {
		    StringBuilder builder = new StringBuilder();
		    String calculatorParameters = super.getParametersString(fullAppearance, extended);
		    String parameters = String.valueOf(getReference()); 
		    // Yields the calculator parameters followed by ";20", or just "20" when the superclass
		    // returns null.
		    builder.append(calculatorParameters == null ? parameters : calculatorParameters + ";" + parameters);
		    return builder.toString();
		 }
   		 
 		 public void read(Element element, int version) {
 			super.read(element, version);
	 		// Goes through setReference so the offset and the event follow. A missing attribute
	 		// keeps the current reference.
	 		setReference(DomHelper.getAttribute(element, "Reference", getReference())); 
 		 }
 		
 		 public Element write(Element element, int version)
 		  {
 		    Element el = super.write(element, version);
 		    // Written on the element from super.write, where read looks for it.
 		    DomHelper.setAttribute(el, "Reference", getReference());
 		    return el;
 		  } 		 
 	  }
	
}
