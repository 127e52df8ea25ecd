package com.miratra.chart.gui.components.indicators.trend.flow;

import com.cortalconsors.service.gui.ichart.AlarmSource;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.SimpleDependenceCache;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.renderers.PointsTrendRenderer;
import com.miratra.chart.gui.components.renderers.SimpleTrendRenderer;
import com.miratra.chart.gui.components.signals.TwoTrendsSignalContainer;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.config.fields.DoubleField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

public class ParabolicSARTrendIndicator extends SimpleTrendIndicator implements AlarmSource {
	public static final String OBJECT_ID = "TrendIndicator.ParabolicSAR";
	public static final int ASSIGN_TYPE = 1;

	TwoTrendsSignalContainer signals = new TwoTrendsSignalContainer(chartComponent, this, "BuySell") {
		protected ChartPoint[][] getLineTwo(int startIndex) {
			return SimpleTrendRenderer.getInstance(null, 0).getLineData(dataCacheTwo, startIndex, dataCacheTwo.size());
		}
	};

	public ParabolicSARTrendIndicator(ChartComponent chartComponent,
			ChartMultiPaintObject parentObject)
			throws UnsupportedPaintObjectException {
		super(chartComponent, null, null, new Color(100,0,0));

		this.dataCache = new ParabolicSARDependenceCache();

		chartComponent.update(false);

		setParent(parentObject);

		setSupportedRenderers(ChartControllerManager.getTrendRenderers(21));
		setRenderer(PointsTrendRenderer.class);

		setActivityType(1);

		signals.setFirstTrendObject(this);
		signals.setHeaderPainted(false);
		signals.setVisible(false);
		signals.setOneSignalVisible(true);
		signals.setActive(false);
		signals.setParentProtected(true);
		signals.setInverse(true);
	}

	/**
	 * Индикатор строится только на тренде (или без родительского объекта)
	 */
	protected boolean isObjectSupported(ChartMultiPaintObject chartObject) {
		// A null parent is accepted, so the indicator can exist before it is attached.
		return super.isObjectSupported(chartObject)
			&& (chartObject == null || chartObject instanceof Trend);
	}

	/**
	 * Устанавливет объект для построения ParabolicSAR
	 */
	public ChartMultiPaintObject setParent(ChartMultiPaintObject parentObject) throws UnsupportedPaintObjectException {
		//вызываем соответсвующий метод из суперкласса с необходимыми пер-ами
		ChartMultiPaintObject parent = super.setParent(parentObject);

		// The signal container compares this line with the parent trend. A null parent clears the
		// second line.
		signals.setSecondTrendObject((ChartTrendObject)parent);

		if (parent != null) {
			//если родительский объект для родительского класса задан, то получаем данные текущего кэша родительского объекта индикатора
			//и передаем их в родительский кэш индикатора
			ChartDataCache parentDataCache = ((ChartTrendObject)parent).getDataCache();
			((ParabolicSARDependenceCache)dataCache).setParentCache(parentDataCache);
		} else {
			//если родительский объект null, то передаем значение null и в кэш индикатора
			((ParabolicSARDependenceCache)dataCache).setParentCache(null);
		}

		//возвращаем результат
		return parent;
	}

	//Чистит таблицу событий
	public void clearAlarms() {
		signals.clearAlarms();
	}

	public boolean isAlarmSource() {
		return true;
	}

	public boolean isAlarmsActive() {
		// The signals field is set by a field initializer, which runs after the superclass
		// constructor. Calls made during that constructor still see null and fall back to the
		// superclass.
		return (signals == null) ? super.isAlarmsActive() : signals.isAlarmsActive();
	}

	public void setAlarmsActive(boolean active) {
		if (signals == null) {
			super.setAlarmsActive(active);
		} else  {
			signals.setAlarmsActive(active);
			// Turning alarms on or off also shows or hides the signal markers.
			signals.setVisible(active);
		}
	}

	public String getName(boolean full) {
		//получаем кэш данных текущего объекта
		ParabolicSARDependenceCache dependenceCache = (ParabolicSARDependenceCache)getDataCache();

		//возвращаем строку названия с указанием параметров
		return super.getName(full)
				+ parametersAsString(dependenceCache.accelerationStart, dependenceCache.acceleration, dependenceCache.accelerationMaximum);
	}

