/*
 * Numeric text field that keeps a double snapped to a resolution grid and clamped to [from, to].
 * The value changes by typing, by wheel or arrow and page keys stepping by a power of ten derived
 * from the preferred range, or through a slider popup opened by the drop button. setValue is the
 * one path that rounds, clamps, stores and shows the value; getValue reads the text back and falls
 * back to the stored value.
 */
package com.miratra.chart.gui.config.fields;

import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.ChartMath;
import com.miratra.gui.components.AbstractPopup;
import com.miratra.log.ILog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSliderUI;

public class DoubleField extends AbstractTextField {

    double value;
    /**
     * preferredMin and preferredMax set the slider span and the size of wheel and key steps; from
     * and to are the hard limits.
     */
    double preferredMax;
    double preferredMin;
    double defaultValue;
    double resolution;
    double from, to;
    SliderPopup popup;

    public DoubleField() {
        this(-Double.MAX_VALUE, Double.MAX_VALUE, 0.0, -100, 100, 0.1);
    }

    public DoubleField(double from, double to, double defaultValue, double preferredMin, double preferredMax, double resolution) {
        super();
        this.defaultValue = defaultValue;
        this.resolution = resolution;
        this.from = from;
        this.to = to;
        setValue(defaultValue);
        this.preferredMax = preferredMax;
        this.preferredMin = preferredMin;
        // The popup is created on the first click and each click toggles it; the text field takes
        // focus first.
        JButton dropButton = new JButton(new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                getTextField().requestFocus();
                if (popup == null)
                    popup = new SliderPopup(getButton());
                popup.setVisible(!popup.isVisible());
            }
        });
        Icon popupButtonIcon = UIManager.getIcon("Icons.south");
        if (popupButtonIcon == null) popupButtonIcon = ChartIconFactory.getIcon("PopupDown.png");
        dropButton.setIcon(popupButtonIcon);
        setButton(dropButton);
    }

    public void setPreferredMax(double max) {
        preferredMax = max;
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        if (isEnabled()) {
            // precision is log10 of a hundredth of the preferred range: for -100..100, log10(2)
            // rounds to 0, giving step 1; Ctrl or the right button lowers it to 0.1 and Shift to
            // 0.01, though resolution 0.1 keeps it at 0.1.
            double precision = Math.round(Math.log((preferredMax - preferredMin) / 100.) / ChartMath.LOG_10);
            if (e.getWheelRotation() != 0) {
                if ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0 || (e.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) != 0)
                    precision--;
                else if ((e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0) precision -= 2;
                double step = Math.max(resolution, Math.pow(10, precision));
                // The new value snaps to the step, and wheel up (negative rotation) increases it:
                // 3.4 with step 1 becomes round(4.4) = 4.
                setValue(step * Math.round((getValue() - e.getWheelRotation() * step) / step));
            }
        }
    }

    /**
     * Same step rule as the wheel: Up adds a step, Down subtracts one, and the page keys use a
     * step ten times larger; other keys change nothing. With range -100..100, Page Up on 3.4 uses
     * step 10 and gives 10 × round(1.34) = 10.
     */
    public void keyPressed(KeyEvent e) {
        double precision = Math.round(Math.log((preferredMax - preferredMin) / 100.) / ChartMath.LOG_10);
        int rotation;
        if ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0)
            precision--;
        else if ((e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0) precision -= 2;
        switch (e.getKeyCode()) {
            case KeyEvent.VK_UP:
                rotation = -1;
                break;
            case KeyEvent.VK_DOWN:
                rotation = 1;
                break;
            case KeyEvent.VK_PAGE_DOWN:
                rotation = 1;
                precision++;
                break;
            case KeyEvent.VK_PAGE_UP:
                rotation = -1;
                precision++;
                break;
            default:
                return;
        }
        double step = Math.max(resolution, Math.pow(10, precision));
        setValue(step * Math.round((getValue() - rotation * step) / step));
    }

    public void setValue(double valueToSet) {
        // Rounding comes before clamping, so limits off the grid are still reached exactly; with
        // resolution 0.1, 1.26 becomes 1.3.
        valueToSet = Math.round(valueToSet / resolution) * resolution;
        valueToSet = clamp(valueToSet);
        value = valueToSet;
        getTextField().setText(ChartDrawTools.doubleToString(value, resolution, false, false));
    }

    private double clamp(double value) {
        if (value < from) value = from;
        if (value > to) value = to;
        return value;
    }

    public String getTextValue() {
        return getTextField().getText();
    }

    public void setTextValue(String value) throws Exception {
        try {
            getTextField().setText(value);
        }
        catch (Exception e) {
            //ignore
        }
    }

    /**
     * Empty text and a lone decimal separator pass so partial input is not reset while typing;
     * unparseable text fails. The range is enforced only when allowEmpty is true: checkValue
     * passes false, so any number passes there, while getValue passes true and rejects
     * out-of-range text.
     */
    protected boolean check(String s, boolean allowEmpty) {
        try {
            if (s.length() == 0) return true;
            if (s.equals(".") || s.equals(",")) return true;
            double d = ChartDrawTools.stringToDouble(s);
            return (from <= d && d <= to) || !allowEmpty;
        }
        catch (Exception e) {
            return false;
        }
    }

    public void setResolition(double res) {
        resolution = res;
        setValue(value);
    }

    /**
     * Text that fails the check, or whose parsing throws, yields the clamped stored value instead.
     */
    public double getValue() {
        try {
            if (check(getTextField().getText(), true)) {
                double value = ChartDrawTools.stringToDouble(getTextField().getText());
                value = Math.round(value / resolution) * resolution;
                return value;
            }
        }
        catch (Exception e) {
        }
        return clamp(value);
    }

    public void toDefault() {
        setValue(defaultValue);
    }

    private class SliderPopup extends AbstractPopup implements ChangeListener {

        JSlider slider;
        double step;

        public SliderPopup(Component owner) {
            super(owner);
        }

        protected void init() throws Exception {
            slider = new JSlider();
            slider.setFocusable(false);
            setLayout(new BorderLayout());
            add(slider, BorderLayout.CENTER);
        }

        protected Component getAdjustComponent() {
            return DoubleField.this;
        }

        protected Point getReferencePoint() {
            return new Point(0, DoubleField.this.getSize().height - 1);
        }

        public void stateChanged(ChangeEvent e) {
            // Maps the thumb to a value, then picks the roundest number near it: candidate steps
            // run 100, 50, 10, 5, 1, 0.5, 0.1 and so on (m alternates 2 and 5) while larger than
            // the slider step, and the first rounded-up multiple inside [low, high] wins;
            // otherwise the value is rounded up to the resolution.
            int sliderPos = slider.getValue();
            double valueToSet = sliderPos * step;
            double low, high;
            if (slider.getUI() instanceof BasicSliderUI) {
                // With BasicSliderUI the window is estimated from the value change across two
                // pixels at the slider's center.
                double posDifference = ((BasicSliderUI) slider.getUI()).valueForXPosition((slider.getWidth() >> 1) + 1) * step - ((BasicSliderUI) slider.getUI()).valueForXPosition((slider.getWidth() >> 1) - 1) * step;
                posDifference *= 0.5;
                low = Math.min(valueToSet - posDifference, from);
                high = Math.min(valueToSet + posDifference, to);
            }
            else {
                // Otherwise the window is one slider unit either side: at step 0.1 and position 34
                // it is 3.3 to 3.5, where 100 through 1 find nothing and 0.5 yields 3.5.
                low = Math.max(sliderPos - 1, 0) * step;
                high = Math.min(sliderPos + 1, slider.getMaximum()) * step;
            }
            double curStep = 100;
            int m = 2;
            double resValue = Math.ceil(valueToSet / resolution) * resolution;
            while (curStep > step) {
                double vs = Math.ceil(valueToSet / curStep) * curStep;
                if (vs <= high && vs >= low) {
                    resValue = vs;
                    break;
                }
                curStep = curStep / m;
                m = 7 - m;
            }
            setValue(resValue);
        }

        public void setVisible(boolean visible) {
            if (visible) {
                double sliderStep;
                sliderStep = resolution;
                // The step keeps the preferred range within Integer.MAX_VALUE / 2 slider units so
                // int positions cannot overflow; for -100..100 and resolution 0.1 it stays 0.1 and
                // the slider runs -1000 to 1000.
                sliderStep = Math.max((preferredMax - preferredMin) / (Integer.MAX_VALUE / 2), resolution);
                step = sliderStep;
                slider.setMinimum((int) ((from <= preferredMin ? preferredMin : from) / sliderStep));
                slider.setMaximum((int) ((to >= preferredMax ? preferredMax : to) / sliderStep));
                slider.setValue((int) (value / sliderStep));
                // The slider is sized to the field minus the popup's border insets; a failure
                // there is logged and the full size kept.
                Dimension sl = DoubleField.this.getSize();
                try {
                    Insets newInsets = getBorder().getBorderInsets(this);
                    sl.width -= newInsets.right + newInsets.left;
                    sl.height -= newInsets.top + newInsets.bottom;
                }
                catch (Exception ez) {
                    ILog.log(4, ez);
                }
                slider.setPreferredSize(sl);
                // The listener is added only after limits and value are set, so that setup does
                // not write a value back; it is removed on hide.
                slider.addChangeListener(this);
            }
            else
                slider.removeChangeListener(this);
            super.setVisible(visible);
        }
    }
}
