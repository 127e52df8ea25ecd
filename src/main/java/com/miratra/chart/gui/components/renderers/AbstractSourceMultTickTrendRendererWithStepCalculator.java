/*
 * Adds a DataSource choice, Close or HighLow, to the step-calculator renderer. The choice is
 * seeded from the trend object's parameter, offered as a localized combo box when configuring, and
 * saved as an XML attribute by name. The source index matches the SOURCE_CLOSE and SOURCE_HIGH_LOW
 * constants and the order of sourceValues.
 */
package com.miratra.chart.gui.components.renderers;

import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.miratra.chart.gui.config.fields.ComboBoxField;
import com.miratra.gui.utils.NLS;
import com.miratra.log.ILog;
import com.miratra.xml.DomHelper;

import org.w3c.dom.Element;

public abstract class AbstractSourceMultTickTrendRendererWithStepCalculator extends AbstractMultiTickTrendRendererWithStepCalculator {

	protected int source = AbstractMultiTickTrendRenderer.SOURCE_CLOSE;

	/**
	 * The order must stay aligned with SOURCE_CLOSE (0) and SOURCE_HIGH_LOW (1), because source is
	 * used as an index into this array.
	 */
	private static final String[] sourceValues = new String[] { "Close", "HighLow" };

	/**
	 * A missing or non-Integer parameter is ignored, and source keeps its current value, which
	 * starts as Close.
	 */
	protected void setDefaultParameters() {
		try {
			source = ((Integer)trendObject
					.getParameter(getInternalName("DataSource", true))).intValue();
		}
		catch (Exception exc) {}
	}

	/**
	 * The combo box is added only when the superclass reports a change. The preselected label is
	 * the localized name at the current source index, or empty if the index is out of range.
	 */
	public boolean updateConfigurationParameters(ConfigurationParameters config) {
		boolean changed = super.updateConfigurationParameters(config);
		if (changed) {
			String[] sourceNames = new String[sourceValues.length];
			String selected = "";
			for (int j = 0; j < sourceValues.length; j++) {
				sourceNames[j] = NLS.getNLS(getParameterName(
						"DataSource." + sourceValues[j]));
				if (j == source)
					selected = sourceNames[j];
			}
			ComboBoxField boxField = new ComboBoxField(sourceNames, selected);
			config.addParameter(getParameterName("DataSource"), boxField);
		}
		return changed;
	}

	/**
	 * A change is flagged only when the selection differs from the current source. A missing field
	 * leaves source unchanged.
	 */
	public boolean acceptConfigurationParameters(ConfigurationParameters config) {
		boolean changed = super.acceptConfigurationParameters(config);
		ComboBoxField boxField = (ComboBoxField)config
				.getParameter(getParameterName("DataSource"));
		if (boxField != null && boxField.getSelectedIndex() != source) {
			source = boxField.getSelectedIndex();
			changed = true;
		}
		return changed;
	}

	/**
	 * A missing attribute falls back to "Close". The result is also stored as the trend object's
	 * parameter so that setDefaultParameters sees it, and failures are logged rather than thrown.
	 */
	public void read(Element e, int version) {
		super.read(e, version);
		try {
			source = DomHelper.mapValueToIndex(DomHelper.getAttribute(e,
					getInternalName("DataSource", false), sourceValues[0]), sourceValues);
			trendObject.setParameter(getInternalName("DataSource", true), new Integer(
					source));
		}
		catch (Exception exc) {
			ILog.log(4, exc);
		}
	}

	/**
	 * The source is saved by its name, not its index, which matches how read maps it back.
	 */
	public Element write(Element parent, int version) {
		Element e = super.write(parent, version);
		DomHelper.setAttribute(e, getInternalName("DataSource", false),
				DomHelper.mapIndexToValue(source, sourceValues));
		return e;

	}

	public AbstractSourceMultTickTrendRendererWithStepCalculator(
			ChartTrendObject object, int type) {
		super(object, type);
	}
}