	/**
	 * Создает группу параметров
	 */
	public boolean updateConfigurationParameters(ConfigurationParameters configurationParameters) {
		//вызываем аналогичный метод из суперкласса, передаем параметры
		boolean changed = super.updateConfigurationParameters(configurationParameters);

		//добавляем в параметры корректировку еще и сигнала
		signals.updateConfigurationParameters(configurationParameters);

		//Возвращаем результат работы с параметрами
		return changed;
	}

	/**
	 * Принимает группу параметров
	 */
	public boolean acceptConfigurationParameters(ConfigurationParameters configurationParameters) {
		//вызываем аналогичный метод из суперкласса
		boolean changed = super.acceptConfigurationParameters(configurationParameters);

		//попытаемся принять параметры для сигнала
		signals.acceptConfigurationParameters(configurationParameters);

		//возвращаем результат
		return changed;
	}

	private class ParabolicSARDependenceCache extends SimpleDependenceCache {
		//параметры ParabolicSAR
		double accelerationStart = 0.02, acceleration = 0.02, accelerationMaximum = 1;

		//проверка всегда выполняется без принудительного пересчёта
		public int check(int lastUsedIndex, boolean force) {
			// The force flag from the caller is ignored.
			return super.check(lastUsedIndex, false);
		}

		public int calculate(long startDateTime) {
			//получаем список тиков
			ChartTickCache ticks = (ChartTickCache)parentCache;

			//получаем количество итемов в таблице родительского объекта
			int count = parentSize();

			// The whole series is recomputed from index 0 on every call, and startDateTime does
			// not narrow the range.
			int startIndex = 0;

			double lowPrev = Double.NaN, highPrev = Double.NaN;

			//объявляем еще ряд переменных
			double sar = Double.NaN, extreme = Double.NaN;
			boolean growing = true;
			double factor = accelerationStart;

			//теперь запускаем цикл
			for (int i = startIndex; i < count; i++) {
				//берем из списка тики
				ChartDataHistoricTick tick = ticks.get(i);

				//берем из тика цену High и цену Low
				double ticksHighPrice = tick.getHighPrice();
				double ticksLowPrice = tick.getLowPrice();

				if (growing) { // на восходящем тренде
					// On the first tick sar is NaN and the comparison is false, so the first tick
					// never reverses and the series always starts as a rising trend.
					if (sar > ticksLowPrice) {
						// New line needs to be painted according to given algorithm
						// When sar is greater than price, trend has changed
						growing = false;
						// On a reversal the new SAR starts at the old trend's extreme. The extreme
						// is cleared so the seeding below takes it from this tick, and the factor
						// restarts at accelerationStart.
						sar = extreme;
						extreme = Double.NaN;
						factor = accelerationStart;
					}
				} else { // на нисходящем тренде
					if (sar < ticksHighPrice) {
						// New line needs to be painted according to given algorithm.
						// On a downtrend, trend has changed when the high price is higher than the sar.
						growing = true;
						sar = extreme;
						extreme = Double.NaN;
						factor = accelerationStart;
					}
				}

				if (Double.isNaN(extreme)) {
					extreme = growing ? ticksHighPrice : ticksLowPrice;
				}
				// The SAR is seeded from this tick's low when rising or its high when falling.
				// This happens on the first tick only, since reversals copy the old extreme into
				// sar.
				if (Double.isNaN(sar)) {
					sar = growing ? ticksLowPrice : ticksHighPrice;
				}

				//заносим показатель sar в расчитанные знаечения
				calculatedValues[i] = sar;

				if (growing) {
					// новый максимум: обновляем экстремум и увеличиваем ускорение
					if (Double.isNaN(extreme) || ticksHighPrice > extreme) {
						extreme = ticksHighPrice;
						// The factor grows only when a new extreme is set. With the defaults 0.02,
						// 0.02 and 1 it goes 0.02, 0.04, 0.06 and so on, and reaches the cap after
						// about 49 new highs.
						factor += acceleration;
						if (factor > accelerationMaximum) {
							factor = accelerationMaximum;
						}
					}
					// The SAR moves toward the extreme by factor times the gap. For example, sar
					// 100, extreme 110 and factor 0.04 give 100.4.
					sar += Math.abs(extreme - sar) * factor;
					// The SAR is clamped to the lows of the previous and current ticks, so the
					// next tick's SAR never rises above either of them.
					if (!Double.isNaN(lowPrev) && sar > lowPrev) {
						// Sar should never be greater than the previous low
						sar = lowPrev;
					}
					if (sar > ticksLowPrice) {
						// Sar should never be greater than the low
						sar = ticksLowPrice;
					}
				} else {
					if (Double.isNaN(extreme) || ticksLowPrice < extreme) {
						extreme = ticksLowPrice;
						factor += acceleration;
						if (factor > accelerationMaximum) {
							factor = accelerationMaximum;
						}
					}
					// This mirrors the rising case: the SAR falls toward the low extreme and is
					// then held at or above the last two highs.
					sar -= Math.abs(extreme - sar) * factor;
					if (!Double.isNaN(highPrev) && sar < highPrev) {
						// Sar should never be less than the previous high
						sar = highPrev;
					}
					if (sar < ticksHighPrice) {
						// Sar should never be less than the high
						sar = ticksHighPrice;
					}
				}

				// The previous prices are updated only after the clamps above, so the clamps
				// always see the prior tick.
				lowPrev = ticksLowPrice;
				highPrev = ticksHighPrice;
			}
			//возвращаем размерность таблицы, размерность не измениться
			return parentSize();
		}

