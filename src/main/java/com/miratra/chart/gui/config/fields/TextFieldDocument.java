/*
 * A document that refuses any insert or removal whose resulting text fails the owning field's
 * check with isFinal false; a refused edit is dropped silently. Inside replace, the removal step
 * skips the check so only the final text matters.
 */
package com.miratra.chart.gui.config.fields;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class TextFieldDocument extends PlainDocument {

    AbstractTextField textField;
    DocumentEvent event = null;
    boolean replacing = false;

    public TextFieldDocument(AbstractTextField textField) {
        this.textField = textField;
    }

    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
        String oldValue = getText(0, getLength());
        // Builds the text as it would be after the insert; inserting "3" at offset 1 of "12"
        // checks "132".
        String before = oldValue.substring(0, offset);
        String after = oldValue.substring(offset, oldValue.length());
        String newValue = before + str + after;
        if (textField.check(newValue, false))
            super.insertString(offset, str, attr);
    }

    public void remove(int offset, int len) throws BadLocationException {
        // AbstractDocument.replace removes and then inserts. The removal is let through here so
        // that intermediate text does not block it: replacing "5" in "15" with "7" when the range
        // is 10..99 passes through "1", which would fail.
        if (replacing) {
            super.remove(offset, len);
            return;
        }
        String oldValue = getText(0, getLength());
        String before = oldValue.substring(0, offset);
        String after = oldValue.substring(len + offset, oldValue.length());
        String newValue = before + after;
        if (!textField.check(newValue, false)) {
            return;
        }
        super.remove(offset, len);
    }

    public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        replacing = true;
        super.replace(offset, length, text, attrs);
        replacing = false;
    }
}
