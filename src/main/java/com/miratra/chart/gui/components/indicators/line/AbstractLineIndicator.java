/*
 * Base for drawn line tools whose lines can produce buy/sell signals through a hidden
 * LinesAndTrendSignalContainer. The container is created in the constructor and linked both ways
 * to the indicator. It is used for alarm state, configuration and recomputation. Chart status
 * changes trigger adapt, which runs fireDependenceEvent and times it. If recomputation gets slow
 * while the mouse hook is busy, signals are cleared instead, and paint shows a "CPU slow" notice.
 * Line flags are saved as "Line" child elements keyed by line index. Static helpers pack an index
 * and sub-index into one int.
 */
package com.miratra.chart.gui.components.indicators.line;

import com.cortalconsors.service.gui.ichart.AlarmSource;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartStatusChangeEvent;
import com.cortalconsors.service.gui.ichart.ChartStatusChangeListener;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.indicators.tools.AbstractTrendReferenceIndicator;
import com.miratra.chart.gui.components.signals.AbstractSignalContainer;
import com.miratra.chart.gui.components.signals.LinesAndTrendSignalContainer;
import com.miratra.chart.gui.config.fields.CheckBoxField;
import com.miratra.chart.gui.config.fields.DoubleFieldsPanel;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.ChartIconFactory;
import com.miratra.chart.gui.core.ProxyMouseHook;
import com.miratra.chart.gui.core.primitives.AbstractCLine;
import com.miratra.gui.utils.GraphicsAdapter;
import com.miratra.gui.utils.HotAreaAdapter;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.Icon;

import org.w3c.dom.Element;

public abstract class AbstractLineIndicator extends AbstractTrendReferenceIndicator implements ChartStatusChangeListener, AlarmSource {

    public static final int LINE_START_POSITION = 1;
    public static final int LINE_END_POSITION = 2;
    public static final int LINE_POSITION = 3;
    public static final int LINE_LEAD_POSITION = 4;
    
    public static final String GROUP = "Tools";
    protected static final Icon ANALYSE_INACTIVE_ICON = ChartIconFactory.getIcon("AnalyseInactive.png");

    public static final int LEFT_BOUNDLESS = 1;
    public static final int RIGHT_BOUNDLESS = 2;
    public static final int ALL_BOUNDLESS = LEFT_BOUNDLESS | RIGHT_BOUNDLESS;

    /**
     * Set only through setBoundLess, which replaces the whole mask.
     */
    private int boundLess = 0; // bit mask of LEFT_BOUNDLESS / RIGHT_BOUNDLESS

    /**
     * True when recent timed recomputations averaged over 10 ms. While it is set and the mouse
     * hook is not in state -1, adapt clears signals instead of recomputing, and paint shows the
     * slow-CPU notice.
     */
    private boolean cpuSlow = false;

    /**
     * Running average in milliseconds of fireDependenceEvent duration, updated by adapt.
     */
    private long averageAdaptTime = 0;

    LinesAndTrendSignalContainer signals;

    public LinesAndTrendSignalContainer getSignals() {
        return signals;
    }

    protected AbstractLineIndicator(ChartComponent indicatorComponent, ChartMultiPaintObject parent, String name) throws UnsupportedPaintObjectException {
        // Passes null to the superclass and sets the parent afterwards. createSignalsContainer
        // reads parent, so setParent must come before it.
        super(indicatorComponent, null, name);
        setParent(parent);
        createSignalsContainer();
        getChartTool().addStatusChangeListener(this);
        isThisPreferred = true;
        // preset intraday
        setActivityType(1);
    }

    protected final void adapt() {
        adapt(Long.MIN_VALUE);
    }

    /**
     * Puts the mouse hook in state -1, resets the average to 3 ms and forces a timed
     * recomputation. cpuSlow ends cleared whatever that run measures.
     */
    protected void finishAdapt() {
        ((ProxyMouseHook)getMouseHook()).setHookState(-1);
        averageAdaptTime = 3;
        adapt(Long.MIN_VALUE + 2);
        cpuSlow = false;
    }

