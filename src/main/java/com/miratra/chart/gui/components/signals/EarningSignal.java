/*
 * Shows an earnings event as an icon at the earning's start date and price, with a localised
 * tooltip giving that price and date. Dates and price are read from the wrapped ChartEarning on
 * each call, so setValue does nothing, getDirection is always 0 and the alarm info is empty.
 */
package com.miratra.chart.gui.components.signals;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartEarning;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartSignal;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.gui.utils.GraphicsAdapter;
import com.miratra.gui.utils.IconFactory;
import com.miratra.gui.utils.NLS;

import javax.swing.Icon;

public class EarningSignal extends AbstractSignal {

    /**
     * Index 0 serves earning type 1 and index 1 type 2; paint picks by getType() - 1, so any other
     * type would index outside these arrays.
     */
    private static final Icon[] BIG_ICONS = new Icon[] { IconFactory.getIcon("EarningBig.png"),
            IconFactory.getIcon("EarningSplitBig.png") };

    private static final Icon[] SMALL_ICONS = new Icon[] { IconFactory.getIcon("EarningSmall.png"),
            IconFactory.getIcon("EarningSplitSmall.png") };

    private ChartEarning earning;

    public EarningSignal(AbstractSignalContainer keysContainer, ChartEarning earning) {
        // Passes 0 as the signal type to the inherited constructor.
        super(keysContainer, 0);
        this.earning = earning;
    }

    @Override
    public long getStartDateTime() {
        return earning.getStartDateTime();
    }

    public double getAlarmValue() {
        return earning.getPrice();
    }

    public boolean scrollToAlarmPosition() {
        return false;
    }

    public String getAlarmInfo() {
        return "";
    }

    @Override
    public long getEndDateTime() {
        return earning.getEndDateTime();
    }

    @Override
    public int getDirection(ChartSignal previousSignal) {
        return 0;
    }

    @Override
    public void paint(ChartComponent component, GraphicsAdapter graphics, int x, int y, ChartScheme scheme, boolean hotPoint,
            int mouseX, int mouseY) {
        // The hot point gets the big icon, all others the small one.
        Icon icon = hotPoint ? BIG_ICONS[earning.getType() - 1] : SMALL_ICONS[earning.getType() - 1];
        // Right edge at x, vertically centred on y: a 16 by 16 icon at (200, 50) is drawn from
        // (184, 42).
        graphics.paintIcon(icon, x - icon.getIconWidth(), y - (icon.getIconHeight() >> 1)).setUserObject(this);
    }

    @Override
    public String getTooltipAt(ChartComponent component, GraphicsAdapter graphics, int x, int y) {
        // Key "Earning." plus the type, with the price formatted for the preferred trend object
        // and the start date in date format 5 as parameters.
        return NLS.getNLSWithParams("Earning." + earning.getType(), new Object[] { component.formatVertical(
                component.getPreferredTrendObject(), getValue(), false), ChartControllerManager.getDateFormat(5)
                .format(getStartDateTime()) });
    }

    @Override
    public String getInfo() {
        return null;
    }

    @Override
    public int getX() {
        AbstractSignalContainer signalsContainer = getSignalsContainer();
        return signalsContainer.convertDateTimeToScreen(getStartDateTime());
    }

    @Override
    public int getY() {
        return convertValueToScreen(getValue());
    }

    @Override
    public double getValue() {
        return earning.getPrice();
    }

    @Override
    public void setValue(double value) {
    }
}
