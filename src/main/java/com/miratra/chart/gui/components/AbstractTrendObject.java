/*
 * Base for chart trend lines. It holds a ChartDataCache and a ChartTrendRenderer that subclasses
 * supply, converts between values, screen pixels and the percentage scale, and builds HTML
 * tooltips and range info from the cache. Drawing points come from the renderer through
 * getLineData, which keeps the last result behind a soft reference keyed by index range and the
 * cache state id. Configuration runs both ways: updateConfigurationParameters adds a renderer
 * combo and the cache's fields, and acceptConfigurationParameters applies them back, then fires
 * the cache's dependence event and corrects the chart panel. Fraction digits, number format and
 * instrument come from the parent, which must be a ChartTrendObject.
 */
package com.miratra.chart.gui.components;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartInstrument;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractRangeFinder;
import com.miratra.chart.data.core.StepCalculator;
import com.miratra.chart.gui.components.renderers.AbstractTrendRenderer;
import com.miratra.chart.gui.components.stickers.AbstractSticker;
import com.miratra.chart.gui.config.fields.ComboBoxField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.primitives.CPoint;
import com.miratra.gui.utils.NLS;
import com.miratra.log.ILog;

import java.awt.Color;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Acts as its own ChartScaleConvertor, so in percentage mode values are rescaled against this
 * trend's reference value before the chart component's own conversion.
 */
