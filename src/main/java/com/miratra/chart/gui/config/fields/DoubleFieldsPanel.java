/*
 * Composite field that lays two AbstractField components side by side with no gaps or insets and
 * forwards enabling, the parameters panel and toDefault to both. Both fields must be Components,
 * since the constructor and setEnabled cast them.
 */
package com.miratra.chart.gui.config.fields;

import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Insets;

public class DoubleFieldsPanel extends Container implements AbstractField {

    private static final Insets NO_INSETS = new Insets(0, 0, 0, 0);
    ConfigurationParameters parametersPanel;
    Configurator configurator;
    AbstractField field1, field2;

    public DoubleFieldsPanel(AbstractField field1, AbstractField field2) {
        this.field1 = field1;
        this.field2 = field2;
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        add((Component) field1);
        add((Component) field2);
        setBackground(Color.RED);
    }

    public AbstractField getField1() {
        return field1;
    }

    public AbstractField getField2() {
        return field2;
    }

    public Insets getInsets() {
        return NO_INSETS;
    }

    public Configurator getConfigurator() {
        return configurator;
    }

    /**
     * The configurator is kept here only and not passed on to the fields.
     */
    public void setConfigurator(Configurator configurator) {
        this.configurator = configurator;
    }

    public ConfigurationParameters getConfigurationParameters() {
        return parametersPanel;
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        ((Component) field1).setEnabled(enabled);
        ((Component) field2).setEnabled(enabled);
    }

    /**
     * Both fields receive the same parameters panel as this one.
     */
    public void setConfigurationParameters(ConfigurationParameters parametersPanel) {
        this.parametersPanel = parametersPanel;
        field1.setConfigurationParameters(parametersPanel);
        field2.setConfigurationParameters(parametersPanel);
    }

    public void toDefault() {
        field1.toDefault();
        field2.toDefault();
    }

    /**
     * Short-circuit: field2 is asked only when field1 declines.
     */
    public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
        return field1.acceptConfigurationParameters(parameters) || field2.acceptConfigurationParameters(parameters);
    }

    /**
     * The non-short-circuit | makes both fields update every time; the result is true if either
     * reports true.
     */
    public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
        return field1.updateConfigurationParameters(parameters) | field2.updateConfigurationParameters(parameters);
    }
}
