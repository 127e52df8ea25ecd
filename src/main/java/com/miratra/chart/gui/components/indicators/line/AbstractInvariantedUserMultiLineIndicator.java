/*
 * Adds a user-selectable display type to a multi-line indicator and keeps it in step with the
 * configuration dialog and the XML scheme. updateConfigurationParameters offers a localized
 * "DisplayType" combo box listing every TYPE_NAME entry. acceptConfigurationParameters reads the
 * chosen index back into the activity type. writeAdditionalData and readAdditionalData store that
 * index as the matching TYPE_NAME text. The isIntraday flag is refreshed when type 1 is chosen and
 * decides the label shown for entry 1 the next time the dialog is built.
 */
package com.miratra.chart.gui.components.indicators.line;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.config.fields.ComboBoxField;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import org.w3c.dom.Element;

public class AbstractInvariantedUserMultiLineIndicator extends AbstractInvariantedMultiLineIndicator {

    public AbstractInvariantedUserMultiLineIndicator(ChartComponent aComponent, ChartMultiPaintObject object, String name, int type) throws UnsupportedPaintObjectException {
        super(aComponent, object, name, type);
    }

    /**
     * Set new configuration parameters.
     * @param parms new parameters.
     * @return <code>true</code> if objects are changed
     */
    @Override
    public boolean acceptConfigurationParameters(ConfigurationParameters parms) {
        boolean currentResult = super.acceptConfigurationParameters(parms);
        ComboBoxField currentField = (ComboBoxField)parms.getParameter("DisplayType");
        // A missing field leaves the activity type alone, and choosing the current type again is
        // not reported as a change.
        if (currentField != null && currentField.getSelectedIndex() != getActivityType()) {
            setActivityType(currentField.getSelectedIndex());
            // Caches the chart's intraday state only when type 1 is picked, so the label for entry
            // 1 matches the data the user chose it with.
            if (getActivityType() == 1) {
                isIntraday = getChartComponent().isIntraday();
            }
            currentResult = true;
        }
        return currentResult;
    }

    /**
     * Add parameters describing current object.
     * @param parameters arcuments for adding.
     * @return <code>true</code> if changes happen.
     */
    @Override
    public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
        boolean currentResult = super.updateConfigurationParameters(parameters);
        // The combo box is added only when the base class reported parameters, outside scheme
        // mode, and for the root chart component.
        if (currentResult && !parameters.isSchemeMode() && getChartComponent().isRoot()) {
            String[] names = new String[TYPE_NAME.length];
            String name = "";
            for (int i = 0; i < names.length; i++) {
                // Entry 1 gets an Intraday or Historic suffix, so its key is looked up as
                // "DisplayType.<name>.Intraday" or "DisplayType.<name>.Historic".
                if (i == 1) {
                    names[i] = NLS.getNLS("DisplayType." + TYPE_NAME[i] + "." + (isIntraday ? "Intraday" : "Historic"));
                } else {
                    names[i] = NLS.getNLS("DisplayType." + TYPE_NAME[i]);
                }
                // If the activity type lies outside TYPE_NAME, name stays the empty string and no
                // entry matches it as the selection.
                if (i == getActivityType()) {
                    name = names[i];
                }
            }
            parameters.addParameter("DisplayType", new ComboBoxField(names, name));
        }
        return currentResult;
    }

    /**
     * Write specific data to the XML element.
     * @param element the element.
     * @param mode the writing directive.
     */
    @Override
    public void writeAdditionalData(Element element, int mode) {
        super.writeAdditionalData(element, mode);
        // For any mode other than 2 the type is written as its TYPE_NAME text, not as a number.
        if (mode != 2) {
            DomHelper.setAttribute(element, "DisplayType", DomHelper.mapIndexToValue(getActivityType(), TYPE_NAME));
        }
    }

    /**
     * Load specific data from the XML element.
     * @param element the element.
     * @param mode the loading directive.
     */
    @Override
    public void readAdditionalData(Element element, int mode) {
        super.readAdditionalData(element, mode);
        if (mode != 2) {
            // A missing attribute falls back to TYPE_NAME[0], so an element without it loads as
            // type 0.
            setActivityType(DomHelper.mapValueToIndex(DomHelper.getAttribute(element, "DisplayType", TYPE_NAME[0]), TYPE_NAME));
        }
    }
}
