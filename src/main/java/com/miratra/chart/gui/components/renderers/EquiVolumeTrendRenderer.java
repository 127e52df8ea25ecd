/*
 * Draws an equivolume chart, in which each price tick becomes a box between its open and close
 * prices, and builds the steps that give each tick a horizontal share that grows with its traded
 * volume. dataChanged rebuilds those steps in the shared zebra from the tick cache, one step per
 * tick plus filler or break steps for time gaps. paint then walks the same cache, maps each tick's
 * start and end times to screen x through the trend, and fills and outlines a box per tick. Both
 * methods lock their shared data while they run: paint locks the tick cache and dataChanged locks
 * zebra.
 */
package com.miratra.chart.gui.components.renderers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.miratra.chart.data.core.NonProportionalStep;
import com.miratra.chart.data.core.Step;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.Scheme;
import com.miratra.gui.utils.GraphicsAdapter;

import java.awt.Color;
import java.awt.Graphics2D;

public class EquiVolumeTrendRenderer extends AbstractMultiTickTrendRendererWithStepCalculator {
    public static final String OBJECT_ID = "Renderer.EquiVolumeCandelsticks";

    /**
     * Returns a new renderer on every call, each bound to the given trend object and hash code.
     */
    public static ChartTrendRenderer getInstance(ChartTrendObject trendObject,
                                                 int hashCode) {
        return new EquiVolumeTrendRenderer(trendObject, hashCode);
    }

    protected EquiVolumeTrendRenderer(ChartTrendObject trendObject, int hashCode) {
        super(trendObject, hashCode);
    }

