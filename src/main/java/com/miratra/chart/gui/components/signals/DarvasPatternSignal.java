package com.miratra.chart.gui.components.signals;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.gui.utils.GraphicsAdapter;

import java.awt.Graphics2D;
import java.awt.Stroke;

public class DarvasPatternSignal extends BuySellSignal {

    /**
     * Distance of the type-specific edge line from the box edge, also applied to the getY anchor.
     */
    private static final int MARKER_OFFSET = 2;

    private long startDateTime;
    private long endDateTime;

    private double lowValue;
    private double highValue;

    public DarvasPatternSignal(AbstractSignalContainer signalsContainer, long startDateTime, long endDateTime, double value,
            double lowValue, double highValue, int signalType) {

        super(signalsContainer, startDateTime, value, value, signalType);

        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.lowValue = lowValue;
        this.highValue = highValue;

        // No additional info text is attached to this signal.
        setAdditionalInfo(null);
    }

    @Override
    public int getY() {
        return getType() == 1 ? convertValueToScreen(highValue) + MARKER_OFFSET : convertValueToScreen(lowValue) - MARKER_OFFSET;
    }

    @Override
    public int getX() {
        AbstractSignalContainer signalsContainer = getSignalsContainer();
        // Midpoint of the span: screen positions 60 and 90 give 75.
        return (signalsContainer.convertDateTimeToScreen(startDateTime) + signalsContainer.convertDateTimeToScreen(endDateTime)) >> 1;
    }

    @Override
    public void paint(ChartComponent component, GraphicsAdapter graphics, int x, int y, ChartScheme scheme, boolean hotPoint,
            int mouseX, int mouseY) {

        Graphics2D g2D = graphics.getGraphics();

        AbstractSignalContainer signalsContainer = getSignalsContainer();
        int sX = signalsContainer.convertDateTimeToScreen(startDateTime);
        int eX = signalsContainer.convertDateTimeToScreen(endDateTime);

        // Skips painting when the span lies wholly left of zero or at or beyond the paint area
        // width.
        if ((eX > 0) && (sX < component.getPaintAreaWidth())) {
            int sY = convertValueToScreen(highValue);
            int eY = convertValueToScreen(lowValue);
            g2D.setColor(getSignalsContainer().getColor());
            if (getType() == 1) {
                // Five points close the rectangle by returning to (sX, sY).
                int[][] polyline = { { sX, eX, eX, sX, sX }, { sY, sY, eY, eY, sY } };
                graphics.drawPolyline(polyline[0], polyline[1], polyline[0].length).setUserObject(this).setId(10);

                // Type 1: a second line MARKER_OFFSET pixels from the high edge.
                int[][] edge = { { sX, eX }, { sY + MARKER_OFFSET, sY + MARKER_OFFSET } };
                graphics.drawPolyline(edge[0], edge[1], edge[0].length).setUserObject(this).setId(10);
            } else
                if (getType() == 2) {
                    int[][] polyline = { { sX, eX, eX, sX, sX }, { sY, sY, eY, eY, sY } };
                    graphics.drawPolyline(polyline[0], polyline[1], polyline[0].length).setUserObject(this).setId(10);

                    // Type 2: the second line sits MARKER_OFFSET pixels from the low edge instead.
                    int[][] edge = { { sX, eX }, { eY - MARKER_OFFSET, eY - MARKER_OFFSET } };
                    graphics.drawPolyline(edge[0], edge[1], edge[0].length).setUserObject(this).setId(10);
                } else {
                    // Any other type gets the box alone, drawn with the stroke from
                    // ChartDrawTools.
                    int[][] polyline = { { sX, eX, eX, sX, sX }, { sY, sY, eY, eY, sY } };

                    Stroke previousStroke = g2D.getStroke();
                    try {
                        g2D.setStroke(ChartDrawTools.getBreakedSmallStroke());
                        graphics.drawPolyline(polyline[0], polyline[1], polyline[0].length).setUserObject(this).setId(10);
                    } finally {
                        g2D.setStroke(previousStroke);
                    }
                }

            // Only the hot point also gets the inherited painting.
            if (hotPoint) {
                super.paint(component, graphics, x, y, scheme, hotPoint, mouseX, mouseY);
            }
        }
    }

    @Override
    public long getStartDateTime() {
        return startDateTime;
    }

    @Override
    public long getEndDateTime() {
        return endDateTime;
    }

    @Override
    public boolean adaptFrom(AbstractSignal signal) {
        boolean result = super.adaptFrom(signal);
        // The argument must be a DarvasPatternSignal or the cast throws ClassCastException.
        DarvasPatternSignal darvasPattern = (DarvasPatternSignal) signal;
        // Any changed field causes all four to be copied and true to be returned.
        if (startDateTime != darvasPattern.startDateTime || endDateTime != darvasPattern.endDateTime
                || lowValue != darvasPattern.lowValue || highValue != darvasPattern.highValue) {
            result = true;
            startDateTime = darvasPattern.startDateTime;
            endDateTime = darvasPattern.endDateTime;
            lowValue = darvasPattern.lowValue;
            highValue = darvasPattern.highValue;
        }
        return result;
    }
}
