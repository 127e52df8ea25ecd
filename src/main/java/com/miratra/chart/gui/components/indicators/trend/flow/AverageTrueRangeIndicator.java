/*
 * Shows the average true range of the parent's price data as a single smoothed line in its own
 * sub-chart. The parent's tick cache feeds ATRCache with period 14, an MASmoothCache smooths its
 * output and signalLine draws the smoothed series. Configuration goes only to signalLine, and an
 * accepted change fires the ATR cache's dependence event so the chain is recomputed.
 */
package com.miratra.chart.gui.components.indicators.trend.flow;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.indicators.ATRCache;
import com.miratra.chart.data.indicators.MASmoothCache;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.core.ChartControllerManager;

import java.awt.Color;

/**
 * Indikator AverageTrueRange (ATR)
 *
 * Kaufen/Verkaufen-Signale enthält der Indikator nicht!
 */
public class AverageTrueRangeIndicator extends AbstractChartTrendIndicator{

	public static final String OBJECT_ID = "TrendIndicator.AverageTrueRange";

    public static final int ASSIGN_TYPE = 1;

	SimpleTrendIndicator signalLine = new SimpleTrendIndicator(chartComponent, this,getObjectId("Signal"), new Color(255,128,128));

	ATRCache signalLineCache = new ATRCache();

	MASmoothCache smoothCache = new MASmoothCache(signalLineCache);


	public AverageTrueRangeIndicator(ChartComponent component,ChartMultiPaintObject parent)throws UnsupportedPaintObjectException{
		super(component);
        // The parent is connected before signalLine is wired to smoothCache; setParent only
        // touches signalLineCache, which already exists as a field.
        setParent(parent);

		signalLine.setParentCache(smoothCache);
		// Sets the default averaging period for the true range.
		signalLineCache.setPeriod(14);

		component.addTrendObject(this);

		ChartObjectDescriptor[] rendrerers = ChartControllerManager.getTrendRenderers(23);

		signalLine.setSupportedRenderers(rendrerers);

		signalLine.setParentProtected(true);

        component.setCenterPoint(0);
	}

    protected AbstractSignalContainer getSignals(){
        return null;
    }

    public ChartMultiPaintObject setParent(ChartMultiPaintObject parent)throws UnsupportedPaintObjectException{
        // Only a ChartTickCache parent supplies input; other cache types keep the previous input,
        // and a null parent detaches it.
        ChartMultiPaintObject parentObject = super.setParent(parent);
        if (parentObject != null){
		    ChartDataCache dataCache = ((ChartTrendObject)parentObject).getDataCache();
		    if (dataCache instanceof ChartTickCache){
                setParentCache(dataCache);
            }
		}
        else{
            setParentCache(null);
        }
        return parentObject;
    }

    public void setParentCache(ChartDataCache parentCache){
        signalLineCache.setParentCache(parentCache);
    }

    public String getName(boolean fullName){
        // The name carries the ATR cache's parameters followed by the smoothing name.
        return super.getName(fullName) + parametersAsString(new String[]{signalLineCache.getParametersString(fullName, false),
                                                                          smoothCache.getName(true, true)});
    }

    public boolean updateConfigurationParameters(ConfigurationParameters parameters){
        // Always reports true, whatever signalLine returns.
        signalLine.updateConfigurationParameters(parameters);
        return true;
    }

    public boolean acceptConfigurationParameters(ConfigurationParameters parameters){
        // An accepted change fires the ATR cache's dependence event to start recomputation down
        // the chain.
        boolean changed = signalLine.acceptConfigurationParameters(parameters);
        if (changed)
            signalLineCache.fireDependenceEvent();
        return changed;
    }




}