    @Override
    public void paint(Trend trend, ChartComponent chartComponent, Graphics2D g2d, ChartScheme scheme, final boolean isSelected, final long from, final long to, final boolean isDrawForTimeClip) {
        ChartTickCache dataCache = (ChartTickCache) trend.getDataCache();

        int startIndex = Math.max(0, dataCache.getFirstIndex(from) - 1);
        GraphicsAdapter ga = trend.getGraphicsAdapter();

        int minY = Integer.MIN_VALUE;
        int maxY = 0;

        double refVal = trend.getReferenceValue();

        Color paintColor = isSelected ? scheme.getColor(Scheme.SELECTED_BORDER) : scheme.getColor(Scheme.NORMAL_BORDER);

        final ChartScaleConvertor conv = trend.getScaleConverter();
        synchronized (dataCache) {
            long lastAdaptedEndTime = dataCache.getLastTickEndDateTime();
            for (int i = startIndex; i < dataCache.size(); i++) {
                ChartDataHistoricTick tick = dataCache.get(i);

                //paint point must be between start & end
                long tickStartDateTime = tick.getStartDateTime();
                long tickEndDateTime = tick.getEndDateTime();
                // A tick with equal start and end times is widened by one time unit, so its start
                // and end x differ.
                if (tickEndDateTime == tickStartDateTime) {
                    tickEndDateTime++;
                }

                double xEnd = trend.convertDateTimeToScreenDouble(tickEndDateTime);
                double xStart = trend.convertDateTimeToScreenDouble(tickStartDateTime);

                int lowPriceY = calculateYValue(tick.getLowPrice(), refVal, conv);
                int highPriceY = calculateYValue(tick.getHighPrice(), refVal, conv);

                // The cast applies to the sum before the shift, so this is the integer midpoint of
                // the two x values.
                int xRectCenter = (int) (xStart + xEnd) >> 1;
                // For an intraday chart, a tick that runs past the last adapted end time is cut
                // off there. The box for the still-open tick then covers only the elapsed part,
                // and its centre moves to match.
                if (tickEndDateTime > lastAdaptedEndTime && chartComponent.isIntraday()) {
                    xEnd = trend.convertDateTimeToScreenDouble(lastAdaptedEndTime);
                    //draw current tick
                    xRectCenter = (int) (xStart + xEnd) >> 1;
                }
                // A third of the slot width is left as a gap, at least one pixel; the gap and body
                // use the trimmed xEnd.
                int gapWidth = (int) ((xEnd - xStart) / 3);

                if (gapWidth < 1) {
                    gapWidth = 1;
                }
                int bodyWidth = ((int) (xEnd - xStart)) - gapWidth;
                // Subtracts one only when bodyWidth is even, so the body is always odd and centres
                // on xRectCenter. Example: a 12 pixel slot gives gap 4 and body 8, which becomes
                // 7.
                bodyWidth -= (bodyWidth + 1) & 1;
                int hiLowSize;

                if (bodyWidth < 3) {
                    bodyWidth = 1;
                    hiLowSize = 1;
                } else {
                    // The high/low size is a third of the body, made odd by setting the low bit
                    // and capped at 5. Example: body 7 gives 2, which becomes 3; body 24 gives 8,
                    // which is capped to 5.
                    int gridCellSize = bodyWidth / 3;
                    if (gridCellSize > 5) {
                        hiLowSize = 5;
                    } else {
                        hiLowSize = gridCellSize | 1;
                    }
                }
                // Direction compares close with open. When they are equal, it walks back through
                // up to 10 earlier ticks and uses their close instead. Example: open 10, close 10,
                // previous close 9 gives up.
                double prevClose = tick.getOpenPrice();
                double curClose = tick.getClosePrice();
                int j = i;
                int safeGuard = 10;
                while ((prevClose == curClose) && (j > 0) && (safeGuard > 0)) {
                    j--;
                    safeGuard--;
                    ChartDataHistoricTick prevCell = dataCache.get(j);
                    prevClose = prevCell.getClosePrice();
                }
                boolean isUp = prevClose <= curClose;
                paintHiLowLine(ga, scheme, xRectCenter, hiLowSize, lowPriceY, highPriceY, isSelected, i);
                int yOpen = calculateYValue(tick.getOpenPrice(), refVal, conv);
                int yClose = calculateYValue(tick.getClosePrice(), refVal, conv);
                g2d.setColor(scheme.getUpDownColor(isUp, isSelected));
                // A flat body is stretched by one pixel (down when up, up when down), so the
                // rectangle below has height 1 and not 0.
                if (yOpen == yClose) {
                    if (isUp) {
                        yOpen += 1;
                    } else {
                        yClose -= 1;
                    }
                }
                if (bodyWidth > 1) {
                    // The fill is tagged with the tick index i. It is one pixel narrower than the
                    // body so the outline drawn next closes it exactly.
                    ga.fillRect(xRectCenter - (bodyWidth >> 1),
                            Math.min(yOpen, yClose),
                            bodyWidth - 1,
                            Math.abs(yOpen - yClose)).setId(i);
                    if (isSelected) {
                        // The outline uses the scheme's border colour when selected, and otherwise
                        // the selected variant of the up/down colour.
                        g2d.setColor(paintColor);
                    } else {
                        g2d.setColor(scheme.getUpDownColor(isUp, true));
                    }

                    ChartDrawTools.drawRect(g2d, xRectCenter - (bodyWidth >> 1),
                            Math.min(yOpen, yClose),
                            bodyWidth - 1,
                            Math.abs(yOpen - yClose));
                } else {
                    ga.fillRect(xRectCenter - (bodyWidth >> 1),
                            Math.min(yOpen, yClose),
                            bodyWidth,
                            Math.abs(yOpen - yClose)).setId(i);
                }
                if (tickStartDateTime > to) {
                    break;
                }
            }
        }
    }

    /**
     * Has an empty body in this class, so no high/low line is drawn unless a subclass overrides
     * it.
     */
    protected void paintHiLowLine(final GraphicsAdapter ga, final ChartScheme scheme,
                                  final int xRectCenter,
                                  final int size,
                                  final int yLow,
                                  final int yHigh,
                                  final boolean isSelected,
                                  final int tickIndex) {
    }

