/*
 * Marks a candlestick pattern across its time span with two small brackets at the ends of its
 * price range, a short label centred between them when it fits, and a tooltip with the pattern
 * name and one star icon per strength point. Screen positions are worked out on each call from the
 * container's date conversion and the inherited value conversion, so nothing screen-based is kept
 * between calls. The pattern key, span, range and star count are fields that adaptFrom refreshes
 * from a newer signal.
 */
package com.miratra.chart.gui.components.signals;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.gui.utils.GraphicsAdapter;
import com.miratra.gui.utils.NLS;

import java.awt.FontMetrics;
import java.awt.Graphics2D;

public class CandlePatternSignal extends BuySellSignal {

    /**
     * Pixel gap between the converted price extremes and the brackets, which getY also applies.
     */
    private static final int MARKER_OFFSET = 5;

    private String patternKey;
    private long startDateTime;
    private long endDateTime;

    private double lowValue;
    private double highValue;

    private int starCount;

    public CandlePatternSignal(
            String patternKey, AbstractSignalContainer signalsContainer, long startDateTime, long endDateTime, double value,
            double lowValue, double highValue, int signalType, int starCount) {

        super(signalsContainer, startDateTime, value, value, signalType);

        this.patternKey = patternKey;
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.lowValue = lowValue;
        this.highValue = highValue;
        this.starCount = starCount;

        // getName reads patternKey and the container, so it can only run after super and the field
        // assignments; the long name becomes the additional info.
        setAdditionalInfo(getName(false));
    }

    @Override
    public int getY() {
        // Type 1 anchors at the converted high value and every other type at the converted low
        // value, each shifted MARKER_OFFSET pixels in opposite directions.
        return getType() == 1 ? convertValueToScreen(highValue) + MARKER_OFFSET : convertValueToScreen(lowValue) - MARKER_OFFSET;
    }

    @Override
    public int getX() {
        AbstractSignalContainer signalsContainer = getSignalsContainer();
        // Midpoint of the span in pixels: a start at 100 and an end at 140 give (100 + 140) >> 1 =
        // 120.
        return (signalsContainer.convertDateTimeToScreen(startDateTime) + signalsContainer.convertDateTimeToScreen(endDateTime)) >> 1;
    }

    @Override
    public void paint(ChartComponent component, GraphicsAdapter graphics, int x, int y, ChartScheme scheme, boolean hotPoint,
            int mouseX, int mouseY) {

        Graphics2D g2D = graphics.getGraphics();

        AbstractSignalContainer signalsContainer = getSignalsContainer();
        int sX = signalsContainer.convertDateTimeToScreen(startDateTime);
        int eX = signalsContainer.convertDateTimeToScreen(endDateTime);

        // Nothing is painted when the span lies wholly outside the paint area, e.g. an end at x =
        // -5 or a start at or past the area width.
        if ((eX > 0) && (sX < component.getPaintAreaWidth())) {
            int sY = convertValueToScreen(highValue) + MARKER_OFFSET;
            int eY = convertValueToScreen(lowValue) - MARKER_OFFSET;

            // Bracket at the high side: a line at sY from sX to eX whose two ends turn 3 pixels
            // away from it.
            int[][] polyline = { { sX, sX, eX, eX }, { sY - 3, sY, sY, sY - 3 } };
            g2D.setColor(getSignalsContainer().getColor());
            // Id 10 lets getTooltipAt tell a hit on this pattern's shapes from other shapes, and
            // the user object ties the shape back to this signal.
            graphics.drawPolyline(polyline[0], polyline[1], 4).setUserObject(this).setId(10);

            int[][] polyline2 = { { sX, sX, eX, eX }, { eY + 3, eY, eY, eY + 3 } };
            graphics.drawPolyline(polyline2[0], polyline2[1], 4).setUserObject(this).setId(10);

            String name = getName(true);

            FontMetrics fontMetrics = g2D.getFontMetrics();
            int nameWidth = ChartDrawTools.calculateWidth(name, fontMetrics);

            // The short label is drawn only when it fits strictly inside the span; with sX 100, eX
            // 180 and a width of 40 it starts at (280 - 40) >> 1 = 120, centred.
            if ((eX - sX) > nameWidth) {
                int height = ChartDrawTools.calculateHeight(fontMetrics);
                int sShapeX = ((sX + eX) - nameWidth) >> 1;
                // drawString takes a baseline: type 1 sets it 4 pixels from the low bracket line,
                // other types one text height less 2 from the high bracket line.
                int sShapeY = ((getType() == 1) ? eY - 4 : sY + height - 2);
                g2D.drawString(name, sShapeX, sShapeY);

                // The rectangle spans from sShapeY - height up to the baseline, so hovering the
                // label also gives the pattern tooltip.
                graphics.createRect(sShapeX, sShapeY - height, nameWidth, height, true).setUserObject(this).setId(10);
            }

            // Only the hot point gets the inherited painting on top of the brackets.
            if (hotPoint) {
                super.paint(component, graphics, x, y, scheme, hotPoint, mouseX, mouseY);
            }
        }
    }

