// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import com.miratra.gui.utils.GraphicsAdapter;

/**
 * Anything painted in a chart component: trend lines, indicators, drawn lines, stickers, signals.
 * Paint objects form a tree under multi paint objects; the topmost ancestor is the owner.
 */
public interface ChartPaintObject extends ChartObject, ChartConfigurationInterface {

	public String getName(boolean shortName);

	public Color getColor();

	public Icon getDynamicIcon();

	public ChartComponent getChartComponent();

	public void setChartComponent(ChartComponent chartComponent);

	public ChartMultiPaintObject getParent();

	/** Moves the object to the new parent (null detaches it) and returns that parent. */
	public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException;

	public ChartPaintObject getOwner();

	/** The object before this one in its list, or null. */
	public Object pervious();

	/** True for a part of its parent: configured through the parent and saved without an id. */
	public boolean isParentProtected();

	public void setParentProtected(boolean parentProtected);

	/** Paint order in a list: lower values are painted first. */
	public int getPrefferedZOrder();

	public ChartScaleConvertor getScaleConverter();

	public int convertDateTimeToScreen(long dateTime);

	public int convertValueToScreen(double value);

	public boolean isVisible();

	public void setVisible(boolean visible);

	/** Whether the object is shown in intraday (true) or historic (false) mode. */
	public boolean canDisplayed(boolean intraday);

	public boolean isTemplateSupported(boolean intraday);

	public boolean isSelected();

	public void setSelected(boolean selected);

	public void setActive(boolean active);

	/** Whether the object has the data it needs to be painted. */
	public boolean isReady();

	public boolean isPaintable();

	/** A reason why the object is not painted, or null. */
	public String getPaintStatus();

	public boolean isHeaderPainted();

	public boolean isAlarmSource();

	public boolean isAlarmsActive();

	public void setAlarmsActive(boolean active);

	/** Lays out the object's own header entry; false leaves the header to the component. */
	public boolean calculateHeader(ChartComponentHeader header, ChartHeaderData headerData, boolean force);

	public void paintHeader(ChartComponentHeader header, ChartHeaderData headerData, boolean compact, ChartScheme scheme, GraphicsAdapter g);

	public void paint(ChartComponent chartComponent, Graphics2D g, ChartScheme scheme, long fromDateTime, long toDateTime, int width, int height);

	public void paintInfo(ChartComponent chartComponent, Graphics2D g, ChartScheme scheme, long fromDateTime, long toDateTime, int x, int y);

	public void paintVertcalScale(ChartComponent chartComponent, ChartScaleConvertor convertor, Graphics2D g, ChartScheme scheme, int width, int height);

	public void paintPositionInfoVertcalScale(ChartComponent chartComponent, ChartScaleConvertor convertor, Graphics2D g, ChartScheme scheme,
			long dateTime, int width, int height);

	public void paintHorizontalScale(ChartComponent chartComponent, ChartScale scale, Graphics2D g, ChartScheme scheme, long fromDateTime,
			long toDateTime, int width, int height);

	/** Widens range (minimum, maximum) to the values painted between the two date-times. */
	public void correctRangeExtrems(ChartComponent chartComponent, long fromDateTime, long toDateTime, double[] range);

	/** This object, or a child of it, painted at the screen point; null if none. */
	public ChartPaintObject getObjectAt(ChartComponent chartComponent, int x, int y);

	public Cursor getCursorOver(MouseEvent e);

	public String getTooltip(ChartComponent chartComponent);

	public String getTooltipAt(ChartComponent chartComponent, int x, int y);

	public JMenu getPopupMenu();

	public JPopupMenu getContextMenu(MouseEvent e);

	/** Opens the configuration dialog; true when the user accepted it. */
	public boolean doConfiguration(Window owner, ChartComponent chartComponent);

	/** Takes the object out of its parent and chart; false if it cannot be removed. */
	public boolean remove();
}
