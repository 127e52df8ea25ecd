/*
 * Provides the shared state and behaviour of chart paint objects: parent link, chart component,
 * color, visibility, selection, lazily created parameters and links, and intraday activity rules.
 * Visibility combines the object's own flag, whether its parent's owner is the chart's preferred
 * trend object, and the activity type checked against the intraday mode. Selection changes are
 * mirrored into the chart component's selection set. Configuration works through "Visibility" and
 * "Color" fields of ConfigurationParameters, and persistence through DomHelper attributes on a
 * "ChartObject" element. Removal notifies linked objects and then detaches from the parent, unless
 * the object is a protected part of its parent.
 */
package com.miratra.chart.gui.components;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartComponentHeader;
import com.cortalconsors.service.gui.ichart.ChartConfigurationElements;
import com.cortalconsors.service.gui.ichart.ChartHeaderData;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScale;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.ChartComponentImpl;
import com.miratra.chart.gui.config.ConfigDialog;
import com.miratra.chart.gui.config.fields.CheckBoxField;
import com.miratra.chart.gui.config.fields.ColorField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.DynamicIcon;
import com.miratra.chart.gui.core.StandardPaintObjectIcon;
import com.miratra.data.links.BLink;
import com.miratra.gui.utils.GraphicsAdapter;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import org.w3c.dom.Element;

/**
 * Subclasses must implement vertical scale painting and range correction; the header, info, alarm
 * and menu hooks here do nothing, return false or return null unless overridden.
 */
public abstract class AbstractPaintObject extends BLink implements Configurator, ChartConfigurationElements, ChartPaintObject, LinkableObject {
	private static Logger logger = Logger.getLogger(AbstractPaintObject.class.getName());
	protected static final String TYPE_NAME[] = { "Always", "SameAsCreatition" };
	protected boolean isIntraday;
	/**
	 * Read by canDisplayed: 0 shows the object in every mode, 1 to 3 only in the intraday mode
	 * stored in isIntraday, and any other value hides it. Values other than 0 also make write
	 * store the Intraday attribute.
	 */
	private int activityType = 0;

	/**
	 * Bounds of figure in screen
	 */
	protected GraphicsAdapter graphicsAdapter = null;

	/**
	 * Parent of this element
	 */
	protected ChartMultiPaintObject parent = null;

	/**
	 * Current controller of this paint object
	 */
	protected ChartComponent chartComponent;

	protected Color color;
	
	/**
	 * Flag denotes that figure is selected 
	 */
	protected boolean isSelected = false;


	/**
	 * Flag denotes that figure is visible 
	 */
	protected boolean isVisible = true;
	
	
	
	/**
	 * When true, the object is treated as part of its parent: configuration is delegated to the
	 * parent, write marks it Protected instead of storing an ObjectId, the Visibility field
	 * becomes editable, and remove only hides it.
	 */
	private boolean parentProtected = false;
	

	protected DynamicIcon dynamicIcon;
	
	
	/**
	 * Created on the first setParameter and reset to null when the last key is removed; all access
	 * goes through synchronized methods.
	 */
	private HashMap parameters;
	
	
	/**
	 * Objects told through processRemoveSource when this object is removed; kept null while empty.
	 */
	private Vector links = null;
	
	
	/**
	 * Chooses the tooltip of a protected part: when true only the object's own name is shown,
	 * otherwise a "PartOf" text naming the parent too.
	 */
	private boolean headerPainted = true; 

	private boolean active = true;

	public int getActivityType() {
		return activityType;
	}
	
	public void setActivityType(int activityType) {
		this.activityType = activityType;
	}
	
	public synchronized void setParameter(Object key, Object value) {
		if (parameters == null) {
			parameters = new HashMap();
		}
		parameters.put(key, value);
	}

	public synchronized Object getParameter(Object key) {
		return (parameters == null) ? null : parameters.get(key);
	}

	/**
	 * Dropping the map once it is empty lets getParameter answer null without a lookup.
	 */
	public synchronized void removeParameter(String key) {
		if (parameters != null) {
			parameters.remove(key);
			if (parameters.isEmpty()) {
				parameters = null;
			}
		}
	}

	protected void createGraphicsAdapter() {
		graphicsAdapter = new GraphicsAdapter();
	}

	/**
	 * Prefered zOrder
	 */
	private int preferredZOrder = 0;

