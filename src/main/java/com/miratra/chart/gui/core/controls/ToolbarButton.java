/*
 * Flat toolbar toggle button that draws its own highlight: a shared mouse listener sets an active
 * flag on hover, and paint adds outlines from that flag and the pressed or selected state. Its
 * look is set once in init through the superclass setters. The public border, margin, painting and
 * UI setters are overridden to do nothing, so later calls cannot undo that look. Text passed to
 * setText becomes the tooltip only.
 */
package com.miratra.chart.gui.core.controls;

import com.miratra.chart.gui.core.ChartDrawTools;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultButtonModel;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicButtonUI;

public class ToolbarButton extends JToggleButton {

	final static Border emptyBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
	final static ButtonUI basicUI = new BasicButtonUI();
	Insets customInsets = null;

	public Insets getInsets() {
	    return customInsets == null ? super.getInsets() : customInsets;
	}

	public void setInsets(Insets customInsets) {
	    this.customInsets = customInsets;
	}

	public boolean isActive() {
		return isActive;
	}

	public ToolbarButton() {
		init();
	}

	/**
	 * With a DefaultButtonModel in place, clicks no longer toggle the selected state the way the
	 * toggle button's own model does.
	 */
	public ToolbarButton(boolean useinnermodel) {
		this();
		if (useinnermodel)
			setModel(new DefaultButtonModel());
	}

	public ToolbarButton(AbstractAction action) {
		this(true);
		setAction(action);
	}

	/**
	 * One listener serves every instance and finds its button through the event source; subclasses
	 * supply their own by overriding getMouseAdapter.
	 */
	static MouseAdapter mouseHandler = new MouseAdapter() {

		public void mouseEntered(MouseEvent e) {
			ToolbarButton btn = (ToolbarButton) e.getSource();
			btn.setActive(true);
			btn.repaint();
		}

		public void mouseExited(MouseEvent e) {
			ToolbarButton btn = (ToolbarButton) e.getSource();
			btn.setActive(false);
			btn.repaint();
		}

	};

	protected boolean isActive = false;

	public void setActive(boolean active) {
		isActive = active;
	}

	public void setBorder(Border border) {
	}

	public void setMargin(Insets insets) {
	}

	public void setBorderPainted(boolean b) {
	}

	public void setFocusPainted(boolean b) {
	}

	public void setUI(ButtonUI ui) {
	}

	public void setBaseBorder(Border border) {
		super.setBorder(border);
	}

	public void setBaseMargin(Insets insets) {
		super.setMargin(insets);
	}

	public void fireActionEvent() {
		super.fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, getActionCommand()));
	}

	/**
	 * Runs from the constructor, before subclass field initializers, so overrides must not rely on
	 * instance fields. It calls the super setters because this class's own overrides ignore every
	 * call.
	 */
	protected void init() {
		super.setUI(basicUI);
		super.setBorderPainted(false);
		super.setFocusPainted(false);
		super.setMargin(new Insets(0, 0, 0, 0));
		super.setFocusable(false);
		super.setBorder(emptyBorder);
		addMouseListener(getMouseAdapter());
        setBackground(Color.lightGray);
        setOpaque(true);
	}

	protected MouseAdapter getMouseAdapter() {
		return mouseHandler;
	}

	public void setText(String text) {
		super.setToolTipText(text);
	}
 

	public boolean isContentAreaFilled() {
		return isEnabled();
	}

	/**
	 * Takes the parent's colour, mixed with black at 85 while selected or held down. With no
	 * parent the lookup throws, and the stored background is used instead.
	 */
	public Color getBackground() {
		try {
			return (!isSelected() && (!model.isArmed() || !model.isPressed())) ? getParent().getBackground() : ChartDrawTools.mixColors(getParent().getBackground(), Color.black, 85);
		} catch (Exception e) {return super.getBackground();}
	}

	protected boolean isPressed() {
		return model.isArmed() && model.isPressed();
	}

	/**
	 * When hovered and enabled, draws a white inner rectangle, shifted one pixel up and left while
	 * pressed, under a dark outline; otherwise draws an outline only when pressed or selected.
	 */
	public void paint(Graphics g) {
		boolean pressed = isPressed();
		super.paint(g);
		
      if (!isEnabled() || !isActive()) {
			if (pressed || isSelected()) {
				g.setColor(isEnabled() ? Color.DARK_GRAY : Color.GRAY);
				ChartDrawTools.drawRect(g, 0, 0, getWidth() - 1, getHeight() - 1);
			}
		} else {
			g.setColor(Color.white);
			if (pressed)
				ChartDrawTools.drawRect(g, 0, 0, getWidth() - 2, getHeight() - 2);
			else
				ChartDrawTools.drawRect(g, 1, 1, getWidth() - 2, getHeight() - 2);
			g.setColor(isEnabled() ? Color.DARK_GRAY : Color.GRAY);
			ChartDrawTools.drawRect(g, 0, 0, getWidth() - 1, getHeight() - 1);
		}
	}

}