    /**
     * Codes up to Long.MIN_VALUE + 2 are allowed to update cpuSlow. Other codes are timed but
     * leave the flag alone.
     */
    protected void adapt(long code) {
        if (isActive()) {
            int state = ((ProxyMouseHook)getMouseHook()).getHookState();
            // While slow and the hook is in a state other than -1, signals are cleared rather than
            // recomputed.
            if (cpuSlow && state != -1) {
                final AbstractSignalContainer mySignals = getSignals();
                if (mySignals != null) {
                    mySignals.clear();
                }
            } else {
                long now = System.currentTimeMillis();
                fireDependenceEvent(code);
                // running average: 3/4 previous value, 1/4 latest duration
                long t = averageAdaptTime;
                // (d + 3t) / 4 via shifts. For example, t = 12 and a 4 ms run give (4 + 36) >> 2 =
                // 10, which is not above 10, so cpuSlow becomes false.
                averageAdaptTime = (
                    (System.currentTimeMillis() - now) + (t << 1) + t
                ) >> 2;
                if (code <= Long.MIN_VALUE + 2) {
                    cpuSlow = averageAdaptTime > 10;
                }
            }
        } else {
            // An inactive indicator never stays marked slow.
            cpuSlow = false;
        }
    }

    @Override
    public void paint(ChartComponent component, Graphics2D aGraphics, ChartScheme scheme, long leftBound, long rightBound, int topY, int bottomY) {
        try {
            GraphicsAdapter adapter = getGraphicsAdapter();
            // startPaint is paired with stopPaint in the finally block, so the adapter is released
            // even if painting throws.
            adapter.startPaint(aGraphics);
            super.paint(component, aGraphics, scheme, leftBound, rightBound, topY, bottomY);
            if (cpuSlow) {
                int x = component.getXInfoPosition();
                int y = component.getYInfoPosition();
                // The icon sits at the info position, with the text 17 px right and 11 px down.
                // The info position then moves 16 px down so the next info line starts below this
                // one.
                adapter.paintIcon(ANALYSE_INACTIVE_ICON, x, y).setId(-101);
                aGraphics.setColor(scheme.getContrastColor());
                aGraphics.drawString(NLS.getNLS("CPU.Slow"), x + 17, y + 11);
                component.setInfoPosition(x, y + 16);
            }
        } finally {
            this.graphicsAdapter.stopPaint();
        }
    }

    @Override
    public synchronized void setSelected(boolean active) {
        // Changing the selection clears the slow flag, so the notice disappears until adapt
        // measures again.
        cpuSlow = false;
        super.setSelected(active);
    }

    @Override
    public boolean isAlarmsActive() {
        // The signal container's alarm state is used only when the container exists and does not
        // paint its own header. Otherwise the inherited state applies.
        return signals == null || signals.isHeaderPainted()? super.isAlarmsActive(): signals.isAlarmsActive();
    }

    @Override
    public boolean isAlarmSource() {
        // With a container, this indicator is an alarm source exactly when the container does not
        // paint its header.
        return signals == null? super.isAlarmSource(): !signals.isHeaderPainted();
    }

    @Override
    public void setAlarmsActive(boolean isActive) {
        if (signals == null) {
            super.setAlarmsActive(isActive);
        } else {
            // Activating alarms also makes the signal container visible, and deactivating hides
            // it.
            signals.setAlarmsActive(isActive);
            signals.setVisible(isActive);
        }
    }