	/**
	 * The parent is attached before the chart component is set, so a parent rejected by
	 * isObjectSupported throws before any chart state is stored. Overrides of isObjectSupported
	 * run here, before subclass field initializers. The intraday mode is copied from the chart at
	 * creation.
	 */
	protected AbstractPaintObject(ChartComponent chart, ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		super();
		if (parent != null) {
			setParent(parent);
		}
		
		if (chart != null) {
			isIntraday = chart.isIntraday();
			setChartComponent(chart);
		}
	}
	
	public int getPrefferedZOrder() {
		return preferredZOrder;
	}

	public void setPrefferedZOrder(int preferredZOrder) {
		this.preferredZOrder = preferredZOrder;
	}
	
	/**
	 * Besides answering, this clears the selection of an object found invisible. For example, if
	 * the parent belongs to trend object A while the chart prefers trend object B, the result is
	 * false and the object is deselected.
	 */
	public boolean isVisible() {
		boolean isOwnerVisible = true;
		if (parent != null && parent.getChartComponent() != null) {
			isOwnerVisible = parent.getChartComponent().getPreferredTrendObject() == parent.getOwner();
		}
		
		boolean res = isVisible && isOwnerVisible && ((chartComponent == null) || canDisplayed(chartComponent.isIntraday())); 
		if (!res) {
			setSelected(false);
		}
		return res;
	}
	
	public boolean isVisibleSelf() {
		return isVisible;
	}
	
	public boolean canDisplayed(boolean intraday) {
		// activity type 0 is shown always, types 1 to 3 only in the intraday mode the object was created in
		switch (getActivityType()) {
		case 0:
			return true;
		case 1:
		case 2:
		case 3:
			return this.isIntraday == intraday;
		}
		// Activity types outside 0 to 3, such as 4 or -1, reach this line and are never displayed.
		return false;
	}
	
	/**
	 * Acts only on a real change, so repeated calls fire no events; hiding clears the selection
	 * before listeners are notified.
	 */
	public void setVisible(boolean isVisible) {
		if (this.isVisible != isVisible) {
			this.isVisible = isVisible;
			if (!isVisible) {
				setSelected(false);
			}
			fireObjectChanged();
		}
	}


	public boolean isSelected() {
		return isSelected;
	}
	
	public Cursor getCursorOver(MouseEvent e) {
		return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	}
	
	/**
	 * The first object selected while the chart's selection is empty makes its trend owner the
	 * preferred line, which keeps its siblings visible under isVisible. The chart component is
	 * cast to ChartComponentImpl to reach the selection methods.
	 */
	public synchronized void setSelected(boolean isSelected) {
		if (this.isSelected != isSelected) {
			this.isSelected = isSelected;
			ChartComponentImpl c = (ChartComponentImpl) getChartComponent();
			if (c != null) {
				if (isSelected) {
					if (c.isSelectionEmpty() && (getOwner() instanceof ChartTrendObject)) {
						c.setPreferredLine((ChartTrendObject) getOwner());
					}
					c.addSelection(this);
				} else {
					c.removeSelection(this);
				}
			} else if (getChartTool() != null) {
				getChartTool().repaint();
			}
		}
	}
	
	/**
	 * Fields are added only when setActiveConfigurator reports that this object is the one being
	 * configured. Visibility is offered only for protected parts and Color only when a color is
	 * set; acceptConfigurationParameters reads back exactly these keys under the same conditions.
	 */
	public boolean updateConfigurationParameters(ConfigurationParameters params) {
		boolean doConsignor = params.setActiveConfigurator(this);
 
		params.setDefaultGroupName(getName(false));
		if (doConsignor) {
			if (isParentProtected()) {
				params.addParameter("Visibility", new CheckBoxField(isVisibleSelf()));

			}
			if (getColor() != null) {
				params.addParameter("Color", new ColorField(getColor()));
			}
		}
		return doConsignor;
	}
	
	/**
	 * The casts rely on updateConfigurationParameters having added the fields under the same
	 * conditions. Returns true if visibility or color actually changed.
	 */
	public boolean acceptConfigurationParameters(ConfigurationParameters params) {
		boolean isChanged = false;
		params.setActiveConfiguratorDirect(this);
		if (isParentProtected()) {
			CheckBoxField visibleField = (CheckBoxField) params.getParameter("Visibility");
			if (visibleField.isSelected() != isVisibleSelf()) {
				setVisible(visibleField.isSelected());
				isChanged = true;
			}
		}
		if (getColor() != null) {
			ColorField colorField = (ColorField) params.getParameter("Color");
			if (!color.equals(colorField.getFieldColor())) {
				color = colorField.getFieldColor();
				isChanged = true;
			}
		}
		return isChanged;
	}

