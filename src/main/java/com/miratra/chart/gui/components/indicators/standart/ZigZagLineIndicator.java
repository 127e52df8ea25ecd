/*
 * Draws a zigzag line over a parent trend. The inner ZigZagCache turns the parent's data into a
 * list of turning points and serves them through the data cache interface, and the indicator's
 * line reads from that cache. The constructor installs the cache as the line's source, and
 * setParent points the cache at the parent trend's data. The points are rebuilt in
 * ZigZagCache.dataChanged, which also runs after read. A turning point is confirmed only once the
 * price has moved back from the current extreme by at least the reversal size, in percent or in
 * price units. Type, reversal size and percentage mode are edited through configuration parameters
 * and saved as XML attributes.
 */
package com.miratra.chart.gui.components.indicators.standart;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.AbstractDependenceCache;
import com.miratra.chart.gui.components.indicators.SimpleTrendIndicator;
import com.miratra.chart.gui.components.renderers.SimpleTrendRenderer;
import com.miratra.chart.gui.config.fields.CheckBoxField;
import com.miratra.chart.gui.config.fields.ComboBoxField;
import com.miratra.chart.gui.config.fields.DoubleField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import java.awt.Color;
import java.util.ArrayList;

import org.w3c.dom.Element;

public class ZigZagLineIndicator extends SimpleTrendIndicator {

    public static final String OBJECT_ID = "Indicator.ZigZagLineIndicator";
    public static final int ASSIGN_TYPE = 3;
    public static final String GROUP = "Info"; //$NON-NLS-1$
    /**
     * Saved names of the price types, indexed by ZigZagCache.type: 0 uses the parent's value, 1
     * uses tick high and low, 2 uses the candle body ends.
     */
    private static final String[] typeNames = {
        "Close", //$NON-NLS-1$
        "High/Low",  //$NON-NLS-1$
        "Open/Close"  //$NON-NLS-1$
    };

    ZigZagCache signalCache = new ZigZagCache();

    public ZigZagLineIndicator(ChartComponent cc, ChartMultiPaintObject mpo) throws UnsupportedPaintObjectException {
        super(cc, null, null, new Color(100, 0, 0));
        // The line reads from signalCache, not from the parent; setParent then feeds the parent
        // trend's data into signalCache.
        super.setParentCache(signalCache);
        cc.update(false);
        setParent(mpo);
        setSupportedRenderers(ChartControllerManager.getTrendRenderers(23));
        setRenderer(SimpleTrendRenderer.class);
        setActivityType(1);
    }

    @Override
    protected boolean isObjectSupported(ChartMultiPaintObject mpo) {
        // Only line trend objects, or no parent, are accepted, because setParent casts the parent
        // to ChartTrendObject.
        return super.isObjectSupported(mpo) && (mpo == null || (mpo instanceof ChartTrendObject && ((ChartTrendObject)mpo).isLine()));
    }

    @Override
    public ChartMultiPaintObject setParent(ChartMultiPaintObject parent) throws UnsupportedPaintObjectException {
        ChartMultiPaintObject newParent = super.setParent(parent);
        if (newParent != null) {
            signalCache.setParentCache(((ChartTrendObject)newParent).getDataCache());
        } else {
            signalCache.setParentCache(null);
        }
        return newParent;
    }

    @Override
    public String getName(boolean shortString) {
        // The label shows the reversal size, with a percent sign in percentage mode. The localized
        // type name is added only for tick parents, looked up under a key with a .short suffix for
        // the short form.
        String percents = ChartDrawTools.doubleToString(signalCache.minimalReversiveSize);
        if (signalCache.isPecentage) {
            percents += "%";
        }
        if (signalCache.getParentCache() instanceof ChartTickCache) {
            String type = getObjectId(String.valueOf(signalCache.type));
            if (shortString) {
                type = type + ".short"; //$NON-NLS-1$
            }

            return super.getName(shortString) + parametersAsString(new Object[]{NLS.getNLS(type), percents });
        } else {
            return super.getName(shortString) + parametersAsString(new Object[]{percents});
        }
    }

    /**
     * One zigzag vertex: a price plus the time span of the bar it came from. Instances are changed
     * in place while dataChanged builds the list.
     */
    protected static class Point {
        long startTime;
        long endTime;
        double price;