		/**
		 * Создает группу параметров
		 */
		public boolean updateConfigurationParameters(ConfigurationParameters configurationParameters) {
			//вызываем аналогичный метод из суперкласса
			boolean changed = super.updateConfigurationParameters(configurationParameters);

			//если внутренние параметры изменились заносим в них информацию
			if (changed) {
				configurationParameters.addParameter("AccelerationStart", new DoubleField(0.00001d, 0.9d, accelerationStart, 0.0001d, 0.1d, 0.00001d));
				configurationParameters.addParameter("Acceleration", new DoubleField(0.00001d, 0.9d, acceleration, 0.0001d, 0.1d, 0.00001d));
				configurationParameters.addParameter("AccelerationMaximum", new DoubleField(0.00051d, 10d, accelerationMaximum, 0.00051d, 1d, 0.00001));
			}

			//Возвращаем результат работы с параметрами
			return changed;
		}

		/**
		 * Принимает группу параметров
		 */
		public boolean acceptConfigurationParameters(ConfigurationParameters configurationParameters) {
			//вызываем аналогичный метод из суперкласса
			super.acceptConfigurationParameters(configurationParameters);

			//заносим в переменные новые значения и фиксируем изменения
			boolean changed = false;
			DoubleField parameter = (DoubleField)configurationParameters.getParameter("AccelerationStart");
			// Exact double comparison is used, so any difference at all counts as a change.
			changed = parameter.getValue() != accelerationStart; // changed if value is changed.
			accelerationStart = parameter.getValue();

			parameter = (DoubleField)configurationParameters.getParameter("Acceleration");
			changed |= parameter.getValue() != acceleration;
			acceleration = parameter.getValue();

			parameter = (DoubleField)configurationParameters.getParameter("AccelerationMaximum");
			changed |= parameter.getValue() != accelerationMaximum;
			accelerationMaximum = parameter.getValue();

			//учитываем также изменение параметров сигнала
			changed |= signals.acceptConfigurationParameters(configurationParameters);

			// If changed, we need to recalculate the expression/rule, and redraw the trend.
			if (changed) {
				// The listeners recalculate only when something actually changed.
				fireDependenceEvent();
			}

			//возвращаем результат приема параметров
			return changed;
		}

		/**
		 * Считывает параметры из DOM элемента
		 */
		public void read(Element element, int configVersion) {
			//вычитываем суперклассом
			super.read(element, configVersion);

			//считываем параметры
			accelerationStart = DomHelper.getAttribute(element, "AccelerationStart", accelerationStart);
			acceleration = DomHelper.getAttribute(element, "Acceleration", acceleration);
			accelerationMaximum = DomHelper.getAttribute(element, "AccelerationMaximum", accelerationMaximum);
			//после изменения параметров сбрасываем рассчитанные данные
			dataChanged();
		}

		/**
		 * Записывает параметры в DOM элемент
		 */
		public Element write(Element element, int configVersion) {
			//Записываением суперклассом
			Element parametersElement = super.write(element, configVersion);
			//записываем данные
			DomHelper.setAttribute(parametersElement, "AccelerationStart", accelerationStart);
			DomHelper.setAttribute(parametersElement, "Acceleration", acceleration);
			DomHelper.setAttribute(parametersElement, "AccelerationMaximum", accelerationMaximum);

			//возвращаем результат
			return parametersElement;
		}
	}
}
