/*
 * Draws one instrument's price series on the chart using two renderers: one is used while the data
 * cache reports intraday data, the other otherwise. Painting, vertical-scale drawing and
 * range-extreme correction all go through whichever renderer is current. The data cache is a
 * TrendTickCache subclass whose dataArrived overrides rebuild the earnings signal container when
 * they are passed a null tick or tick array. setInstrument swaps the cache's delegate and
 * re-registers the cache with the chart panel. Configuration, XML read/write and tooltips all
 * consult the same cache and renderer pair, and each renderer swap unregisters the old renderer
 * and registers the new one with this trend.
 */
package com.miratra.chart.gui.components.trendlines;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartDataTick;
import com.cortalconsors.service.gui.ichart.ChartEarning;
import com.cortalconsors.service.gui.ichart.ChartInstrument;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartSignal;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTickFilter;
import com.cortalconsors.service.gui.ichart.ChartTrendRenderer;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.InstrumentController;
import com.miratra.chart.data.InstrumentTickCache;
import com.miratra.chart.data.TrendTickCache;
import com.miratra.chart.data.core.StepCalculator;
import com.miratra.chart.data.indicators.SignalsCache;
import com.miratra.chart.gui.ChartComponentImpl;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.AbstractTrendObject;
import com.miratra.chart.gui.components.PaintObjectInfo;
import com.miratra.chart.gui.components.renderers.AbstractTrendRenderer;
import com.miratra.chart.gui.components.renderers.CandlesTicksTrendRenderer;
import com.miratra.chart.gui.components.renderers.LayersTrendRenderer;
import com.miratra.chart.gui.components.signals.EarningSignal;
import com.miratra.chart.gui.components.signals.SignalsContainer;
import com.miratra.chart.gui.config.fields.CheckBoxField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.DateTimeController;
import com.miratra.chart.gui.core.Scheme;
import com.miratra.chart.gui.core.VerticalScaleFormat;
import com.miratra.gui.utils.IconFactory;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.text.DateFormat;
import java.text.NumberFormat;

import javax.swing.Icon;
import javax.swing.JMenu;

import org.w3c.dom.Element;

public class Trend extends AbstractTrendObject {		
	
	/**
	 * Shared logger; checkSignals and paint log caught exceptions through it at level 1.
	 */
	private static Logger logger = Logger.getLogger(Trend.class.getName());

	public static final String OBJECT_ID = "Trend.Standart";
	/**
	 * Name of the child XML element that holds the instrument when read or write runs with mode 0.
	 */
	public static final String GROUP     = "Instrument";
	
	/**
	 * Painted next to the tick-filter and data-filter lines in paintInfo with shape ids -101 and
	 * -100, which getTooltipAt uses to choose the tooltip text.
	 */
	public static final Icon WARNING_ICON = ChartIconFactory.getIcon("DataFilter.png");

	/**
	 * Used by getRenderer while the cache is intraday. It is created in slot 1 by the constructor
	 * and replaced by setRenderer, acceptTrendParameters and read.
	 */
	protected ChartTrendRenderer intradayRenderer;
	
	/**
	 * Used by getRenderer while the cache is not intraday. It is created in slot 2 and replaced by
	 * the same methods as the intraday renderer.
	 */
	protected ChartTrendRenderer historicRenderer;

	/**
	 * Holds the value last returned by the renderer's correctRangeExtrems; getReferenceValue falls
	 * back to it when no hard value is set.
	 */
	protected double referenceValue = 1.0;
	
	/**
	 * -Double.MAX_VALUE is the "not set" sentinel. With the sentinel, getReferenceValue uses
	 * referenceValue and write omits the ReferencePoint attribute.
	 */
	protected double hardReferenceValue = - Double.MAX_VALUE;
	
	/**
	 * Holds the last value passed to setFractionDigits; verticalFormat is adjusted only when that
	 * method runs.
	 */
	protected int fractionDigits = 100;
	
	/**
	 * Shared format whose minimum and maximum fraction digits both follow fractionDigits.
	 */
	protected NumberFormat verticalFormat = new VerticalScaleFormat(); 

	/**
	 * Earnings markers for this trend, rebuilt by checkSignals while holding the container's
	 * monitor.
	 */
	protected SignalsContainer signals = null;
	
	/**
	 * Создание нового трэнда с заданным инструментом и цветом
	 */
	public Trend(ChartComponent chart, ChartMultiPaintObject parent, ChartInstrument instrument, Color color)  throws UnsupportedPaintObjectException {
		// The instrument is set through the chained constructors before the colour is applied.
		this(chart, parent, instrument);
		setColor(color);
	}
	
	/**
	 * Создание нового трэнда с заданным инструментом
	 */
	public Trend(ChartComponent chart, ChartMultiPaintObject parent, ChartInstrument instrument)  throws UnsupportedPaintObjectException {
		// The base constructor must run first because setInstrument clears signals and casts
		// dataCache, and both are created there.
		this(chart, parent);
		setInstrument(instrument);
	}

	/**
	 * Создание нового трэнда. Внутри дня используются слои, для истории - свечи
	 */
	public Trend(ChartComponent chart, ChartMultiPaintObject parent)  throws UnsupportedPaintObjectException {
		super(chart, parent);
		// Slot 1 is intraday and slot 2 is historic; the same numbers are passed to createRenderer
		// and RendererField elsewhere.
		intradayRenderer = LayersTrendRenderer.getInstance(this, 1);
		historicRenderer = CandlesTicksTrendRenderer.getInstance(this, 2);
		// A null tick or tick array passed to dataArrived triggers checkSignals after the
		// superclass has handled it. Non-null arrivals only reach the superclass, and its result
		// is returned unchanged.
		dataCache = new TrendTickCache() {
			
			@Override
			public boolean dataArrived(ChartDataTick[] ticks, ChartDataCache dependentCache) {
				boolean result = super.dataArrived(ticks, dependentCache);
				if (ticks == null)
					Trend.this.checkSignals();
				return result;
			}
			@Override
			public boolean dataArrived(ChartDataTick tick, ChartDataCache dependentCache) {
				boolean result = super.dataArrived(tick, dependentCache);
				if (tick == null)
					Trend.this.checkSignals();
				return result;
			}			
		};

		signals = new SignalsContainer(chart, this, NLS.getNLS("Signals"));
		signals.setParentProtected(true);
		signals.setHeaderPainted(false);

		setSupportedRenderers(ChartControllerManager.getTrendRenderers(31));

		// Creates the graphicsAdapter that paint and paintInfo draw shapes into and that
		// getTooltipAt queries by position.
		createGraphicsAdapter();
		setActivityType(0);
	}

