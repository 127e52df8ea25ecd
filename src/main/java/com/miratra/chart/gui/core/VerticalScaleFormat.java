/*
 * Formats vertical-scale values, abbreviating large ones with an M suffix, and parses such
 * abbreviated text back; all other values go straight to DecimalFormat.
 */
package com.miratra.chart.gui.core;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Wandelt die Zahlenwerte auf der Y-Achse in ein ansprechendes Format um
 * z.B. 1.230.000 => 1.23M
 */
public class VerticalScaleFormat extends DecimalFormat {

    NumberFormat plainFormat = NumberFormat.getInstance();

    /**
     * formatiert das Zahlenwert
     */
    public StringBuffer format(double number, StringBuffer result,
                               FieldPosition fieldPosition) {
        // Only values strictly above one million are abbreviated, so exactly 1,000,000 and all
        // negative values print unscaled. For example, 2,500,000 becomes 2.5 and prints with two
        // decimals, followed by M.
        if (number > 1000000) {
            int fractMaximum = getMaximumFractionDigits();
            int fractMinimum = getMinimumFractionDigits();
            StringBuffer s;
            try {
                setMaximumFractionDigits(2);
                setMinimumFractionDigits(2);
                s = super.format(number * 0.000001, result, fieldPosition);
                s.append("M");
            } finally {
                // Restores the caller's fraction-digit settings even if formatting throws.
                setMaximumFractionDigits(fractMaximum);
                setMinimumFractionDigits(fractMinimum);
            }
            return s;
        }
        return super.format(number, result, fieldPosition);
    }

    /**
     * interpretiert String und gibt als NumberValue Value aus
     */
    public Number parse(String text, ParsePosition pos) {
        // Parses the text between pos and the trailing M with this same method, which then falls
        // through to DecimalFormat, and multiplies the result by one million, so 1.5M gives
        // 1500000.0. On success, pos moves to the end of the text; on failure, its error index is
        // set at the start.
        if (text.endsWith("M")) {
            Number v = parse(text.substring(pos.getIndex(), text.length() - 1),
                             new ParsePosition(0));
            if (v == null) {
                pos.setErrorIndex(pos.getIndex());
                return null;
            }
            Double value = new Double(v.doubleValue() * 1000000);
            pos.setIndex(text.length());
            return value;
        }
        return super.parse(text, pos);
    }

    public VerticalScaleFormat(String pattern, DecimalFormatSymbols symbols) {
        super(pattern, symbols);
    }

    public VerticalScaleFormat(String pattern) {
        super(pattern);
    }

    public VerticalScaleFormat() {
    }
}