    @Override
    public synchronized void dataChanged(long when) {
        // The finally block ends the calculation started below, even if the rebuild throws.
        try {
            synchronized (zebra) {
                trendObject.getChartComponent().startCalculation();
                ChartTickCache dataCache = (ChartTickCache) trendObject.getDataCache();

                // currentStep continues from the end index of the last step still in zebra, or 0
                // when it is empty; prevTime starts at the first tick's end.
                zebra.clearAfterIndex(0);
                Step prevStep = zebra.isEmpty() ? null : zebra.getStep(zebra.size() - 1);
                int startIndex = 0;
                long minStep = 0;
                long currentStep = zebra.isEmpty() ? 0 : (zebra.getStep(zebra.size() - 1)).getEndIndex();
                if (!dataCache.isEmpty()) {
                    long prevTime = dataCache.getEndDateTime(Math.max(0, startIndex));
                    minStep = zebra.getMinimalBreakSize();
                    double valueMin = Double.MAX_VALUE;
                    double valueMax = -Double.MAX_VALUE;
                    for (int i = startIndex; i < dataCache.size(); i++) {
                        ChartDataHistoricTick tick = dataCache.get(i);
                        double tickVolume = tick.getVolume();
                        // The smallest positive volume and the largest volume are collected first;
                        // zero volumes do not count towards the minimum.
                        if (tickVolume > 0 && tickVolume < valueMin) {
                            valueMin = tickVolume;
                        }
                        valueMax = Math.max(valueMax, tickVolume);
                    }
                    boolean hasVolumeInfo = dataCache.hasVolumeInfo();
                    double scaleFactor = 1000d;
                    valueMin = Math.max(2, valueMin);
                    // The result is at least 100000 after this line and the next, so the cap
                    // always leaves the factor at 10 for intraday data and 200 otherwise.
                    scaleFactor = Math.max(100000d, valueMax * scaleFactor) / valueMin;

                    scaleFactor = Math.max(100000, scaleFactor);
                    scaleFactor = Math.min(zebra.isIntraday() ? 10 : 200, scaleFactor);
                    for (int i = startIndex; i < dataCache.size(); i++) {
                        ChartDataHistoricTick tick = dataCache.get(i);
                        long adaptedEndTime = tick.getEndDateTime();
                        long adaptedStartTime = tick.getStartDateTime();
                        if (adaptedStartTime == adaptedEndTime) {
                            adaptedEndTime++;
                        }
                        // Without volume information every tick gets the same nominal volume of
                        // 100, which gives equal widths.
                        double tickVolume = hasVolumeInfo ? tick.getVolume() : 100;
                        // A gap longer than the minimal break size becomes a break step of zero
                        // index width. A shorter gap becomes a plain step one index wide.
                        if (adaptedStartTime - prevTime > minStep) {
                            Step breakStep = new VolumeStep();
                            breakStep.startDateTime = prevTime;
                            breakStep.endDateTime = adaptedStartTime;
                            breakStep.endIndex = currentStep;
                            breakStep.startIndex = currentStep;
                            breakStep.isBreak = true;
                            zebra.addStep(breakStep);
                            prevTime = adaptedStartTime;
                        } else if (prevTime < adaptedStartTime) {
                            Step breakStep = new VolumeStep();
                            breakStep.startDateTime = prevTime;
                            breakStep.endDateTime = adaptedStartTime;
                            breakStep.startIndex = currentStep;
                            ++currentStep;
                            breakStep.endIndex = currentStep;
                            zebra.addStep(breakStep);
                        }
                        Step step = new VolumeStep();

                        step.startDateTime = adaptedStartTime;
                        step.endDateTime = adaptedEndTime;

                        step.startIndex = currentStep;
                        // Each tick spans 1000 plus its scaled volume. Example: daily volume 500
                        // gives 1000 + 500 * 200 = 101000. Intraday steps are capped at 10000000.
                        long volumeStep = (long) (1000 + tickVolume * scaleFactor);
                        if (zebra.isIntraday() && volumeStep > 10000000) {
                            volumeStep = 10000000;
                        }
                        currentStep += volumeStep;
                        step.endIndex = currentStep;
                        zebra.addStep(step);
                        prevTime = adaptedEndTime;

                    }
                }
                zebra.setLastTickDateTime(dataCache.getLastTickEndDateTime());
            }
        } finally {
            trendObject.getChartComponent().stopCalculation(false);
        }
    }

    /**
     * Besides the base checks, the trend object must be a Trend with volume information, because
     * the steps depend on volume.
     */
    public static boolean isObjectSupported(ChartTrendObject trendObject){
        return AbstractMultiTickTrendRenderer.isObjectSupported(trendObject) && ((Trend) trendObject).hasVolumeInfo();
    }

    /**
     * Declares no members of its own; dataChanged uses it for every step it adds to zebra.
     */
    private static class VolumeStep extends NonProportionalStep {

    }
}
