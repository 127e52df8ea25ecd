// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * One editor placed in a ConfigurationParameters panel.
 */
public interface ConfigurationField {

	public void setConfigurator(Configurator configurator);

	public void setConfigurationParameters(ConfigurationParameters parameters);

	public boolean updateConfigurationParameters(ConfigurationParameters parameters);

	/** Puts the field back to its initial value. */
	public void toDefault();

	public void setEnabled(boolean enabled);
}
