/*
 * Draws a small marker for a chart paint object in the object's color. An object that is its own
 * owner gets a square; any other object gets a diamond if it is parent-protected and a ringed
 * circle if not. The outline uses the scheme's contrast color, or black when no scheme is given.
 */
package com.miratra.chart.gui.core;

import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

public class StandardPaintObjectIcon extends DynamicIcon {
    ChartPaintObject paintObject;
    
    public StandardPaintObjectIcon(ChartPaintObject paintObject) {
        this.paintObject = paintObject;
    }
    
    /**
     * Zero width when there is nothing to draw, so the icon takes no space; otherwise it is a
     * square of the inherited height.
     */
    public int getIconWidth() {
        return paintObject == null || paintObject.getColor() == null ? 0 : height;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        paintIcon(c, null, g, x, y);        
    }

    public void paintIcon(Component c, ChartScheme scheme, Graphics g, int x, int y) {
        if (paintObject != null && paintObject.getColor() != null) {
            Color defColor = scheme == null ? Color.black : scheme.getContrastColor();
            // Every shape adds 2 back, so it is drawn at the given y; only the circle's outer ring
            // starts one pixel higher.
            y -= 2;
            if (paintObject != paintObject.getOwner()) {
                if (paintObject.isParentProtected()) {
                    // With height 10, h is 5 and the corners run left, top, right and bottom at
                    // (0,5), (5,0), (10,5) and (5,10). The fill uses the first four points, and
                    // the polyline uses all five to close the outline.
                    int h = height >> 1;
                    int x1[][] = new int[][]{{x, x + h, x + (h << 1), x + h, x}, {y + 2 + h, y + 2, y + 2 + h, y + 2 + (h << 1), y + 2 + h}};
                    g.setColor(paintObject.getColor());
                    g.fillPolygon(x1[0], x1[1], 4);
                    g.setColor(defColor);
                    ChartDrawTools.drawPolyline(g, x1);
                } else {
                    g.setColor(defColor);
                    g.fillOval(x - 1, y + 1, height + 2, height + 2);
                    g.setColor(paintObject.getColor());
                    g.fillOval(x, y + 2, height, height);
                }
            } else {
                g.setColor(paintObject.getColor());
                ChartDrawTools.fillRect(g, x, y + 2, height, height);
                g.setColor(defColor);
                ChartDrawTools.drawRect(g, x, y + 2, height, height);
            }
        }
    }
}
