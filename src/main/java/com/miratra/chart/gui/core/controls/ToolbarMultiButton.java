/*
 * Toolbar button that stands in for a group of buttons, copying the icons, tooltip and model of
 * the selected one. A press records pressTime and queues run on the event thread. run re-queues
 * itself about once per millisecond until a release clears pressTime or the wait passes, then
 * opens MenuPopup listing every button. Each added button reports its actions here. Picking one
 * while the popup is up makes it the selected button, which closes the popup.
 */
package com.miratra.chart.gui.core.controls;

import com.miratra.gui.components.AbstractPopup;
import com.miratra.gui.utils.IconFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class ToolbarMultiButton extends ToolbarButton implements Runnable, ActionListener {

	static Icon menuIcon = IconFactory.getIcon("MultiButton.png");

	/**
	 * Hover and press are ignored while the popup is open, so the button neither highlights nor
	 * restarts the timer under its own menu.
	 */
	static MouseAdapter mouseHandler = new MouseAdapter() {

		public void mouseEntered(MouseEvent e) {
			ToolbarMultiButton btn = (ToolbarMultiButton) e.getSource();
			if (btn.menuPopup == null) {
				btn.setActive(true);
				btn.repaint();
			}
		}

		public void mouseExited(MouseEvent e) {
			ToolbarMultiButton btn = (ToolbarMultiButton) e.getSource();
			btn.setActive(false);
			btn.repaint();
		}

		public void mousePressed(MouseEvent e) {
			ToolbarMultiButton btn = (ToolbarMultiButton) e.getSource();
			if (btn.menuPopup == null) {
				btn.pressTime = System.currentTimeMillis();
				SwingUtilities.invokeLater(btn);
			}
		}

		public void mouseReleased(MouseEvent e) {
			ToolbarMultiButton btn = (ToolbarMultiButton) e.getSource();
			btn.pressTime = 0;
		}

	};

	public ToolbarButton getSelectedButton() {
		return selectedButton;
	}

	ArrayList<ToolbarButton> buttons = new ArrayList<ToolbarButton>();
	ToolbarButton selectedButton = null;
	long pressTime = 0;
	MenuPopup menuPopup = null;
	int selectedIndex = -1;
	long menuOpenWaitTime = 400;

	public ToolbarMultiButton() {
		super(false);
	}

	/**
	 * The action reads fields only at click time. That matters because this runs inside the
	 * superclass constructor, before buttons and the other fields are initialized.
	 */
	protected void init() {
		super.init();
		setAction(new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				// The selected button shares this button's model, so a click already fires its own
				// listeners; forwarding again would run its action twice.
				if (getSelectedButton().getModel() != getModel())
					getSelectedButton().fireActionEvent();
			}

		});
	}

	public void hidePopup() {
		try {
			if (menuPopup != null) {
				menuPopup.setVisible(false);
			}
		} catch (Exception e) {
		}
	}

	public void setMenuOpenWaitTime(long milis) {
		menuOpenWaitTime = milis;
	}

	public long getMenuOpenWaitTime() {
		return menuOpenWaitTime;
	}

	/**
	 * An out-of-range index is swallowed and leaves the selection unchanged.
	 */
	public void setSelectedIndex(int index) {
		try {
			setSelectedButton(buttons.get(index));
		} catch (Exception e) {
		}
	}

	public int getSelectedButtonIndex() {
		return selectedIndex;
	}

	public ToolbarButton getButton(int index) {
		return buttons.get(index);
	}

	/**
	 * Sharing the chosen button's model makes presses and the selected state here act on that
	 * button directly. The index comes from a linear search and stays -1 if btn was never added.
	 */
	protected void setSelectedButton(ToolbarButton btn) {
		if (btn == null)
			return;
		ToolbarButton oldbtn = selectedButton;
		selectedButton = btn;
		setIcon(selectedButton.getIcon());
		setDisabledIcon(selectedButton.getDisabledIcon());
		setSelectedIcon(selectedButton.getSelectedIcon());
		setModel(btn.getModel());
		setToolTipText(btn.getToolTipText());
		// The old button is cleared even when it is reselected, unless the wait time is zero.
		if (oldbtn != null && (oldbtn != selectedButton || menuOpenWaitTime > 0)) {
			oldbtn.setSelected(false);
			oldbtn.setActive(false);
		}
		if (oldbtn != btn)
			hidePopup();
		selectedIndex = -1;
		for (int i = 0; i < buttons.size(); i++)
			if (selectedButton == buttons.get(i)) {
				selectedIndex = i;
				break;
			}
		fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this, ItemEvent.SELECTED));
	}

	/**
	 * Returns null until the first button is added.
	 */
	public Dimension getPreferredSize() {
		return (selectedButton == null ? null : selectedButton.getPreferredSize());
	}

	protected MouseAdapter getMouseAdapter() {
		return mouseHandler;
	}

	/**
	 * The first button added becomes the selection.
	 */
	public void addButton(ToolbarButton button) {
		buttons.add(button);
		button.addActionListener(this);
		if (selectedButton == null)
			setSelectedButton(button);
	}

	public void paint(Graphics g) {
		super.paint(g);
		// Draws the menu marker in the bottom-right corner, inset by 2 pixels.
		menuIcon.paintIcon(this, g, getWidth() - menuIcon.getIconWidth() - 2, getHeight() - menuIcon.getIconHeight() - 2);
	}

	public void actionPerformed(ActionEvent e) {
		if (menuPopup != null) {
			ToolbarButton oldbtn = selectedButton;
			setSelectedButton((ToolbarButton) e.getSource());
			if (oldbtn != null && oldbtn.getAction() != null) {
				oldbtn.getAction().actionPerformed(e);
			}
		} else if (selectedButton.getAction() != null
				&& !Arrays.asList(selectedButton.getActionListeners()).contains(selectedButton.getAction())) {
			selectedButton.getAction().actionPerformed(e);
		}
	}

	public void run() {
		if (menuPopup != null) {
			menuPopup.setVisible(false);
		} else if (pressTime != 0) {
			// Example with the default 400: each pass sleeps 1 ms and re-queues. Once more than
			// 400 ms have passed since the press, the popup opens. A release before that sets
			// pressTime to 0, so the next pass does nothing.
			if (System.currentTimeMillis() - pressTime > menuOpenWaitTime) {
				pressTime = 0;
				setActive(false);
				repaint();
				if (isEnabled()) {
					menuPopup = new MenuPopup();
					menuPopup.setVisible(true);
				}
			} else {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ex) {
					;
				}
				SwingUtilities.invokeLater(this);
			}
		}
	}

	private class MenuPopup extends AbstractPopup implements ActionListener {

		protected void init() throws Exception {
			setLayout(new FlowLayout(FlowLayout.CENTER, 2, 1));
		}

		public void actionPerformed(ActionEvent e) {
			setVisible(false);
		}

		protected Component getAdjustComponent() {
			return ToolbarMultiButton.this;
		}

		protected Point getReferencePoint() {
			return new Point(ToolbarMultiButton.this.getHeight(), 0);
		}

		/**
		 * Showing the popup moves every button into it and resets its state. Hiding it clears
		 * menuPopup, which lets the mouse handler react to hover and presses again.
		 */
		public void setVisible(boolean visible) {
			if (visible) {
				for (int i = 0; i < buttons.size(); i++) {
					add(buttons.get(i));
					buttons.get(i).setActive(false);
					buttons.get(i).setSelected(false);
				}
			} else {
				menuPopup = null;
				for (int i = 0; i < buttons.size(); i++) {
					buttons.get(i).setActive(false);
				}
			}
			super.setVisible(visible);
		}

	}

}
