package com.miratra.gui.components;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * A small handle laid over a divider of a container. Dragging it asks the listener to move the
 * divider; the handle follows the positions the listener accepts. One instance serves all
 * containers: activate() moves it to the container it is needed in.
 */
public class SplitBox extends JComponent implements MouseListener, MouseMotionListener {

	/**
	 * Told where the divider should go (in the container's coordinates). Returns the position
	 * taken, or null to refuse it.
	 */
	public interface SplitBoxListener {
		Point positionChanged(Point p);
	}

	private static SplitBox instance;

	private SplitBoxListener listener;
	private boolean horizontal;
	private int oldPosition;
	private int grab;
	private boolean dragging;

	public static synchronized SplitBox getInstance() {
		if (instance == null) {
			instance = new SplitBox();
		}
		return instance;
	}

	private SplitBox() {
		setVisible(false);
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	/**
	 * Shows the handle on the container, centred on p.
	 *
	 * @param horizontal true for a horizontal divider, dragged up and down
	 * @param length the handle's size along the divider
	 * @param thickness its size across the divider
	 * @param offset shift of the handle along the divider from p
	 */
	public void activate(Container parent, SplitBoxListener listener, boolean horizontal, Point p, int length, int thickness, int offset) {
		if (getParent() != parent) {
			Container old = getParent();
			if (old != null) {
				old.remove(this);
				old.repaint();
			}
			parent.add(this, 0);
		}
		this.listener = listener;
		this.horizontal = horizontal;
		dragging = false;
		if (horizontal) {
			setBounds(p.x - length / 2 + offset, p.y - thickness / 2, length, thickness);
			oldPosition = p.y;
			setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
		}
		else {
			setBounds(p.x - thickness / 2, p.y - length / 2 + offset, thickness, length);
			oldPosition = p.x;
			setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
		}
		setVisible(true);
		repaint();
	}

	/**
	 * The divider position last accepted (y for a horizontal divider, x for a vertical one).
	 */
	public int getOldPosition() {
		return oldPosition;
	}

	public void setVisible(boolean visible) {
		if (!visible) {
			dragging = false;
		}
		super.setVisible(visible);
	}

	protected void paintComponent(Graphics g) {
		Color c = UIManager.getColor("control");
		g.setColor(c != null ? c : Color.lightGray);
		g.fill3DRect(0, 0, getWidth(), getHeight(), true);
		g.setColor(Color.gray);
		// three grip lines across the middle
		for (int i = -1; i <= 1; i++) {
			if (horizontal) {
				int x = getWidth() / 2 + i * 3;
				g.drawLine(x, 2, x, getHeight() - 3);
			}
			else {
				int y = getHeight() / 2 + i * 3;
				g.drawLine(2, y, getWidth() - 3, y);
			}
		}
	}

	public void mousePressed(MouseEvent e) {
		dragging = true;
		grab = horizontal ? e.getY() - getHeight() / 2 : e.getX() - getWidth() / 2;
	}

	public void mouseDragged(MouseEvent e) {
		if (!dragging || listener == null) {
			return;
		}
		Point candidate = horizontal
				? new Point(getX() + getWidth() / 2, getY() + e.getY() - grab)
				: new Point(getX() + e.getX() - grab, getY() + getHeight() / 2);
		Point taken = listener.positionChanged(candidate);
		if (taken != null) {
			if (horizontal) {
				oldPosition = taken.y;
				setLocation(getX(), taken.y - getHeight() / 2);
			}
			else {
				oldPosition = taken.x;
				setLocation(taken.x - getWidth() / 2, getY());
			}
		}
	}

	public void mouseReleased(MouseEvent e) {
		dragging = false;
		if (!contains(e.getPoint())) {
			setVisible(false);
		}
	}

	public void mouseExited(MouseEvent e) {
		if (!dragging) {
			setVisible(false);
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}
}
