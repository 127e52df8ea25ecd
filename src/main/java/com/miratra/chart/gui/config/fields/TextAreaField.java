/*
 * A multi-line text field in a scroll pane for the configuration dialog, with a fixed preferred
 * height of 80 pixels. The constructor's text is kept as the default, restored by toDefault, while
 * getText returns whatever is currently typed. Escape and Ctrl+Enter set the modal result of the
 * enclosing ConfigDialog to 2 and 1. updateConfigurationParameters always returns true and
 * acceptConfigurationParameters always false. The configurator and parameters are only stored and
 * handed back.
 */
package com.miratra.chart.gui.config.fields;

import com.cortalconsors.service.gui.ichart.ConfigurationField;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.miratra.chart.gui.config.ConfigDialog;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class TextAreaField extends JScrollPane implements AbstractField, ConfigurationField {

    JTextArea textArea = new JTextArea();

    ConfigurationParameters parametersPanel;
    Configurator configurator;
    /**
     * Initial text, restored by toDefault; editing does not change it.
     */
    String value;

    public TextAreaField(String value) {
        this.value = value;
        getViewport().add(textArea);
        textArea.setText(value);
        // With WHEN_IN_FOCUSED_WINDOW the binding fires while any component of the window has
        // focus; the instanceof check makes it do nothing outside a ConfigDialog.
        textArea.registerKeyboardAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Window w = SwingUtilities.getWindowAncestor(textArea);
                if (w instanceof ConfigDialog) {
                    ((ConfigDialog) w).setModalResult(2);
                }
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        textArea.registerKeyboardAction(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Window w = SwingUtilities.getWindowAncestor(textArea);
                if (w instanceof ConfigDialog) {
                    ((ConfigDialog) w).setModalResult(1);
                }
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Sends focus to the inner text area, where typing happens, instead of the scroll pane.
     */
    public void requestFocus() {
        textArea.requestFocus();
    }

    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // Keeps the scroll pane's computed width but always asks for 80 pixels of height.
        size.height = 80;
        return size;
    }

    public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
        return true;
    }

    public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
        return false;
    }

    public void toDefault() {
        textArea.setText(value);
    }

    public String getText() {
        return textArea.getText();
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The text area is passed the state too, so it stops taking input when the field is
        // disabled.
        textArea.setEnabled(enabled);
    }

    public Configurator getConfigurator() {
        return configurator;
    }

    public void setConfigurator(Configurator configurator) {
        this.configurator = configurator;
    }

    public void setConfigurationParameters(ConfigurationParameters parameters) {
        parametersPanel = parameters;
    }

    public ConfigurationParameters getConfigurationParameters() {
        return parametersPanel;
    }

}