	/**
	 * Возвращает true, если класс TickCache, соответсвующий этому Trand'y содержит объемы 
	 */
	public boolean hasVolumeInfo() {
		// Emptiness is checked first, so an empty cache reports false without asking the cast
		// ChartTickCache.
		return !dataCache.isEmpty() && ((ChartTickCache)dataCache).hasVolumeInfo();
	}
	
	public double getHardReferenceValue() {
		return hardReferenceValue;
	}

	public void setHardReferenceValue(double value) {
		// A value equal to the current computed reference turns the override back into the
		// sentinel, so getReferenceValue follows later computations. For example, with a computed
		// value of 10.5, passing 10.5 stores -Double.MAX_VALUE, while passing 11.0 keeps 11.0 as a
		// fixed value.
		hardReferenceValue = (value == getCalculatedReferenceValue() ? - Double.MAX_VALUE : value);
	}	

	/**
	 * Устанавливает нструмент для текущего трэнда
	 */
	public void setInstrument(ChartInstrument instrument) {
		// The old instrument's markers are dropped at once; new ones appear when the cache next
		// calls checkSignals.
		signals.clear();
		
		// With a null instrument the format falls back to two decimals.
		setFractionDigits(instrument == null ? 2 : instrument.getFractionDigits());
		ChartPanel panel = (ChartPanel)getChartTool();
		
		TrendTickCache cache = (TrendTickCache)dataCache;
		// Captured before the delegate changes, so fireInstrumentChanged receives both the old and
		// the new instrument.
		ChartInstrument prevInstrument = cache.getInstrument();
		if (panel != null) {
			// The cache is detached from the panel only if its delegate currently holds an
			// instrument, and it is re-added below only when a new instrument is given.
			if (cache.getDelegate().getInstrument() != null)
				panel.removeDataCache(cache);
			
			if (instrument != null) {
				InstrumentTickCache oldDelegate = cache.getDelegate();
				// A fresh delegate is built from the current one instead of changing it in place,
				// and the cache is registered with the panel again after the swap.
				InstrumentTickCache delegate = new InstrumentTickCache(cache.getDelegate());
				delegate.setInstrument(instrument);
				cache.setDelgate(delegate);
				panel.addDataCache(cache);
				
				// Filter settings carry over to the new delegate. They are written into a scratch
				// root element, the old delegate is released from its instrument, and the new
				// delegate reads them back with mode 0.
				if (oldDelegate != null) {
					Element element = DomHelper.createElement("root");	
					oldDelegate.getRootFilter().write(element, 0);
					
					oldDelegate.setInstrument(null);
					delegate.read(element, 0);
				}
			} else {
				// With no new instrument the existing delegate is cleared and listeners are told
				// directly; the explicit fireInstrumentChanged call happens only in this branch
				// while a panel is attached.
				cache.getDelegate().setInstrument(instrument);
				cache.fireInstrumentChanged(prevInstrument, instrument);
			}
			// Runs after either branch as long as the trend is attached to a panel.
			panel.updateActiveInstrument();
		} else {
			// Without a panel, only the delegate's instrument changes and listeners are notified;
			// no cache registration happens.
			cache.getDelegate().setInstrument(instrument);
			cache.fireInstrumentChanged(prevInstrument, instrument);
		}
	}
	
	@Override
	public ChartInstrument getInstrument() {
		return dataCache == null ? null : ((TrendTickCache)dataCache).getInstrument();
	}
	
	/**
	 * Rebuilds the signal container from the instrument controller's signal cache. Only
	 * ChartEarning entries are kept, starting from the index getFirstIndex returns for the cache
	 * start, and a chart update is requested afterwards. Any exception, including one caused by a
	 * null controller, is logged, and the update is then skipped.
	 */
	protected void checkSignals() {
		try {
			// Holding the container's monitor makes the clear and refill one step for any other
			// code that locks the same object.
			synchronized (signals) {
				signals.clear();
				
				SignalsCache sc = ((TrendTickCache)getDataCache()).getInstrumentController().getSignals();
				if (sc != null && sc.size() > 0) {
					int firstIndex = sc.getFirstIndex(dataCache.getStartDateTime());
					// Entries are added only when an entry lies at or after the cache start.
					if (firstIndex < sc.size()) {
						for (int i = firstIndex; i < sc.size(); i++) {
							ChartSignal cs = sc.get(i);
							if (cs instanceof ChartEarning)
								signals.addSignal(new EarningSignal(signals, (ChartEarning)cs));
						}
					}
				}
			}
			// The chart update runs after the lock is released.
			chartComponent.update(false);
		}
		catch (Exception e) {
			logger.log(1, e);
		}
	}
	
	@Override
	public String getPaintStatus() {
		String result = super.getPaintStatus();
		ChartInstrument instrument = getInstrument();

		if (instrument != null) {
			String[] errors = instrument.getErrors();
			if (errors != null) {
				if (result == null)
					result = "";
					
				for (int i = 0; i < errors.length; i++) {
					if (result.length() > 0)
						result += ", ";
					result += errors[i];
				}
			}
		}
		return result;
	}
	
	/**
	 * Устанавливает цвет с которым будет отрисовываться вид трэнда
	 */
	public void setColor(Color color) {
		// Only stores the field; no repaint is requested here.
		this.color = color;
	}

