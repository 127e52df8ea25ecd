package com.miratra.gui.components;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import com.miratra.log.ILog;

/**
 * A panel shown in its own small window next to a component. Subclasses fill it in init(), and
 * say where it goes: getReferencePoint() relative to getAdjustComponent(). It hides itself on a
 * mouse press outside it (presses on the owner component, e.g. the button that toggles it, are
 * left to the owner), and when the window below it moves. It starts hidden.
 */
public abstract class AbstractPopup extends JPanel {

	private final Component owner;
	private JWindow window;
	private Window parentWindow;

	private final AWTEventListener outsidePress = new AWTEventListener() {
		public void eventDispatched(AWTEvent event) {
			if (event.getID() == MouseEvent.MOUSE_PRESSED && event.getSource() instanceof Component) {
				Component src = (Component) event.getSource();
				if (!SwingUtilities.isDescendingFrom(src, window) && (owner == null || !SwingUtilities.isDescendingFrom(src, owner))) {
					setVisible(false);
				}
			}
		}
	};

	private final ComponentListener parentMoved = new ComponentAdapter() {
		public void componentMoved(ComponentEvent e) {
			setVisible(false);
		}

		public void componentResized(ComponentEvent e) {
			setVisible(false);
		}

		public void componentHidden(ComponentEvent e) {
			setVisible(false);
		}
	};

	protected AbstractPopup() {
		this(null);
	}

	/**
	 * @param owner the component that opens and closes the popup itself
	 */
	protected AbstractPopup(Component owner) {
		this.owner = owner;
		super.setVisible(false);
		setBorder(BorderFactory.createLineBorder(Color.gray));
		try {
			init();
		}
		catch (Exception e) {
			ILog.log(ILog.ERROR, e);
		}
	}

	/** Builds the contents. */
	protected abstract void init() throws Exception;

	/** The component the popup is placed against. */
	protected abstract Component getAdjustComponent();

	/** The popup's top left corner, relative to the adjust component. */
	protected abstract Point getReferencePoint();

	public void setVisible(boolean visible) {
		if (visible == isVisible()) {
			return;
		}
		if (visible) {
			Component adjust = getAdjustComponent();
			Window w = SwingUtilities.getWindowAncestor(adjust);
			if (window == null || window.getOwner() != w) {
				if (window != null) {
					window.dispose();
				}
				window = new JWindow(w);
				window.setAutoRequestFocus(false);
				window.getContentPane().add(this);
			}
			super.setVisible(true);
			window.pack();
			Point p = getReferencePoint();
			Point s = adjust.getLocationOnScreen();
			p.translate(s.x, s.y);
			// keep it on the screen
			GraphicsConfiguration gc = adjust.getGraphicsConfiguration();
			if (gc != null) {
				Rectangle screen = gc.getBounds();
				p.x = Math.max(screen.x, Math.min(p.x, screen.x + screen.width - window.getWidth()));
				p.y = Math.max(screen.y, Math.min(p.y, screen.y + screen.height - window.getHeight()));
			}
			window.setLocation(p);
			window.setVisible(true);
			Toolkit.getDefaultToolkit().addAWTEventListener(outsidePress, AWTEvent.MOUSE_EVENT_MASK);
			parentWindow = w;
			if (parentWindow != null) {
				parentWindow.addComponentListener(parentMoved);
			}
		}
		else {
			super.setVisible(false);
			Toolkit.getDefaultToolkit().removeAWTEventListener(outsidePress);
			if (parentWindow != null) {
				parentWindow.removeComponentListener(parentMoved);
				parentWindow = null;
			}
			if (window != null) {
				window.dispose();
			}
		}
	}
}
