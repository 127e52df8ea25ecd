/*
 * Check box configuration field that remembers its initial selection so toDefault can restore it;
 * a given title is looked up through NLS before it is shown.
 */
package com.miratra.chart.gui.config.fields;

import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.miratra.gui.utils.NLS;

import javax.swing.JCheckBox;

public class CheckBoxField extends JCheckBox implements AbstractField {

    private boolean defaultSelected;
    ConfigurationParameters parametersPanel;
    Configurator configurator;

    /**
     * Not opaque, so the parent's background shows through around the box.
     */
    public CheckBoxField(boolean defaultSelected) {
        this.defaultSelected = defaultSelected;
        setSelected(defaultSelected);
        setOpaque(false);
    }

    public CheckBoxField(boolean defaultSelected, String title) {
        this(defaultSelected);
        setText(NLS.getNLS(title));
    }

    public Configurator getConfigurator() {
        return configurator;
    }

    public void setConfigurator(Configurator configurator) {
        this.configurator = configurator;
    }

    public void setConfigurationParameters(ConfigurationParameters parametersPanel) {
        this.parametersPanel = parametersPanel;
    }

    public ConfigurationParameters getConfigurationParameters() {
        return parametersPanel;
    }

    /**
     * Default answers for the configuration protocol: it never accepts parameters and reports
     * every update as successful.
     */
    public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
        return false;
    }

    public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
        return true;
    }

    /**
     * Restores the selection passed to the constructor.
     */
    public void toDefault() {
        setSelected(defaultSelected);
    }
}