	public boolean isTemplateSupported(boolean intraday) {
		return canDisplayed(intraday);
	}
	
	/**
	 * Missing attributes fall back to the current values, so a partial element leaves those
	 * settings unchanged. Visibility goes through setVisible so a change fires an event; in mode 2
	 * the intraday mode is not read.
	 */
	public void read(Element e, int mode) {
		setVisible(DomHelper.getAttribute(e, "Visibility", isVisibleSelf()));
		color = DomHelper.getAttribute(e, "Color", getColor());
		if (mode != 2) {
			isIntraday = DomHelper.getAttribute(e, "Intraday", isIntraday());
		}
	}

	/**
	 * A non-protected object without an id from ChartControllerManager yields null and writes
	 * nothing further. Intraday is stored only for activity types other than 0 and never in mode
	 * 2, matching read.
	 */
	public Element write(Element parentElement, int mode) {
		Element e = DomHelper.createElement(parentElement, "ChartObject", true);
		if (!isParentProtected()) {
			String id = ChartControllerManager.getObjectId(this);
			if (id == null) {
				return null;
			}
			DomHelper.setAttribute(e, "ObjectId", id);
		} else {
			DomHelper.setAttribute(e, "Protected", true);
		}
		
		DomHelper.setAttribute(e, "Visibility", isVisibleSelf());

		if (color != null) {
			DomHelper.setAttribute(e, "Color", color);
		}
		if ((getActivityType() != 0) && (mode != 2)) {
			DomHelper.setAttribute(e, "Intraday", isIntraday());
		}
		
		return e;
	}



	public boolean isParentProtected() {
		return parentProtected;
	}

	public void setParentProtected(boolean parentProtected) {
		this.parentProtected = parentProtected;
	}

	public boolean calculateHeader(ChartComponentHeader header, ChartHeaderData headerData, boolean force) {
		return false;
	}

	public void paintHeader(ChartComponentHeader header, ChartHeaderData hData, boolean compact, ChartScheme scheme, GraphicsAdapter g) {
	}

	/**
	 * Hit test: the object is returned only if it has screen bounds, is paintable, is visible and
	 * its bounds contain the point.
	 */
	public ChartPaintObject getObjectAt(ChartComponent chart, int xScreen, int yScreen) {
		return (graphicsAdapter != null && isPaintable() && isVisible() && graphicsAdapter.contains(xScreen, yScreen)) ? this : null;
	}

	public GraphicsAdapter getGraphicsAdapter() {
		return graphicsAdapter;
	}

	public ChartMultiPaintObject getParent() {
		return parent;
	}

	/**
	 * Walks up the parent chain to the topmost object, which owns itself.
	 */
	public ChartPaintObject getOwner() {
		if (parent != null) {
			return parent.getOwner();
		}
		return this;
	}

	/**
	 * A protected part has no dialog of its own and uses its parent's configurator, so such an
	 * object needs a parent.
	 */
	public Configurator getConfigurator() {
		if (isParentProtected()) {
			return getParent().getConfigurator();
		}
		return this;
	}

	/**
	 * Opens a modal ConfigDialog on the given window; a window that is neither a Frame nor a
	 * Dialog opens nothing. A modal result of 1 counts as accepted and returns true.
	 */
	public boolean doConfiguration(Window window, ChartComponent chartComponent) {
		Configurator configurator = getConfigurator();
		if (configurator != null) {
			ConfigDialog d = null;
			if (window instanceof Frame) {
				d = new ConfigDialog((Frame) window, configurator, chartComponent);
			} else if (window instanceof Dialog) {
				d = new ConfigDialog((Dialog) window, configurator, chartComponent);
			}
			if (d != null) {
				d.setVisible(true);
				return d.getModalResult() == 1;
			}
		}
		return false;
	}

	protected ChartMultiPaintObject addToParent(ChartMultiPaintObject parent) {
		if (parent != null) {
			parent.addPaintObject(this);
		}
		return parent;
	}

	protected void removeFromParent(ChartMultiPaintObject parent) {
		if (parent != null) {
			parent.removePaintObject(this);
		}
	}