	@Override
	public void correctRangeExtrems(ChartComponent chart, long startDateTime, long endDateTime, double[] extrems) {
		if (isPaintable()) {
			referenceValue = getRenderer().correctRangeExtrems(this, getDataCache(), chart, startDateTime, endDateTime, extrems);
			if (this == chart.getPreferredTrendObject())
				super.correctRangeExtrems(chart, startDateTime, endDateTime, extrems);
		}
	}
	
	/**
	 * Возвращает финальное значение трэнда
	 */
	public double getLastPrice() {
		// Returns -Double.MAX_VALUE when there is no cache.
		ChartTickCache dc = (ChartTickCache)getDataCache();
		
		return dc == null ? - Double.MAX_VALUE : dc.getLastValue();
	}

	@Override
	protected void updateTrendParameters(ConfigurationParameters parameters, boolean full) {
		if (full) {
			parameters.addParameter("Legenda", new CheckBoxField(isAlwaysShowLastValue));
			
			if (parameters.isSchemeMode()) {
				ChartObjectDescriptor[] renderers = ChartControllerManager.getTrendRenderers(this);
				if (renderers.length > 0) {

					//Intraday renderer
					ChartObjectDescriptor descriptor = ChartControllerManager.getDescriptorByObject(intradayRenderer);
					// The field is bound to slot 1 and seeded with the current renderer as its
					// saved value.
					RendererField field = new RendererField(renderers, descriptor, 1);
					field.setSavedValue(intradayRenderer);
					
					parameters.setDefaultGroupName(NLS.getNLS("Renderer.Intraday"));
					parameters.addParameter("Intraday", "Renderer", field, null, null);
					
					parameters.setActiveConfiguratorDirect(this);
					
					//Historic renderer
					parameters.setDefaultGroupName(NLS.getNLS("Renderer.Historic"));
					descriptor = ChartControllerManager.getDescriptorByObject(historicRenderer);
					field = new RendererField(renderers, descriptor, 2);
					field.setSavedValue(historicRenderer);
					
					parameters.addParameter("Historic", "Renderer", field, null, null);
				}	
			} else {
				ChartObjectDescriptor[] renderers = ChartControllerManager.getTrendRenderers(this);
				if (renderers.length > 0) {
					//Current mode renderer
					int mode = getChartTool().isIntraday() ? 1 : 2;
					ChartObjectDescriptor descriptor = ChartControllerManager.getDescriptorByObject(getRenderer());
					RendererField field = new RendererField(renderers, descriptor, mode);
					field.setSavedValue(getRenderer());
					parameters.addParameter("Renderer", field);
				}	
			}
			
		}
		
		parameters.setActiveConfiguratorDirect(this);
		if (dataCache != null)
			dataCache.updateConfigurationParameters(parameters);
		
		parameters.setActiveConfiguratorDirect(this);
		signals.updateConfigurationParameters(parameters);
	}
	
	@Override
	public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
		// The filter is captured before the base accept so a change of filter object can be
		// detected by identity afterwards. Fraction digits are re-read from the instrument only in
		// that case.
		ChartTickFilter filter = ((ChartTickCache)getDataCache()).getFilter();
		
		boolean result = super.acceptConfigurationParameters(parameters);
		
		if (filter != ((ChartTickCache)getDataCache()).getFilter()) {
			ChartInstrument instrument = getInstrument();
			if (instrument != null)
				setFractionDigits(instrument.getFractionDigits());
		}
		
