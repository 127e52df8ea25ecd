package com.miratra.chart.gui.core.controls;

import com.miratra.gui.utils.NLS;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Palette of color swatches. A click on a swatch makes its color the current one and tells the
 * listeners. With the custom button, any other color can be picked in the Swing color dialog.
 */
public class ColorChooser extends JPanel {

	public interface Listener {
		void colorChanged(Color color);
	}

	private static final int[] PALETTE = {
			0x000000, 0x404040, 0x808080, 0xc0c0c0, 0xffffff, 0x800000, 0xff0000, 0xff8080,
			0x804000, 0xff8000, 0xffc080, 0x808000, 0xffff00, 0xffff80, 0x008000, 0x00ff00,
			0x80ff80, 0x008080, 0x00ffff, 0x80ffff, 0x000080, 0x0000ff, 0x8080ff, 0x800080,
			0xff00ff, 0xff80ff, 0x400080, 0x8000ff, 0xc080ff, 0x004040, 0x408080, 0x80c0c0
	};

	private static final int SWATCH_SIZE = 14;

	private Color color;

	private List<Listener> listeners = new ArrayList<Listener>();

	/**
	 * @param showCustom adds a button that opens the color dialog for colors outside the palette
	 */
	public ColorChooser(boolean showCustom) {
		super(new BorderLayout(2, 2));
		setFocusable(true);
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		JPanel palette = new JPanel(new GridLayout(0, 8, 1, 1));
		palette.setOpaque(false);
		for (int i = 0; i < PALETTE.length; i++) {
			palette.add(new Swatch(new Color(PALETTE[i])));
		}
		add(palette, BorderLayout.CENTER);
		if (showCustom) {
			JButton custom = new JButton(new AbstractAction(NLS.getNLS("Color.Custom")) {
				public void actionPerformed(ActionEvent e) {
					Color chosen = JColorChooser.showDialog(ColorChooser.this, NLS.getNLS("Color.Custom"), color);
					if (chosen != null) {
						select(chosen);
					}
				}
			});
			custom.setFocusable(false);
			add(custom, BorderLayout.SOUTH);
		}
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
		repaint();
	}

	public synchronized void addColorListener(Listener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void removeColorListener(Listener listener) {
		listeners.remove(listener);
	}

	/**
	 * Drops all listeners; the chooser is no longer used.
	 */
	public synchronized void dispose() {
		listeners.clear();
	}

	protected void select(Color newColor) {
		setColor(newColor);
		Listener[] current;
		synchronized (this) {
			current = listeners.toArray(new Listener[listeners.size()]);
		}
		for (int i = 0; i < current.length; i++) {
			current[i].colorChanged(newColor);
		}
	}

	private class Swatch extends JComponent {
		private Color swatchColor;

		Swatch(Color swatchColor) {
			this.swatchColor = swatchColor;
			setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					select(Swatch.this.swatchColor);
				}
			});
		}

		protected void paintComponent(Graphics g) {
			g.setColor(swatchColor);
			g.fillRect(0, 0, getWidth(), getHeight());
			// the current color gets a double frame, the others a gray one
			boolean current = swatchColor.equals(color);
			g.setColor(current ? Color.black : Color.gray);
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
			if (current) {
				g.setColor(Color.white);
				g.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
			}
		}
	}
}
