/*
 * A single-line text field that accepts at most `maximal` characters, checked on every edit.
 * getTextValue returns the stored value, which setTextValue replaces only after the same length
 * check, without changing the shown text.
 */
package com.miratra.chart.gui.config.fields;

public class TextField extends AbstractTextField {

    String value;
    int maximal;

    public TextField(String value, int maximal) {
        this.getTextField().setText(value);
        this.value = value;
        this.maximal = maximal;
    }


    public void toDefault() {
        this.getTextField().setText(value);
    }

    protected boolean check(String value, boolean isFinal) {
        return value.length()<=maximal;
    }

    public String getTextValue() {
        return value;
    }

    public void setTextValue(String s) throws Exception {
        if (!check(s, true)) {
            throw new Exception("Bad format");
        }
        this.value = s;
    }

}
