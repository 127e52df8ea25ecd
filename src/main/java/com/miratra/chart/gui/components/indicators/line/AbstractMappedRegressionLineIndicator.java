/*
 * Runs the regression fit over a mapped cache that wraps the trend's cache, so configuration
 * parameters can choose which source values the line follows. The mapped cache is created on the
 * first setDataCache call and afterwards only re-pointed at each new parent cache. Its settings
 * are passed along with configuration updates and with the indicator's XML write and read, and the
 * drawn name reports the mapped source.
 */
package com.miratra.chart.gui.components.indicators.line;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScale;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.MappedDependenceCache;
import com.miratra.chart.gui.components.AbstractPaintObjectRenderer;
import com.miratra.chart.gui.core.ProxyMouseHook;

import java.awt.Graphics2D;

import org.w3c.dom.Element;

public abstract class AbstractMappedRegressionLineIndicator extends AbstractLinealRegressionLineIndicator{

    public AbstractMappedRegressionLineIndicator(ChartComponent chartComponent, ChartMultiPaintObject parent, String type, int legNo) throws UnsupportedPaintObjectException {
        super(chartComponent, parent, type, legNo);
    }

    /**
     * Created once and reused: later calls, including the null reset in setParent, only change its
     * parent cache, so dataCache stays non-null after the first call.
     */
    @Override
    protected void setDataCache(ChartDataCache cache) {
        if (dataCache == null) dataCache = new MappedDependenceCache();
        ((MappedDependenceCache)dataCache).setParentCache(cache);
    }

    /**
     * Casts here and below assume dataCache holds the mapped cache that setDataCache created.
     */
    public void setAcceptedValues(int acceptedValues) {
        ((MappedDependenceCache)dataCache).setAcceptedValues(acceptedValues);
    }

    @Override
    public boolean updateConfigurationParameters(ConfigurationParameters parameters){
        boolean value = super.updateConfigurationParameters(parameters);
        ((MappedDependenceCache)dataCache).updateConfigurationParameters(parameters);
        return value;
    }

    /**
     * Start and end date labels are drawn on the time scale only while the line is selected, has a
     * color and a drag is in progress (hook state above 0).
     */
    @Override
    public void paintHorizontalScale(ChartComponent chartComponent, ChartScale scale, Graphics2D g, ChartScheme scheme, long fromTime, long toTime, int yLabel, int xLine) {
        if (isSelected() && getColor() != null){
            if (mouseHook instanceof ProxyMouseHook){
                int hookState =  ((ProxyMouseHook)mouseHook).getHookState();
                if (hookState > 0) {
                    AbstractPaintObjectRenderer.paintDateTime(getLine(0).getStartDateTime(), chartComponent, scale, g, getColor(), fromTime, toTime, yLabel, xLine);
                    AbstractPaintObjectRenderer.paintDateTime(getLine(0).getEndDateTime(), chartComponent, scale, g, getColor(), fromTime, toTime, yLabel, xLine);
                }
            }        
        }
    }

    @Override
    public boolean acceptConfigurationParameters(ConfigurationParameters parameters){
        boolean value = super.acceptConfigurationParameters(parameters);
        if (dataCache instanceof MappedDependenceCache){
            boolean changed = ((MappedDependenceCache)dataCache).acceptConfigurationParameters(parameters);
            // Refits from the beginning only when the mapped cache reports that the parameters
            // changed something.
            if (changed) recalculate(Long.MIN_VALUE);
            value |= changed;
        }
        return value;
    }

    @Override
    public String getName(boolean detailed){
        String name = super.getName(detailed);
        MappedDependenceCache cache = (MappedDependenceCache)dataCache;
        // The source name is appended only when mapping is allowed and the map value is not 1.
        if (cache.isPermitUseMap() && cache.getMapValue() != 1)
            name += "(" + cache.getSourceName(detailed) + ")";
        return name;
    }

    /**
     * The mapped cache's settings go into the same element after the indicator's own data, and
     * read restores them in the same order.
     */
    @Override
    public Element write(Element node, int index){
        node = super.write(node, index);
        ((MappedDependenceCache)dataCache).write(node, index);
        return node;
    }

    @Override
    public void read(Element node, int index){
        super.read(node, index);
        ((MappedDependenceCache)dataCache).read(node, index);
    }
}
