/*
 * Computes an exponentially weighted historical volatility from a parent tick cache and draws it
 * as a mountains line around 0, with no smoothing stage between EHVCache and the signal line. Each
 * bar's change is taken as a log yield, a simple yield or the raw value, depending on the type.
 * Over a window of period such changes, the cache forms a weighted sum of squared deviations and
 * stores its scaled square root. Type, period and decline factor come from the configuration
 * dialog or from XML, and each setter fires a dependence event so the values are recomputed.
 */
package com.miratra.chart.gui.components.indicators.trend.volatility;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.SimpleDependenceCache;
import com.miratra.chart.gui.components.indicators.AbstractChartTrendIndicator;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.renderers.MountainsTrendRenderer;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.config.fields.ComboBoxField;
import com.miratra.chart.gui.config.fields.DoubleField;
import com.miratra.chart.gui.config.fields.IntegerField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.ChartMath;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import java.awt.Color;

import org.w3c.dom.Element;

   /**
    * <p>Implementing various methods of computing exponential historical (absolute) volatility.
    *    The relative change of each bar is taken as logarithmic yield, yield or price, depending on the type.</p>
    * <p>Formula:</p>
    *   <li><i>V<sub>t</sub><sup>2</sup> = (1 - lambda) * sum(w<sub>k</sub> * (r<sub>k</sub> - avg)<sup>2</sup>)</i></li>
    * <p>Where</p>
    *   <li><i>V<sub>t</sub></i> = volatility for the specified period</li>
    *   <li><i>r<sub>k</sub></i> = relative change of a bar within the period</li>
    *   <li><i>w<sub>k</sub></i> = powers of lambda over the bars of the period</li>
    *   <li><i>lambda</i> = the decline factor</li>
    */

public class ExpotentialHistoricalVolatility extends AbstractChartTrendIndicator
{
    public static final String OBJECT_ID = "TrendIndicator.EHVolatility";
	public static final int ASSIGN_TYPE = 1;
	public static final String GROUP = "Volatility";

	SimpleTrendIndicator signalLine = new SimpleTrendIndicator(chartComponent, this, getObjectId("Signal"), new Color(64, 128, 64));
	EHVCache signalLineCache = new EHVCache();

	/**
	 * Stored names of the three types, indexed by type; read and write map between these names and
	 * the index.
	 */
	private static final String[] typeNames = {"Yield,Ln", "Yield", "Price"};

