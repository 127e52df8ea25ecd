/*
 * Groups the chart's stickers under one parent that holds a single show/hide flag,
 * stickersVisible. When the flag is off, painting and value-range correction skip every child.
 * Selecting the container toggles the flag instead of leaving it selected, and paintInfo shows a
 * matching on/off icon and text. The container removes itself whenever it is found empty, after a
 * child is removed or after reading. It writes nothing while it has no children.
 */
package com.miratra.chart.gui.components.stickers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.AbstractMultiPaintObject;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import java.awt.Graphics2D;

import javax.swing.Icon;

import org.w3c.dom.Element;

/**
 * Container of the stickers placed on the chart. Shows or hides all of them at once
 * and removes itself when it has no stickers left.
 */
public class StickerContainer extends AbstractMultiPaintObject {
	public static final String OBJECT_ID = "Indicator.StickersContainer";

	/** On Icon */
	public static final Icon ON_ICON = ChartIconFactory.getIcon("StickersOn.png");

	/** Off Icon */
	public static final Icon OFF_ICON = ChartIconFactory.getIcon("StickersOff.png");

	/** if true then stickers enabled */
	private boolean stickersVisible = true;

	/**
	 * Constructor
	 * @param chartComponent chart component
	 * @param parent parent object
	 */
	public StickerContainer(ChartComponent chartComponent, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		super(chartComponent, parent);
		// Highest possible z-order preference, so the stickers are meant to be drawn above other
		// paint objects.
		setPrefferedZOrder(Integer.MAX_VALUE);
		setActivityType(0);
		setHeaderPainted(false);
		// The adapter created here is what paintInfo uses to register its icon.
		createGraphicsAdapter();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isVisible() {
		// The walk passes the previous child to next, starting from null, until null comes back.
		// Any visible child makes the container visible. The check ignores stickersVisible, so
		// hidden stickers still count.
		if(super.isVisible() && hasChildren()) {
			ChartPaintObject child = null;
			while((child = children.next(child)) != null) {
				if(child.isVisible()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets the stickersVisible.
	 *
	 * @param stickersVisible the stickersVisible to set
	 */
	public void setStickersVisible(boolean stickersVisible) {
		// This only stores the flag and triggers no repaint, unlike the toggle in setSelected.
		this.stickersVisible = stickersVisible;
	}

	/**
	 * has children
	 * @return true if has children
	 */
	private boolean hasChildren() {
		// Both a null child collection and one whose first element is null count as empty.
		return getChildren() != null && getChildren().first() != null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void paintInfo(ChartComponent chartComponent, Graphics2D g, ChartScheme scheme,
		long startTime, long endTime, int width, int height) {

		graphicsAdapter.startPaint(g);
		try {
			int xInfoPosition = chartComponent.getXInfoPosition();
			int yInfoPosition = chartComponent.getYInfoPosition();
			// The icon hit object gets id -101. The label is drawn 17 px right of the icon and 11
			// px lower. The info position then moves down 16 px, so the children's info painted by
			// super.paintInfo after stopPaint appears below this line.
			graphicsAdapter.paintIcon(stickersVisible ? ON_ICON : OFF_ICON, xInfoPosition, yInfoPosition).setId(-101);

			g.setColor(scheme.getContrastColor());
			g.drawString(NLS.getNLS(stickersVisible ? "Sticker.Visible" : "Sticker.Invisible"), xInfoPosition + 17, yInfoPosition + 11);
			chartComponent.setInfoPosition(xInfoPosition, yInfoPosition + 16);
		}
		finally {
			graphicsAdapter.stopPaint();
		}
		super.paintInfo(chartComponent, g, scheme, startTime, endTime, width, height);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void setSelected(boolean bSelected) {
		// The container is always left unselected. A selection request instead flips
		// stickersVisible and asks the chart to update, and a deselection does nothing more.
		super.setSelected(false);
		if(bSelected) {
			stickersVisible = !stickersVisible;
			chartComponent.update(false);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean updateConfigurationParameters(ConfigurationParameters parameter) {
		// This object does not accept configuration parameters; any call throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removePaintObject(ChartPaintObject paintItem) {
		super.removePaintObject(paintItem);
		// Once the last sticker is removed, the container removes itself too.
		if(!hasChildren()) {
        	remove();
    	}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void paint(ChartComponent chartComponent, Graphics2D g, ChartScheme scheme,
		long startTime, long endTime, int width, int height) {
		// With the flag off, no child sticker is painted at all.
		if(stickersVisible) {
			super.paint(chartComponent, g, scheme, startTime, endTime, width, height);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void correctRangeExtrems(ChartComponent chartComponent, long startTime, long endTime, double ranges[]) {
		// Hidden stickers leave the ranges array untouched, so they do not widen the chart's value
		// range.
		if(stickersVisible) {
			super.correctRangeExtrems(chartComponent, startTime, endTime, ranges);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Element write(Element elParent, int version) {
		// An empty container produces no element and returns null. Otherwise the flag is saved as
		// the "Activity" attribute on the element built by super.write.
		if(hasChildren()) {
			Element el = super.write(elParent, version);
			DomHelper.setAttribute(el, "Activity", stickersVisible);
			return el;
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void read(Element el, int version) {
		// Children are read first by super.read, then the flag; a missing attribute keeps the
		// current value, which is true for a new container. A container that reads no stickers
		// removes itself.
		super.read(el, version);
		stickersVisible = DomHelper.getAttribute(el, "Activity", stickersVisible);
		if(!hasChildren()) {
        	remove();
    	}
	}
}