    @Override
    public String getTooltipAt(ChartComponent component, GraphicsAdapter graphics, int x, int y) {
        if (graphics.getId(x, y) == 10) {
            String starIcon = "<img src=\"" + ChartIconFactory.getIconUrl("Star.png") + "\" border=0/>";
            String imageHTML = starIcon;
            // Starts from one icon and adds one per count above 1: starCount 3 gives three stars,
            // while 0 or 1 still gives one.
            for (int i = 1; i < starCount; i++) {
                imageHTML += starIcon;
            }
            // Long name, then the localised "Power" text with the star HTML as its parameter.
            return "<html><body>" + getName(false)
                    + NLS.getNLS(getSignalsContainer().getObjectId("Power"), new String[] { imageHTML })
                    + "</body></html>";
        } else {
            // Hits on shapes without id 10 fall back to the inherited tooltip.
            return super.getTooltipAt(component, graphics, x, y);
        }
    }

    @Override
    public String getName(boolean isShort) {
        // The short form appends ".short" to the container's id for patternKey and labels the
        // chart; the long form serves the tooltip, alarm info and additional info.
        if (isShort) {
            return NLS.getNLS(getSignalsContainer().getObjectId(patternKey) + ".short");
        } else {
            return NLS.getNLS(getSignalsContainer().getObjectId(patternKey));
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
    public String getAlarmInfo() {
        return getName(false);
    }

    @Override
    public boolean isEquals(AbstractSignal signal) {
        // The argument must be a CandlePatternSignal or the cast throws ClassCastException;
        // besides the inherited checks the pattern keys must match.
        CandlePatternSignal candlePattern = (CandlePatternSignal) signal;
        return super.isEquals(signal) && patternKey.equals(candlePattern.patternKey);
    }

    @Override
    public boolean adaptFrom(AbstractSignal signal) {
        boolean result = super.adaptFrom(signal);
        CandlePatternSignal candlePattern = (CandlePatternSignal) signal;
        // If any own field differs, all of them are copied and true is returned, even when the
        // inherited part reported no change.
        if (startDateTime != candlePattern.startDateTime || endDateTime != candlePattern.endDateTime
                || lowValue != candlePattern.lowValue || highValue != candlePattern.highValue
                || !patternKey.equals(candlePattern.patternKey) || starCount != candlePattern.starCount) {
            result = true;
            startDateTime = candlePattern.startDateTime;
            endDateTime = candlePattern.endDateTime;
            lowValue = candlePattern.lowValue;
            highValue = candlePattern.highValue;
            patternKey = candlePattern.patternKey;
            starCount = candlePattern.starCount;
        }
        return result;
    }
}