        private Point(long startTime, long endTime, double price) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.price = price;
        }
    }

    /**
     * Dependence cache whose entries are the zigzag points; size and the time and value accessors
     * all index into points, so the line drawn from it joins the points in list order.
     */
    protected class ZigZagCache extends AbstractDependenceCache {

        protected ArrayList points = new ArrayList();
        /**
         * Reversal threshold: a percentage of the current extreme price when isPecentage is set,
         * otherwise an absolute price difference.
         */
        protected double minimalReversiveSize = 5;
        protected int type = 0;
        protected boolean isPecentage = true;

        public ZigZagCache() {
            setSelfUpdated(true);
        }

        /**
         * Returns 1 when price2 is higher, -1 when it is lower and 0 when they are equal; the
         * current leg's direction uses the same encoding.
         */
        private int direction(double price1, double price2) {
            if (price1 < price2) {
                return 1;
            } else if (price1 > price2){
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        public synchronized long dataChanged(long fromTime) {

            if (parentCache != null) {
               
                // Holding the parent's lock keeps its size and values stable during the rebuild,
                // which reads them many times.
                synchronized(parentCache){

                
                // The point list is rebuilt from scratch on every call, whatever fromTime is.
                points.clear();

                // The outer loop body runs at most once: the do-while inside uses up every index
                // and the break then leaves. An empty parent yields no points.
                for (int i = 0; i < parentCache.size(); i++) {
                    long startDateTime = parentCache.getStartDateTime(i);
                    long endDateTime = parentCache.getEndDateTime(i);
                    int direction = 0;

                    Point pnt = null;
                    Point tmpPoint = null;
                    boolean isTickCache = parentCache instanceof ChartTickCache;
                    double initialPrice = parentCache.getValue(i);
                    // The first bar's value opens the list. pnt is the extreme of the current leg
                    // and tmpPoint the latest candidate; they start as separate objects, and
                    // direction 0 means no leg exists yet.
                    pnt = new Point(startDateTime, endDateTime, initialPrice);
                    tmpPoint = new Point(startDateTime, endDateTime, initialPrice);
                    points.add(pnt);

                    do {
                        double tmpPrice = 0;
                        // For tick parents with type 1 or 2 a bar offers a peak and a bottom
                        // price; the last bar always uses the parent's value instead.
                        if (isTickCache && type > 0 && i < parentCache.size() - 1) {
                            ChartDataHistoricTick tick = ((ChartTickCache)parentCache).get(i);
                            double pricePeak = 0, priceBottom = 0;
                            switch (type) {
                                default:
                                case 1: { // high/low
                                    pricePeak = tick.getHighPrice();
                                    priceBottom = tick.getLowPrice();
                                    break;
                                }
                                case 2: { // open/close
                                    double sts = tick.getOpenPrice();
                                    double end = tick.getClosePrice();
                                    if (sts < end) {
                                        pricePeak = end;
                                        priceBottom = tick.getOpenPrice();
                                    } else {
                                        pricePeak = sts;
                                        priceBottom = end;
                                    }
                                    break;
                                }
                            }
                            // In an up leg a peak above pnt is taken, and in a down leg a bottom
                            // below pnt. Otherwise the price farther from pnt wins: pnt 100 with
                            // high 104 and low 97 picks 104, because 4 > 3.
                            if (pnt.price < pricePeak && direction == 1) {
                                tmpPrice = pricePeak;
                            } else
                                if (pnt.price > priceBottom && direction == -1) {
                                    tmpPrice = priceBottom;
                                } else
                                    if (Math.abs(pnt.price - pricePeak) > Math.abs(pnt.price - priceBottom) ) {
                                        tmpPrice = pricePeak;
                                    } else {
                                        tmpPrice = priceBottom;
                                    }
                        } else {
                            tmpPrice = parentCache.getValue(i);
                        }

                        startDateTime = parentCache.getStartDateTime(i);
                        endDateTime = parentCache.getEndDateTime(i);

                        // A price against the current leg, or the first move, becomes the
                        // candidate. When pnt == tmpPoint no candidate is pending, so a new object
                        // is made to leave pnt untouched.
                        if (direction(pnt.price, tmpPrice) != direction) {
                            if (pnt == tmpPoint) {
                                tmpPoint = new Point(startDateTime, endDateTime, tmpPrice);
                            } else {
                                tmpPoint.price = tmpPrice;
                                tmpPoint.startTime = startDateTime;
                                tmpPoint.endTime = endDateTime;
                            }

                            // The candidate reverses the leg only if it lies far enough from pnt.
                            // Then pnt is confirmed as a vertex, the leg turns and the candidate
                            // becomes the new extreme. At 5 percent, a top of 110 is confirmed by
                            // a later 104 (about 5.45 percent) but not by 105 (about 4.5 percent).
                            if (isPecentage) {
                                if (Math.abs(100.0 * (tmpPoint.price - pnt.price) / pnt.price) >= minimalReversiveSize) {
                                    points.add(pnt);
                                    direction = direction(pnt.price, tmpPoint.price);
                                    pnt = tmpPoint;
                                }
                            } else {
                                if (Math.abs(tmpPoint.price - pnt.price) >= minimalReversiveSize) {
                                    points.add(pnt);
                                    direction = direction(pnt.price, tmpPoint.price);
                                    pnt = tmpPoint;
                                }
                            }
                        } else {
                            // A price that continues the leg moves the extreme to it, and any
                            // pending candidate is dropped; the candidate object is reused to hold
                            // the new extreme.
                            pnt = tmpPoint;
                            tmpPoint.price = tmpPrice;
                            tmpPoint.startTime = startDateTime;
                            tmpPoint.endTime = endDateTime;
                        }
                        i++;
                    } while (i < parentCache.size());
                    // Appends the open extreme, then any pending candidate, as the final, unconfirmed points.
                    if (pnt != tmpPoint) {
                        points.add(pnt);
                    }
                    points.add(tmpPoint);
                    break;
                }
            }}
            ZigZagLineIndicator.this.clearLineDataCache();
            long result = super.dataChanged(fromTime);
            if (points.size() > 2) {
                // The last points can still move, so the reported change time is pulled back to
                // the start of the second-last point.
                result = Math.min(result, ((Point)points.get(points.size() - 2)).startTime);
            }
            return result;
        }


        @Override
        public double getValue(int index) {
            return ((Point)points.get(index)).price;
        }

        @Override
        public long getEndDateTime(int index) {
            return ((Point)points.get(index)).endTime;
        }

        @Override
        public long getStartDateTime(int index) {
            return ((Point)points.get(index)).startTime;
        }

        @Override
        public long getAdaptedStartDateTime(int index) {
            // The final point is stretched to the end of the last tick, so the line reaches the
            // newest bar.
            return index < size() - 1 ? getStartDateTime(index) : getLastTickEndDateTime();
        }

        @Override
        public long getLastTickDateTime(int index) {
            return index < size() - 1 ? getEndDateTime(index) : getLastTickEndDateTime();
        }


        @Override
        public int size() {
            return points.size();
        }

        @Override
        public boolean updateConfigurationParameters(ConfigurationParameters params) {
            boolean changed = super.updateConfigurationParameters(params);

            if (changed) {
                // The type selector is offered only for tick parents, the only ones with open,
                // high, low and close; its labels are localized through this indicator's object id
                // plus the index.
                if (parentCache instanceof ChartTickCache) {
                    // Type
                    String[] keys = new String[typeNames.length];
                    for (int i = 0; i < typeNames.length; i++) {
                        keys[i] = NLS.getNLS(ZigZagLineIndicator.this.getObjectId(String.valueOf(i)));
                    }
                    String key = keys[type];
                    params.addParameter("Type", //$NON-NLS-1$
                        new ComboBoxField(keys, key)
                    );
                }

                // Min.reversive size
                params.addParameter("Reference",  //$NON-NLS-1$
                        new DoubleField(0.01, 100.0, minimalReversiveSize, 0.01, 10.0, 0.001));

                // Percentage
                params.addParameter("Percentage",  //$NON-NLS-1$
                        new CheckBoxField(isPecentage));
            }

            return changed;
        }

        @Override
        public boolean acceptConfigurationParameters(ConfigurationParameters params) {
            boolean changed = super.acceptConfigurationParameters(params);

            // type
            ComboBoxField cbf = (ComboBoxField)params.getParameter("Type"); //$NON-NLS-1$
            // When no Type parameter was added (non-tick parent), type stays unchanged.
            if (cbf != null && cbf.getSelectedIndex() != type) {
                type = cbf.getSelectedIndex();
                changed = true;
            }

            // Percentage
            CheckBoxField pf = (CheckBoxField)params.getParameter("Percentage"); //$NON-NLS-1$
            boolean percent = pf.isSelected();
            if (isPecentage != percent) {
                isPecentage = percent;
                changed = true;
            }

            // Min.reversive size
            DoubleField df = (DoubleField)params.getParameter("Reference"); //$NON-NLS-1$
            // The size is compared before it is stored, so changed reflects only an actual edit.
            changed |= df.getValue() != minimalReversiveSize;
            minimalReversiveSize = df.getValue();

            // A dependence event fires only when one of the three settings really changed.
            if (changed) {
                fireDependenceEvent();
            }

            return changed;
        }


        @Override
        public void read(Element el, int vers) {

            super.read(el, vers);

            if (parentCache instanceof ChartTickCache) {
                // Type is read only for tick parents, mapping the saved name back to its index,
                // with the current type as the default. Percentage and size fall back to true and
                // 5.0, and dataChanged then rebuilds the points.
                type = DomHelper.mapValueToIndex(DomHelper.getAttribute(el, "Type", typeNames[type]), typeNames); //$NON-NLS-1$
            }
            isPecentage = DomHelper.getAttribute(el, "Percentage", true); //$NON-NLS-1$
            minimalReversiveSize = DomHelper.getAttribute(el, "Reference", 5.0); //$NON-NLS-1$

            dataChanged();
        }


        @Override
        public Element write(Element parentNode, int vers) {
            Element el = super.write(parentNode, vers);
            // Type is written only for tick parents, mirroring read.
            if (parentCache instanceof ChartTickCache) {
                DomHelper.setAttribute(el, "Type", DomHelper.mapIndexToValue(type, typeNames)); //$NON-NLS-1$
            }
            DomHelper.setAttribute(el, "Percentage", isPecentage); //$NON-NLS-1$
            DomHelper.setAttribute(el, "Reference", minimalReversiveSize); //$NON-NLS-1$

            return el;
        }
    }

}