abstract public class AbstractTrendObject extends AbstractMultiPaintObject implements Configurator , ChartTrendObject , ChartScaleConvertor
  {
  protected ChartDataCache dataCache;
  
  /**
   * When false, read and write skip the data cache's own persisted state.
   */
  private boolean saveDataCache = true;
  
  protected LinkedList alarmObservers;
  /**
   * State id of dataCache at the last rebuild of lineDataCache; -1 until the first build.
   */
  private long cachedStateId = -1;
  /**
   * When false, isRendererSupported accepts only the class of the current renderer.
   */
  protected boolean isRenderChangable = true;
  /**
   * Optional list of allowed renderer descriptors; null means any renderer that passes the other
   * checks in isRendererSupported.
   */
  protected ChartObjectDescriptor[] supportedRenderers = null;

  /**
   * Gates the renderer combo in configuration and the Renderer attribute in read and write.
   */
  protected boolean isLine = true;
  protected boolean isAlwaysShowLastValue = false;
  /**
   * Index range of the cached line data; a request with a different range rebuilds it.
   */
  private int cachedFirstIndex = -1;
  private int cachedToIndex = -1;
  /**
   * Soft reference, so the point arrays can be reclaimed under memory pressure; a cleared
   * reference only forces a rebuild.
   */
  private SoftReference lineDataCache = null;
  
  /**
   * Reference value to compare against before reusing the percent factors; it starts at
   * Double.MAX_VALUE, so the first call computes both factors.
   */
  private double cachedReferenceValue = Double.MAX_VALUE;
  /**
   * Reciprocal pair: percentScale turns a value into a percent of the reference value, and
   * percentUnit turns a percent back into a value.
   */
  private double percentScale = Double.MAX_VALUE;
  private double percentUnit = Double.MAX_VALUE;
  
  public ChartDataCache getDataCache()
    {
    return dataCache;
    }
  public void setSaveDataCache(boolean saveDataCache)
    {
    this.saveDataCache = saveDataCache;
    }
  public boolean isLine()
    {
    return isLine;
    }
  /**
   * Returns this object, so callers get the percentage-aware conversions below rather than the
   * chart component's converter.
   */
  public ChartScaleConvertor getScaleConverter()
    {
    return this;
    }

  public boolean isAlwaysShowLastValue()
    {
    return isAlwaysShowLastValue;
    }
  public void setAlwaysShowLastValue(boolean alwaysShowLastValue)
    {
    this.isAlwaysShowLastValue = alwaysShowLastValue;
    }

  
  protected AbstractTrendObject(ChartComponent chart , ChartMultiPaintObject pobj) throws UnsupportedPaintObjectException
    {
    super(chart , pobj);
    }

  /**
   * Walks children by passing the previous element to next, starting from null, and collects the
   * AbstractSticker instances in list order.
   */
  public List getStickers()
    {
    ArrayList al = new ArrayList();
    ChartPaintObject obj = null;
    while((obj = children.next(obj)) != null)
      {
      if (obj instanceof AbstractSticker)
        al.add(obj);
      }
    return al;
    }
  
  /**
   * Calls the renderer class's static getInstance(ChartTrendObject, int) by reflection with this
   * object and the type. Any failure, including a missing method, is logged through ILog and the
   * current renderer is returned instead.
   */
  public ChartTrendRenderer createRenderer(ChartObjectDescriptor desc, int type)
    {
    try
      {
      return (ChartTrendRenderer)desc.getChartObjectClass().getMethod("getInstance" , new Class[] { ChartTrendObject.class , Integer.TYPE}).invoke(null, new Object[] { this , new Integer(type)});
      }
    catch(Exception ex)
      {
      ILog.log(32, ex);
      return getRenderer();
      }
      
    }
  /**
   * The cast truncates toward zero, so 99.7 becomes pixel 99.
   */
  public int convertValueToScreen(double value)
    {
    return (int)convertValueToScreenDouble(value);
    }
    
  /**
   * In percentage mode the value first becomes a percent of the reference value: with reference
   * 50, value 75 becomes 150 before the chart component maps it to the screen.
   */
  public double convertValueToScreenDouble(double value)
    {
    if (chartComponent.isPercentage())
      value *= getPercentScale();
    
    return chartComponent.convertValueToScreenDouble(value);
    }

  /**
   * Inverse of convertValueToScreenDouble: in percentage mode the chart component's result is a
   * percent and is multiplied by percentUnit, so 150 with reference 50 gives back 75.
   */
  public double convertScreenToValue(double value)
    {
    double result = chartComponent.convertScreenToValue(value);
    if(chartComponent.isPercentage())
        result *= getPercentUnit();
    
    return result;
    }

  /**
   * Delegates to the chart component's scale converter without the percentage rescaling that the
   * other conversions apply.
   */
  public double convertScreenToScaleValue(double value)
    {
    return getChartComponent().getScaleConverter().convertScreenToScaleValue(value);
    }
  public boolean isLogarithmic()
    {
    return getChartComponent().getScaleConverter().isLogarithmic();
    }
  public boolean isPercentage()
    {
    return getChartComponent().getScaleConverter().isPercentage();
    }

  /**
   * Pure rescaling with no screen mapping: the value times percentScale in percentage mode,
   * unchanged otherwise.
   */
  public double convertValueToVerticalScale(double value)
    {
    return ((chartComponent.isPercentage()) ? value * getPercentScale() : value);
    }

  public double convertVerticalScaleToValue(double value)
    {
    return ((chartComponent.isPercentage()) ? value * getPercentUnit() : value);
    }

  public double convertValueToScaleValue(double value)
    {
    if (chartComponent.isPercentage())
      value *= getPercentScale();
    
    return chartComponent.convertValueToScaleValue(value);
    }

  /**
   * Unlike convertValueToScaleValue, this applies the percent factor even when the chart is not in
   * percentage mode.
   */
  public double convertValueToPercentValue(double value)
    {
    value *= getPercentScale();
    
    return chartComponent.convertValueToScaleValue(value);
    }

  public double convertScaleValueToValue(double value)
    {
    double result = chartComponent.convertScaleValueToValue(value);
    if (chartComponent.isPercentage())
      result *= getPercentUnit();
    return result;
    }


  /**
   * Keeps the current renderer when its class is among the descriptors and otherwise switches to
   * the first one, so the array must be non-empty because renderers[0] is read in that case.
   */
  public void setSupportedRenderers(ChartObjectDescriptor[] renderers)
    {
    supportedRenderers = renderers;
    boolean found = false;
    for(int i = 0; !found && i < renderers.length; i++)
      found = getRenderer().getClass() == renderers[i].getChartObjectClass();
    if (!found)
      {
      setRenderer(renderers[0]);
      }
    }

  /**
   * There are three outcomes. A PaintObjectInfo under (x, y) returns only its display value.
   * Otherwise, if there is a cache and an element at the date for x, the result is an HTML table
   * of time and formatted value under the bold superclass tooltip. In every other case the
   * superclass tooltip is returned unchanged.
   */
  public String getTooltipAt(ChartComponent chart , int x , int y)
    {
    String result = super.getTooltipAt(chart, x, y);
    Object data = graphicsAdapter.getUserObject(x, y);
    ChartDataCache cache = getDataCache();
    if (data instanceof PaintObjectInfo)
      return ((PaintObjectInfo)data).getDisplayValue();
    else if (cache != null)
      {
      // The index comes back packed in a long, and isPositionExist and extractPosition decode it,
      // so it is never used as an index directly.
      long position = cache.getElementIndexForDateTime(chart.convertScreenToDateTime(x));
      if (AbstractRangeFinder.isPositionExist(position))
        {
        int pos = AbstractRangeFinder.extractPosition(position);
        double value = cache.getValue(pos);
        DateFormat df = ChartControllerManager.getDateFormat(((chart.isIntraday()) ? 10 : 5));
        String dateString = null;
        // compare with last compression
        int lastCompression = cache.getCompressionType();
        int compressionPeriod = cache.getCompressionSize();
            
        long startDate = cache.getStartDateTime(pos);
        long endDate = cache.getEndDateTime(pos);
        // A from-to range is shown only for elements whose start lies before their end and that
        // either have a compression size above 1 or a compression type other than 5, 0, 1 and 2.
        // If both ends format the same, one date is shown.
        if (startDate < endDate && (compressionPeriod > 1 || (lastCompression != 5 && lastCompression != 0 && lastCompression != 1 && lastCompression != 2)))
          {
          String fromDateString = df.format(new Long(startDate));
          String toDateString = df.format(new Long(endDate));
          dateString = (fromDateString.equals(toDateString)) ? fromDateString : (fromDateString + "&nbsp;-&nbsp;" + toDateString);
          }
        // Fallback when no range applies: the element's start time alone.
        if (dateString == null)
          dateString = df.format(new Long(cache.getStartDateTime(pos)));
        StringBuffer tooltip = new StringBuffer();
        tooltip.append("<html><body><b>").append(result);
        tooltip.append("</b><table cellpadding=\"1\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
        tooltip.append("<tr><td>").append(NLS.getNLS("Time")).append(":</td><td>").append(dateString).append("</td></tr>");
        tooltip.append("<tr><td>").append(NLS.getNLS("Value")).append(":</td><td>").append(chart.formatVertical(value, false)).append("</td></tr>");
        tooltip.append("</table></body></html>");
        result = tooltip.toString();
        }
      }
    return result;
    }

  /**
   * Delegates to the parent, which must be a ChartTrendObject or the cast fails; getFractionDigits
   * and getVerticalFormat rely on the same.
   */
  public ChartInstrument getInstrument()
    {
    return ((ChartTrendObject)parent).getInstrument();
    }

  public abstract void setRenderer(ChartTrendRenderer renderer);
  public abstract void setRenderer(ChartObjectDescriptor renderer);
  public abstract void setRenderer(Class renderer);
  public abstract ChartTrendRenderer getRenderer();

  /**
   * The trend is unregistered from the chart and its cache cleared only after the superclass
   * removal reports success and a chart component is set.
   */
  public boolean remove()
    {
    boolean result = super.remove();
    if (result)
      {
      if (chartComponent != null)
        {
        chartComponent.removeTrendObject(this);
        if (dataCache != null)
          dataCache.clear();
        }
      }
    return result;
    }
  public abstract double getReferenceValue();
  
  /**
   * Three filters apply in order. Renderer changes must be allowed or the class must be the
   * current renderer's. The class must be listed in supportedRenderers when that array is set.
   * Finally, the class's static isObjectSupported(ChartTrendObject) must return true for this
   * object.
   */
  public boolean isRendererSupported(Class rendererClass)
    {
    boolean result = isRenderChangable || (getRenderer().getClass() == rendererClass);
    if (supportedRenderers != null && result)
      {
      result = false;
      for(int i = 0; i < supportedRenderers.length; i++)
        if (supportedRenderers[i].getChartObjectClass() == rendererClass)
          {
          result = true;
          break;
          }
      }
    if (result)
      {
      Object objSupported;
      try
        {
        objSupported = rendererClass.getMethod("isObjectSupported", new Class[]
        { ChartTrendObject.class}).invoke(null, new Object[]
        { this});
        result &= result && ((Boolean)objSupported).booleanValue();
        }
      catch(Exception e)
        {
        // If the reflective check fails, the error is logged and the result of the first two
        // filters stands.
        ILog.log(32,e);
        }
      }
    return result;
    }

  /**
   * The combo lists every renderer ChartControllerManager offers for this trend, preselects the
   * current renderer's descriptor and stores the current renderer instance as that entry's saved
   * value, so selecting it needs no new instance.
   */
  protected void updateTrendParameters(ConfigurationParameters config, boolean addRenderer)
    {
    if (addRenderer)
      {
      ChartObjectDescriptor[] renderers = ChartControllerManager.getTrendRenderers(this);
      if (renderers.length > 0)
        {
        ChartObjectDescriptor objDesc = ChartControllerManager.getDescriptorByObject(getRenderer());
        ComboBoxField rendererField = new RendererField(renderers , objDesc, 0);
        rendererField.setSavedValue(getRenderer());
        config.addParameter("Renderer", rendererField);
        }
      }
    // The cache adds its fields while this object is the active configurator. It is set again
    // afterwards so that later additions by the caller still go to this object, whatever the cache
    // left active.
    config.setActiveConfiguratorDirect(this);
    if (dataCache != null)
      dataCache.updateConfigurationParameters(config);
    config.setActiveConfiguratorDirect(this);
    }
  public boolean updateConfigurationParameters(ConfigurationParameters config)
    {
    // The superclass's return value decides whether the renderer field is added; only line trends
    // get renderer and cache fields here.
    boolean useRenderer = super.updateConfigurationParameters(config);
    config.setActiveConfigurator(this);
    if (isLine)
      updateTrendParameters(config, useRenderer);
    return useRenderer;
    }
  
  /**
   * Swaps the renderer only when the selected instance differs by identity. The renderer then
   * reads its settings with the field as active configurator, matching how RendererField
   * registered them. Returns true if any part changed.
   */
  protected boolean acceptTrendParameters(ConfigurationParameters config)
    {
    boolean result = false;
    
    RendererField field = (RendererField)config.getParameter("Renderer");
    if (field != null)
      {
      ChartTrendRenderer renderer = (ChartTrendRenderer)field.getSavedValue(field.getSelectedIndex());
      if (getRenderer() != renderer)
        {
        setRenderer(renderer);
        result = true;
        }
      config.setActiveConfiguratorDirect(field);
      result |= getRenderer().acceptConfigurationParameters(config);
      config.setActiveConfiguratorDirect(this);
      }
    if (dataCache != null)
      {
      result |= dataCache.acceptConfigurationParameters(config);
      }
    return result;
    }
  public boolean acceptConfigurationParameters(ConfigurationParameters config)
    {
    boolean result = false;
    config.setActiveConfiguratorDirect(this);
    // The non-short-circuit | makes both the superclass and the trend parameters apply, even when
    // the first already reports a change.
    result |= super.acceptConfigurationParameters(config) | acceptTrendParameters(config);
    
    // The cache's dependence event fires only when something changed, but the chart panel is
    // corrected every time.
    if (result && getDataCache() != null)
      getDataCache().fireDependenceEvent();
      
    getChartComponent().getChartPanel().correct();
    config.setActiveConfiguratorDirect(this);
    return result;
    }

  /**
   * Reads up to the cache size, so dataCache must be set.
   */
  public ChartPoint[][] getLineData(int fromIndex)
    {
    return getLineData(fromIndex, dataCache.size());
    }
  /**
   * Forces the next getLineData call to rebuild even if the indexes and state id are unchanged.
   */
  protected void clearLineDataCache()
    {
    lineDataCache = null;
    }
  /**
   * Repeated calls with the same range and an unchanged cache state id return the same array
   * object, so callers share it and must not modify it.
   */
  public ChartPoint[][] getLineData(int fromIndex, int toIndex)
    {
    ChartPoint[][] result = null;
    
    SoftReference sf = lineDataCache;
    // Rebuild when the soft reference was cleared or never set, or when the indexes or the
    // data cache state id changed. Otherwise the cached arrays are reused.
    if (sf == null || (result = (ChartPoint[][])sf.get()) == null || cachedFirstIndex != fromIndex || cachedToIndex != toIndex || cachedStateId != dataCache.getStateId())
      {
      cachedStateId = dataCache.getStateId();
      cachedFirstIndex = fromIndex;
      cachedToIndex = toIndex;
      result = getRenderer().getLineData(dataCache, cachedFirstIndex, cachedToIndex);
      lineDataCache = new SoftReference(result);
      }
    return result;
    }
  /**
   * Restores what write stores: the renderer by descriptor id and then its own settings, the
   * preferred flag, the cache state when saveDataCache is on, and finally the superclass. Under
   * DOM a missing Preferred attribute reads as an empty string, which fails the check.
   */
  public void read(Element e, int version)
    {
    String isPreferred = e.getAttribute("Preferred");
    String rendererId = e.getAttribute("Renderer");
    if (rendererId != null && rendererId.length() > 0 && !isMultiRenderer() && isLine())
      {
      setRenderer(ChartControllerManager.getDescriptorById(rendererId));
      getRenderer().read(e, version);
      }
    if (isPreferred.equals("True"))
      getChartComponent().setPreferredLine(this);
    if (dataCache != null && saveDataCache)
      dataCache.read(e, version);
    super.read(e, version);
    }
  public Element write(Element e, int version)
    {
    // The superclass element is written first and the trend's attributes are added to it, while
    // read handles the superclass last.
    Element result = super.write(e, version);
    if (!isMultiRenderer() && isLine() && getRenderer() != null)
      {
      result.setAttribute("Renderer", getRenderer().getObjectId());
      getRenderer().write(result, version);
      }
    if (chartComponent.getPreferredTrendObject() == this)
      result.setAttribute("Preferred", "True");
    if (dataCache != null && saveDataCache)
      dataCache.write(result, version);
    return result;
    }
  public Color getPaintColor(ChartScheme scheme, int version, boolean isFill, int position)
    {
    return null;
    }

  protected boolean isMultiRenderer()
    {
    return false;
    }
  public StepCalculator getStepCalculator(boolean isHorizontal)
    {
    return null;
    }
  /**
   * Without a renderer an empty array is returned, never null.
   */
  public ChartPoint[] getSnapValues(int x)
    {
    ChartPoint[] result;
    ChartTrendRenderer renderer = getRenderer();
    if (renderer != null)
      result = renderer.getSnapValues(dataCache, x);
    else
      result = new CPoint[0];
    return result;
    }
  /**
   * Concatenates the arrays in order: lengths 2 and 3 give 5 points, with the second array at
   * positions 2 to 4. Elements must be CPoint instances because they are copied into a CPoint
   * array.
   */
  protected ChartPoint[] mergePoints(ChartPoint[][] ppoints)
    {
    int len = 0;
    for(int i = 0; i < ppoints.length; i++)
      len += ppoints[i].length;
    CPoint[] points = new CPoint[len];
    int pos = 0;
    for(int i = 0; i < ppoints.length; i++)
      {
      System.arraycopy(ppoints[i], 0, points, pos, ppoints[i].length);
      pos += ppoints[i].length;
      }
    return points;
    }
  /**
   * Looks for a rounded value within one pixel of value. upperDecimal and lowerDecimal are the
   * values at the neighbouring pixels, and the first step whose rounded-up result lies between
   * them wins. If none fits, value is rounded up to a multiple of the vertical resolution times
   * upOrDown.
   */
  public double adaptForVerticalResolution(double value, double upOrDown)
    {
    int intVal = convertValueToScreen(value);
    double upperDecimal = convertScreenToValue(intVal + 1);
    double lowerDecimal = convertScreenToValue(intVal - 1);
    double upRes = getVerticalResolution() * upOrDown;
    
    double result = (long)Math.ceil(value / upRes) * upRes;

    double prevPow = 100;
    int newPow = 2;
    // try rounding steps 100, 50, 10, 5, 1, ... down to the resolution
    while(prevPow > upRes)
      {
      double pow = 1./ prevPow;
      // This equals ceil(value / step) * step: for value 123.4 the steps give 200, 150, 130, 125
      // and 124 in turn until one fits the pixel band.
      double candidate = (long)Math.ceil(value / prevPow) / pow;
      if ((candidate >= upperDecimal && candidate <= lowerDecimal) || (candidate <= upperDecimal && candidate >= lowerDecimal))
        return candidate;
      prevPow /= newPow;
      // newPow toggles between 2 and 5, because 7 - 2 = 5 and 7 - 5 = 2.
      newPow = 7 - newPow;
      }
    return result;
    }
  /**
   * Shows the change between the existing elements at fromDate and toDate. A rise is shown in
   * green with a plus sign, a fall in red, each with the percentage against |fromValue|; 80 to 100
   * gives +20 and (+25%).
   */
  public String getInfo(ChartComponent chart , long fromDate, long toDate)
    {
    if (dataCache != null)
      {
      StringBuffer result = new StringBuffer();
      double fromValue = dataCache.getValue(dataCache.getExistingIndex(fromDate));
      double toValue = dataCache.getValue(dataCache.getExistingIndex(toDate));
      result.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
      result.append("<tr><td align=\"center\" width=\"50%\"><b>");
      if (fromValue < toValue)
        {
        result.append("<font color=\"#009900\">").append('+').append(chart.formatVertical(toValue - fromValue, false)).append("</font></b></td>");
        result.append("<td align=\"center\" width=\"50%\"><b><font color=\"#009900\">").append("(+").append(chart.formatVertical(100*(toValue - fromValue)/Math.abs(fromValue), true)).append("%)</font>");
        }
      else if (toValue < fromValue)
        {
        result.append("<font color=\"#FF0000\">").append(chart.formatVertical(toValue - fromValue, false)).append("</font></b></td>");
        result.append("<td align=\"center\" width=\"50%\"><b><font color=\"#FF0000\">").append("(").append(chart.formatVertical(100*(toValue - fromValue)/Math.abs(fromValue), true)).append("%)</font>");
        }
      else
        {
        result.append("0").append("</b></td>");
        result.append("<td align=\"center\" width=\"50%\"><b>").append("(0%)");
        }
      result.append("</b></td></tr></table>");
      return result.toString();
      }
    else
      return super.getInfo(chart, fromDate, toDate);
    }
  
  /**
   * The factors are 100 / reference and reference * 0.01, so reference 50 gives scale 2 and unit
   * 0.5. Both are recomputed whenever the reference differs from cachedReferenceValue.
   */
  private double getPercentScale()
    {
    if (cachedReferenceValue == getReferenceValue())
      return percentScale;
    else
      {
      percentScale = 100.0 / getReferenceValue();
      percentUnit = getReferenceValue() * 0.01;
      return percentScale;
      }
    }
  private double getPercentUnit()
    {
    if (cachedReferenceValue == getReferenceValue())
      return percentUnit;
    else
      {
      percentScale = 100.0 / getReferenceValue();
      percentUnit = getReferenceValue() * 0.01;
      return percentUnit;
      }
    }
  public int getFractionDigits()
    {
    return ((ChartTrendObject)parent).getFractionDigits();
    }

  /**
   * At least two decimals: 4 fraction digits give 0.0001, while 0 or 1 give 0.01.
   */
  public double getVerticalResolution()
    {
    return Math.pow(10, Math.min(-2, -getFractionDigits()));
    }
  public NumberFormat getVerticalFormat()
    {
    return ((ChartTrendObject)parent).getVerticalFormat();
    }
  
  /**
   * Renderer combo whose saved values are renderer instances; rendererType is passed to
   * createRenderer when an entry without one is selected.
   */
  protected class RendererField extends ComboBoxField
    {
      int rendererType;
    public RendererField(ChartObjectDescriptor[] vals, ChartObjectDescriptor selectedObj , int rendererType)
      {
      super(vals, selectedObj);
      this.rendererType = rendererType;
      }
    public boolean acceptConfigurationParameters(ConfigurationParameters config)
      {
      return super.acceptConfigurationParameters(config);
      }
    /**
     * Registers the selected renderer's own fields under this field, which is the configurator
     * acceptTrendParameters makes active when applying them.
     */
    public boolean updateConfigurationParameters(ConfigurationParameters config)
      {
      boolean result = super.updateConfigurationParameters(config);
      AbstractTrendRenderer renderer = (AbstractTrendRenderer)getSavedValue(getSelectedIndex());
      if (config.setActiveConfigurator(this, renderer))
        renderer.updateConfigurationParameters(config);
      return result;
      }
    /**
     * Applies the current parameter values to the renderer saved for the current entry, with this
     * field as active configurator.
     */
    protected void deselect(Object obj, Object newValue)
      {
      ConfigurationParameters params = getConfigurationParameters();
      AbstractTrendRenderer renderer = (AbstractTrendRenderer)getSavedValue();
      if (renderer != null)
        {
        params.setActiveConfiguratorDirect(this);
        renderer.acceptConfigurationParameters(params);
        }
      }
    /**
     * Creates a renderer lazily for an entry that has none yet, then recreates the parameters.
     */
    protected void select(Object obj)
      {
      ConfigurationParameters params = getConfigurationParameters();
      ChartTrendRenderer renderer = (ChartTrendRenderer)getSavedValue();
      if (renderer == null)
        {
        if (AbstractTrendObject.this != null)
          {
          setSavedValue(createRenderer((ChartObjectDescriptor)getSelectedObject(), rendererType));
          }
        }
      if (params != null)
        params.recreate();
      }
    }
  }
