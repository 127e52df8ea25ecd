/*
 * Builds and draws a three line break chart from the trend's tick cache. dataChanged rebuilds the
 * shared step list `zebra` under its lock. Each close above the current up edge or below the
 * current down edge adds a column, and getTrendEdge derives the next reversal threshold from the
 * last reverseSize columns. Intraday gaps add zero-width break steps. paint, correctRangeExtrems
 * and getLineData read the same list, paint and correctRangeExtrems under the same lock.
 * reverseSize comes from the trend parameters, the scheme configuration or XML, and changing it
 * through the configuration dialog triggers a rebuild.
 */
package com.miratra.chart.gui.components.renderers;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartDataTick;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartSignal;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.miratra.chart.data.AbstractCache;
import com.miratra.chart.data.core.NonProportionalStep;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.Scheme;
import com.miratra.chart.gui.core.primitives.CPoint;
import com.miratra.chart.gui.events.ChartStatusChangeEventImpl;
import com.miratra.gui.utils.DrawTools;
import com.miratra.gui.utils.GraphicsAdapter;
import com.miratra.log.ILog;
import com.miratra.xml.DomHelper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

import org.w3c.dom.Element;

/** 
 * Renderer for three lines base brake trend.
 */
public class ThreeLineBreakTrendRenderer
    extends AbstractSourceMultTickTrendRendererWithStepCalculator
{
    private static Logger logger = Logger.getLogger(ThreeLineBreakTrendRenderer.class.getName());

    /** Constant to define renderer object Id. */
    public static final String OBJECT_ID = "Renderer.ThreeLineBreak";

    /** Constant to define renderer object group. */
    public static final String GROUP = "Renderer";

    /* Name of reverse size configuration vaue. */
    private final static String REVERSE_SIZE_KEY = "ReverseSize";

    /**
     * Direction code of a step whose end value is at or above its start value.
     */
    private final static int TREND_UP = 1;

    /**
     * Direction code of a step whose end value is below its start value.
     */
    private final static int TREND_DOWN = 2;

    /** Default values for <code>reverseSize</code> field. */
    private final static int DEFAULT_REVERSE_SIZE = 3;

    /**
     * Number of most recent same-direction columns that getTrendEdge looks back over when it sets
     * the opposite reversal threshold.
     */
    private int reverseSize = DEFAULT_REVERSE_SIZE;

    /**
     * Factory: the constructor is private, so instances come from here, and the defaults are
     * applied right after super's constructor has run.
     */
    public static ChartTrendRenderer getInstance(ChartTrendObject chartTrend, int scaleId)
    {
        AbstractTrendRenderer renderer = new ThreeLineBreakTrendRenderer(chartTrend, scaleId);
        renderer.setDefaultParameters();
        return renderer;
    }

    private ThreeLineBreakTrendRenderer(ChartTrendObject chartTrend, int scaleId)
    {
        super(chartTrend, scaleId);
    }

    /**
     * Set default values.
     */
    protected void setDefaultParameters()
    {
        // Super defaults are set first, so a stored reverse size then overrides only this
        // renderer's own value.
        super.setDefaultParameters();
        try
        {
            // The per-trend parameter is read back as an Integer. If it is missing or has another
            // type, the exception sends control to the scheme fallback below.
            reverseSize =
                ((Integer) trendObject.getParameter(getInternalName(REVERSE_SIZE_KEY, true)))
                    .intValue();
        } catch (Exception e)
        {
            try
            {
                // we could use defaults from chart configuration
                trendObject.getChartTool().getScheme().assignConfiguration(this);
            } catch (Exception ee)
            {
                // If the scheme fallback also fails, reverseSize keeps its previous value and the
                // failure is only logged.
                logger.log(1, ee);
            }
        }
    }

    /** Paints the line break steps and a marker at the last value. */
    public void paint(
            Trend parent,
            ChartComponent chartComponent,
            Graphics2D graphics,
            ChartScheme colorScheme,
            boolean isActive,
            long fromDateTime,
            long toDateTime,
            boolean selectedElement)
    {
        // The lock on the step list keeps dataChanged from clearing and refilling it while the
        // columns are drawn.
        synchronized (zebra)
        {
            if (zebra.size() > 0)
            {
                // Starts one step before the first step at fromDateTime, so a column that begins
                // left of the visible range but reaches into it is still drawn.
                int firstStep = Math.max(0, zebra.getFirstIndex(fromDateTime) - 1);

                GraphicsAdapter ga = parent.getGraphicsAdapter();

                double referenceValue = parent.getReferenceValue();

                Color bgColor =
                    isActive ? colorScheme.getColor(Scheme.SELECTED_BORDER)
                            : colorScheme.getColor(Scheme.NORMAL_BORDER);

                ChartScaleConvertor scaleConvertor = parent.getScaleConverter();

                // Steps are in time order, so the loop stops at the first step that starts after
                // toDateTime.
                while (firstStep < zebra.size())
                {
                    LineBreakStep step = (LineBreakStep) zebra.getStep(firstStep++);
                    if (step.startDateTime > toDateTime)
                        break;

                    // Break steps mark intraday gaps, have zero width and are never drawn.
                    if (step.isBreak)
                        continue;

                    // X comes from the step's index positions, not from its times, so every column
                    // has the same width no matter how long it took to form.
                    double startX = chartComponent.convertIndexToScreen(step.startIndex) + 0.5;
                    double stopX = chartComponent.convertIndexToScreen(step.endIndex) + 0.5;

                    int startY = calculateYValue(step.startValue, referenceValue, scaleConvertor);
                    int stopY = calculateYValue(step.endValue, referenceValue, scaleConvertor);

                    Color selectedColor = colorScheme.getUpDownColor(step.getDirection() == TREND_UP, true);
                    Color fgColor = colorScheme.getUpDownColor(step.getDirection() == TREND_UP, false);

                    graphics.setColor(isActive ? selectedColor : fgColor);
                    // A column one pixel wide or less is drawn as a line, because a filled
                    // rectangle of that width would vanish.
                    if (stopX - startX <= 1)
                    {
                        ga.drawPolyline(new int[][] {
                            { (int) startX, (int) stopX }, { startY, stopY }
                        });
                    } else
                    {
                        ga.fillRect(
                            (int) startX,
                            Math.min(startY, stopY),
                            (int) (stopX - startX),
                            Math.abs(stopY - startY));
                        // When active, the outline mixes the border and selected colours half and
                        // half, so it stands out from the fill; otherwise it uses the selected
                        // up/down colour.
                        if (isActive)
                            graphics.setColor(ChartDrawTools.mixColors(bgColor, selectedColor, 50));
                        else
                            graphics.setColor(selectedColor);
                        ChartDrawTools.drawRect(
                            graphics,
                            (int) startX,
                            Math.min(startY, stopY),
                            (int) (stopX - startX),
                            Math.abs(stopY - startY));
                    }
                }
            }

            // The last-price marker is drawn even when no steps exist yet, as long as the cache
            // holds ticks.
            ChartTickCache cache = (ChartTickCache) trendObject.getDataCache();
            if (!cache.isEmpty())
            {
                graphics.setColor(
                    isActive ? colorScheme.getColor(Scheme.SELECTED_BORDER) : colorScheme
                        .getColor(Scheme.NORMAL_BORDER));
                int x = parent.convertDateTimeToScreen(cache.getLastTickEndDateTime());
                int y = parent.convertValueToScreen(cache.getLastValue());
                // A 10-pixel horizontal tick at the last tick's end time and last value.
                DrawTools.drawLine(graphics, x - 5, y, x + 5, y);

            }
        }
    }

    /* Recalculate y extremes of the chart in value terms.
     * @param values An array of 2 floating point values: minimum and maximum.
     * @return normalization value for tails.
     */
    public double correctRangeExtrems(
            ChartTrendObject trend,
            ChartDataCache cache,
            ChartComponent chartComponent,
            long fromDateTime,
            long toDateTime,
            double[] values)
    {
        // Stays 1 when the visible range holds no data. The return value is the price that
        // percentage scaling is based on.
        double lastPrice = 1;

        // The returned value packs a position and an 'exists' flag. If no tick sits exactly at
        // fromDateTime, the previous one is used so that the opening price is covered.
        long firstIndexCE = cache.getElementIndexForDateTime(fromDateTime);
        boolean isPokedIndex = AbstractCache.isPositionExist(firstIndexCE);
        int firstIndex = AbstractCache.extractPosition(firstIndexCE);
        if (!isPokedIndex && firstIndex > 0)
            firstIndex--;

        if (cache.size() > firstIndex && cache.getEndDateTime(firstIndex) <= toDateTime)
        {
            ChartTickCache tickCache = (ChartTickCache) cache;

            long referenceDateTime = chartComponent.getChartPanel().getReferenceDateTime();

            // If the reference time equals the range start, the first visible tick is used;
            // otherwise the tick found at the reference time is used.
            ChartDataHistoricTick lastTick =
                referenceDateTime == fromDateTime ? tickCache.get(firstIndex) : tickCache
                    .get(tickCache.getExistingIndex(referenceDateTime));

            // The open price is used when the reference time falls in the first half of the tick,
            // and the close price otherwise.
            if (lastTick == null)
                lastPrice = 1;
            else
                lastPrice =
                    referenceDateTime < lastTick.getMiddleDateTime() ? lastTick.getOpenPrice()
                            : lastTick.getClosePrice();

            double referenceValue;
            // -Double.MAX_VALUE here means no hard reference value was set, so the price found
            // above becomes the percentage base.
            if (((Trend) trend).getHardReferenceValue() == -Double.MAX_VALUE)
                referenceValue = lastPrice;
            else
                referenceValue = trend.getReferenceValue();

            // Same lock as dataChanged, so extremes are never read from a step list being rebuilt.
            synchronized (zebra)
            {
            if (zebra.size() > 0)
            {
                int firstStep = Math.max(0, zebra.getFirstIndex(fromDateTime) - 1);

                double minValue = Double.MAX_VALUE;
                double maxValue = -Double.MAX_VALUE;

                while (firstStep < zebra.size())
                {
                    LineBreakStep step = (LineBreakStep) zebra.getStep(firstStep++);
                    if (step.startDateTime > toDateTime)
                        break;

                    if (step.isBreak)
                        continue;

                    // A step's start and end can be in either order, so the lower of the two feeds
                    // the minimum and the higher feeds the maximum.
                    if (step.startValue < step.endValue)
                    {
                        if (step.startValue < minValue)
                            minValue = step.startValue;
                        if (step.endValue > maxValue)
                            maxValue = step.endValue;
                    } else
                    {
                        if (step.endValue < minValue)
                            minValue = step.endValue;
                        if (step.startValue > maxValue)
                            maxValue = step.startValue;
                    }
                }
                // In percentage mode the extremes are scaled by the reference value; for example,
                // a minimum of 95 against a reference of 100 gives 95.0 percent.
                if (chartComponent.isPercentage())
                {
                    values[0] = Math.min(values[0], minValue * 100f / referenceValue);
                    values[1] = Math.max(values[1], maxValue * 100f / referenceValue);
                } else
                {
                    // The incoming values are only ever widened, never narrowed, so the ranges of
                    // other trends on the same scale are kept.
                    values[0] = Math.min(values[0], minValue);
                    values[1] = Math.max(values[1], maxValue);
                }
            }
            } // synchronized zebra
        }

        return lastPrice;
    }

    /**
     * The vertical scale label is painted through the shared position info painter, using the
     * trend's own cache and colour.
     */
    public void paintIndicatorVertcalScale(
            ChartTrendObject trend,
            ChartComponent chartComponent,
            ChartScaleConvertor scaleConvertor,
            Graphics2D graphics,
            long pointerDateTime,
            int ico,
            int iInicatoHeight)
    {
        paintPoisitionInfoVertcalScale(
            trend,
            trend.getDataCache(),
            chartComponent,
            scaleConvertor,
            graphics,
            pointerDateTime,
            trend,
            trend.getColor(),
            ico,
            iInicatoHeight,
            null);
    }

    private void addStep(LineBreakStep step)
    {
        zebra.addStep(step);
    }

    /**
     * Returns the price a new column must pass to reverse the trend: with end true, the up
     * threshold (top of the latest columns); with end false, the down threshold (bottom). Returns
     * 0 when no steps exist.
     */
    private double getTrendEdge(boolean end)
    {
        double ret = 0;
        int firstIndex = zebra.size() - 1;
        if (firstIndex >= 0)
        {
            // Counts down once per non-break column visited; below zero means reverseSize columns
            // have been seen.
            int reverseSized = reverseSize - 1;

            LineBreakStep lastStep = null;
            int lastStepTypeFound = 0;

            for (; firstIndex >= 0; firstIndex--)
            {
                lastStep = (LineBreakStep) zebra.getStep(firstIndex);
                // Break steps are skipped without being counted, so a gap does not shorten the
                // look-back.
                if (lastStep.isBreak)
                {
                    if (reverseSized < 0)
                        break;
                    continue;
                }

                // The newest column sets the direction to compare against and gives the default
                // threshold: for end false after an up column, its start value.
                if (lastStepTypeFound == 0)
                {
                    lastStepTypeFound = lastStep.getDirection();
                    if (lastStepTypeFound == TREND_UP)
                        ret = end ? lastStep.endValue : lastStep.startValue;
                    else
                        ret = end ? lastStep.startValue : lastStep.endValue;
                }

                // An older column in the opposite direction ends the look-back, and its far side
                // becomes the threshold. For example, down 15→12 followed by up 12→13 and 13→14
                // gives a down edge of 12.
                if (lastStep.getDirection() != lastStepTypeFound)
                {
                    if (lastStep.getDirection() == TREND_UP)
                        ret = end ? lastStep.endValue : lastStep.startValue;
                    else
                        ret = end ? lastStep.startValue : lastStep.endValue;

                    break;
                }

                reverseSized--;
                if (reverseSized < 0)
                    break;
            }

            // reverseSize same-direction columns were found, so the oldest of them sets the edge.
            // For example, up columns 10→11, 11→12 and 12→13 with reverseSize 3 give a down edge
            // of 10. With fewer columns, the newest column's value set above is kept.
            if (reverseSized < 0)
            {
                if (lastStepTypeFound == TREND_UP)
                {
                    ret = end ? lastStep.endValue : lastStep.startValue;
                } else
                {
                    ret = end ? lastStep.startValue : lastStep.endValue;
                }
            }
        }

        return ret;
    }

    /** Calculate new data.
     */
    public synchronized void dataChanged(long endDateTime)
    {
        // The finally block makes sure stopCalculation runs even if the rebuild throws, pairing it
        // with startCalculation.
        try
        {
            synchronized (zebra)
            {
                trendObject.getChartComponent().startCalculation();

                ChartTickCache cache = (ChartTickCache) trendObject.getDataCache();
                // The whole step list is rebuilt from scratch. Because the list was just cleared,
                // the empty branches below pick the start period and leave currentStep null.
                zebra.clear();
                if (!cache.isEmpty())
                {
                    int firstTickIndex =
                        cache.getFirstIndex(zebra.isEmpty() ? zebra.getStartPeriod() : zebra.getEndDateTime());

                    zebra.setLastTickDateTime(cache.getLastTickEndDateTime());
                    // The ahead period shifted right by 8 is the index width of each column; an
                    // ahead period of 2560 would give columns 10 index units wide.
                    long indexStep = zebra.getAheadPeriod() >> 8;

                    LineBreakStep currentStep = null;
                    if (!zebra.isEmpty())
                        currentStep = (LineBreakStep) zebra.getStep(zebra.size() - 1);

                    long minimalBrakeSize = zebra.getMinimalBreakSize();
                    double trendUpEdge, trendDownEdge;
                    if (currentStep != null)
                    {
                        trendUpEdge = getTrendEdge(true);
                        trendDownEdge = getTrendEdge(false);

                    } else
                        trendUpEdge = trendDownEdge = cache.getValue(firstTickIndex);

                    for (int tickIndex = firstTickIndex; tickIndex < cache.size(); tickIndex++)
                    {
                        ChartDataHistoricTick tick = cache.get(tickIndex);

                        // The first tick only opens a pending step and is never compared with the
                        // edges.
                        if (currentStep == null)
                        {
                            // first step initialization
                            currentStep = new LineBreakStep();
                            currentStep.startDateTime = tick.getStartDateTime();
                            currentStep.endDateTime = tick.getEndDateTime();
                            currentStep.startIndex = 0;
                        } else
                        {
                            // For intraday data, a gap longer than the minimal break size closes
                            // the pending step as a zero-width break (endIndex equals startIndex).
                            // A new pending step then starts at the same index, so the gap takes
                            // no horizontal space.
                            if ((tick.getStartDateTime() - currentStep.getEndDateTime()) > minimalBrakeSize
                                && zebra.isIntraday())
                            {
                                currentStep.endDateTime = cache.getStartDateTime(tickIndex);
                                currentStep.endIndex = currentStep.startIndex;
                                currentStep.isBreak = true;

                                addStep(currentStep);

                                LineBreakStep step = new LineBreakStep();
                                step.startDateTime = currentStep.getEndDateTime();
                                step.startIndex = currentStep.endIndex;
                                currentStep = step;
                            }
                            currentStep.endDateTime = tick.getEndDateTime();

                            // Only the close price is tested against the edges; high and low are
                            // used only as column end values, when source is not 0.
                            double maxTickPrice = tick.getClosePrice();
                            double minTickPrice = maxTickPrice;
                            if (maxTickPrice > trendUpEdge)
                            {
                                // Walks back past break steps to the last real column; the loop
                                // stops when getStep returns null.
                                int i = zebra.size() - 1;
                                LineBreakStep step = null;
                                while ((step = (LineBreakStep) zebra.getStep(i--)) != null && step.isBreak);

                                // Continuing upward, the column starts at the old up edge; when an
                                // up move follows a down column, it starts at that column's start
                                // value, its top.
                                currentStep.startValue =
                                    step == null || step.getDirection() == TREND_UP ? trendUpEdge : step.startValue;
                                currentStep.endValue = source == 0 ? maxTickPrice : tick.getHighPrice();
                                currentStep.endIndex = currentStep.startIndex + indexStep;
                                addStep(currentStep);
                                // The down threshold is recomputed from the columns now in the
                                // list, and the up threshold becomes the new column's top.
                                trendDownEdge = getTrendEdge(false);
                                trendUpEdge = currentStep.endValue;

                                // The next pending step starts where this column ends, both in
                                // index and in time.
                                LineBreakStep step1 = new LineBreakStep();
                                step1.startIndex = currentStep.endIndex;
                                step1.startDateTime = currentStep.endDateTime;
                                step1.endDateTime = tick.getEndDateTime();
                                currentStep = step1;
                            } else if (minTickPrice < trendDownEdge)
                            {
                                int i = zebra.size() - 1;
                                LineBreakStep step = null;
                                while ((step = (LineBreakStep) zebra.getStep(i--)) != null && step.isBreak);

                                // Mirror of the up case: it continues from the down edge, or on
                                // reversal starts at the top of the last up column.
                                currentStep.startValue =
                                    step == null || step.getDirection() == TREND_DOWN ? trendDownEdge
                                            : step.startValue;
                                currentStep.endValue = source == 0 ? minTickPrice : tick.getLowPrice();
                                currentStep.endIndex = currentStep.startIndex + indexStep;
                                addStep(currentStep);
                                trendUpEdge = getTrendEdge(true);
                                trendDownEdge = currentStep.endValue;

                                LineBreakStep step1 = new LineBreakStep();
                                step1.startIndex = currentStep.endIndex;
                                step1.startDateTime = currentStep.endDateTime;
                                step1.endDateTime = tick.getEndDateTime();
                                currentStep = step1;
                            }
                        }
                    }
                    // The last step is stretched to the last tick's end time, so lookups by time
                    // up to the present find it.
                    if (!zebra.isEmpty())
                        ((LineBreakStep) zebra.getLastStep()).endDateTime = cache.getLastTickEndDateTime();
                }
            } // synchronized zebra
        } finally
        {
            trendObject.getChartComponent().stopCalculation(false);
        }
    }
    
    public boolean updateConfigurationParameters(ConfigurationParameters parameters)
    {
        boolean isGroupExist = super.updateConfigurationParameters(parameters);

        if (isGroupExist)
        {
            // The reverse size field is added only when super reports that the renderer's
            // parameter group exists.
            parameters.addParameter(
                getParameterName(REVERSE_SIZE_KEY),
                new IntegerField(1, 20, reverseSize, 0, 100));
        }

        return isGroupExist;
    }

    public boolean acceptConfigurationParameters(ConfigurationParameters parameters)
    {
        boolean bChanged = super.acceptConfigurationParameters(parameters);

        IntegerField field =
            (IntegerField) parameters.getParameter(getParameterName(REVERSE_SIZE_KEY));

        int newValue;
        try
        {
            // Any failure reading the field is silently ignored, so reverseSize and the stored
            // trend parameter stay unchanged.
            newValue = field.getValue();

            if (newValue != reverseSize)
            {
                reverseSize = newValue;
                bChanged = true;
            }
            // The value is mirrored into the trend parameters so that setDefaultParameters finds
            // it for later instances.
            trendObject.setParameter(getInternalName(REVERSE_SIZE_KEY, true), new Integer(reverseSize));
        } catch (Exception e)
        {
        }

        // A rebuild is requested when anything changed or a hard refresh is asked for.
        if (bChanged || parameters.isHartRefresh())
        {
            try
            {
                // The active request is raised before the cache is handed to the step list again,
                // and then listeners get a status change event.
                zebra.incraseActiveRequests(null);
                zebra.dataArrived((ChartDataTick) null, trendObject.getDataCache());
                ChartPanel chartTool = (ChartPanel) trendObject.getChartTool();
                chartTool.fireStatusChangedEvent(new ChartStatusChangeEventImpl(3, chartTool,
                    null));
            } catch (Exception e2)
            {
                ILog.log(4, e2);
            }
        }

        return bChanged;
    }

    /** Method for reading renderer customization.
     */
    public void read(Element xmlElement, int version)
    {
        super.read(xmlElement, version);

        try
        {
            // If the attribute is missing, DEFAULT_REVERSE_SIZE is used. The result is copied into
            // the trend parameters, as in acceptConfigurationParameters.
            reverseSize =
                DomHelper.getAttribute(
                    xmlElement,
                    getInternalName(REVERSE_SIZE_KEY, false),
                    DEFAULT_REVERSE_SIZE);
            trendObject.setParameter(getInternalName(REVERSE_SIZE_KEY, true), new Integer(reverseSize));
        } catch (Exception e)
        {
            ILog.log(4, e);
        }
    }

    /** Method for writing renderer customization.
     */
    public Element write(Element xmlElement, int version)
    {
        Element root = super.write(xmlElement, version);

        // The reverse size is stored on the element returned by super, under the same attribute
        // name that read uses.
        DomHelper.setAttribute(root, getInternalName(REVERSE_SIZE_KEY, false), reverseSize);

        return root;
    }

    /** Returns string representation of the object. Use for debugging puposes only. */
    public String toString()
    {
        try
        {
            StringBuffer ret = new StringBuffer();

            // One line per step, each ended by CRLF, including break steps.
            for (int i = 0; i < zebra.size(); i++)
            {
                LineBreakStep step = (LineBreakStep) zebra.getStep(i);
                ret.append(step).append("\r\n");
            }
            return ret.toString();
        } catch (Exception e)
        {
            return "Error by toString(): " + e.getMessage();
        }
    }

    /**
     * Returns one polyline made of the end points of the non-break steps in the given period range.
     * @param startIndex - index of period of the first point.
     * @param endIndex - index of period after the last point.
     */
    public synchronized ChartPoint[][] getLineData(ChartDataCache cache, int startIndex, int endIndex)
    {
        // The period range is clamped to the cache; for example, -3..50 on a cache of 40 becomes
        // 0..40.
        int startDataIndex = Math.max(0, startIndex);
        int endDataIndex = Math.min(endIndex, cache.size());

        if ((endDataIndex - startDataIndex) < 1 || zebra == null)
            return new CPoint[0][0];

        // The step range runs from one step before the first period's start to one step past the
        // last period's start, so columns overlapping either end are included.
        int firstStep = Math.max(0, zebra.getFirstIndex(cache.getStartDateTime(startDataIndex)) - 1);
        // The end index is exclusive, so the last valid cache index is used for the upper date
        // lookup.
        int endDataDateTime = Math.min(endDataIndex, cache.size() - 1);
        int lastStep = zebra.getFirstIndex(cache.getStartDateTime(endDataDateTime)) + 1;
        lastStep = Math.min(zebra.size(), lastStep);

        ArrayList points = new ArrayList();
        CPoint prev = null;
        for (int i = firstStep; i < lastStep; i++)
        {
            LineBreakStep step = (LineBreakStep) zebra.getStep(i);

            // Break steps are skipped, so the polyline joins the column ends across gaps.
            if (!step.isBreak)
                points.add(new CPoint(step.getEndDateTime(), step.endValue));
        }

        // The result is always a single polyline; it is empty when no non-break step falls in the
        // range.
        CPoint[][] ret = new CPoint[1][points.size()];
        points.toArray(ret[0]);

        return ret;
    }

    // ///////////////////////////////////////////////////////////
    // Helper class for zebra line step.
    // ///////////////////////////////////////////////////////////
    private static class LineBreakStep extends NonProportionalStep implements ChartSignal
    {
        /**
         * A column runs from startValue to endValue; the order of the two gives the direction.
         */
        double startValue; // Vertical range for Zebra step.

        double endValue; // Vertical range for Zebra step.

        private int getDirection()
        {
            // Equal start and end values count as up.
            return endValue >= startValue ? TREND_UP : TREND_DOWN;
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer().append(super.toString());
            return sb.append(", ").append(startValue).append(", ").append(endValue).append(", ").append(getDirection())
                .toString();
        }
    } // Step
}