		return result;
	}

	@Override
	protected boolean acceptTrendParameters(ConfigurationParameters parameters) {
		boolean result = false;

		result |= signals.acceptConfigurationParameters(parameters);
		
		parameters.setActiveConfiguratorDirect(this);
		CheckBoxField checkBoxField = (CheckBoxField)parameters.getParameter("Legenda");
		boolean showLastValue = checkBoxField.isSelected();
		if (showLastValue != isAlwaysShowLastValue()) {
			setAlwaysShowLastValue(!isAlwaysShowLastValue());
		}	
		
		// Outside scheme mode the base handles the single renderer field; in scheme mode both
		// slots are handled here.
		if (!parameters.isSchemeMode()) {
			result |= super.acceptTrendParameters(parameters);
		} else {
			//Intraday renderer
			RendererField field = (RendererField)parameters.getParameter("Intraday");
			if (field != null) {
				// A different renderer object replaces the slot: the old one is unregistered
				// before the new one is registered, which keeps registrations in step with the
				// slot.
				AbstractTrendRenderer renderer = (AbstractTrendRenderer)field.getSavedValue(field.getSelectedIndex());
				
				if (intradayRenderer != renderer) {
					if (intradayRenderer != null)
						intradayRenderer.unregister(this);
					intradayRenderer = renderer;
					if (intradayRenderer != null)
						intradayRenderer.register(this);
					result = true;
				}
				
				// The field becomes the active configurator while the renderer reads its own
				// parameters, and this trend is restored before the next lookup.
				parameters.setActiveConfiguratorDirect(field);
				result |= (renderer.acceptConfigurationParameters(parameters));
			}
			parameters.setActiveConfiguratorDirect(this);
			
			//Historic renderer
			field = (RendererField)parameters.getParameter("Historic");
			if (field != null) {
				// Same replacement and registration sequence as the intraday slot, applied to the
				// historic renderer.
				AbstractTrendRenderer renderer = (AbstractTrendRenderer)field.getSavedValue(field.getSelectedIndex());
				
				if (historicRenderer != renderer) {
					if (historicRenderer != null)
						historicRenderer.unregister(this);
					historicRenderer = renderer;
					if (historicRenderer != null)
						historicRenderer.register(this);
					result = true;
				}
				
				parameters.setActiveConfiguratorDirect(field);
				result |= (renderer.acceptConfigurationParameters(parameters));
			}
			parameters.setActiveConfiguratorDirect(this);
		}
		
		return result;
	}

	/**
	 * Возвращает объект, отвечающий за отрисовку трэнда
	 */
	@Override
	public ChartTrendRenderer getRenderer() {
		// Chooses by the cache's intraday flag, so a change of cache mode switches the painting
		// renderer without touching either field.
		return ((ChartTickCache)dataCache).isIntraday() ? intradayRenderer : historicRenderer;
	}

	
	@Override
	public String getTooltipAt(ChartComponent chart, int x, int y) {
		String result = super.getTooltip(chart);
		
		//Сперва пробуем получить данные с свечи, на которую указывает x
		int id = graphicsAdapter.getId(x, y);
		Object userObject = graphicsAdapter.getUserObject(x, y);
		
		if (userObject instanceof PaintObjectInfo)
			return ((PaintObjectInfo)userObject).getDisplayValue();
		else 
			if (id > -1) {
				ChartDataHistoricTick tick = ((ChartTickCache)dataCache).get(id);
				DateFormat dateFormat = ChartControllerManager.getDateFormat(((ChartTickCache)dataCache).isIntraday() ? 10 : 5);
				if (tick != null) {
					int type = dataCache.getCompressionType();
					int size = dataCache.getCompressionSize();
					
					long lastDay = tick.getStartDateTime();
					long finalDay = tick.getEndDateTime();
					
					String template = null;
					// A "start - end" range is shown only when the tick spans time and either the
					// compression size exceeds 1 or the type is none of 0, 1, 2 and 5. Identical
					// formatted ends collapse to one. For example, size 3 with differently
					// formatted ends gives "a&nbsp;-&nbsp;b", while size 1 with type 5 shows only
					// the start.
					if (lastDay < finalDay && (size > 1 || (type != 5 && type != 0 && type != 1 && type != 2))) {
						template = dateFormat.format(new Long(lastDay));
						String finalText = dateFormat.format(new Long(finalDay));
						if (!template.equals(finalText)) 
							template += "&nbsp;-&nbsp;" + finalText;
					}
					
					if (template == null)
						template = dateFormat.format(new Long(tick.getStartDateTime()));
					
					// Replacing spaces with &nbsp; keeps the time on one line inside the HTML
					// cell.
					String time = template.replaceAll(" ", "&nbsp;");

					StringBuffer sb = new StringBuffer();
					sb.append("<html><body><b>").append(result)
					.append("</b><table cellpadding=\"1\" cellspacing=\"0\" border=\"0\" width=\"100%\">")
					.append("<tr><td>").append(NLS.getNLS("Time")).append(":</td><td>")
					.append(time)
					.append("</td></tr>")
					.append("<tr><td>").append(NLS.getNLS("Source.4")).append(":</td><td>")
				    .append(chart.formatVertical(tick.getHighPrice(), false)).append("</td></tr>");
					
					if (tick.getOpenPrice() > tick.getClosePrice()) {
						sb.append("<tr><td>").append(NLS.getNLS("Source.2")).append(":</td><td>")
						.append(chart.formatVertical(tick.getOpenPrice(), false)).append("</td></tr>")
						.append("<tr><td>").append(NLS.getNLS("Source.1")).append(":</td><td>")
						.append(chart.formatVertical(tick.getClosePrice(), false)).append("</td></tr>");
					} else {
						sb.append("<tr><td>").append(NLS.getNLS("Source.1")).append(":</td><td>")
						.append(chart.formatVertical(tick.getClosePrice(), false)).append("</td></tr>")
						.append("<tr><td>").append(NLS.getNLS("Source.2")).append(":</td><td>")
						.append(chart.formatVertical(tick.getOpenPrice(), false)).append("</td></tr>");
					}
					
					sb.append("<tr><td>").append(NLS.getNLS("Source.8")).append(":</td><td>")
					.append(chart.formatVertical(tick.getLowPrice(), false)).append("</td></tr>");
					
					// The volume row appears only when the cache has volume info and the tick's
					// volume is positive.
					if (((ChartTickCache)dataCache).hasVolumeInfo() && tick.getVolume() > 0)
						sb.append("<tr><td>").append(NLS.getNLS("Source.16")).append(":</td><td>")
					      .append(chart.formatVertical(tick.getVolume(), false)).append("</td></tr>");
	
					sb.append("</table></body></html>");
					
					result = sb.toString();
				}
			} else
				if (id == -100 && ((ChartTickCache)dataCache).getFilter() != null){
					result = getName(false) + ", " + NLS.getNLS("DataFilter") + ": " + ((ChartTickCache)dataCache).getFilter().getName(false);
				} else if (id == -101)
					result = getName(false) + ", " + getTickFilterInfo();
				else {
					// Here the period is rebuilt from the compression instead of the tick's own
					// end. The start is trimmed to the period, and the end is one period later but
					// capped at the panel's existing end time. The range is shown when size > 1 or
					// type > 5.
					long time = convertScreenToDateTime(x);
					int i = dataCache.getFirstIndex(time);
					
					// The index must fall inside the cache; otherwise the base tooltip is
					// returned.
					if (i >= 0 && i < dataCache.size()){
						ChartDataHistoricTick tick = ((ChartTickCache)dataCache).get(i);
						DateFormat dateFormat = ChartControllerManager.getDateFormat(((ChartTickCache)dataCache).isIntraday() ? 10 : 5);
						if (tick != null) {
							int type = dataCache.getCompressionType();
							int size = dataCache.getCompressionSize();
							
							long lastDay = DateTimeController.trim(tick.getStartDateTime(), type, size);
							long finalDay = Math.min(DateTimeController.addPeriod(lastDay, type, size), ((ChartPanel)getChartTool()).getExistingEndDateTime());
							
							String template = null;
							if (lastDay < finalDay && (size > 1 || type > 5)) {
								template = dateFormat.format(new Long(lastDay)) + "&nbsp;-&nbsp;" + dateFormat.format(new Long(finalDay));
							}
							
							if (template == null)
								template = dateFormat.format(new Long(tick.getStartDateTime()));
	
							StringBuffer sb = new StringBuffer();
							sb.append("<html><body><b>").append(result)
							.append("</b><table cellpadding=\"1\" cellspacing=\"0\" border=\"0\" width=\"100%\">")
							.append("<tr><td>").append(NLS.getNLS("Time")).append(":</td><td>")
							.append(template)
							.append("</td></tr>")
							
							
							.append("<tr><td>").append(NLS.getNLS("Source.4")).append(":</td><td>")
						    .append(chart.formatVertical(tick.getHighPrice(), false)).append("</td></tr>");

							if (tick.getOpenPrice() > tick.getClosePrice()) {
								sb.append("<tr><td>").append(NLS.getNLS("Source.2")).append(":</td><td>")
								.append(chart.formatVertical(tick.getOpenPrice(), false)).append("</td></tr>")
							
								.append("<tr><td>").append(NLS.getNLS("Source.1")).append(":</td><td>")
							    .append(chart.formatVertical(tick.getClosePrice(), false)).append("</td></tr>");
							} else {
								sb.append("<tr><td>").append(NLS.getNLS("Source.1")).append(":</td><td>")
							    .append(chart.formatVertical(tick.getClosePrice(), false)).append("</td></tr>")
								
								.append("<tr><td>").append(NLS.getNLS("Source.2")).append(":</td><td>")
								.append(chart.formatVertical(tick.getOpenPrice(), false)).append("</td></tr>");
							}
							
							sb.append("<tr><td>").append(NLS.getNLS("Source.8")).append(":</td><td>")
						      .append(chart.formatVertical(tick.getLowPrice(), false)).append("</td></tr>");		
							
							if (((ChartTickCache)dataCache).hasVolumeInfo() && tick.getVolume() > 0)
								sb.append("<tr><td>").append(NLS.getNLS("Source.16")).append(":</td><td>")
								  .append(chart.formatVertical(tick.getVolume(), false)).append("</td></tr>");
	
							sb.append("</table></body></html>");
							
							result = sb.toString();
						}
					} 
				}
		
		return result;
	}

	@Override
	public void setRenderer(Class renderer) {
		// Looks up the descriptor for the class and delegates to the descriptor overload.
		setRenderer(ChartControllerManager.getDescriptorByObject(renderer));
	}

	@Override
	public void setRenderer(ChartObjectDescriptor renderer) {
		// Only the slot for the cache's current mode is considered. A new renderer is created only
		// when the class differs, so choosing the same class keeps the existing instance.
		if (((ChartTickCache)dataCache).isIntraday()) {
			if (intradayRenderer.getClass() != renderer.getChartObjectClass())
				setRenderer(createRenderer(renderer, 1));
		} else if (historicRenderer.getClass() != renderer.getChartObjectClass())
			setRenderer(createRenderer(renderer, 2));		
	}

	@Override
	public void setRenderer(ChartTrendRenderer renderer) {
		boolean fire = false;
		if (((ChartTickCache)getDataCache()).isIntraday()) {
			if (intradayRenderer != renderer) {
				if (intradayRenderer != null)
					intradayRenderer.unregister(this);
				intradayRenderer = renderer;
				if (intradayRenderer != null)
					intradayRenderer.register(this);
				fire = true;
			}
		} else {
			if (historicRenderer != renderer) {
				if (historicRenderer != null)
					historicRenderer.unregister(this);
				historicRenderer = renderer;
				if (historicRenderer != null)
					historicRenderer.register(this);
				fire = true;
			}
		}
		
		getChartComponent().getChartPanel().correct();
		getChartComponent().update(false);
		clearLineDataCache();
		
		if (fire)
			getDataCache().fireDependenceEvent();
	}

	@Override
	public StepCalculator getStepCalculator(boolean intraday) {
		// Returns null when the renderer for that mode is null or is not a StepCalculator.
		ChartTrendRenderer renderer = intraday ? intradayRenderer : historicRenderer;
		return renderer instanceof StepCalculator ? (StepCalculator)renderer : null;
	}

	@Override
	public boolean remove() {
		// Both renderers are unregistered only after the base removal succeeds; a failed remove
		// leaves them registered.
		if (super.remove()) {
			intradayRenderer.unregister(this);
			historicRenderer.unregister(this);
			
			return true;
		} else
			return false;
	}
	
	@Override
	protected boolean isMultiRenderer() {
		return true;
	}

	@Override
	public int getFractionDigits() {
		return fractionDigits;
	}
	
	/**
	 * Устанавливает число цифр после запятой
	 */
	public void setFractionDigits(int fractionDigits) {
		// Setting both bounds to the same value fixes the number of decimals used by the format.
		this.fractionDigits = fractionDigits;
		verticalFormat.setMaximumFractionDigits(fractionDigits);
		verticalFormat.setMinimumFractionDigits(fractionDigits);
	}

	@Override
	public NumberFormat getVerticalFormat() {
		// Returns the shared instance, so callers see later setFractionDigits changes.
		return verticalFormat;
	}

	@Override
	public void read(Element element, int mode) {
		//Show legenda
		setAlwaysShowLastValue(DomHelper.getAttribute(element, "Legenda", isAlwaysShowLastValue()));
		
		if (intradayRenderer != null)
			intradayRenderer.unregister(this);
		intradayRenderer = createRenderer(ChartControllerManager.getDescriptorById(element.getAttribute("Renderer.Intraday")), 1);
		intradayRenderer.read(element, mode);
		
		if (historicRenderer != null)
			historicRenderer.unregister(this);
		historicRenderer = createRenderer(ChartControllerManager.getDescriptorById(element.getAttribute("Renderer.Historic")), 2);
		historicRenderer.read(element, mode);

		if (mode == 0) {
			// The stored value passes through setHardReferenceValue, so a value equal to the
			// current computed reference becomes the sentinel. When the attribute is absent, the
			// current hard value is kept.
			setHardReferenceValue(DomHelper.getAttribute(element, "ReferencePoint", getHardReferenceValue()));

			//Instrument
			Element instrument = DomHelper.getElement(element, GROUP);
			if (instrument != null && mode != 1)
				setInstrument(ChartController.getInstance().getChartManager().readInstrument(instrument));
		} else if (mode == 1) {
			// An unknown or missing scheme name leaves the panel's scheme as it is.
			Scheme scheme = Scheme.getSchemeByName(DomHelper.getAttribute(element, "Scheme", (String)null));
			if (scheme != null)
				((ChartPanel)getChartTool()).setScheme(scheme);
		}
		
		super.read(element, mode);
	}

	@Override
	public Element write(Element root, int mode) {
		Element result = super.write(root, mode);

		//Show legenda
		DomHelper.setAttribute(result, "Legenda", isAlwaysShowLastValue());
		
		//Renderer mods
		DomHelper.setAttribute(result, "Renderer.Intraday", intradayRenderer.getObjectId());
		DomHelper.setAttribute(result, "Renderer.Historic", historicRenderer.getObjectId());
		
		//Mods info
		intradayRenderer.write(result, mode);
		historicRenderer.write(result, mode);

		if (mode == 0) {
			if (getHardReferenceValue() != - Double.MAX_VALUE)
				DomHelper.setAttribute(result, "ReferencePoint", getHardReferenceValue());

			//Instrument
			Element instrument = DomHelper.createElement(result, GROUP);
			ChartController.getInstance().getChartManager().writeInstrument(instrument, getInstrument());
		} else if (mode == 1) {
			DomHelper.setAttribute(result, "Scheme", getChartTool().getScheme().getName());
		} 
		
		return result;
	}

	/**
	 * Shows the delegate's two filter deltas multiplied by 100 after the TickFilter label; for
	 * example, deltas of 0.05 and 0.02 are formatted from 5.0 and 2.0.
	 */
	private String getTickFilterInfo() {
		InstrumentTickCache dc = ((TrendTickCache)dataCache).getDelegate();
		return NLS.getNLS("TickFilter") + ": (" + ChartDrawTools.doubleToString(dc.getMaximumFilterDelta() * 100) 
			   + "%; " + ChartDrawTools.doubleToString(dc.getCorrectionFilterDelta() * 100) + "%)";
	}

	@Override
	public void paint(ChartComponent chart, Graphics2D g, ChartScheme scheme, long viewStartDateTime, long viewEndDateTime, int width, int height) {	
		if (isPaintable()) {
			try {
				graphicsAdapter.startPaint(g);
				ChartTrendRenderer renderer = getRenderer();
				if (renderer != null) {
					try {
						renderer.paint(this, chart, g, scheme, isSelected, viewStartDateTime, viewEndDateTime, true);
					} catch (Exception e) {
						logger.log(1, e);
					}
				}
				
				if (chart.getPreferredTrendObject() == this)
					super.paint(chart, g, scheme, viewStartDateTime, viewEndDateTime, width, height);
			} finally {
				graphicsAdapter.stopPaint();
			}
		} else
			graphicsAdapter.clear();
	}

	@Override
	public void paintInfo(ChartComponent chart, Graphics2D g, ChartScheme scheme, long viewStartDateTime, long viewEndDateTime, int width, int height) {
		if (isPaintable()) {
			try {
				graphicsAdapter.continuePaint(g);
				
				if (chart.getPreferredTrendObject() == this) {
					if (getChartTool().getInfoMode() == 2 && chart.getPreferredTrendObject() == this) {
						int xPosition = chart.getXInfoEndPosition(); //Max x
						
						ChartDataCache dc = getDataCache();
						if (dc instanceof ChartTickCache && !dc.isEmpty()) {
							ChartTickCache cache = (ChartTickCache)dc;
							long lastTime = dc.getLastTickEndDateTime();
								
							Color dynamicColor = scheme.getContrastColor();
							
							// A dynamic of -1 or 1 selects getUpDownColor with false or true; any
							// other value keeps the contrast colour.
							switch (cache.getDynamic()) {
								case -1:
									dynamicColor = scheme.getUpDownColor(false, true);
									break;
								case 1:
									dynamicColor = scheme.getUpDownColor(true, true);
									break;
								default:
									break;
							}
								
							int startXPosition = chart.getXInfoPosition();
							int startYPosition = chart.getYInfoPosition();

							// Column 0 holds the short label, column 1 the long label and column 2
							// the value with trailing spaces.
							String[][] props = new String[6][3];
							int xPos = startXPosition + 17;
							props[0][0] = NLS.getNLS("Open.short") + ": ";
							props[0][1] = NLS.getNLS("Open") + ": ";
							props[0][2] = chart.formatVertical(this, cache.getLastDayOpen()) + "  ";
							
							props[1][0] = NLS.getNLS("Low.short") + ": ";
							props[1][1] = NLS.getNLS("Low") + ": ";
							props[1][2] = chart.formatVertical(this, cache.getLastDayLow()) + "  ";
							
							props[2][0] = NLS.getNLS("High.short") + ": ";
							props[2][1] = NLS.getNLS("High") + ": ";
							props[2][2] = chart.formatVertical(this, cache.getLastDayHigh()) + "  ";
							
							props[3][0] = NLS.getNLS("Time.short") + ": ";
							props[3][1] = NLS.getNLS("Time") + ": ";
							if (DateTimeController.trim(lastTime, 5) != DateTimeController.trim(System.currentTimeMillis(), 5))
								props[3][2] = ChartControllerManager.getDateFormat(10).format(new Long(lastTime)) + " ";
							else
								props[3][2] = ChartControllerManager.getDateFormat(2).format(new Long(lastTime)) + " ";							
							
							props[4][0] = NLS.getNLS("Last.short") + ": ";
							props[4][1] = NLS.getNLS("Last") + ": ";
							// The last value comes from the root filter's real last tick and is
							// NaN when there is none.
							ChartDataHistoricTick tick = cache.getRootFilter().getRealLastTick();
							double data = tick == null ? Double.NaN : tick.getClosePrice();
							props[4][2] = chart.formatVertical(this, data) + "  ";
							
							//Filter descriptor
							props[5] = cache.getRootFilter().getInfo(this);
							
							// Long labels and values concatenated; this string is used for the
							// icon tooltip and for the width test.
							String value = "";
							for (int i = 0; i < props.length; i++) {
								if (props[i] != null) 
									value += props[i][1] + props[i][2];
							}
							// The info icon carries a PaintObjectInfo, so getTooltipAt returns the
							// whole summary when it is hovered.
							graphicsAdapter.paintIcon(IconFactory.getIcon("Info.png"), startXPosition, startYPosition).setUserObject(new PaintObjectInfo(this, getTooltip(getChartComponent()) + " " + value));
							
							int row = 0;
							
							int column = 0;
							
							// Полные подписи, если вся строка помещается по ширине
							if ((xPos + ChartDrawTools.calculateWidth(value, g.getFontMetrics())) < width) 
								column = 1;

							// Each row block measures label plus value and wraps when xPos + w
							// exceeds xPosition. It then records a hit rectangle with the
							// long-label text and draws the label, then the value twice, at xPos+1
							// and at xPos; the second draw yields the x for the next row.
							if (props[row] != null) {
								g.setColor(scheme.getContrastColor());
								// h is both the hit-rectangle height and the baseline offset below
								// startYPosition.
								int h = 11;
								String text = props[row][column] + props[row][2];
								int w = ChartDrawTools.calculateWidth(text, g.getFontMetrics());
								
								if (xPos + w > xPosition) {
									xPos = startXPosition + 17;
									startYPosition += 16;
								}
								
								graphicsAdapter.createRect(xPos, startYPosition, w, h, true).setUserObject(new PaintObjectInfo(this, props[row][1] + props[row][2]));
								xPos = ChartDrawTools.drawString(g, props[row][column], xPos, startYPosition + h);
								ChartDrawTools.drawString(g, props[row][2], xPos+1, startYPosition + h);
								xPos = ChartDrawTools.drawString(g, props[row][2], xPos, startYPosition + h);
							}
							row++;
							
							// The low row keeps the contrast colour set by the open row.
							if (props[row] != null) {
								int h = 11;
								String text = props[row][column] + props[row][2];
								int w = ChartDrawTools.calculateWidth(text, g.getFontMetrics());
								
								if (xPos + w > xPosition) {
									xPos = startXPosition + 17;
									startYPosition += 16;
								}
								
								graphicsAdapter.createRect(xPos, startYPosition, w, h, true).setUserObject(new PaintObjectInfo(this, props[row][1] + props[row][2]));
								xPos = ChartDrawTools.drawString(g, props[row][column], xPos, startYPosition + h);
								ChartDrawTools.drawString(g, props[row][2], xPos+1, startYPosition + h);
								xPos = ChartDrawTools.drawString(g, props[row][2], xPos, startYPosition + h);
							}
							row++;
							
							if (props[row] != null) {
								int h = 11;
								String text = props[row][column] + props[row][2];
								int w = ChartDrawTools.calculateWidth(text, g.getFontMetrics());
								
								if (xPos + w > xPosition) {
									xPos = startXPosition + 17;
									startYPosition += 16;
								}
								
								graphicsAdapter.createRect(xPos, startYPosition, w, h, true).setUserObject(new PaintObjectInfo(this, props[row][1] + props[row][2]));
								xPos = ChartDrawTools.drawString(g, props[row][column], xPos, startYPosition + h);
								ChartDrawTools.drawString(g, props[row][2], xPos+1, startYPosition + h);
								xPos = ChartDrawTools.drawString(g, props[row][2], xPos, startYPosition + h);
							}
							row++;
							
							if (props[row] != null) {
								int h = 11;
								String text = props[row][column] + props[row][2];
								int w = ChartDrawTools.calculateWidth(text, g.getFontMetrics());
								
								if (xPos + w > xPosition) {
									xPos = startXPosition + 17;
									startYPosition += 16;
								}
								
								graphicsAdapter.createRect(xPos, startYPosition, w, h, true).setUserObject(new PaintObjectInfo(this, props[row][1] + props[row][2]));
								xPos = ChartDrawTools.drawString(g, props[row][column], xPos, startYPosition + h);
								// Only the time value is drawn in the LAST_TICK_TIME colour; the
								// next row resets the colour.
								g.setColor(scheme.getColor(Scheme.LAST_TICK_TIME));
								ChartDrawTools.drawString(g, props[row][2], xPos+1, startYPosition + h);
								xPos = ChartDrawTools.drawString(g, props[row][2], xPos, startYPosition + h);
							}
							row++;
							
							if (props[row] != null) {
								g.setColor(scheme.getContrastColor());
								int h = 11;
								String text = props[row][column] + props[row][2];
								int w = ChartDrawTools.calculateWidth(text, g.getFontMetrics());
								if (xPos + w > xPosition) {
									xPos = startXPosition + 17;
									startYPosition += 16;
								}
								
								graphicsAdapter.createRect(xPos, startYPosition, w, h, true).setUserObject(new PaintObjectInfo(this, props[row][1] + props[row][2]));
								xPos = ChartDrawTools.drawString(g, props[row][column], xPos, startYPosition + h);
								// The last value sits on a box filled with the dynamic colour, and
								// the text uses that colour's contrasting colour.
								g.setColor(dynamicColor);
								g.fillRect(xPos-2, startYPosition+2, ChartDrawTools.calculateWidth(props[row][2], g.getFontMetrics()), h);
								g.setColor(ChartDrawTools.getContrastColor(dynamicColor));
								ChartDrawTools.drawString(g, props[row][2], xPos+1, startYPosition + h);
								xPos = ChartDrawTools.drawString(g, props[row][2], xPos, startYPosition + h);
							}
							row++;

							if (props[row] != null) {
								g.setColor(scheme.getContrastColor());
								int h = 11;
								String text = props[row][column] + props[row][2];
								int w = ChartDrawTools.calculateWidth(text, g.getFontMetrics());
								if (xPos + w > xPosition) {
									xPos = startXPosition + 17;
									startYPosition += 16;
								}
								
								graphicsAdapter.createRect(xPos, startYPosition, w, h, true).setUserObject(new PaintObjectInfo(this, props[row][1] + props[row][2]));
								// The filter row is drawn entirely in the LAST_TICK_TIME colour,
								// and xPos is not advanced because no row follows.
								g.setColor(scheme.getColor(Scheme.LAST_TICK_TIME));
								xPos = ChartDrawTools.drawString(g, props[row][column], xPos, startYPosition + h);
								ChartDrawTools.drawString(g, props[row][2], xPos+1, startYPosition + h);
								ChartDrawTools.drawString(g, props[row][2], xPos, startYPosition + h);
							}
							
							// The next info line starts 16 pixels below the last row used.
							chart.setInfoPosition(startXPosition, startYPosition + 16);
						}
					}
					
					if (dataCache instanceof TrendTickCache) {
						TrendTickCache cache = (TrendTickCache)dataCache;
						if (cache.isTickFilterActive()) {
							String descriptor = getTickFilterInfo();
							
							int startXPosition = chart.getXInfoPosition();
							int startYPosition = chart.getYInfoPosition();
							
							// Id -101 lets getTooltipAt show the tick-filter text for this icon.
							graphicsAdapter.paintIcon(WARNING_ICON, startXPosition, startYPosition).setId(-101);
							
							g.setColor(scheme.getContrastColor());
							g.drawString(descriptor, startXPosition + 17, startYPosition + 11);

							chart.setInfoPosition(startXPosition, startYPosition + 16);
						}
						
						// The data-filter line shows the name with its parameters in parentheses,
						// for example "X" with "5" gives "X(5)". The line is skipped when the name
						// is null.
						ChartTickFilter rootFilter = cache.getFilter(); 
						if (rootFilter != null) {
							String descriptor = rootFilter.getName(false);
							
							if (descriptor != null) {
								String parameters = rootFilter.getParametersString(true);
								
								if (parameters != null)
									descriptor += "(" + parameters + ")";
							
								int startXPosition = chart.getXInfoPosition();
								int startYPosition = chart.getYInfoPosition();
								
								// Id -100 lets getTooltipAt show the data-filter name for this
								// icon.
								graphicsAdapter.paintIcon(WARNING_ICON, startXPosition, startYPosition).setId(-100);
								
								g.setColor(scheme.getContrastColor());
								g.drawString(descriptor, startXPosition + 17, startYPosition + 11);
	
								chart.setInfoPosition(startXPosition, startYPosition + 16);
							}
						}
					}
				}
			} finally {
				graphicsAdapter.stopPaint();
			}
		} else
			graphicsAdapter.clear();
		
		// Runs whether or not the trend is paintable.
		super.paintInfo(chart, g, scheme, viewStartDateTime, viewEndDateTime, width, height);
	}

	@Override
	public void paintPositionInfoVertcalScale(ChartComponent chart, ChartScaleConvertor convertor, Graphics2D g, ChartScheme scheme, long dateTime, int yPos, int scaleWidth) {
		ChartTrendRenderer renderer = getRenderer();
		// The marker on the vertical scale is drawn by the current renderer, and only when the
		// trend is paintable.
		if (renderer != null && isPaintable())
			renderer.paintIndicatorVertcalScale(this, chart, convertor, g, scheme, dateTime, yPos, scaleWidth);
	}

	@Override
	public void paintVertcalScale(ChartComponent chart, ChartScaleConvertor convertor, Graphics2D g, ChartScheme scheme, int step, int scaleWidth) {
		// The base scale is drawn first, and the renderer paints over it.
		super.paintVertcalScale(chart, convertor, g, scheme, step, scaleWidth);

		ChartTrendRenderer renderer = getRenderer();
		if (renderer != null && isPaintable())
			renderer.paintVertcalScale(this, chart, convertor, g, scheme, step, scaleWidth);
	}

	@Override
	public String getName(boolean fullName) {
		// Uses the instrument's name when a controller exists, otherwise the base name.
		InstrumentController cont = ((TrendTickCache)dataCache).getInstrumentController();
		
		return cont == null ? super.getName(fullName) : cont.getChartInstrument().getInstrumentName(fullName);
	}

	@Override
	public double getReferenceValue() {
		// The hard value wins unless it holds the -Double.MAX_VALUE sentinel.
		return hardReferenceValue == - Double.MAX_VALUE ? referenceValue : hardReferenceValue;
	}

	public double getCalculatedReferenceValue() {
		return referenceValue;
	}
	
	@Override
	public JMenu getPopupMenu() {
		return null;
	}
	
	@Override
	public boolean isPaintable() {
		// Paintable when the base agrees and either the current renderer exists and is active, or
		// the chart component uses the standard step calculator. The cast requires chartComponent
		// to be a ChartComponentImpl.
		return super.isPaintable() && ((getRenderer() != null && getRenderer().isActive()) || ((ChartComponentImpl)chartComponent).isStandartStepCalculator()); 
	}

	@Override
	public boolean isReady() {
		// Readiness comes directly from the cache.
		return ((ChartTickCache)dataCache).isReady();
	}
	
	@Override
	public String getInfo(ChartComponent chart, long startDateTime, long endDateTime) {
		StringBuffer result = new StringBuffer();
		
		// getExistingIndex chooses the tick used for each of the two times.
		ChartDataHistoricTick startTick = ((ChartTickCache)dataCache).get(dataCache.getExistingIndex(startDateTime));
		ChartDataHistoricTick endTick = ((ChartTickCache)dataCache).get(dataCache.getExistingIndex(endDateTime));
		
		double startValue = startTick.getOpenPrice();
		double endValue = endTick.getClosePrice();
		
		result.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\"><tr><td align=\"center\" width=\"50%\"><b>");
		if (startValue < endValue) 
			result.append("<font color=\"#009900\">+").append(ChartDrawTools.doubleToString(endValue - startValue)).append("</font></b></td><td align=\"center\" width=\"50%\"><b><font color=\"#009900\">(+").append(ChartDrawTools.doubleToString(((endValue - startValue) * 100) / startValue)).append("%)</font>");
		else
			if (endValue < startValue)
				result.append("<font color=\"#FF0000\">").append(ChartDrawTools.doubleToString(endValue - startValue)).append("</font></b></td><td align=\"center\" width=\"50%\"><b><font color=\"#FF0000\">(").append(ChartDrawTools.doubleToString(((endValue - startValue) * 100) / startValue)).append("%)</font>");
			else
				result.append("0").append("</b></td><td align=\"center\" width=\"50%\"><b>(0%)");
		
		result.append("</b></td></tr></table>");

		return result.toString();
	}
}
