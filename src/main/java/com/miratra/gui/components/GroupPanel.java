package com.miratra.gui.components;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * A panel with a title line that opens and closes it: a click on the title hides or shows the
 * contents. The title is drawn in the foreground colour.
 */
public class GroupPanel extends JPanel {

	private static final int GAP = 4;
	private static final int ARROW = 8;

	private final String title;
	private boolean open = true;

	public GroupPanel(String title) {
		this.title = title;
		setBorder(new TitleBorder());
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getY() < getInsets().top) {
					setOpen(!isOpen());
				}
			}
		});
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
		for (int i = 0; i < getComponentCount(); i++) {
			getComponent(i).setVisible(open);
		}
		revalidate();
		repaint();
	}

	protected void addImpl(Component comp, Object constraints, int index) {
		comp.setVisible(open);
		super.addImpl(comp, constraints, index);
	}

	/**
	 * At least as wide as the title line; a closed group keeps its open width and shrinks to the
	 * title line.
	 */
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		int titleWidth = 3 * GAP + ARROW + (title == null ? 0 : getFontMetrics(getFont()).stringWidth(title) + GAP);
		d.width = Math.max(d.width, titleWidth);
		if (!open) {
			Insets in = getInsets();
			d.height = in.top + in.bottom;
		}
		return d;
	}

	/** Title line with an open/closed arrow, and a thin frame round the contents. */
	private class TitleBorder extends AbstractBorder {

		public Insets getBorderInsets(Component c, Insets insets) {
			FontMetrics fm = c.getFontMetrics(c.getFont());
			insets.top = Math.max(fm.getHeight(), ARROW) + GAP;
			insets.left = insets.right = insets.bottom = GAP;
			return insets;
		}

		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			FontMetrics fm = g.getFontMetrics(c.getFont());
			int lineH = Math.max(fm.getHeight(), ARROW);
			int mid = y + GAP / 2 + lineH / 2;
			g.setColor(c.getForeground());
			int ax = x + GAP;
			if (open) {
				g.fillPolygon(new int[] {ax, ax + ARROW, ax + ARROW / 2}, new int[] {mid - ARROW / 4, mid - ARROW / 4, mid + ARROW / 4 + 1}, 3);
			}
			else {
				g.fillPolygon(new int[] {ax + ARROW / 4, ax + ARROW / 4, ax + ARROW * 3 / 4}, new int[] {mid - ARROW / 2, mid + ARROW / 2, mid}, 3);
			}
			int tx = ax + ARROW + GAP;
			if (title != null) {
				g.setFont(c.getFont());
				g.drawString(title, tx, y + GAP / 2 + (lineH - fm.getHeight()) / 2 + fm.getAscent());
				tx += fm.stringWidth(title) + GAP;
			}
			g.setColor(UIManager.getColor("controlShadow") != null ? UIManager.getColor("controlShadow") : c.getForeground());
			if (tx < x + width - GAP) {
				g.drawLine(tx, mid, x + width - GAP, mid);
			}
			if (open) {
				g.drawLine(x + GAP / 2, mid + lineH / 2, x + GAP / 2, y + height - GAP / 2);
			}
		}
	}
}
