/*
 * Supplies the shared machinery for indicators that draw an upper and a lower band around the
 * parent trend. Subclasses supply upCache and downCache. Painting, snapping, range correction,
 * position markers and line export each run the renderer over both bands, while the inherited
 * behaviour handles the main data cache. A TwoTrendsSignalContainer compares the bands with the
 * parent trend, which setParent installs as its second trend, and the AlarmSource methods switch
 * those signals on and off.
 */
package com.miratra.chart.gui.components.indicators.trend.flow;

import com.cortalconsors.service.gui.ichart.AlarmSource;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractDependenceCache;
import com.miratra.chart.gui.components.AbstractPaintObjectRenderer;
import com.miratra.chart.gui.components.indicators.AbstractTrendIndicator;
import com.miratra.chart.gui.components.signals.TwoTrendsSignalContainer;
import com.miratra.chart.gui.core.primitives.CPoint;
import com.miratra.chart.gui.core.primitives.CTrendPoint;

import java.awt.Graphics2D;

import org.w3c.dom.Element;

public abstract class AbstractBandTrendIndicator extends AbstractTrendIndicator implements AlarmSource{


    protected AbstractDependenceCache upCache;

    protected AbstractDependenceCache downCache;

    /**
     * Built while upCache and downCache are still null, since they have no initializer; paint
     * copies the current references into it before each use.
     */
    private AbstractDependenceCache[] caches = new AbstractDependenceCache[]{upCache,downCache};

    protected TwoTrendsSignalContainer signals;

    public AbstractBandTrendIndicator(ChartComponent component,ChartMultiPaintObject parent)throws UnsupportedPaintObjectException {
        super(component,parent);

        // Index 1 is treated as the up trend; band 0 signals when its trend is positive and band 1
        // when its trend is negative.
        signals = new TwoTrendsSignalContainer(chartComponent, this, "BuySell"){
            protected boolean isUpTrend(CTrendPoint trendPoint, int index, int points){
                return index == 1;
            }
    
            protected boolean isSignalActive(CTrendPoint trendPoint, int index, int points){
                return (index == 0) ? trendPoint.getTrend() > 0 : trendPoint.getTrend() < 0;
    
            }
        };


        if (signals != null){
            // Signals start hidden and stay attached to this indicator; setAlarmsActive later
            // makes them visible.
            signals.setParentProtected(true);
            signals.setVisible(false);
            signals.setOneSignalVisible(true);
            signals.setHeaderPainted(false);
            
            signals.setInverse(true);
        }
    }

    public ChartMultiPaintObject setParent(ChartMultiPaintObject parent)throws UnsupportedPaintObjectException{
        // The parent becomes the second trend the signals compare against, so it must be a
        // ChartTrendObject or null for the cast.
        parent = super.setParent(parent);
        if (signals != null){
            signals.setSecondTrendObject((ChartTrendObject)parent);
        }
        return parent;
    }

    public void clearAlarms(){
        if (signals != null)
            signals.clearAlarms();
    }

    public void setAlarmsActive(boolean active){
        if (signals != null){
            // Visibility follows the alarm state, so turning alarms off also hides the signal
            // markers.
            signals.setVisible(active);
            signals.setAlarmsActive(active);
        }
    }

    public boolean isAlarmsActive(){
        return (signals != null) ? signals.isAlarmsActive() : false;
    }

    public boolean isAlarmSource(){
        return signals != null;
    }

    public void paint(ChartComponent component,Graphics2D graphics, ChartScheme chartScheme,long startDate, long dateStep, int xStart, int xStep) {
        try{
			// stopPaint sits in the finally block, so the adapter is released even if a renderer
			// throws.
			graphicsAdapter.startPaint(graphics);

			graphics.setColor(getColor());

            caches[0] = upCache;
            caches[1] = downCache;

            // Both bands are drawn in one call, in the indicator colour, before the inherited
            // paint draws the main line.
            renderer.paint(this, caches, component,
                                          graphics, chartScheme,
                                          isSelected(), startDate,
                                          dateStep, true);


            super.paint(component, graphics, chartScheme, startDate, dateStep, xStart, xStep);
		}
        finally{
			graphicsAdapter.stopPaint();
		}
    }

	public ChartPoint[] getSnapValues(int id){
        // Band caches are indexed relative to their own offset, so id is shifted per band: id 50
        // with an offset of 10 reads band entry 40. The main cache uses id unchanged.
        return mergePoints(new ChartPoint[][]{getRenderer().getSnapValues(upCache, id-upCache.getOffset()),
                                              getRenderer().getSnapValues(downCache, id-downCache.getOffset()),
                                              getRenderer().getSnapValues(dataCache, id)});
    }

    public void paintPositionInfoVertcalScale(ChartComponent component,ChartScaleConvertor scaleConverter, Graphics2D graphics, ChartScheme chartScheme,long pos, int xStart, int markerSize) {
        // Markers for both bands are drawn only when the owner is the component's preferred trend
        // object and the indicator is paintable.
        if ((getOwner() == component.getPreferredTrendObject()) && isPaintable()){
            AbstractPaintObjectRenderer.paintPoisitionInfoVertcalScale(this, upCache, component, scaleConverter, graphics, pos, this, getColor(), xStart, markerSize, null);
            AbstractPaintObjectRenderer.paintPoisitionInfoVertcalScale(this, downCache, component, scaleConverter, graphics, pos, this, getColor(), xStart, markerSize, null);
        }
    }

    public boolean updateConfigurationParameters(ConfigurationParameters parameters){
        boolean mappingChanged = super.updateConfigurationParameters(parameters);
        if (signals != null)
            signals.updateConfigurationParameters(parameters);
        return mappingChanged;
    }

    public boolean acceptConfigurationParameters(ConfigurationParameters parameters){
        // The |= adds the signal container's change to the superclass result, unlike
        // updateConfigurationParameters, which returns only the superclass value.
        boolean mappingChanged = super.acceptConfigurationParameters(parameters);
        if (signals != null)
            mappingChanged |= signals.acceptConfigurationParameters(parameters);
        return mappingChanged;
    }

    public void correctRangeExtrems(ChartComponent component,long startDate, long dateStep, double[] result){
        // Widens result so that both bands, not only the main line, fit into the visible range.
        super.correctRangeExtrems(component, startDate, dateStep, result);
		renderer.correctRangeExtrems(this, upCache, component, startDate, dateStep, result);
		renderer.correctRangeExtrems(this, downCache, component, startDate, dateStep, result);
    }

    public ChartPoint[][] getLineData(int startIn, int endIn){

        // The start index is converted to each band's own indexing and moved two entries earlier.
        // Only the first line of each band is kept, or an empty array when a band yields none, so
        // the result always has two rows with the upper band first.
        ChartPoint[][] upLines = renderer.getLineData(upCache, startIn - upCache.getOffset()-2, upCache.size());
        ChartPoint[][] downLines = renderer.getLineData(downCache,  startIn - downCache.getOffset() - 2, downCache.size());

        ChartPoint[] points1 = (upLines.length > 0) ? upLines[0] : new CPoint[0];
        ChartPoint[] points2 = (downLines.length > 0) ? downLines[0] : new CPoint[0];

        return new ChartPoint[][]{points1, points2};
    }


    public void read(Element element, int version){
        super.read(element, version);
    }



    public Element write(Element parent, int version){
        return super.write(parent, version);
    }

}
