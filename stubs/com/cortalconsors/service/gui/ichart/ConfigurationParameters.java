// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

import java.awt.Component;

/**
 * The named configuration parameters of the configurators shown in one dialog. Parameters are kept
 * per active configurator and in named groups.
 */
public interface ConfigurationParameters {

	/** A visual group of parameters, to which extra components may be added. */
	public interface ConfigurationParametersGroup {

		public Component add(Component component);
	}

	public boolean isSchemeMode();

	public boolean isHartRefresh();

	public void setHartRefresh(boolean hartRefresh);

	public void setDefaultField(ConfigurationField field);

	/** Selects the configurator whose parameters are shown; returns true when none was known yet. */
	public boolean setActiveConfigurator(Configurator configurator);

	/** As setActiveConfigurator(Configurator), for the entries added together with the given object. */
	public boolean setActiveConfigurator(Configurator configurator, Object object);

	/** Makes the configurator the owner of the next added parameters without updating anything. */
	public void setActiveConfiguratorDirect(Configurator configurator);

	public String getDefaultGroupName();

	public void setDefaultGroupName(String groupName);

	public void addParameter(String name, ConfigurationField field);

	/** Adds a parameter after the one named afterParm (or the last added), bound to object. */
	public void addParameter(String name, String fieldTypeName, ConfigurationField field, String afterParm, Object object);

	public void removeParameter(Configurator configurator, Object name);

	/** The field of the active configurator with this name, or null. */
	public ConfigurationField getParameter(Object name);

	public void setEnabled(Configurator configurator, Object name, boolean enabled);

	public ConfigurationParametersGroup createGroup(String name);

	public void add(ConfigurationParametersGroup group);

	/** Rebuilds the shown parameters from the configurator. */
	public void recreate();
}
