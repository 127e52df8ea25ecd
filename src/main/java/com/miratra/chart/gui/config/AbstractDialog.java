package com.miratra.chart.gui.config;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Base of the configuration dialogs: placed over the chart, and closed through
 * setModalResult, which records how it was left (1 confirmed, 2 cancelled; 0 when closed from
 * the title bar).
 */
public abstract class AbstractDialog extends JDialog {

	private final Component chartComponent;
	private int modalResult = 0;

	protected AbstractDialog(Dialog owner, Component chartComponent) {
		super(owner);
		this.chartComponent = chartComponent;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	protected AbstractDialog(Frame owner, Component chartComponent) {
		super(owner);
		this.chartComponent = chartComponent;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	public int getModalResult() {
		return modalResult;
	}

	/**
	 * Records the result and closes the dialog.
	 */
	protected void setModalResult(int result) {
		modalResult = result;
		dispose();
	}

	/**
	 * Sized to its contents and centred over the chart each time it is shown.
	 */
	public void setVisible(boolean visible) {
		if (visible) {
			modalResult = 0;
			pack();
			setLocationRelativeTo(chartComponent);
		}
		super.setVisible(visible);
	}
}
