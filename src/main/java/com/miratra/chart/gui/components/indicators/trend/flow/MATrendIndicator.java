/*
 * Draws one moving average line over a parent line trend. A shifting moving-average cache with
 * period 20 is created in place of the data cache the superclass would use, and it takes its input
 * from the parent trend's cache whenever the parent changes. Name and tooltip come from that
 * cache, and writing adds the cache's settings to the indicator's element.
 */
package com.miratra.chart.gui.components.indicators.trend.flow;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractMappedDependenceCache;
import com.miratra.chart.data.indicators.MADependenceCache;
import com.miratra.chart.data.indicators.MAShiftDependenceCache;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.gui.utils.NLS;

import java.awt.Color;

import org.w3c.dom.Element;

public class MATrendIndicator extends SimpleTrendIndicator {
    public static final String OBJECT_ID = "TrendIndicator.MA";    // $NON-NLS-1$
    public static final String GROUP = "MovingAverage";
 
    public MATrendIndicator(ChartComponent component, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        // The superclass is given no parent or ID here; the moving-average cache replaces
        // dataCache right after, before setParent, which casts it.
        super(component, null, null, Color.red);
        dataCache=new MAShiftDependenceCache();
        ((MADependenceCache)dataCache).setPeriod(20);
        ((MADependenceCache)dataCache).setAcceptedValues(AbstractMappedDependenceCache.ALL_COMPLEX_NO_VOLUME);
        component.update(false);
        
        setParent(parent);
        setActivityType(1);
    }
    
    public boolean isObjectSupported(ChartMultiPaintObject _parent) {
        // Only trend objects drawn as lines can serve as parents.
        return _parent instanceof ChartTrendObject&&((ChartTrendObject)_parent).isLine();
    }

    public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        ChartMultiPaintObject res=super.setParent(parent);
        // The parent's data cache becomes the input of the average; a null result detaches it.
        if(res!=null) ((MADependenceCache)dataCache).setParentCache(((ChartTrendObject)res).getDataCache());
        else ((MADependenceCache)dataCache).setParentCache(null);
        return res;
    }
    
    
    public String getName(boolean forListUse) {
    	return ((MADependenceCache)dataCache).getName(forListUse, true);
    }

    public String getTooltip(ChartComponent component) {
        // No tooltip without a parent or cache; otherwise a localized text linking the average's
        // name to the parent's name.
        if(getParent()==null||dataCache==null) return null;
        return NLS.getNLS("LinkedTo", //$NON-NLS-1$
                new String[]{((MADependenceCache)dataCache).getName(false, false), getParent().getName(false)});
    }
    
    public void read(Element parent, int fileVersion) {
        super.read(parent, fileVersion);
    }

    public Element write(Element parent, int markersOnly) {
        Element element=super.write(parent, markersOnly);
        // The cache's settings are written as children of the indicator's own element.
        dataCache.write(element, markersOnly);
        return element;
    }
    
}