    protected void createSignalsContainer() throws UnsupportedPaintObjectException {
        // The container starts hidden, headerless and parent-protected. Its trend object is set
        // only when a parent exists, and that parent must be a ChartTrendObject or the cast
        // throws.
        signals = new LinesAndTrendSignalContainer(chartComponent, this, "BuySell");
        signals.setParentProtected(true);
        signals.setVisible(false);
        signals.setLineIndicator(this);
        signals.setHeaderPainted(false);
        if (parent != null) {
            signals.setTrendObject((ChartTrendObject)parent);
        }
    }

    /**
     * Remove all references on other objects.
     * @return <code>false</code> if the parent object could not be removed.
     */
    @Override
    public boolean remove() {
        // Detaching happens only after the base removal succeeds. A failure from
        // setTrendObject(null) is swallowed so the back-reference and field are still cleared.
        if (super.remove()) {
            getChartTool().removeStatusChangeListener(this);
            if (signals != null) {
                try {
                    signals.setTrendObject(null);
                } catch (UnsupportedPaintObjectException upoe) {
                }
                signals.setLineIndicator(null);
                signals = null;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void chartStatusChanged(ChartStatusChangeEvent cste) {
        switch (cste.getChangeType()) {
            // Only change types 3 and 4 trigger recomputation; every other type is ignored.
            case 3:
            case 4:
                adapt();
                break;
        }
    }

    public boolean isBoundLess(int bound) {
        // Tests bits. For example, a mask of ALL_BOUNDLESS (3) with LEFT_BOUNDLESS (1) gives 3 & 1
        // = 1, so the result is true.
        return (boundLess & bound) > 0;
    }

    public void setBoundLess(int boundLess) {
        this.boundLess = boundLess;
    }

    public abstract void setReferenceValues(long index1, long index2, double value1, double value2);

    public abstract AbstractCLine getLine(int index);

    public abstract int getLinesCount();

    @Override
    public boolean updateConfigurationParameters(ConfigurationParameters aParameters) {
        boolean result = super.updateConfigurationParameters(aParameters);
        // The default group name is saved here and restored at the end, so whatever group the
        // signal container leaves set does not carry over.
        String oldGroup = aParameters.getDefaultGroupName();
        if (signals != null && signals.getTrendObject() != null) {
            signals.updateConfigurationParameters(aParameters);
            String id;
            AbstractCLine line;
            for (int i = 0; i < getLinesCount(); i++) {
                id = getObjectId("Line." + i);
                // A Buy/Sell checkbox pair is offered only for lines whose localized id text is
                // non-empty.
                if (NLS.getNLS(id).length() > 0) {
                    line = getLine(i);
                    aParameters.addParameter(
                        id,
                        new DoubleFieldsPanel(
                            new CheckBoxField(line.isBuyActive(), "Buy"),
                            new CheckBoxField(line.isSellActive(), "Sell")
                        )
                    );
                }
            }
        }
        aParameters.setActiveConfiguratorDirect(this);
        aParameters.setDefaultGroupName(oldGroup);
        return result;
    }

    @Override
    public boolean acceptConfigurationParameters(ConfigurationParameters aOriginalParameters) {
        boolean result = super.acceptConfigurationParameters(aOriginalParameters);
        if (signals != null && signals.getTrendObject() != null) {
            signals.acceptConfigurationParameters(aOriginalParameters);
            String id;
            AbstractCLine line;
            DoubleFieldsPanel parm;
            for (int i = 0; i < getLinesCount(); i++) {
                id = getObjectId("Line." + i);
                if (NLS.getNLS(id).length() > 0) {
                    // Each flag is toggled only when its checkbox differs from the line's current
                    // value, and any toggle marks the result changed.
                    parm = (DoubleFieldsPanel)aOriginalParameters.getParameter(id);
                    if (parm != null) {
                        line = getLine(i);
                        if (line.isBuyActive() != ((CheckBoxField)parm.getField1()).isSelected()) {
                            line.setBuyActive(!line.isBuyActive());
                            result = true;
                        }
                        if (line.isSellActive() != ((CheckBoxField)parm.getField2()).isSelected()) {
                            line.setSellActive(!line.isSellActive());
                            result = true;
                        }
                    }
                }
            }
            aOriginalParameters.setActiveConfiguratorDirect(this);
            // Any change, including one reported by the base class, redraws the component and
            // makes the signals recompute. This happens only inside the signal-container branch.
            if (result) {
                getChartComponent().update(true);
                signals.dataChanged();
            }
        }
        return result;
    }

    @Override
    public boolean isTemplateSupported(boolean isUserTemplete) {
        // The template flag argument is ignored; support depends only on parent protection.
        return isParentProtected();
    }

    public void readAdditionalData(Element scheme, int mode) {
        Element[] lines = DomHelper.getElements(scheme, "Line");
        int refIndex;
        for (int i = 0; i < lines.length; i++) {
            // A missing Reference attribute becomes -1. That value and any out-of-range index are
            // skipped, so those lines keep their current state.
            refIndex = DomHelper.getAttribute(lines[i], "Reference", -1);
            if (refIndex >= 0 && refIndex < getLinesCount()) {
                getLine(refIndex).read(lines[i], mode);
            }
        }
    }

    @Override
    public void read(Element xmlScheme, int mode) {
        super.read(xmlScheme, mode);
        readAdditionalData(xmlScheme, mode);
    }

    @Override
    public Element write(Element scheme, int mode) {
        Element result = super.write(scheme, mode);
        writeAdditionalData(result, mode);
        return result;
    }

    public void clearAlarms() {
        if (getSignals() != null) {
            getSignals().clearAlarms();
        }
    }

    public void writeAdditionalData(Element scheme, int mode) {
        for (int i = 0; i < getLinesCount(); i++) {
            AbstractCLine line = getLine(i);
            if (line != null) {
                // Null lines are skipped, so the Reference attribute carries the real line index
                // rather than a position in the element list.
                Element lin = DomHelper.createElement(scheme, "Line", true);
                DomHelper.setAttribute(lin, "Reference", i);
                line.write(lin, mode);
            }
        }
    }

    /////////////
    // Help methods
    /////////////

    public static int getID(int mainInt, int innerInt) {
        // Packs a sub-index into the low 4 bits, so a sub-index above 15 spills into the index.
        // For example, getID(5, 2) = 82 (0x52), and getIndex gives back 5 and getSubIndex gives
        // back 2.
        return (mainInt << 4) + innerInt;
    }

    public static int createID(int mainInt) {
        // Shifts by 8. For example, createID(5) = 1280 (0x500) and extractID(1280) = 5.
        return mainInt << 8;
    }

    public static int extractID(int templateInt) {
        return templateInt >> 8;
    }

    public static int getIndex(int templateInt) {
        // Any bit in 0xF000 makes the value invalid and returns -1. For example, createID(16) =
        // 0x1000 gives -1.
        return (templateInt & 0xF000) == 0? (templateInt >> 4) & 0xFF: -1;
    }

    public static int getSubIndex(int templateInt) {
        // Values with bits in 0xF000 return sub-index 0.
        return (templateInt & 0xF000) == 0? templateInt & 0x0F: 0;
    }

    protected HotAreaAdapter.Shape paintLinePoint(GraphicsAdapter adapter, ChartScheme scheme, int x, int y) {
        Graphics2D aGraphics = adapter.getGraphics();
        Color color = aGraphics.getColor();
        try {
            // Fills a 6x6 square centred on the point in the current colour, then outlines it in
            // the combine colour. The returned hot area is 8x8, a pixel wider on each side than
            // the marker.
            aGraphics.fillRect(x - 3, y - 3, 6, 6);
            aGraphics.setColor(scheme.getCombineColor());
            ChartDrawTools.drawRect(aGraphics, x - 2, y - 2, 3, 3);
            return adapter.createRect(x - 4, y - 4, 8, 8, true);
        } finally {
            aGraphics.setColor(color);
        }
    }
}