	public ExpotentialHistoricalVolatility(ChartComponent component, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException
	{
		super(component);
		setParent(parent);
		signalLine.setParentCache(signalLineCache);
		component.addTrendObject(this);

		ChartObjectDescriptor[] renderers = ChartControllerManager.getTrendRenderers(3);
		signalLine.setSupportedRenderers(renderers);
		signalLine.setRenderer(MountainsTrendRenderer.class);
		signalLine.setParentProtected(true);
		component.setCenterPoint(0);
	}

	protected AbstractSignalContainer getSignals()
	{
		return null;
	}

	public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException
	{
		ChartMultiPaintObject retval = super.setParent(parent);
		if (retval != null)
		{
			ChartTrendObject trend = (ChartTrendObject)retval;
			ChartDataCache cache = trend.getDataCache();
			if (cache instanceof ChartTickCache)
				setParentCache(cache);
		}
		else
			setParentCache(null);
		return retval;
	}

	public void setParentCache(ChartDataCache parentCache)
	{
		signalLineCache.setParentCache(parentCache);
	}

	public String getName(boolean shortName)
	{
		// The label key is Type.<index>, with .short appended for the short name, followed by the
		// period and the decline factor.
		String nameID = getObjectId("Type." + signalLineCache.getType());
		if (shortName)
			nameID += ".short";
		return super.getName(shortName) + 	parametersAsString(new Object[] { NLS.getNLS(nameID), String.valueOf(signalLineCache.getPeriod()), ChartDrawTools.doubleToString(signalLineCache.getDeclineFactor())});
	}

	public boolean updateConfigurationParameters(ConfigurationParameters parml)
	{
		signalLine.updateConfigurationParameters(parml);
		return true;
	}

	public boolean acceptConfigurationParameters(ConfigurationParameters parml)
	{
		boolean retval = signalLine.acceptConfigurationParameters(parml);
		if (retval)
			signalLineCache.fireDependenceEvent();
		return retval;
	}

	/**
	 * An inner class because it builds NLS keys through the outer instance's getObjectId. Defaults
	 * are type 0, decline factor 0.94 and period 90, and output index i belongs to parent bar i +
	 * period.
	 */
	protected class EHVCache extends SimpleDependenceCache implements Configurator
	{
		int type = 0;
		double declineFactor = 0.94;

		public EHVCache()
		{
			setPeriod(90);
		}
		public EHVCache(int type)
		{
			this();
			setType(type);
		}

		/**
		 * Reads the previous bar, so index must be 1 or more. Type 0 returns ln(cur / prev), type
		 * 1 returns (cur - prev) / prev, and any other type returns the value itself; a previous
		 * value of 0 gives 0 for both yields. Example: prev 100 and cur 102 give 0.02 for type 1
		 * and about 0.0198 for type 0.
		 */
		protected double getRelativeDelta(int index)
		{
			double prev = getParentValue(index-1);
			switch (type)
			{
				case 0 :
					return prev == 0 ? 0 : ChartMath.log(getParentValue(index) / prev);
				case 1 :
					return prev == 0 ? 0 : (getParentValue(index) - prev)/prev;
				default:
					return getParentValue(index);
			}
		}

		// Active calculation
		protected int calculate(long date)
		{
			// With period 90 and 100 parent bars, 10 values are due, for shifts 90 to 99; with 90
			// bars or fewer nothing is computed and the count is 0 or negative.
			int needCalcItems = parentCache.size() - offset;
			int parSize = parentCache.size();
			if (needCalcItems > 0)
			{
				int period = getOffset();
				// last makes the first shift, period + last, the first updated bar (or period when
				// that is lower), and the seed sum covers the period - 1 deltas before it.
				int last = Math.max(0, parentCache.getUpdateSinceIndex(date) - period);

				double v = 0;
				double sum = 0.;
				for (int i = 1; i < period; i++)
					sum += declineFactor * getRelativeDelta(i + last);
				// avg is the sum of declineFactor-scaled deltas divided by period, even though
				// only period - 1 terms are in it yet.
				double avg = sum / period;

				for (int shift = period + last; shift < parSize; shift++)
				{
					// Adding the delta at shift makes avg1 cover exactly the window shift - period
					// + 1 to shift; the lowest index read is last + 1, so getRelativeDelta never
					// reads below bar 0.
					double avg1 = avg + declineFactor * getRelativeDelta(shift) / period;
					v = 0.;
					// Weights start at 1 for the window's first delta and are multiplied by
					// declineFactor for each later one, so with 0.94 the next two get 0.94 and
					// 0.8836.
					double lambdaI = 1.;
					for (int i = shift-period+1; i < shift + 1; i++)
					{
						double diff = getRelativeDelta(i) - avg1;
						v += lambdaI * diff * diff;
						lambdaI *= declineFactor;
					}
					// Drops the window's first delta so the next shift only has to add its newest
					// one.
					avg = avg1 - declineFactor * getRelativeDelta(shift-period+1) / period;
					double hist = v * (1. - declineFactor);
					// Scaled by (1 - declineFactor) and square-rooted; stored at shift - period,
					// so with period 90, parent bar 90 fills index 0.
					calculatedValues[shift - period] = Math.sqrt(hist);
				}
			}
			return needCalcItems;
		}

		public int getPeriod()
		{
			// The period equals the offset here, not offset + 1: each of the period deltas reads
			// one earlier bar, so the first value needs period + 1 bars.
			return offset;
		}

		public void setPeriod(int period)
		{
			setOffset(period);
			fireDependenceEvent();
		}

		public int getType()
		{
			return type;
		}

		public void setType(int type)
		{
			this.type = type;
			fireDependenceEvent();
		}

		public double getDeclineFactor()
		{
			return declineFactor;
		}

		public void setDeclineFactor(double declineFactor)
		{
			this.declineFactor = declineFactor;
			fireDependenceEvent();
		}

		public boolean updateConfigurationParameters(ConfigurationParameters parml)
		{
			boolean retval = super.updateConfigurationParameters(parml);
			if (retval)
			{
				String[] typeNamesNLS = new String[typeNames.length];
				String selected = null;
				// selected stays null when type matches no stored name.
				for (int i =0; i < typeNames.length; i++)
				{
					typeNamesNLS[i] = NLS.getNLS(ExpotentialHistoricalVolatility.this.getObjectId("Type." + i));
					if (i == type)
						selected = typeNamesNLS[i];
				}

				parml.addParameter("Type", new ComboBoxField(typeNamesNLS, selected));
				parml.addParameter("Period", new IntegerField(1, Integer.MAX_VALUE, getPeriod(), 0, 100));
				// The decline factor is offered under the key Reference, the same key read and
				// write use for it.
				parml.addParameter("Reference",  new DoubleField(0.1, 0.999, getDeclineFactor(), 0.1,  0.94,  0.001));
			}
			return retval;
		}

		public boolean acceptConfigurationParameters(ConfigurationParameters parml)
		{
			boolean retval = super.acceptConfigurationParameters(parml);
			ComboBoxField field = (ComboBoxField)parml.getParameter("Type");
			// Each setter runs only on a real change, since every one of them fires a dependence
			// event.
			if (type != field.getSelectedIndex())
			{
				setType(field.getSelectedIndex());
				retval = true;
			}

			IntegerField field1 = (IntegerField)parml.getParameter("Period");
			if (field1.getValue() != getPeriod())
			{
				setPeriod(field1.getValue());
				retval = true;
			}

			DoubleField field2 = (DoubleField)parml.getParameter("Reference");
			if (field2.getValue() != getDeclineFactor())
			{
				setDeclineFactor(field2.getValue());
				retval = true;
			}
			return retval;
		}

		public void read(Element elem, int version)
		{
			super.read(elem, version);
			// The stored name is mapped back to its index; when the attribute is absent the
			// current type's name is used, so the type is kept.
			setType(DomHelper.mapValueToIndex(DomHelper.getAttribute(elem, "Type", typeNames[type]), typeNames));
			setPeriod(DomHelper.getAttribute(elem, "Period", getPeriod()));
			// Unlike Type and Period, a missing Reference resets the factor to 0.94 instead of
			// keeping the current one.
			setDeclineFactor(DomHelper.getAttribute(elem, "Reference", 0.94));
		}
		public Element write(Element elem, int version)
		{
			Element retval = super.write(elem, version);
			DomHelper.setAttribute(retval, "Type", DomHelper.mapIndexToValue(type, typeNames));
			DomHelper.setAttribute(retval, "Period", getPeriod());
			DomHelper.setAttribute(retval, "Reference", declineFactor);
			return retval;
		}
	}
}
