package com.miratra.chart.gui.config;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.miratra.gui.utils.NLS;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Modal dialog that edits the parameters of a configurator (a chart object) in a ParametersPanel.
 * OK (modal result 1) takes the values over and closes, Apply takes them over and stays open,
 * Cancel or Escape (modal result 2) closes without taking them.
 */
public class ConfigDialog extends AbstractDialog {
	private Configurator configurator;
	private ChartComponent chartComponent;
	private ParametersPanel parametersPanel;

	public ConfigDialog(Frame owner, Configurator configurator, ChartComponent chartComponent) {
		super(owner, (Component) chartComponent);
		init(configurator, chartComponent);
	}

	public ConfigDialog(Dialog owner, Configurator configurator, ChartComponent chartComponent) {
		super(owner, (Component) chartComponent);
		init(configurator, chartComponent);
	}

	private void init(Configurator configurator, ChartComponent chartComponent) {
		this.configurator = configurator;
		this.chartComponent = chartComponent;
		setModal(true);
		String name = configurator instanceof ChartPaintObject ? ((ChartPaintObject) configurator).getName(false) : null;
		setTitle(name == null ? NLS.getNLS("Configuration") : NLS.getNLS("Configuration") + " - " + name);

		parametersPanel = new ParametersPanel(configurator, chartComponent);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(parametersPanel, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton(new AbstractAction(NLS.getNLS("Ok")) {
			public void actionPerformed(ActionEvent e) {
				setModalResult(1);
			}
		});
		buttons.add(ok);
		buttons.add(new JButton(new AbstractAction(NLS.getNLS("Cancel")) {
			public void actionPerformed(ActionEvent e) {
				setModalResult(2);
			}
		}));
		buttons.add(new JButton(new AbstractAction(NLS.getNLS("Apply")) {
			public void actionPerformed(ActionEvent e) {
				apply();
				parametersPanel.recreate();
			}
		}));
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		getRootPane().registerKeyboardAction(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				setModalResult(2);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		// The fields are built from the configurator once the panel is inside this window.
		parametersPanel.recreate();

		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				if (parametersPanel.getDefaultField() instanceof Component) {
					((Component) parametersPanel.getDefaultField()).requestFocus();
				}
			}
		});
	}

	/**
	 * Takes the edited values over into the configurator and redraws the chart.
	 */
	protected void apply() {
		parametersPanel.setHartRefresh(false);
		configurator.acceptConfigurationParameters(parametersPanel);
		chartComponent.update(false);
	}

	/**
	 * 1 takes the values over before closing; any other result closes without them.
	 */
	public void setModalResult(int result) {
		if (result == 1) {
			apply();
		}
		super.setModalResult(result);
	}
}
