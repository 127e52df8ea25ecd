// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * Something configurable through a ConfigurationParameters panel.
 */
public interface Configurator {

	/** Publishes the parameters (fields) into the panel. */
	public boolean updateConfigurationParameters(ConfigurationParameters parameters);

	/** Takes the edited values back; returns true when a rebuild or recalculation is needed. */
	public boolean acceptConfigurationParameters(ConfigurationParameters parameters);
}
