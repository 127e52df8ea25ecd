/*
 * Draws an icon sticker on a trend chart and registers a hit rectangle for it, so the sticker can
 * later be found by position. The constructor creates the graphics adapter right after the
 * superclass is built. paint turns the sticker's date and value into screen coordinates through
 * the trend object and draws the selected or normal icon supplied by the subclass. It then records
 * one rectangle with id 1 covering the icon.
 */
package com.miratra.chart.gui.components.stickers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.core.ReferenceImageIcon;

import java.awt.Component;
import java.awt.Graphics2D;

import javax.swing.Icon;

public abstract class AbstractIconSticker extends AbstractSticker {

	public AbstractIconSticker(ChartComponent chartComponent, ChartMultiPaintObject paintObject) throws UnsupportedPaintObjectException {
		super(chartComponent, paintObject);
		createGraphicsAdapter();
	}
	
	protected boolean isObjectSupported(ChartMultiPaintObject paintObject) {
	    // Only trend objects (or no object at all) are accepted, because paint takes its
	    // coordinate conversion from getTrendObject.
	    return super.isObjectSupported(paintObject) && (paintObject == null || paintObject instanceof ChartTrendObject);
	}
	
	public Icon getIcon() {
		return isSelected() ? getSelectedIcon() : getNormalIcon();
	}
	
	protected abstract Icon getNormalIcon();
	
    protected abstract Icon getSelectedIcon();
	
	public void paint(ChartComponent chartComponent, Graphics2D g, ChartScheme chartScheme, long startDate, long endDate, int overlapped, int y) {

		ChartTrendObject object = getTrendObject();
		
	    int xPos = object.convertDateTimeToScreen(dateTime);
	    int yPos = object.convertValueToScreen(value);
	    
	    Icon icon = getIcon();
	    icon.paintIcon((Component) chartComponent, g, xPos, yPos);
	    
	    // startPaint and stopPaint bracket the rectangle creation, and the finally block makes
	    // sure stopPaint runs even if createRect throws.
	    graphicsAdapter.startPaint(g);
	    try {
	        if (icon instanceof ReferenceImageIcon) {
	            ReferenceImageIcon cpIcon = (ReferenceImageIcon) icon;
	            // The hit rectangle is shifted by the icon's reference point. For example, xPos
	            // 100 with an x reference of -8 puts the rectangle's left edge at 92.
	            graphicsAdapter.createRect(xPos + cpIcon.getXReference(), yPos + cpIcon.getYReference(), icon.getIconWidth(), icon.getIconHeight(), true).setId(1); 
	        } else {
	            graphicsAdapter.createRect(xPos, yPos, icon.getIconWidth(), icon.getIconHeight(), true).setId(1); 
	        }
	    }
        finally {
            graphicsAdapter.stopPaint();
        }
	}
}
