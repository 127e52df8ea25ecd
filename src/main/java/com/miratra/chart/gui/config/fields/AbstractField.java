/*
 * Contract shared by the chart configuration fields: each field keeps a configurator and a
 * parameters panel, can be reset with toDefault, and can be enabled or disabled as a whole.
 */
package com.miratra.chart.gui.config.fields;

import com.cortalconsors.service.gui.ichart.ConfigurationField;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;

public interface AbstractField extends Configurator, ConfigurationField {

    public void setConfigurator(Configurator configurator);

    public Configurator getConfigurator();

    public void setConfigurationParameters(ConfigurationParameters parametersPanel);

    public ConfigurationParameters getConfigurationParameters();

    public void toDefault();

    public void setEnabled(boolean enabled);
}
