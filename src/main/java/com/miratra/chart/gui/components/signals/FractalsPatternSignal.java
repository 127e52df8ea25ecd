/*
 * Draws a three-point chevron over a time span at either the high or the low of a price range,
 * chosen by the signal type. Coordinates are recomputed from the container and the inherited value
 * conversion on each paint; getX gives the span's midpoint and getY the offset extreme. adaptFrom
 * copies span and range from a newer signal.
 */
package com.miratra.chart.gui.components.signals;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.miratra.gui.utils.GraphicsAdapter;

import java.awt.Graphics2D;

public class FractalsPatternSignal extends BuySellSignal {

    /**
     * Depth of the chevron's tip and offset of the getY anchor.
     */
    private static final int MARKER_OFFSET = 5;

    private long startDateTime;
    private long endDateTime;

    private double lowValue;
    private double highValue;

    public FractalsPatternSignal(AbstractSignalContainer signalsContainer, long startDateTime, long endDateTime, double value,
            double lowValue, double highValue, int signalType) {

        super(signalsContainer, startDateTime, value, value, signalType);

        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.lowValue = lowValue;
        this.highValue = highValue;

        setAdditionalInfo(null);
    }

    @Override
    public int getY() {
        return getType() == 1 ? convertValueToScreen(highValue) + MARKER_OFFSET : convertValueToScreen(lowValue) - MARKER_OFFSET;
    }

    @Override
    public int getX() {
        AbstractSignalContainer signalsContainer = getSignalsContainer();
        return (signalsContainer.convertDateTimeToScreen(startDateTime) + signalsContainer.convertDateTimeToScreen(endDateTime)) >> 1;
    }

    @Override
    public void paint(ChartComponent component, GraphicsAdapter graphics, int x, int y, ChartScheme scheme, boolean hotPoint,
            int mouseX, int mouseY) {

        Graphics2D g2D = graphics.getGraphics();

        AbstractSignalContainer signalsContainer = getSignalsContainer();
        int sX = signalsContainer.convertDateTimeToScreen(startDateTime);
        int eX = signalsContainer.convertDateTimeToScreen(endDateTime);
        // Column of the tip: sX 40 and eX 60 give 50.
        int cX = (sX + eX) >> 1;

        // Skips painting when the span lies wholly outside the paint area.
        if ((eX > 0) && (sX < component.getPaintAreaWidth())) {
            int sY = convertValueToScreen(highValue) + MARKER_OFFSET;
            int eY = convertValueToScreen(lowValue) - MARKER_OFFSET;
            int[][] polyline;
            if (getType() == 1) {
                // Type 1: since sY already adds MARKER_OFFSET, the ends fall on the converted high
                // and the tip is 5 pixels off: a high at 80 gives y values 80, 85, 80.
                polyline = new int[][] { { sX, cX, eX }, { sY - MARKER_OFFSET, sY, sY - MARKER_OFFSET } };
            } else {
                // Other types mirror this at the low: a low at 200 gives 200, 195, 200.
                polyline = new int[][] { { sX, cX, eX }, { eY + MARKER_OFFSET, eY, eY + MARKER_OFFSET } };
            }
            g2D.setColor(getSignalsContainer().getColor());
            // Tagged with id 10 and this signal as user object, like the shapes of the other
            // pattern signals.
            graphics.drawPolyline(polyline[0], polyline[1], polyline[0].length).setUserObject(this).setId(10);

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
        // The argument must be a FractalsPatternSignal or the cast throws ClassCastException.
        FractalsPatternSignal fractalsPattern = (FractalsPatternSignal) signal;
        // Any changed field causes all four to be copied and true to be returned.
        if (startDateTime != fractalsPattern.startDateTime || endDateTime != fractalsPattern.endDateTime
                || lowValue != fractalsPattern.lowValue || highValue != fractalsPattern.highValue) {
            result = true;
            startDateTime = fractalsPattern.startDateTime;
            endDateTime = fractalsPattern.endDateTime;
            lowValue = fractalsPattern.lowValue;
            highValue = fractalsPattern.highValue;
        }
        return result;
    }
}
