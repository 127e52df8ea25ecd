package com.miratra.chart.gui.components.tools;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartConfigurationElements;
import com.cortalconsors.service.gui.ichart.ChartStatusChangeEvent;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.ChartToolObject;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.miratra.chart.gui.ChartComponentImpl;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.data.links.AbstractBLink;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.AbstractAction;

import org.w3c.dom.Element;

/**
 * Abstract chart tool implements <code>MouseHook</code> to provide proxy
 * functionality which delegates to next hook. The event component's parent
 * is cast to <code>ChartComponentImpl</code>.
 *
 */
public abstract class AbstractTool extends AbstractAction implements MouseHook, ChartToolObject, ChartConfigurationElements {
    /** id contstant for child objects. */
    public static final String OBJECT_ID = "Tool.";

    /** Group constant for information tools. */
    public static final String INFO_GROUP = "Info";

    /** Group constant for percentage tools. */
    public static final String PERCENTAGE_GROUP = "Percentage";

    /** Group constant for tools which behave as indicator generators. */
    public static final String INDICATOR_GROUP = "Indicator";

    /** Group for zoom tools, only one can be enabled at a time. */
    public static final String ZOOM_GROUP = "Zoom";

    /** Group for scroll tools, only one can be enabled at a time. */
    public static final String SCROLL_GROUP = "Scroll";

	/**
	 * Group id used for exclusive activation, <code>null</code> for none.
	 * @see #getGroupId()
	 */
	protected String groupId = null;

	protected ChartPanel chartPanel = null;

    /**
     * activate and deactivate consult isActive(), not this field directly, so a subclass that
     * overrides isActive() changes when a transition happens.
     */
    private boolean active = false;

	// link to the previous element
	protected AbstractBLink pervious;

	// link to the next element
	protected AbstractBLink next;

    protected AbstractTool(ChartPanel chartpanel) {
		this.chartPanel = chartpanel;
	}

    public int getHookMode() {
		return 1;
	}

	/**
	 * Group id of tool. This is used for groupe level tool activation. E.g.
	 * Only one tool of given grupe may be activated at same time.
	 *
	 * @see com.cortalconsors.service.gui.ichart.ChartToolObject#getGroupId()
	 */
	@Override
    public String getGroupId() {
		return groupId;
	}

    /**
     * Determines tool state.
     *
     * @see com.cortalconsors.service.gui.ichart.ChartToolObject#isActive()
     */
    @Override
    public boolean isActive() {
        return active;
        }

	/**
	 * Deactivates tool.
	 */
	@Override
    public boolean deactivate() {
		// Returns true only on a real transition; subclasses rely on this to run their side
		// effects exactly once.
		if (isActive()) {
			active = false;
			return true;
		}
		return false;
	}

	/**
	 * No implementation.
	 *
	 * @see com.cortalconsors.service.gui.ichart.ChartToolObject#close()
	 */
	@Override
    public void close() {
	}

	/**
	 * Activates tool and deactivates the other tools of its group if a group
	 * is set.
	 */
    public boolean activate() {
		if (!isActive()) {
			// The other tools of the group are deactivated before this one is marked active.
			if (groupId != null)
                chartPanel.deactivateChartToolObjectByGroupId(groupId, this);
			active = true;
			return true;
		}
        return false;
	}

	/**
	 * Default implementation returns <code>false</code>.
	 */
    public boolean isTemplateSupported(boolean mustPersistant) {
		return false;
	}

	/**
	 * Default implementation does nothing.
	 */
	@Override
    public void read(Element elem, int property) {}

	/**
	 * Default implementaion returns <code>null</code>
	 */
	@Override
    public Element write(Element elem, int property) {
		return null;
	}

	@Override
    public void chartStatusChanged(ChartStatusChangeEvent event) {
	}

	/**
	 * Extracts the chart component and casts it to
	 * <code>ChartComponentImpl</code>.
	 *
	 * @param e
	 * @return Returns the parent of the event's component.
	 */
	protected ChartComponentImpl extractChartComponent(MouseEvent e) {
		// Requires the event component's parent to be a ChartComponentImpl, otherwise this cast
		// throws ClassCastException.
		return (ChartComponentImpl) e.getComponent().getParent();
	}

	/*
	 * MOUSE proxies, each event is passed on to the next hook
	 * ----------------------------------------------------------------------------
	 */
	@Override
    public void mouseDragged(MouseEvent e) {
		// Events this tool does not consume are forwarded unchanged, so the hooks after it keep
		// receiving them.
		getNext(e).mouseDragged(e);
	}

	@Override
    public void mouseMoved(MouseEvent e) {
		getNext(e).mouseMoved(e);
	}

	@Override
    public void mouseClicked(MouseEvent e) {
		getNext(e).mouseClicked(e);
	}

	@Override
    public void mouseEntered(MouseEvent e) {
		getNext(e).mouseEntered(e);
	}

	@Override
    public void mouseExited(MouseEvent e) {
		getNext(e).mouseExited(e);
	}

	@Override
    public void mousePressed(MouseEvent e) {
		getNext(e).mousePressed(e);
	}

	@Override
    public void mouseReleased(MouseEvent e) {
		getNext(e).mouseReleased(e);
	}

	@Override
    public void mouseWheelMoved(MouseWheelEvent e) {
		getNext(e).mouseWheelMoved(e);
	}

	/**
	 * Find the next hook after this proxy.
	 */
	protected MouseHook getNext(MouseEvent event) {
		// The next hook is looked up on every event from the source's parent chart component. That
		// parent must be a ChartComponentImpl.
		return ((ChartComponentImpl) ((Component) event.getSource()).getParent()).getNextHook(this);
	}

	/*
	 * Activation
	 * ----------------------------------------------------------------------------
	 */
	@Override
    public void activateHook(ChartTool chartTool, ChartComponent chartComponent) {

	}

	@Override
    public void deactivateHook(ChartTool chartTool, ChartComponent chartComponent) {

	}

	/**
	 * Accessors for this tool's place in an AbstractBLink chain.
	 */
	public AbstractBLink next() {
		return next;
	}

	public AbstractBLink pervious() {
		return pervious;
	}

	public void setNext(AbstractBLink next) {
		this.next = next;
	}

	public void setPervious(AbstractBLink prev) {
		this.pervious = prev;
	}
}
