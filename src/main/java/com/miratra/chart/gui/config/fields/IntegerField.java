/*
 * An integer entry field that keeps its value clamped to the range from..to and lets the user
 * change it by typing, with the arrow and page keys, with the mouse wheel, or with a drop-down
 * slider. setValue is the single write path: it clamps through checkValue and shows the result in
 * the text field. getValue re-reads the text, so typed input counts as soon as it parses. The
 * slider popup is created on the first button press, and its listener is attached only while it is
 * shown.
 */
package com.miratra.chart.gui.config.fields;

import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.gui.components.AbstractPopup;
import com.miratra.log.ILog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IntegerField extends AbstractTextField {

    /**
     * Created on first use by the button action and reused on later presses.
     */
    SliderPopup popup;
    /**
     * Last clamped value set through setValue; getValue falls back to it when the text does not
     * parse.
     */
    int value;
    int defaultValue;
    int from;
    int to;
    /**
     * Slider bounds, narrowed in the constructor so they never leave from..to.
     */
    int preferredMin;
    int preferredMax;


    public IntegerField() {
        // Accepts the whole int range, starts at 0 and gives the slider a span of 0 to 100.
        this(Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0, 100);
    }

    public IntegerField(int from, int to, int defaultValue, int preferredMinimum, int preferredMaximum) {
        this.defaultValue = defaultValue;
        this.from = from;
        this.to = to;
        // Example: with from=10 and preferredMinimum=0 the slider starts at 10, not 0.
        this.preferredMin = Math.max(from, preferredMinimum);
        this.preferredMax = Math.min(to, preferredMaximum);
        this.setValue(defaultValue);
        JButton button = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Moves focus into the text field before toggling the popup; each press flips it
                // between shown and hidden.
                IntegerField.this.getTextField().requestFocus();
                if (popup==null) popup = new SliderPopup(getButton());
                popup.setVisible(!popup.isVisible());
            }
        });
        Icon icon = UIManager.getIcon("Icons.south");
        // Falls back to the bundled image when the look and feel has no "Icons.south" icon.
        if (icon==null){
            icon = ChartIconFactory.getIcon("PopupDown.png");
        }
        button.setIcon(icon);
        this.setButton(button);

    }

    /**
     * Wheel rotation is negative when rolling away from the user, so a rotation of -1 raises the
     * value by 1.
     */
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (isEnabled())
            setValue(getValue() - e.getWheelRotation());
    }

    public void keyPressed(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_UP:
                setValue(getValue() + 1);
                break;
            case KeyEvent.VK_DOWN:
                setValue(getValue() - 1);
                break;
            case KeyEvent.VK_PAGE_UP:
                setValue(getValue() + 10);
                break;
            case KeyEvent.VK_PAGE_DOWN:
                setValue(getValue() - 10);
                break;
        }
    }


    /**
     * Clamps first, so the text never shows an out-of-range number; with from=0 and to=100, 150
     * shows as 100.
     */
    public void setValue(int x) {
        this.value = checkValue(x);
        getTextField().setText(String.valueOf(this.value));
    }

    /**
     * Text that is empty or not a number yields the last set value rather than an exception.
     */
    public int getValue() {
        try {
            return checkValue(Integer.parseInt(getTextField().getText()));
        } catch (Exception e) {
            return this.value;
        }
    }

    public void toDefault() {
        setValue(defaultValue);
    }

    public String getTextValue() {
        return Integer.toString(getValue());
    }

    public void setTextValue(String s) throws Exception {
        if (!check(s, true))
            throw new IllegalArgumentException("Frong value: [" + s + "]");
    }


    /**
     * Empty text is accepted so the user can clear the field while typing. Any other text must
     * parse as an int within from..to.
     */
    public boolean check(String value, boolean isFinal) {
        try {
            if (value.length()==0) return true;
            int c = Integer.parseInt(value);
            return from <= c && c <= to;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Clamps into from..to; with from=0 and to=100, -5 gives 0.
     */
    public int checkValue(int value) {
        return Math.min(Math.max(value, from), to);
    }

    private class SliderPopup extends AbstractPopup implements ChangeListener {

        JSlider slider;

        public SliderPopup(Component adjust) {
            super(adjust);
        }

        protected void init() throws Exception {
            slider = new JSlider();
            slider.setFocusable(false);
            this.setLayout(new BorderLayout());
            this.add(slider, BorderLayout.CENTER);
        }

        protected Component getAdjustComponent() {
            return IntegerField.this;
        }

        protected Point getReferencePoint() {
            // Point one pixel above the field's bottom edge, at its left side.
            return new Point(0, IntegerField.this.getSize().height-1);
        }

        /**
         * Each slider movement passes through setValue, so it is clamped and written to the text.
         */
        public void stateChanged(ChangeEvent e) {
            IntegerField.this.setValue(slider.getValue());
        }

        public void setVisible(boolean b) {
            if (b) {
                // The range is set before the value because JSlider clamps the value to its
                // current range; a field value outside preferredMin..preferredMax shows at the
                // nearer end.
                slider.setMinimum(preferredMin);
                slider.setMaximum(preferredMax);
                slider.setValue(IntegerField.this.value);
                Dimension dimension = IntegerField.this.getSize();
                try {
                    // Shrinks the slider by the popup's border insets so the popup matches the
                    // field's size; if this throws, the error is logged and the full field size is
                    // used.
                    Insets insets = getBorder().getBorderInsets(this);
                    dimension.width-= insets.right+insets.left;
                    dimension.height-= insets.top+insets.bottom;
                } catch (Exception e) {
                    ILog.log(4, e);
                }
                slider.setPreferredSize(dimension);
                // The listener is added only after the slider has been set up, so setting its
                // value here does not write back into the field; removing it on hide keeps a
                // hidden slider from changing the value.
                slider.addChangeListener(this);
            } else {
                slider.removeChangeListener(this);
            }
            super.setVisible(b);
        }
    }


}
