/*
 * Base for text-based configuration fields built on FieldWithButton. init installs a JTextField
 * editor with a TextFieldDocument bound to this field and registers the field as that editor's
 * wheel and key listener. Each document change runs checkValue, which resets the field through
 * toDefault when the subclass's check rejects the text. Subclasses supply check and toDefault and
 * may override the empty key, wheel and hook methods.
 */
package com.miratra.chart.gui.config.fields;

import com.cortalconsors.service.gui.ichart.ConfigurationField;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.miratra.gui.components.FieldWithButton;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class AbstractTextField extends FieldWithButton implements AbstractField, DocumentListener, MouseWheelListener, KeyListener,
        ConfigurationField {

    ConfigurationParameters parametersPanel;
    Configurator configurator;

    /**
     * The editor calls processHookKeyEvent after normal key processing, so subclasses see each key
     * event only once the text field has handled it.
     */
    protected JComponent createEditor() {
        return new JTextField() {

            protected void processKeyEvent(KeyEvent e) {
                super.processKeyEvent(e);
                processHookKeyEvent(e);
            }
        };
    }

    public Configurator getConfigurator() {
        return configurator;
    }

    public void setConfigurator(Configurator configurator) {
        this.configurator = configurator;
    }

    public JTextField getTextField() {
        return (JTextField) getEditor();
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
    }

    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    protected void processHookWeelEvent(MouseWheelEvent e) {
    }

    protected void processHookKeyEvent(KeyEvent e) {
    }

    protected AbstractTextField() {
    }

    protected AbstractTextField(AbstractButton button) {
        setButton(button);
    }

    /**
     * Both arguments go unused: the superclass receives createEditor() and no button. getTextField
     * reads the editor set by super.init, so the document and listeners can only be installed
     * after that call.
     */
    protected void init(JComponent editor, AbstractButton button) {
        super.init(createEditor(), null);
        getTextField().setDocument(new TextFieldDocument(this));
        getTextField().addMouseWheelListener(this);
        getTextField().addKeyListener(this);
    }

    public void setConfigurationParameters(ConfigurationParameters parametersPanel) {
        this.parametersPanel = parametersPanel;
    }

    public ConfigurationParameters getConfigurationParameters() {
        return parametersPanel;
    }

    public void changedUpdate(DocumentEvent e) {
        checkValue();
    }

    public void insertUpdate(DocumentEvent e) {
        checkValue();
    }

    public void removeUpdate(DocumentEvent e) {
        checkValue();
    }

    protected abstract boolean check(String s, boolean allowEmpty);

    /**
     * The check runs with allowEmpty false on every insert, remove or attribute change, so a
     * rejected edit is replaced at once by the default value.
     */
    protected void checkValue() {
        if (!check(getTextField().getText(), false)) {
            toDefault();
        }
    }

    public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
        return false;
    }

    public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
        return true;
    }
}