	/**
	 * Support is checked before detaching, so a rejected parent leaves the current parent in
	 * place. Passing null detaches the object; passing the current parent removes and re-adds it.
	 */
	public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
		if (parent != null) {
			if (!isObjectSupported(parent)) {
				throw new UnsupportedPaintObjectException(NLS.getNLS("UnsupportedObject", new Object[] { getName(false), parent.getName(false) }));
			}
		}
		if (this.parent != null) {
			removeFromParent(this.parent);
		}
		this.parent = addToParent(parent);
		return this.parent;
	}

	protected boolean isObjectSupported(ChartMultiPaintObject object) {
		return true;
	}

	public ChartComponent getChartComponent() {
		return chartComponent;
	}

	public ChartTool getChartTool() {
		return (chartComponent == null) ? null : chartComponent.getChartPanel();
	}

	public void setChartComponent(ChartComponent chartComponent) {
		if (this.chartComponent != chartComponent) {
			this.chartComponent = chartComponent;
			fireObjectChanged();
		}
	}

	/**
	 * Adding 0.5 before truncating rounds non-negative positions to the nearest pixel: 12.6
	 * becomes 13.1 and then 13, while 12.4 becomes 12.9 and then 12.
	 */
	public int convertDateTimeToScreen(long date) {
		return (int) convertDateTimeToScreenDouble(date);
	}

	public double convertDateTimeToScreenDouble(long date) {
		return chartComponent.convertDateTimeToScreen(date) + 0.5d;
	}

	/**
	 * Like the other conversions, this needs a chart component.
	 */
	public long convertScreenToDateTime(double xScreen) {
		return getChartComponent().convertScreenToDateTime(xScreen);
	}

	public int convertValueToScreen(double value) {
		return chartComponent.convertValueToScreen(value);
	}

	public double convertScreenToValue(double yScreen) {
		return chartComponent.convertScreenToValue(yScreen);
	}

	/**
	 * Built on first request and reused afterwards.
	 */
	public Icon getDynamicIcon() {
		if (dynamicIcon == null) {
			dynamicIcon = new StandardPaintObjectIcon(this);
		}
		return dynamicIcon;
	}

	public String getTooltipAt(ChartComponent chartComponent, int x, int y) {
		if (isParentProtected()) {
			if (isHeaderPainted()) {
				return getName(false);
			} else {
				return NLS.getNLS("PartOf", new String[] { parent.getName(false), getName(false) });
			}
		}
		return getName(false);
	}

	/**
	 * A linked, non-protected object names its parent in a "LinkedTo" text; otherwise only its own
	 * name is shown.
	 */
	public String getTooltip(ChartComponent chartComponent) {
		ChartPaintObject parentObj = getParent();
		if ((parentObj != null) && !isParentProtected()) {
			return NLS.getNLS("LinkedTo", new String[] { getName(false), parentObj.getName(false) });
		}
		return getName(false);
	}

	public Color getColor() {
		return color;
	}
	
	public JMenu getPopupMenu() {
		return null;
	}
	
	public JPopupMenu getContextMenu(MouseEvent e) {
		return null;
	}

	
	public void fireObjectChanged() {
		if (getChartComponent() != null) {
			getChartComponent().fireObjectChanged(this);
		}
	}
	
	public String toString() {
		return getName(false);
	}

	/**
	 * An empty string marks this object itself, null means the object is not referenced here.
	 */
	public String getObjectReference(ChartPaintObject paintObject) {
		return (paintObject == this) ? "" : null;
	}
	
	
	public String getName(boolean isCorectName) {
		return ChartControllerManager.getObjectName(this, isCorectName);
	}

	public String getObjectId() {
		return ChartControllerManager.getObjectId(this);
	}

	public String getObjectId(String reference) {
		return ChartControllerManager.getObjectId(this, reference);
	}

	public boolean isPaintable() {
		return true;
	}

	/**
	 * Null means no status to report; an unpaintable object reports the "Status.Invisible" text.
	 */
	public String getPaintStatus() {
		return isPaintable() ? null : NLS.getNLS("Status.Invisible");
	}
	
	public boolean isReady() {
		return true;
	}
	
	public boolean isActive() {
		return active;
	}
	
	/**
	 * Deactivating also clears the selection.
	 */
	public void setActive(boolean isActive) {
		active = isActive;
		if (!isActive) {
			setSelected(false);
		}
	}
	
	public String getInfo(ChartComponent chartComponent, long time, long time2) {
		return null;
	}
	
	public abstract void paintVertcalScale(ChartComponent controller, ChartScaleConvertor convertor, Graphics2D g2d, ChartScheme scheme, int minYLimit, int maxYLimit);
	
	public abstract void paintPositionInfoVertcalScale(ChartComponent chartComponent, ChartScaleConvertor convertor, Graphics2D g2d, ChartScheme scheme, long timeScreen, int minYLimit, int maxYLimit);
	
	public void paintHorizontalScale(ChartComponent controller, ChartScale timeAxe, Graphics2D g, ChartScheme scheme, long minXLimit, long maxXLimit, int minYLimit, int maxYLimit) {
	}

	public void paintInfo(ChartComponent controller, Graphics2D g, ChartScheme scheme, long minDateTime, long maxDateTime, int xMouse, int yMouse) {
	}
	
	public abstract void correctRangeExtrems(ChartComponent chartComponent, long minTime, long maxTime, double[] res);
	
	public synchronized void addLink(LinkableObject newLink) {
		if (links == null) {
			links = new Vector();
		}
		links.add(newLink);
	}

	public synchronized void removeLink(LinkableObject oldLink) {
		if (links != null) {
			links.remove(oldLink);
			if (links.isEmpty()) {
				links = null;
			}
		}
	}

	public void processRemoveSource(ChartPaintObject deletedObject) {
	}

	

	public void setAlarmsActive(boolean activateAlarms) {
	}

	public boolean isAlarmsActive() {
		return false;
	}
	
	public boolean isAlarmSource() {
		return false;
	}

	public boolean isHeaderPainted() {
		return headerPainted;
	}

	public void setHeaderPainted(boolean headerPainted) {
		this.headerPainted = headerPainted;
	}

	/**
	 * Deselection comes first so the chart no longer holds the object. A failing link is logged
	 * and the loop continues, so every link is notified. Errors while detaching from the parent
	 * are ignored, and true reports the object as removed. A protected part is only hidden and
	 * returns false.
	 */
	public boolean remove() {
		setSelected(false);
		if (!isParentProtected()) {
			if (links != null) {
				for (int i = 0; i < links.size(); i++) {
					try {
						((LinkableObject) links.get(i)).processRemoveSource(this);
					} catch (Exception e) {
						logger.log(1, e);
					}
				}
				links = null;
			}
			try {
				setParent(null);
			} catch (Exception e) {
			}
			return true;
		} else {
			setVisible(false);
		}
		return false;
	}

	public void setIntraday(boolean intraday) {
		this.isIntraday = intraday;
	}

	public boolean isIntraday() {
		return this.isIntraday;
	}

	/**
	 * Objects with a parent share the parent's converter; only a root object asks the chart
	 * component.
	 */
	@Override
	public ChartScaleConvertor getScaleConverter() {
		ChartMultiPaintObject paintObjectParent = getParent();
		
		return paintObjectParent == null ? getChartComponent().getScaleConverter() : paintObjectParent.getScaleConverter();
	}
	
	/**
	 * With varargs the argument normally arrives as an array, and null elements are skipped. For
	 * example ("a", null, 3) gives " (a;3)". When nothing is appended the buffer is just " ()",
	 * three characters long, and an empty string is returned.
	 */
	protected String parametersAsString(Object ... obj) {
		StringBuffer strBuff = new StringBuffer(" (");
		boolean isNonEmpty = false;
		
		if (obj instanceof Object[]) {
			for (int i = 0; i < obj.length; i++) {
				if (obj[i] != null) {
					if (isNonEmpty) {
						strBuff.append(";");
					} else {
						isNonEmpty = true;
					}
					strBuff.append(obj[i].toString());
				} 
			}
		} else if (obj != null) {
			strBuff.append(obj.toString());
		}
		strBuff.append(")");
		
		return strBuff.length() > 3 ? strBuff.toString() : "";
	}
	
	/**
	 * The scale is always appended last. For example, an array of "a" and 5 with scale 2 yields "
	 * (a;5;" followed by ChartDrawTools.doubleToString(2) and ")". Any non-null obj adds the
	 * separator even if every element was null, giving " (;" before the scale; a null obj gives "
	 * (" followed directly by the scale.
	 */
	protected String parametersAsString(Object obj, double scale) {
		StringBuffer strBuff = new StringBuffer(" (");
		boolean isNonEmpty = false;
		
		if (obj != null) {
			if (obj instanceof Object[]) {
				for (int i = 0; i < ((Object[])obj).length; i++) {
					if (((Object[])obj)[i] != null) {
						if (isNonEmpty) {
							strBuff.append(";");
						} else {
							isNonEmpty = true;
						}
						strBuff.append(((Object[])obj)[i].toString());
					} 
				}
			} else if (obj != null) {
				strBuff.append(obj.toString());
			}
			isNonEmpty = true;
		}
		
		if (isNonEmpty) {
			strBuff.append(";");
		}
		strBuff.append(ChartDrawTools.doubleToString(scale)).append(")");
		String retVal = strBuff.toString();
		
		return retVal;
	}	
}
