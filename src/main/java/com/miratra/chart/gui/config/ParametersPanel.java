/*
 * A Swing panel that collects configuration fields and lays them out in titled, collapsible
 * groups. Each top-level configurator passed to setConfigurator gets its own PanelData, stored in
 * dataTable, which holds an ordered list of ParameterEntry records. Configurators register fields
 * through addParameter under the current active configurator. recreate clears the panel, hides
 * every entry and asks the configurator to register again, then places the visible entries into
 * ParametersGroup panels, reusing groups by name, and repacks the window. setConfigurator must run
 * before any method that reads activeData.
 */
package com.miratra.chart.gui.config;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ConfigurationField;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.gui.components.GroupPanel;
import com.miratra.gui.utils.NLS;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ParametersPanel extends JPanel implements ConfigurationParameters {
	/**
	 * Shared layout instances: every ParametersGroup uses GROUP_LAYOUT and the panel itself uses
	 * DEFAULT_LAYOUT.
	 */
	private static final ColumnsLayout GROUP_LAYOUT = new ColumnsLayout(2, 2, 2);
	protected static final ColumnsLayout DEFAULT_LAYOUT = new ColumnsLayout(1, 4, 4);
	
	protected Configurator configurator; // currently used configurator

	/**
	 * A PanelData is created the first time a configurator is selected, so switching back to that
	 * configurator restores its earlier entries and default group.
	 */
	protected HashMap dataTable = new HashMap(); //key - Configurator, data - PanelData 
	protected PanelData activeData = null;
	protected boolean isSchemeMode = false;
	/**
	 * Only stored and returned here; nothing in this panel reads it.
	 */
	protected boolean isHartRefresh = false;
	protected ConfigurationField defaultField;

	/**
	 * The order matters: the component is stored in the PanelData chosen by setConfigurator, so
	 * the configurator must be non-null.
	 */
	public ParametersPanel(Configurator configurator, ChartComponent component) {
		this();
		setConfigurator(configurator);
		setChartComponent(component);
	}
	
	protected ParametersPanel() {
		setLayout(DEFAULT_LAYOUT);
	}

	public boolean isSchemeMode() {
		return isSchemeMode;
	}

	public void setDefaultField(ConfigurationField defaultField) {
		this.defaultField = defaultField;
	}
	
	public ConfigurationField getDefaultField() {
		return defaultField;
	}
	
	/**
	 * Looks the argument up in dataTable, so this answers whether the object has been used as a
	 * configurator key, not whether a parameter with that name exists.
	 */
	public boolean isExist(Object field) {
		PanelData pd = (PanelData)dataTable.get(field);
		if (pd != null) {
			return true;
		}
		return false;
	}
	
	public boolean isHartRefresh() {
		return isHartRefresh;
	}

	public void setHartRefresh(boolean isHartRefresh) {
		this.isHartRefresh = isHartRefresh;
	}
	
	protected void setConfigurator(Configurator configurator) {
		PanelData data = null;
		if(configurator == null) {
			data = null;
		} else {
			data = (PanelData)dataTable.get(configurator);
			if(data == null) {
				data = new PanelData();
				dataTable.put(configurator, data);
				// The localized basic-parameters name is set only when the PanelData is created;
				// later setDefaultGroupName calls are kept.
				data.defaultGroupName = NLS.getNLS("Group.Basic.Parameters");
			}
		}
		activeData = data; 
		this.configurator = configurator;
	}

	protected void setChartComponent(ChartComponent component) {
		activeData.component = component; 
	}

	public ChartComponent getChartComponent() {
		return activeData.component; 
	}
	
	public String getDefaultGroupName() {
		return activeData.defaultGroupName;
	}
	
	public Configurator getConfigurator() {
		return configurator;
	}

	/**
	 * The field updates run by updateActiveParameters may switch the active configurator, so it is
	 * set again afterwards to leave the requested one active.
	 */
	public boolean setActiveConfigurator(Configurator configurator, Object object) {
		setActiveConfiguratorDirect(configurator);
		boolean rv = updateActiveParameters(object);
		setActiveConfiguratorDirect(configurator);
		return rv;
	}

	public void setActiveConfiguratorDirect(Configurator configurator) {
		activeData.activeConfigurator = configurator;
	}

	public boolean setActiveConfigurator(Configurator configurator) {
		return setActiveConfigurator(configurator, null);
	}
	
	public Configurator getActiveConfigurator() {
		return activeData == null ? null : activeData.activeConfigurator;
	}
	
	// returns true when no parameter of the active configurator matched the given object
	private boolean updateActiveParameters(Object object) {
		boolean isUpdated = true;
		for (int i = 0; i < activeData.parameters.size(); i++) {
			ParameterEntry entry = (ParameterEntry)activeData.parameters.get(i);
			// Both tests use identity; with a null object, entries added through the two-argument
			// addParameter (value null) match.
			if (activeData.activeConfigurator == entry.configurator && entry.value == object) {
				entry.visible = true;
				Configurator savedConfigurator = activeData.activeConfigurator;
				String groupName = entry.groupName;
				if(groupName != null) {
					// The matched entry's group becomes the default, so fields added during the
					// update land in the same group.
					setDefaultGroupName(groupName);
				}
				entry.field.updateConfigurationParameters(this);
				// Restored because the field's update can change activeConfigurator through
				// addParameter.
				activeData.activeConfigurator = savedConfigurator;
				isUpdated = false;
			}
		}
		return isUpdated;
	}
	
	/**
	 * Every field of the current PanelData is returned to its default, then the panel is rebuilt.
	 */
	public void reset() {
		for(int i=0; i<activeData.parameters.size(); i++) {
			((ParameterEntry)activeData.parameters.get(i)).field.toDefault();
		}
		recreate();
	}

	// ------------------------------------ ConfigurationParameters implementation ------------------------------------
	public void setDefaultGroupName(String groupName) {
		activeData.defaultGroupName = groupName;
	}

	/**
	 * Removes only the first entry with this configurator (by identity) and this name.
	 */
	private synchronized void removeEntry(Configurator configurator, String name) {
		for(Iterator it = activeData.parameters.iterator(); it.hasNext(); ) {
			ParameterEntry entry = (ParameterEntry)it.next();
			if(configurator == entry.configurator && name.equals(entry.key)) {
				activeData.parameters.remove(entry);
				break;
			}
		}
	}
	
	public void add(ConfigurationParametersGroup group) {
		add((Component)group);
	}
	
	public void addParameter(String name, ConfigurationField field) {
		addParameter(name, name, field, null, null);
	}
	
	/**
	 * With a null afterParm the entry goes after the most recently added name. Any earlier entry
	 * with the same name under the active configurator is replaced. The label prefix comes from
	 * the top-level configurator, not the active one.
	 */
	public void addParameter(String name, String fieldTypeName, ConfigurationField field, String afterParm, Object object) {
		if (afterParm == null) {
			afterParm = activeData.lastName;
		}
		removeEntry(activeData.activeConfigurator, name); // for preventing duplication
		field.setConfigurationParameters(this);
		field.setConfigurator(activeData.activeConfigurator);
		String objectType = ChartControllerManager.getObjectId(configurator);
		String label = NLS.getNLSWithPrefix(objectType, fieldTypeName); // for translation: fieldTypeName
		String groupName = activeData.defaultGroupName;

		if (afterParm != null) {
			int index = -1;
			for (int i = 0; i < activeData.parameters.size(); i++) {
				ParameterEntry entryx = (ParameterEntry)activeData.parameters.get(i);
				if (entryx.field == activeData.activeConfigurator) {
					index = i;
				}
				// Only an entry in the same group counts. Example: entries a(G1), b(G1), c(G2);
				// adding x after b with default group G1 finds index 1 and gives a, b, x, c. If b
				// were in another group, index stays -1 and x is appended at the end.
				if (entryx.configurator == activeData.activeConfigurator  && entryx.key.equals(afterParm)) {
					if (entryx.groupName == groupName || (groupName != null && groupName.equals(entryx.groupName))) {
						index = i;
						groupName = ((ParameterEntry)activeData.parameters.get(i)).groupName;
						break;
					}
				}
			}
			if (index > -1) {
				activeData.parameters.add(index + 1, new ParameterEntry(activeData.activeConfigurator, groupName, name, field, label, object));
			} else {
				activeData.parameters.add(new ParameterEntry(activeData.activeConfigurator, groupName, name, field, label, object));
			}
		} else {
			activeData.parameters.add(new ParameterEntry(activeData.activeConfigurator, groupName, name, field, label, object));
		}
		// Consecutive calls without afterParm keep their call order. Example: after x is placed
		// after b, the next such call places y after x.
		activeData.lastName = name;
		// Runs after the entry is in the list, so parameters the field adds without afterParm are
		// placed after it.
		field.updateConfigurationParameters(this);
		if (field instanceof JComponent) {
			// Keeps the field's preferred height but fixes its preferred width at 200.
			Dimension d = ((JComponent)field).getPreferredSize();
			d.width = 200;
			((JComponent)field).setPreferredSize(d);
			d = ((JComponent)field).getPreferredSize();
			d.width = d.width + 1;
		}

	}

	public void removeParameter(Configurator configurator, Object name) {
		for(int i=0; i<activeData.parameters.size(); i++) {
			ParameterEntry e = (ParameterEntry)activeData.parameters.get(i);
			if(configurator == e.configurator && name.equals(e.key)) {
				activeData.parameters.remove(i);
				break;
			}
		}
	}
	
	public ConfigurationField getParameter(Object name) {
		return getParameter(activeData.activeConfigurator, name);
	}
	
	/**
	 * Linear search returning the first field whose configurator is identical and whose key equals
	 * the name.
	 */
	public ConfigurationField getParameter(Configurator configurator, Object name) {
		for(Iterator it = activeData.parameters.iterator(); it.hasNext(); ) {
			ParameterEntry e = (ParameterEntry)it.next();
			if(configurator == e.configurator && name.equals(e.key)) {
				return e.field;
			}
		}
		return null;
	}
	
	public void setEnabled(Configurator configurator, Object name, boolean enabled) {
		ConfigurationField f = getParameter(configurator, name);
		if(f != null) {
			f.setEnabled(enabled);
		}
	}
	
	/**
	 * recreate calls this before the configurator registers again, so only entries that are
	 * re-added or matched by setActiveConfigurator are shown.
	 */
	private void hideAllParameters() {
		for(Iterator it = activeData.parameters.iterator(); it.hasNext(); ) {
			((ParameterEntry)it.next()).visible = false;
		}
	}
	// ------------------------------------ ConfigurationParameters implementation ------------------------------------
	
	private void setEnabledRecursively(Container c, boolean enabled) {
		for(int i=0; i<c.getComponentCount(); i++) {
			Component comp = c.getComponent(i);
			comp.setEnabled(enabled);
			setEnabledRecursively((Container)comp, enabled);
		}
	}

	public void recreate() {
		// The focus owner is taken before the components are removed and asked for focus again
		// after the rebuild.
		Component tgComp = FocusManager.getCurrentManager().getFocusOwner();
		HashMap groups = new HashMap();
		for(int i=0; i<getComponentCount(); i++) {
			Component comp = getComponent(i);
			if(comp instanceof ParametersGroup) {
				ParametersGroup group = (ParametersGroup)comp;
				// Existing groups are emptied but kept by name, so the rebuild reuses the same
				// group objects.
				if(group.groupName != null) {
					groups.put(group.groupName, group);
					group.removeAll();
				}
			}
		}
		
		removeAll();
		if (activeData != null) {
			hideAllParameters();
			// Re-adding an entry creates a new one, which is visible by default; entries the
			// configurator does not touch stay hidden.
			configurator.updateConfigurationParameters(this);

			int index = 0;
			for(Iterator it = activeData.parameters.iterator(); it.hasNext(); ) {
				ParameterEntry entry = (ParameterEntry)it.next();
				if(entry.visible) {
					ParametersGroup targetGroup = (ParametersGroup)groups.get(entry.groupName);
					if(targetGroup == null) {
						targetGroup = (ParametersGroup)createGroup(entry.groupName);
						groups.put(targetGroup.groupName, targetGroup);
					}
					// A group is added to the panel only with its first visible entry, so groups
					// appear in the order of their first visible entries; index counts groups.
					if(targetGroup.getParent() == null) {
						add(targetGroup, index++);
					}
					targetGroup.addParameter(entry);
				}
			}
		}
		
		if(!isEnabled()) {
			setEnabledRecursively(this, false);
		}
		if (tgComp != null)
		tgComp.requestFocusInWindow();
		adapt();
	}

	/**
	 * Called by recreate and whenever a group opens or closes. The panel must be inside a window.
	 */
	protected void adapt() {
		SwingUtilities.windowForComponent(this).pack();
	}
	
	public void acceptConfiguration() {
		configurator.acceptConfigurationParameters(this);
	}
	
	public ConfigurationParametersGroup createGroup(String name) {
		// Opening or closing a group repacks the window so it fits the new size.
		ParametersGroup group = new ParametersGroup(name) {
			public void setOpen(boolean open) {
				super.setOpen(open);
				ParametersPanel.this.adapt();
			}
		};
		group.setForeground(Color.blue);
		return group;
	}

	/**
	 * Searches only the groups currently added to the panel; a null name matches a group whose
	 * name is null.
	 */
	public ConfigurationParametersGroup getGroup(String name) {
		for (int i = 0; i < this.getComponentCount(); i++) {
			Component comp = this.getComponent(i);
			if(comp instanceof ParametersGroup) {
				ParametersGroup group = (ParametersGroup)comp;
				if(name == null && group.groupName == null || 
						(name != null && group.groupName != null && group.groupName.equals(name))) {
					return group;
				}
			}
		}
		return null;
	}
	
	/**
	 * One line per entry: key, visibility and field class, ending with CRLF.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		for(Iterator it = activeData.parameters.iterator(); it.hasNext();) {
			ParameterEntry e = (ParameterEntry)it.next();
			buffer.append(e.key).append(", ").append(e.visible).append(", ").append(e.field.getClass()).append("\r\n");
		}
		return buffer.toString();
	}
	
	private static class ParameterEntry {
		String groupName;
		String key;
		String label;
		ConfigurationField field;
		Configurator configurator;
		Object value;
		/**
		 * True by default so that a newly added entry shows on the next recreate.
		 */
		boolean visible = true;
		
		public ParameterEntry(Configurator configurator, String groupName, String key, ConfigurationField field, String label, Object value) {
			this.configurator = configurator;
			this.groupName = groupName;
			this.key = key;
			this.field = field;
			this.label = label;
			this.value = value;
		}
	}
	
	/**
	 * A titled panel that shows each entry as a label followed by its field.
	 */
	public class ParametersGroup extends GroupPanel implements ConfigurationParametersGroup {
		private String groupName;
		
		protected ParametersGroup(String groupName) {
			super(groupName);
			this.groupName = groupName;
			this.setLayout(GROUP_LAYOUT);
			this.setBackground(new Color(250, 250, 250));
		}
		
		protected String getGroupName() {
			return groupName;
		}
		
		protected void addParameter(ParameterEntry entry) {
			JLabel label = new JLabel(entry.label) {
				public void setBounds(int x, int y, int width, int height) {
					// A label gets more than twice its preferred height only beside a taller
					// field. Example: preferred height 16 and bounds height 40 give 32 < 40, so
					// the text moves to the top.
					if(getPreferredSize().height << 1 < height) {
						setVerticalAlignment(JLabel.TOP);
					}
					super.setBounds(x, y, width, height);
				}
			};
			this.add(label);
			Component field = (Component)entry.field;
			this.add(field);
			label.setEnabled(ParametersPanel.this.isEnabled());
			// A field is enabled only if it was already enabled and the panel is enabled.
			field.setEnabled(field.isEnabled() && ParametersPanel.this.isEnabled());
		}
		
		public void addComponent(Component component) {
			add(component);
		}

		public void paint(Graphics g) {
			super.paint(g);
		}
	}

	private static class PanelData {
		protected String defaultGroupName;
		protected Configurator activeConfigurator;
		protected ArrayList parameters = new ArrayList();
		/**
		 * Name of the most recently added parameter; addParameter uses it when afterParm is null.
		 */
		protected String lastName;
		protected ChartComponent component;
	}
	
}
