/*
 * Button that shows a chosen color as its background. Clicking it opens a ColorPopup whose
 * ColorChooser starts at the current color and reports each change back through colorChanged,
 * which stores the color and repaints. Escape or Enter closes the popup, which detaches the
 * listener and key bindings and disposes the chooser. toDefault restores the constructor's color.
 */
package com.miratra.chart.gui.config.fields;

import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.miratra.chart.gui.core.controls.ColorChooser;
import com.miratra.gui.components.AbstractPopup;
import com.miratra.gui.utils.DrawTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class ColorField extends JButton implements AbstractField, MouseListener, ColorChooser.Listener {

    private Color defaultColor;
    protected Color fieldColor;
    ConfigurationParameters parametersPanel;
    Configurator configurator;

    /**
     * The button's action opens a fresh popup on each click; fieldColor starts as the default and
     * is also set as the background.
     */
    public ColorField(Color defaultColor) {
        this.defaultColor = defaultColor;
        setPreferredSize(new Dimension(20, 20));
        setOpaque(true);
        setFieldColor(defaultColor);
        setAction(new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                new ColorPopup().setVisible(true);
            }
        });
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

    public Color getFieldColor() {
        return fieldColor;
    }

    public void setFieldColor(Color fieldColor) {
        this.fieldColor = fieldColor;
        setBackground(fieldColor);
    }

    /**
     * On Mac the color is also filled into a rectangle inset 3 pixels on each side, so a 20×20
     * button gets a 14×14 swatch at (3,3) drawn over the normal painting.
     */
    public void paint(Graphics g) {
        super.paint(g);
        if (DrawTools.IS_MAC) {
            g.setColor(getBackground());
            DrawTools.fillRect(g, 3, 3, getWidth() - 6, getHeight() - 6);
        }
    }

    public void toDefault() {
        setFieldColor(defaultColor);
    }

    /**
     * Called by the chooser while its popup is open; the stored color is what the next popup
     * starts from.
     */
    public void colorChanged(Color color) {
        setFieldColor(color);
        repaint();
    }

    /**
     * Only clicks inside the leading square, whose side is the smaller of width and height, open a
     * popup, and only while enabled; on a 60×20 field a click at x=30 is ignored.
     */
    public void mouseClicked(MouseEvent e) {
        int minSize = Math.min(getWidth(), getHeight());
        if (e.getX() < minSize && e.getY() < minSize && isEnabled())
            new ColorPopup().setVisible(true);
    }

    public boolean acceptConfigurationParameters(ConfigurationParameters parameters) {
        return false;
    }

    public boolean updateConfigurationParameters(ConfigurationParameters parameters) {
        return true;
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Created on demand; hiding it disposes its chooser.
     */
    private class ColorPopup extends AbstractPopup implements ActionListener {

        ColorChooser chooser;

        /**
         * Builds the chooser and makes it the popup's only content.
         */
        protected void init() throws Exception {
            chooser = new ColorChooser(true);
            setLayout(new BorderLayout());
            add(chooser, BorderLayout.CENTER);
        }

        /**
         * Fired by the Escape and Enter bindings registered when the popup is shown.
         */
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
        }

        protected Component getAdjustComponent() {
            return ColorField.this;
        }

        protected Point getReferencePoint() {
            return new Point(ColorField.this.getHeight(), 0);
        }

        /**
         * The listener and key bindings are attached on show and removed on hide, matching the
         * chooser's lifetime. Focus is requested again after super.setVisible because a component
         * cannot take focus before its window is showing.
         */
        public void setVisible(boolean visible) {
            if (visible) {
                chooser.setColor(fieldColor);
                chooser.addColorListener(ColorField.this);
                chooser.requestFocus();
                chooser.registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
                chooser.registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
            }
            else {
                chooser.removeColorListener(ColorField.this);
                chooser.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
                chooser.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
                chooser.dispose();
            }
            super.setVisible(visible);
            if (visible) chooser.requestFocus();
        }
    }

}
