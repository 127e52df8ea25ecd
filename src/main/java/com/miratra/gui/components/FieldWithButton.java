/*
 * Lays out an editor in the center and an optional button on its right, with the button made
 * square to the editor's preferred height. createEditor supplies the first editor. init swaps in
 * an editor and a button, and setEnabled keeps both enabled or disabled together.
 */
package com.miratra.gui.components;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * An editor with an optional square button on its right, e.g. a text field with a drop-down
 * button.
 */
public class FieldWithButton extends JPanel {

	private JComponent editor;
	private AbstractButton button;

	public FieldWithButton() {
		init(createEditor(), null);
	}

	protected JComponent createEditor() {
		return new JTextField();
	}

	protected void init(JComponent editor, AbstractButton button) {
		setLayout(new BorderLayout());
		if (this.editor != null) {
			remove(this.editor);
		}
		this.editor = editor;
		add(editor, BorderLayout.CENTER);
		setButton(button);
	}

	public JComponent getEditor() {
		return editor;
	}

	public AbstractButton getButton() {
		return button;
	}

	/**
	 * Replaces the button; null leaves the editor alone.
	 */
	public void setButton(AbstractButton button) {
		if (this.button != null) {
			remove(this.button);
		}
		this.button = button;
		if (button != null) {
			// Uses the editor's height, so the editor must already be set; init assigns it before
			// calling this.
			int h = editor.getPreferredSize().height;
			button.setPreferredSize(new Dimension(h, h));
			button.setFocusable(false);
			// A new button takes on the panel's current enabled state.
			button.setEnabled(isEnabled());
			add(button, BorderLayout.EAST);
		}
		revalidate();
		repaint();
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		editor.setEnabled(enabled);
		if (button != null) {
			button.setEnabled(enabled);
		}
	}
}
