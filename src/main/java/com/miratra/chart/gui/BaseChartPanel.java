/*
 * Abstract Swing panel that stacks chart components vertically beside a toolbar, with a scroll bar
 * and zoom buttons below, and acts as its own layout manager and mouse listener. Visible
 * components share the height in proportion to their ratios, unless an exclusive component fills
 * the whole area; the exclusive choice is stored separately for intraday and daily mode, as
 * reported by the scroll bar's zebra. Pressing near a divider picks the two neighbouring
 * components, and SplitBox callbacks then shift ratio between them. Printing lays the panel out in
 * compact mode on the page's imageable area, while an overlay with its own thread animates a
 * spinner and removes itself four seconds after the last printed page.
 */
package com.miratra.chart.gui;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartConfigurationElements;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.miratra.chart.gui.components.PaintObjectsList;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.controls.ChartToolbar;
import com.miratra.gui.components.SplitBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterGraphics;
import java.text.SimpleDateFormat;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

public abstract class BaseChartPanel
		extends JPanel
		implements
		LayoutManager,
		MouseListener,
		MouseMotionListener,
		ChartConfigurationElements,
		Printable,
		SplitBox.SplitBoxListener
{

	private static final Icon printIcon = ChartIconFactory.getIcon("PrintBig.png");
	/**
	 * Static, so every panel's overlay shares it; the animation thread adds pi/6 per frame and the
	 * overlay's paint resets it to 0 once it reaches 2pi.
	 */
	private static double spinAngle = 0;
	private static final Dimension defaultLayoutSize = new Dimension(200, 200);
	private static final Insets zeroInsets = new Insets(0, 0, 0, 0);
	/**
	 * One-pixel gap between stacked components: each laid-out component advances y by its height
	 * plus DIVIDER, and hidden ones are parked at y = -DIVIDER with zero height.
	 */
	protected static final int DIVIDER = 1;
	/**
	 * Picked by the number of lines on the first chart component modulo the array length, so with
	 * these 7 colors the 8th line reuses the first color.
	 */
	private static Color[] lineColors = new Color[]
			{
					new Color(0xff, 0x3c, 0x00),
					new Color(0x00, 0x46, 0x00),
					Color.magenta,
					Color.blue,
					new Color(127, 0, 255), //purple
					new Color(0, 127, 127),
					new Color(0x64, 0x00, 0x00)
			};
	protected boolean isCompactMode = false;
	protected ChartPanelScrollBar scrollBar;
	protected ChartToolbar toolbar;
	/**
	 * Loops use only the first chartComponentsSize entries; index 0 is also read directly by
	 * getNextColor and by the non-compact layout.
	 */
	protected ChartComponentImpl[] chartComponents = new ChartComponentImpl[1];//default max_chart_components_size is 1
	protected PaintObjectsList indicators = new PaintObjectsList();
	protected double paintAreaWidth;
	protected int chartComponentsSize = 0;
	protected LinkedList<MouseHook> hookListeners = new LinkedList<MouseHook>();
	protected ChartComponent activeComponent = null;
	/**
	 * Set by findResizedComponents on mouse press or entry and read by adaptByPoint while the
	 * divider moves.
	 */
	private int resizeTopIndex; //top of SplitBox
	private int resizeBottomIndex; //bottom of SplitBox (and the component to be resized)
	private ChartComponent intradayExclusiveComponent = null;
	private ChartComponent dailyExclusiveComponent = null;
	private Rectangle printBounds;
	/**
	 * Mirrors the last setBounds call, so paint can restore the on-screen bounds after the
	 * temporary print size; it is also the lock object returned by getLock.
	 */
	private Rectangle panelBounds = new Rectangle();
	private PrintOverlay printOverlay;

	protected BaseChartPanel()
	{
	}

	public void printFinished()
	{
		// Removing the overlay and clearing the field also ends the animation thread, whose loop
		// tests printOverlay; exceptions from remove are swallowed so repaint still runs.
		try
		{
			if (printOverlay != null)
			{
				remove(printOverlay);
				printOverlay = null;
			}
		}
		catch (Exception ignore)
		{
		}
		repaint();
	}

	public ChartComponent getActiveComponent()
	{
		return activeComponent;
	}

	protected void setActiveComponent(ChartComponent activeComponent)
	{
		this.activeComponent = activeComponent;
	}

	/**
	 * return null or ChartComponent
	 * Exclusive component is displayed full screen
	 */
	public ChartComponent getExclusiveChartComponent()
	{
		return isIntraday() ? intradayExclusiveComponent : dailyExclusiveComponent;
	}

	/**
	 * set null or ChartComponent
	 * Exclusive component is displayed full screen
	 */
	protected void setExclusiveChartComponent(ChartComponent component)
	{
		// Only a change replaces the current mode's exclusive component and triggers layout; the
		// other mode's choice stays as it was.
		if (getExclusiveChartComponent() != component)
		{
			if (isIntraday())
			{
				intradayExclusiveComponent = component;
			}
			else
			{
				dailyExclusiveComponent = component;
			}
			doLayout();
		}
	}

	/**
	 * the bounds object is used as lock
	 */
	protected Object getLock()
	{
		return panelBounds;
	}

	public Insets getInsets()
	{
		return getBorder() == null ? zeroInsets : getBorder().getBorderInsets(this);
	}

	protected Color getNextColor()
	{
		return lineColors[chartComponents[0].getChartLines().size() % lineColors.length];
	}

	public SimpleDateFormat getDateFormat()
	{
		return ChartControllerManager.getDateFormat(scrollBar.zebra.getZebraCompressionType());
	}

	/**
	 * add paint object to paint list
	 */
	public void addIndicator(ChartPaintObject object)
	{
		indicators.add(object);
		repaint();
	}

	/**
	 * remove paint object from paint list
	 */
	public void removeIndicator(ChartPaintObject object, boolean forceUpdate)
	{
		indicators.remove(object);
		if (forceUpdate)
		{
			repaint();
		}
	}

	/**
	 * set time span displayed on this view
	 */
	public void setZoom(long startTime, long endTime)
	{
		scrollBar.setVisibleRange(startTime, endTime);
	}

	/**
	 * scroll to the given dateTime; returns whether scrolling succeeded
	 */
	public boolean scrollToDateTime(long dateTime)
	{
		return scrollBar.scrollToDateTime(dateTime);
	}

	protected MouseHook getActiveHook()
	{
		// The head of hookListeners is the active hook, and getNextHook walks from a hook toward
		// the tail.
		return hookListeners.isEmpty() ? null : hookListeners.getFirst();
	}

	/**
	 * @return next MouseHook or null if it is latest
	 */
	public MouseHook getNextHook(MouseHook hook)
	{
		// If the hook occurs more than once, the search continues after its last occurrence; an
		// absent hook or the tail yields null.
		int index = hookListeners.lastIndexOf(hook);
		return (index >= 0 && index + 1 < hookListeners.size()) ? hookListeners.get(index + 1) : null;
	}

	/**
	 * @return whether chart values are placed relatively to the right or left side.
	 */
	public boolean isLeftPositionFixed()
	{
		return scrollBar.isLeftPositionFixed();
	}

	/**
	 * @param leftPositionFixed whether chart values are placed relatively to the right or left side.
	 */
	public void setLeftPositionFixed(boolean leftPositionFixed)
	{
		scrollBar.setLeftPositionFixed(leftPositionFixed);
	}


	public boolean isCompactMode()
	{
		return isCompactMode;
	}

	public void setCompactMode(boolean compactMode)
	{
		// Only on change: hiding the scroll bar and toolbar lets the layout give their space to
		// the charts, and the shared SplitBox is hidden because divider positions move.
		if (isCompactMode != compactMode)
		{
			isCompactMode = compactMode;
			scrollBar.setVisible(!compactMode);
			toolbar.setVisible(!compactMode);
			doLayout();
			SplitBox.getInstance().setVisible(false);
		}
	}

	public void update(boolean mustRunOnEDT)
	{
		for (int i = 0; i < chartComponentsSize; i++)
		{
			chartComponents[i].update(mustRunOnEDT);
		}
	}

	public void updateAll()
	{
		for (int i = 0; i < chartComponentsSize; i++)
		{
			chartComponents[i].updateAll();
		}
	}

	/**
	 * zebra.isIntraday
	 */
	public boolean isIntraday()
	{
		return scrollBar.zebra.isIntraday();
	}

	public void layoutContainer(Container parent, int width, int height)
	{
		int y = 0, needH = 0, anchor = 0, paintedCount = 0;
		double pref = 0;
		int usedVofs = 0;
		// print inserts the overlay as child 0, so checking the first child detects it; it is
		// given the panel's stored bounds.
		if (getComponent(0) == printOverlay)
		{
			printOverlay.setBounds(panelBounds.x, panelBounds.y, panelBounds.width, panelBounds.height);
		}

		if (isIntraday())
		{
			usedVofs = 0;
		}
		//calc visible
		for (int i = 0; i < chartComponentsSize; i++)
		{
			boolean visible = chartComponents[i].canDisplayed(isIntraday());
			if (visible)
			{
				paintedCount++;
				pref += chartComponents[i].getRatio();
				anchor = i;
			}
			chartComponents[i].setVisible(visible);
		}
		// pref becomes the reciprocal of the total ratio, so ratio * pref is a component's share:
		// ratios 2 and 1 give pref 1/3 and shares 2/3 and 1/3. With nothing visible it becomes
		// infinity, but then no component uses it.
		pref = 1d / pref;

		int toolbarWidth = 0;
		int h = height, w = width;
		if (!isCompactMode)
		{
			Dimension horizontalScrollbarPreferredSize = scrollBar.getPreferredSize();
			Dimension toolbarPreferredSize = toolbar.getPreferredSize();
			// As a child of this panel the toolbar takes a full-height strip on the left and
			// charts shift right by its width; otherwise it only gets its preferred size here.
			if (toolbar.getParent() == this)
			{
				toolbarWidth = toolbarPreferredSize.width;
				w -= toolbarWidth;//the remaining area to chart component area
				toolbar.setBounds(0, 0, toolbarWidth, h);
			}
			else
			{
				toolbar.setBounds(0, 0, toolbarPreferredSize.width, toolbarPreferredSize.height);
			}
			h -= horizontalScrollbarPreferredSize.height;//the remaining area to chart component area

			// The area under the vertical scale is split from the right: zoomIn a third, zoomOut
			// half of the rest, zoomSet the remainder. For width 50 that gives 16, 17 and 17; for
			// 60 it gives 20 each.
			int verticalScaleWidth = chartComponents[0].getVerticalScale().getWidth();//zoom controls are placed below the vertical scale
			int ZOOM_IN_WIDTH = verticalScaleWidth / 3;
			scrollBar.setBounds(toolbarWidth, height - horizontalScrollbarPreferredSize.height, w - verticalScaleWidth, horizontalScrollbarPreferredSize.height);
			scrollBar.zoomIn.setBounds(w + toolbarWidth - verticalScaleWidth, height - horizontalScrollbarPreferredSize.height, ZOOM_IN_WIDTH, horizontalScrollbarPreferredSize.height);
			verticalScaleWidth -= ZOOM_IN_WIDTH;
			int ZOOM_OUT_WIDTH = verticalScaleWidth >> 1;
			scrollBar.zoomOut.setBounds(w + toolbarWidth - verticalScaleWidth, height - horizontalScrollbarPreferredSize.height, ZOOM_OUT_WIDTH, horizontalScrollbarPreferredSize.height);
			verticalScaleWidth -= ZOOM_OUT_WIDTH;
			scrollBar.zoomSet.setBounds(w + toolbarWidth - verticalScaleWidth, height - horizontalScrollbarPreferredSize.height, verticalScaleWidth, horizontalScrollbarPreferredSize.height);
		}
		usedVofs = 0;

		ChartComponentImpl exclusiveComponent = (ChartComponentImpl) getExclusiveChartComponent();
		if (exclusiveComponent == null)
		{
			for (int i = 0; i < chartComponentsSize; i++)
			{
				if (chartComponents[i].canDisplayed(isIntraday()))
				{
					//the last visible component takes the remaining height
					needH = (i < anchor)
							? (int) (chartComponents[i].getRatio() * h * pref)
							: (h - usedVofs + DIVIDER);

					Rectangle oldBounds = chartComponents[i].getBounds();

					chartComponents[i].setBounds(toolbarWidth, y, w, needH);

					// A child is relaid out only when its size changed; a pure move keeps its
					// inner layout.
					if (oldBounds.width != w || oldBounds.height != needH)
					{
						chartComponents[i].doLayout();
					}

					y += needH + DIVIDER;
					usedVofs += needH + DIVIDER;
				}
				else
				{
					chartComponents[i].setBounds(toolbarWidth, -DIVIDER, w, 0);
				}
			}
		}
		else
		{
			//find component and set bounds
			for (int i = 0; i < chartComponentsSize; i++)
			{
				if (chartComponents[i] == exclusiveComponent)
				{
					// The exclusive component takes the full chart area and is relaid out on every
					// pass, while all others are parked with zero height.
					exclusiveComponent.setBounds(toolbarWidth, y, w, h);
					exclusiveComponent.doLayout();
				}
				else
				{
					chartComponents[i].setBounds(toolbarWidth, -DIVIDER, w, 0);
				}
			}
		}
		// Runs last, after the scroll bar and charts have their new bounds.
		scrollBar.correctUnits();
	}

	/**
	 * Records the bounds before applying them; paint calls super.setBounds for the temporary print
	 * size so that panelBounds keeps the screen value.
	 */
	public void setBounds(int x, int y, int width, int height)
	{
		panelBounds.x = x;
		panelBounds.y = y;
		panelBounds.width = width;
		panelBounds.height = height;
		super.setBounds(x, y, width, height);
	}


	public void paint(Graphics g)
	{
		// Only a PrinterGraphics context triggers the temporary print bounds and compact layout.
		boolean isPrinting = (g instanceof PrinterGraphics);

		// The bounds swap, painting and restore all run under the AWT tree lock.
		synchronized (getTreeLock())
		{
			boolean compactMode = isCompactMode();
			if (isPrinting)
			{
				// printOverlay is non-null here because print creates it before calling
				// print(graphics).
				printOverlay.setVisible(false); //to hide progress icon
				//set bound to imagable area
				super.setBounds(printBounds.x, printBounds.y, printBounds.width, printBounds.height);
				// Compact mode hides scroll bar and toolbar for the printout; the mode saved above
				// is restored afterwards.
				setCompactMode(true);
				doLayout();
			}
			// Paint everything
			super.paint(g);
			//paint border
			Border border = getBorder();
			if (border != null)
			{
				border.paintBorder(this, g, 0, 0, getWidth(), getHeight());
			}
			if (isPrinting)
			{
				//frame the printed area and restore bounds
				g.setColor(Color.black);
				ChartDrawTools.drawRect(g, printBounds.x, printBounds.y, printBounds.width, printBounds.height);
				printOverlay.setVisible(true); //to show progress icon
				super.setBounds(panelBounds.x, panelBounds.y, panelBounds.width, panelBounds.height);
				setCompactMode(compactMode);
				doLayout();
			}
		}
	}

	public void layoutContainer(Container parent)//division is 1 pixel
	{
		layoutContainer(parent, getWidth(), getHeight());
	}

	public void addLayoutComponent(String name, Component comp)
	{
	}

	public void removeLayoutComponent(Component comp)
	{
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		// A fresh copy each time, so callers cannot alter the shared 200x200 constant.
		return new Dimension(defaultLayoutSize);
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		return new Dimension(defaultLayoutSize);
	}

	/**
	 * @param candidate = cursor position
	 * @return position where split box is separator
	 */
	protected Point adaptByPoint(Point candidate)
	{
		// Recomputes the total ratio of visible components and the pixel height they share: panel
		// height minus one pixel per divider, minus the scroll bar unless compact.
		double pref = 0;
		int visCount = 0;

		for (int i = 0; i < chartComponentsSize; i++)
		{
			if (chartComponents[i].canDisplayed(isIntraday()))
			{
				visCount++;
				pref += chartComponents[i].getRatio();
			}
		}

		double hPanels = getHeight() - 1 * (visCount - 1);
		if (!isCompactMode)
		{
			hPanels -= scrollBar.getPreferredSize().height;
		}
		//test bounds
		if (resizeTopIndex + 1 < chartComponentsSize)
		{
			//trying possible site
			double topRatio = chartComponents[resizeTopIndex].getRatio();
			double sum = topRatio + chartComponents[resizeBottomIndex].getRatio();
			// The cursor's offset from the SplitBox's previous position becomes a ratio delta
			// moved from bottom to top: with pref 3, hPanels 300 and a 30-pixel drag down, ratios
			// 2 and 1 become 2.3 and 0.7.
			topRatio += (candidate.y - SplitBox.getInstance().getOldPosition()) * pref / hPanels;
			double bottomRatio = sum - topRatio;
			// A move that would shrink either ratio to 0.001 or below changes nothing and returns
			// null instead of the candidate.
			if (topRatio > 1e-3 && bottomRatio > 1e-3)
			{
				chartComponents[resizeTopIndex].setRatio(topRatio);
				chartComponents[resizeBottomIndex].setRatio(bottomRatio);
				doLayout();
				chartComponents[resizeTopIndex].doLayout();
				chartComponents[resizeTopIndex + 1].doLayout();
			}
			else
			{
				return null;
			}
		}
		return candidate;

	}

	protected void findResizedComponents(int y)
	{
		// Scans visible components top-down: the first whose top is at or below y becomes the
		// bottom, the last one above it the top. With tops at 0 and 201 and y = 200, top is 0 and
		// bottom 1; if y is below every top, bottom stays 0.
		resizeBottomIndex = 0;
		for (int i = 0; i < chartComponentsSize; i++)
		{
			if (chartComponents[i].isVisible())
			{
				if (y <= chartComponents[i].getBounds().y)
				{
					resizeBottomIndex = i;
					break;
				}
				else
				{
					resizeTopIndex = i;
				}
			}
		}

	}

	public void mouseDragged(MouseEvent e)
	{
		adaptByPoint(e.getPoint());
	}

	public void mouseMoved(MouseEvent e)
	{
		adaptByPoint(e.getPoint());
	}

	public void mousePressed(MouseEvent e)
	{
		findResizedComponents(e.getY());
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
		// Only without button 1 held: if a divider lies above a component below the pointer, the
		// shared SplitBox is activated at the pointer with this panel as target and listener.
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0)
		{
			findResizedComponents(e.getY());
			if (resizeBottomIndex > 0)
			{
				SplitBox.getInstance().activate(this, this, true, e.getPoint(), 40, 7, 0);
			}
		}
	}

	public void mouseExited(MouseEvent e)
	{
		// The SplitBox stays visible while the pointer is within its bounds, tested against this
		// panel's event point.
		if (!SplitBox.getInstance().getBounds().contains(e.getPoint()))
		{
			SplitBox.getInstance().setVisible(false);
		}
	}

	public Point positionChanged(Point p)
	{
		// SplitBox callback; returns the accepted point, or null when the ratios would become too
		// small.
		return adaptByPoint(p);
	}

	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
			throws PrinterException
	{
		// Every index other than 0 returns NO_SUCH_PAGE, so the job prints one page.
		if (pageIndex == 0) //supports only 1-page mode
		{
			Graphics2D g2d = (Graphics2D) graphics;
			Rectangle bounds = g2d.getClipBounds();
			// These are the imageable origin offsets; translating by them puts the panel's 0,0 at
			// the imageable corner, and printBounds takes the imageable size.
			double pageWidth = pageFormat.getImageableX();
			double pageHeight = pageFormat.getImageableY();
			g2d.setColor(Color.white);
			// The whole clip area is cleared to white before the panel paints.
			g2d.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

			g2d.translate(pageWidth, pageHeight);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			printBounds = new Rectangle(0, 0, (int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight());
			try
			{
				// The overlay is created once and kept as child 0; repeated page calls reuse it
				// while it is present.
				if (getComponent(0) != printOverlay)
				{
					printOverlay = new PrintOverlay();

					add(printOverlay, 0);
					printOverlay.setVisible(true);
				}
				// Runs this panel's paint with the printer graphics, which applies the compact
				// print layout.
				print(graphics);
				if (printOverlay != null)
				{
				}
				//the animation stops 4 seconds after the last printed page
				printOverlay.startTime = System.currentTimeMillis();
			}
			catch (Exception e)
			{
			}

			return PAGE_EXISTS;
		}
		else
		{
			return NO_SUCH_PAGE;
		}
	}

	public String getOrderActionPathCode()
	{
		return new String("30");
	}

	//overlay showing the print progress animation
	private class PrintOverlay
			extends JComponent
			implements MouseListener, MouseMotionListener
	{
		long startTime = System.currentTimeMillis();
		/**
		 * Polls every 50 ms while the outer printOverlay field is non-null, advances and repaints
		 * the spinner at most every 100 ms, and after 4000 ms since startTime restores the cursor
		 * and calls printFinished, which clears the field and ends the loop.
		 */
		Thread animationThread = new Thread("Chart:PrintProcessShow")
		{
			long lastFrameTime = System.currentTimeMillis();

			public void run()
			{
				try
				{
					while (printOverlay != null)
					{
						if (System.currentTimeMillis() - lastFrameTime >= 100)
						{
							spinAngle += Math.PI / 6;
							printOverlay.repaint();
							lastFrameTime = System.currentTimeMillis();
						}
						sleep(50);
						if (System.currentTimeMillis() - startTime > 4000)
						{
							PrintOverlay.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							printFinished();
						}
					}
				}
				catch (Exception e)
				{

				}
			}
		};

		private PrintOverlay()
		{
			// Transparent so the chart shows through; the empty mouse listeners make mouse events
			// over the panel go to the overlay instead of the charts beneath it.
			setOpaque(false);
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			addMouseListener(this);
			addMouseMotionListener(this);
			// The thread starts with construction, so each new overlay begins animating at once.
			animationThread.start();
		}

		public void mouseDragged(MouseEvent e)
		{

		}

		public void mouseMoved(MouseEvent e)
		{

		}

		public void mouseClicked(MouseEvent e)
		{

		}

		public void mouseEntered(MouseEvent e)
		{
		}

		public void mouseExited(MouseEvent e)
		{
		}

		public void mousePressed(MouseEvent e)
		{

		}

		public void mouseReleased(MouseEvent e)
		{

		}

		public void paint(Graphics g)
		{
			super.paint(g);

			// The icon position (width - iconWidth) >> 1 centers it, since the shift binds looser
			// than the subtraction.
			int cx = getWidth() >> 1;
			int cy = getHeight() >> 1;
			int radius = Math.max(printIcon.getIconWidth(), printIcon.getIconHeight()) + 5;
			printIcon.paintIcon(this, g, getWidth() - printIcon.getIconWidth() >> 1, getHeight() - printIcon.getIconHeight() >> 1);
			g.setColor(Color.black);
			// Five 5x5 squares sit on a circle of radius max(icon size) + 5, pi/6 apart from
			// spinAngle, covering a 120-degree arc that rotates as spinAngle grows.
			for (int i = 0; i < 5; i++)
			{
				ChartDrawTools.fillRect(g, (int) (cx + radius * Math.cos(spinAngle + i * Math.PI / 6) - 3), (int) (cy + radius * Math.sin(spinAngle + i * Math.PI / 6) - 3), 5, 5);
			}
			// After 12 steps of pi/6 the angle reaches 2pi and wraps to 0.
			if (spinAngle >= 2 * Math.PI)
			{
				spinAngle = 0;
			}
		}
	}

}
