/*
 * Combo box configuration field whose items wrap arbitrary values in ComboItem label/value pairs.
 * setValues builds the labels, setSelectedObject matches wrapped values by identity,
 * getSelectedObject unwraps the selection, and toDefault reselects the default value the same way.
 * A savedValues array holds one extra object per position, read and written through the selected
 * index. The mouse wheel steps through the items.
 */
package com.miratra.chart.gui.config.fields;

import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.miratra.chart.gui.core.ChartControllerManager;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComboBox;

public class ComboBoxField extends JComboBox implements AbstractField, MouseWheelListener {

    ConfigurationParameters parametersPanel;
    Object[] savedValues;
    Object defaultValue;
    Configurator configurator;

    public ComboBoxField() {
    }

    /**
     * defaultValue must be the very instance found in values, since selection matches by identity.
     */
    public ComboBoxField(Object[] values, Object defaultValue) {
        this.defaultValue = defaultValue;
        setValues(values);
        setSelectedObject(defaultValue);
        addMouseWheelListener(this);
    }

    /**
     * Positive rotation moves down the list; a step past either end is ignored, so at index 0 a
     * rotation of -1 gives -1 and nothing changes.
     */
    public void mouseWheelMoved(MouseWheelEvent e) {
        int index = getSelectedIndex() + e.getWheelRotation();
        if (index < 0 || index >= getItemCount()) return;
        setSelectedIndex(index);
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
     * Items are appended to any already present. Null values are skipped; descriptors use
     * getName(false), classes use ChartControllerManager's name and are skipped when it is null,
     * and anything else uses toString.
     */
    public void setValues(Object[] values) {
        setMaximumRowCount(30);
        // One slot per input value, all null at first.
        savedValues = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                if (values[i] instanceof ChartObjectDescriptor)
                    addItem(new ComboItem(((ChartObjectDescriptor) values[i]).getName(false), values[i]));
                else if (values[i] instanceof Class) {
                    String name = ChartControllerManager.getObjectName(values[i], false);
                    if (name != null)
                        addItem(new ComboItem(name, values[i]));
                }
                else addItem(new ComboItem(values[i].toString(), values[i]));
            }
        }
    }

    public Object getSavedValue(int i) {
        return savedValues[i];
    }

    public void setSavedValue(int i, Object savedValue) {
        savedValues[i] = savedValue;
    }

    public Object getSavedValue() {
        if (getSelectedIndex() >= 0)
            return savedValues[getSelectedIndex()];
        return null;
    }

    public void toDefault() {
        setSelectedObject(defaultValue);
    }

    public void setSavedValue(Object savedValue) {
        if (getSelectedIndex() >= 0)
            savedValues[getSelectedIndex()] = savedValue;
    }

    /**
     * selectedItemReminder and dataModel are JComboBox's protected fields. A non-editable box
     * refuses an object absent from the model without running the hooks; since ComboItem keeps
     * Object equality, only the model's own instances match.
     */
    public void setSelectedItem(Object anObject) {
        Object oldSelection = selectedItemReminder;
        if ((oldSelection == null || !oldSelection.equals(anObject)) && anObject != null && !isEditable()) {
            // For non editable combo boxes, a value not in the model can't be selected
            boolean found = false;
            for (int i = 0; i < dataModel.getSize(); i++) {
                if (anObject.equals(dataModel.getElementAt(i))) {
                    found = true;
                    break;
                }
            }
            if (!found)
                return;
        }
        // deselect and select are empty hooks run around the actual selection change.
        deselect(oldSelection, anObject);
        super.setSelectedItem(anObject);
        select(anObject);
    }

    protected void deselect(Object oldSelection, Object anObject) {
    }

    protected void select(Object anObject) {
    }

    public int getObjectIndex(Object obj) {
        for (int i = 0; i < getItemCount(); i++)
            if (getItemAt(i) == obj)
                return i;
        return -1;
    }

    /**
     * Expects a ComboItem to be selected and unwraps its value.
     */
    public Object getSelectedObject() {
        return ((ComboItem) getSelectedItem()).value;
    }

    /**
     * Selects the first item whose wrapped value is the same instance; with no match the selection
     * stays as it was.
     */
    public void setSelectedObject(Object obj) {
        for (int i = 0; i < getItemCount(); i++)
            if (((ComboItem) getItemAt(i)).value == obj) {
                setSelectedIndex(i);
                break;
            }
    }

    public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
        return false;
    }

    public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
        return true;
    }

    private static class ComboItem {

        String label;
        Object value;

        private ComboItem(String label, Object value) {
            this.label = label;
            this.value = value;
        }

        public String toString() {
            return label;
        }
    }
}
