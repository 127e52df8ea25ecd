/*
 * Combines three shifted moving averages of the parent's median price into one indicator drawn as
 * three lines. Each SimpleTrendIndicator child reads its own AlligatorLineCache, with periods 13,
 * 8 and 5 and shifts 8, 5 and 3. setParent hands the parent's data cache to all three lines. The
 * container passes selection and configuration on to the children, and its own renderer becomes
 * invisible when none of the children would draw.
 */
package com.miratra.chart.gui.components.indicators.trend.flow;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractMappedDependenceCache;
import com.miratra.chart.data.indicators.MAShiftDependenceCache;
import com.miratra.chart.gui.components.indicators.AbstractTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.renderers.InvisibleTrendRenderer;
import com.miratra.chart.gui.core.ChartControllerManager;

import java.awt.Color;

public class AlligatorTrendIndicator extends AbstractTrendIndicator{

    public static final String OBJECT_ID = "TrendIndicator.Alligator";

    public static final int ASSIGN_TYPE = 32771;

	
    SimpleTrendIndicator jawsLine  = new SimpleTrendIndicator(chartComponent, this, getObjectId("First"), Color.blue);

    SimpleTrendIndicator teethLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Second"), Color.red);

    SimpleTrendIndicator lipsLine  = new SimpleTrendIndicator(chartComponent, this, getObjectId("Threed"), new Color(0,150,0));


    
    public AlligatorTrendIndicator(ChartComponent component,ChartMultiPaintObject parent)throws UnsupportedPaintObjectException {
        // The superclass gets a null parent; the real parent is attached only at the end, once
        // every line holds its AlligatorLineCache, because the overriding setParent casts those
        // caches.
        super(component,null);

        isLine = false;
        color = Color.magenta;

		// Arguments are period then shift: 13/8 for the longest average, then 8/5 and 5/3.
		jawsLine.setParentCache(new AlligatorLineCache(13, 8));
		teethLine.setParentCache(new AlligatorLineCache(8, 5));
		lipsLine.setParentCache(new AlligatorLineCache(5, 3));

        jawsLine.setParentProtected(true);
        teethLine.setParentProtected(true);
        lipsLine.setParentProtected(true);

        jawsLine.setHeaderPainted(false);
        teethLine.setHeaderPainted(false);
        lipsLine.setHeaderPainted(false);

        ChartObjectDescriptor[] rendrerers = ChartControllerManager.getTrendRenderers(21);

        // All three lines offer the same set of selectable renderers.
        jawsLine.setSupportedRenderers(rendrerers);
        teethLine.setSupportedRenderers(rendrerers);
        lipsLine.setSupportedRenderers(rendrerers);


        setActivityType(1);

        setParent(parent);
    }

    public ChartMultiPaintObject setParent(ChartMultiPaintObject parent)throws UnsupportedPaintObjectException{
        parent = super.setParent(parent);
        // A null parent detaches all three lines; otherwise each line receives the same parent
        // data cache.
        ChartDataCache dataCache = (parent == null) ? null : ((ChartTrendObject)parent).getDataCache();

        ((AlligatorLineCache)jawsLine.getDataCache()).setParentCache(dataCache);
        ((AlligatorLineCache)teethLine.getDataCache()).setParentCache(dataCache);
        ((AlligatorLineCache)lipsLine.getDataCache()).setParentCache(dataCache);

        return parent;
    }

    public ChartTrendRenderer getRenderer(){
        // Example: jaws hidden, teeth on InvisibleTrendRenderer and lips visible with a line
        // renderer gives visible true and the normal renderer. The container switches to the
        // invisible renderer only when no line would draw.
        boolean visible = (jawsLine.isVisible() && jawsLine.getRenderer().getClass() != InvisibleTrendRenderer.class) ||
                          (teethLine.isVisible() && teethLine.getRenderer().getClass() != InvisibleTrendRenderer.class) ||
                          (lipsLine.isVisible() && lipsLine.getRenderer().getClass() != InvisibleTrendRenderer.class);
        return visible ? super.getRenderer() : InvisibleTrendRenderer.getInstance(this, 0);
    }

    public String getName(boolean shortName){
        // The name lists the three line caches in the order jaws, teeth, lips.
        return super.getName(shortName) + parametersAsString(new Object[]{((AlligatorLineCache)jawsLine.getDataCache()).getParametersString(shortName, false,true),
                                                              ((AlligatorLineCache)teethLine.getDataCache()).getParametersString(shortName, false,true),
                                                              ((AlligatorLineCache)lipsLine.getDataCache()).getParametersString(shortName, false,true)});
    }


    public synchronized void setSelected(boolean selection){
        // Selection is passed on to every line, so all three are highlighted together.
        super.setSelected(selection);
        jawsLine.setSelected(selection);
        teethLine.setSelected(selection);
        lipsLine.setSelected(selection);
    }

    public boolean acceptConfigurationParameters(ConfigurationParameters parameters){
        // The children accept first and their results are ignored; the return value comes from the
        // superclass alone.
        jawsLine.acceptConfigurationParameters(parameters);
        teethLine.acceptConfigurationParameters(parameters);
        lipsLine.acceptConfigurationParameters(parameters);

        return super.acceptConfigurationParameters(parameters);
    }

    public boolean updateConfigurationParameters(ConfigurationParameters parameters){
        // Here the superclass runs first, the reverse of the order in
        // acceptConfigurationParameters.
        boolean mappingChanged = super.updateConfigurationParameters(parameters);
        jawsLine.updateConfigurationParameters(parameters);
        teethLine.updateConfigurationParameters(parameters);
        lipsLine.updateConfigurationParameters(parameters);

        return mappingChanged;
    }




    /**
     * Moving-average cache with a fixed period and shift. It reads the median price mapping,
     * accepts all complex values except volume, and hides its shift.
     */
    private static class AlligatorLineCache extends MAShiftDependenceCache{

		private AlligatorLineCache(int period,int shift){
			super(period, shift);

			setAcceptedValues(AbstractMappedDependenceCache.ALL_COMPLEX_NO_VOLUME);
			setMapValue(AbstractMappedDependenceCache.MEDIAN);
            setShowShift(false);
		}

	}
}
