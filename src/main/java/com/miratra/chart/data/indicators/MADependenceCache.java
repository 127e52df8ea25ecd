/*
 * Caches a moving average over a parent data cache and hands the arithmetic to a pluggable
 * AbstractMACalculator, which it creates by reflection and can swap at runtime. The period is kept
 * as offset plus one, so setPeriod also changes how parent indexes map to this cache. With a
 * DummyMACalculator the cache stores no computed values, and getValue returns getParentValue
 * instead. Configuration dialogs get a calculator combo box plus calculator-specific fields.
 * Accepting a dialog may replace the calculator and fires a dependence event, while read and write
 * persist the calculator id as the Calculator attribute.
 */
package com.miratra.chart.data.indicators;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartConfigurationElements;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.miratra.chart.data.SimpleDependenceCache;
import com.miratra.chart.data.indicators.calculators.AbstractMACalculator;
import com.miratra.chart.data.indicators.calculators.DummyMACalculator;
import com.miratra.chart.data.indicators.calculators.SMACalculator;
import com.miratra.chart.gui.config.fields.ComboBoxField;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.log.ILog;
import com.miratra.xml.DomHelper;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.w3c.dom.Element;

public class MADependenceCache extends SimpleDependenceCache implements Configurator, ChartConfigurationElements {

    private static Logger logger = Logger.getLogger(MADependenceCache.class.getName());

    /**
     * Calculator settings keyed by name, such as Period; the map is created on the first
     * setParameter, so null means nothing has been set yet.
     */
    private HashMap parameters;
    /**
     * When false, the dialog offers no calculator choice, and accepting ignores any Calculator
     * field.
     */
    private boolean calculatorChangeable = true;
    private AbstractMACalculator calculator;
    /**
     * Decides whether the dummy calculator appears in the dialog's calculator list.
     */
    private boolean dummyPossible = false;
    /**
     * Mirrors whether calculator is a DummyMACalculator; check, getValue and getName branch on it.
     */
    private boolean usingDummy = false;

    /**
     * Starts with the SMA calculator, installed through setCalculator so it is initialised for
     * this cache.
     */
    public MADependenceCache() {
        this.setCalculator(SMACalculator.getInstance(this));
    }

    /**
     * Runs the default constructor first, then replaces SMA with an instance obtained from the
     * given class's static getInstance(MADependenceCache).
     */
    public MADependenceCache(Class calculatorClazz) {
        this();
        setCalculator(createCalculator(calculatorClazz));
    }

    public AbstractMACalculator getCalculator() {
        return calculator;
    }

    /**
     * Failures in the parent's update are logged rather than propagated; the calculator then turns
     * the since timestamp into the point from which its values must be recomputed.
     */
    public synchronized long dataChanged(long since) {
        try {
            since = super.dataChanged(since);
        }
        catch (Exception e) {
            logger.log(1, e);
        }
        return calculator.getUpdateSinceDateTime(since);
    }

    public boolean isDummyPossible() {
        return dummyPossible;
    }

    public void setDummyPossible(boolean dummyPossible) {
        this.dummyPossible = dummyPossible;
    }

    /**
     * Shares the other cache's calculator instance rather than a new one, reinitialises it for
     * this cache, then copies the other cache's parameters into this one.
     */
    public void copyCalculatorFrom(MADependenceCache dependence) {
        setCalculator(dependence.getCalculator());
        dependence.getCalculator().copyParameters(dependence, this);
    }

    /**
     * With the dummy, stored values are dropped to EMPTY_ARRAY because getValue reads the parent
     * instead; init always runs so the calculator is bound to this cache.
     */
    public AbstractMACalculator setCalculator(AbstractMACalculator calculator) {
        this.calculator = calculator;
        usingDummy = calculator instanceof DummyMACalculator;
        if (usingDummy) {
            calculatedValues = EMPTY_ARRAY;
        }
        calculator.init(this);
        return calculator;
    }

    public AbstractMACalculator setCalculator(ChartObjectDescriptor calculator) {
        setCalculator(createCalculator(calculator));
        return this.calculator;
    }

    /**
     * With the dummy nothing is calculated: values stay empty and the index is only clamped at
     * zero, e.g. -3 gives 0 and 7 stays 7.
     */
    public int check(int index, boolean autoCalculated) {
        if (usingDummy) {
            calculatedValues = EMPTY_ARRAY;
            return Math.max(index, 0);
        } else {
            return super.check(index, autoCalculated);
        }
    }

    public double getValue(int i) {
        return usingDummy ? getParentValue(i) : super.getValue(i);
    }

    public synchronized void setParameter(Object key, Object value) {
        if (parameters == null) {
            parameters = new HashMap();
        }
        parameters.put(key, value);
    }

    public synchronized Object getParameter(Object key) {
        return parameters == null ? null : parameters.get(key);
    }

    /**
     * Returns null with the dummy. Otherwise the source name goes right after the first opening
     * bracket, e.g. calculator name SMA(14) with source Close gives SMA(Close;14); a name without
     * a bracket, or a null source, leaves the name unchanged.
     */
    public String getName(boolean nls, boolean parameters) {
        if (usingDummy) {
            return null;
        }
        String name = calculator.getName(this, nls, parameters);
        String sourceName = getSourceName(nls);
        if (sourceName != null) {
            int brace = name.indexOf('(');
            if (brace > -1) {
                name = name.substring(0, brace + 1) + sourceName + ";" + name.substring(brace + 1);
            }
        }
        return name;
    }

    /**
     * Both factories call the class's static getInstance(MADependenceCache) with this cache; any
     * reflection or invocation failure is logged and yields null.
     */
    private AbstractMACalculator createCalculator(Class calculatorClazz) {
        try {
            Method factoryMethod = calculatorClazz.getMethod("getInstance", MADependenceCache.class);
            return (AbstractMACalculator) factoryMethod.invoke(null, this);
        } catch (Exception e) {
            ILog.log(32, e);
            return null;
        }
    }

    private AbstractMACalculator createCalculator(ChartObjectDescriptor descriptor) {
        try {
            Method factoryMethod = descriptor.getChartObjectClass().getMethod("getInstance", MADependenceCache.class);
            return (AbstractMACalculator) factoryMethod.invoke(null, this);
        } catch (Exception e) {
            ILog.log(32, e);
            return null;
        }
    }

    /**
     * Delegates the calculation to the calculator and passes this cache, so the calculator works
     * against this cache's data and stored values.
     */
    protected int calculate(long since) {
        return calculator.calculate(since, this);
    }

    /**
     * The period is stored as offset plus one, so period 14 sets offset 13. The Period parameter
     * is always stored, but the offset changes and listeners are notified only when it differs,
     * and the result reports whether it did.
     */
    public synchronized boolean setPeriod(int period) {
        boolean changed = getOffset() + 1 != period;
        setParameter("Period", new Integer(period));
        if (changed) {
            setOffset(period - 1);
            fireDependenceEvent();
        }
        return changed;
    }

    /**
     * Maps a parent index to this cache's index, e.g. with period 14 parent index 20 becomes 7,
     * and parent indexes below 13 become negative.
     */
    public int convertIndexFromSource(int i) {
        return i - offset;
    }

    public synchronized int getPeriod() {
        return offset + 1;
    }

    public void setCalculatorChangeble(boolean b) {
        this.calculatorChangeable = b;
    }

    /**
     * Joins the parent's and the calculator's parameters with a semicolon, or returns the
     * calculator part alone when the parent has none.
     */
    public String getParametersString(boolean nls, boolean full, boolean compressionSizeOnly) {
        String parentParameters = super.getParametersString(nls, full, compressionSizeOnly);
        String cacheParameters = calculator.getParametersString(this, nls, compressionSizeOnly);
        if (parentParameters == null) {
            return cacheParameters;
        } else {
            return parentParameters + ";" + cacheParameters;
        }
    }

    public String getParametersString(boolean nls, boolean compressionSize) {
        return getParametersString(nls, true, compressionSize);
    }

    /**
     * The calculator combo box is added only when the parent reports new parameters and calculator
     * changes are allowed; this cache becomes the active configurator in every case.
     */
    public boolean updateConfigurationParameters(ConfigurationParameters configurationParameters) {
        boolean newParameters = super.updateConfigurationParameters(configurationParameters);
        if (newParameters && calculatorChangeable) {
            ChartObjectDescriptor[] calculators = ChartControllerManager.getCalculators(true, dummyPossible);
            ComboBoxField field = new ComboBoxField(calculators, ChartControllerManager.getDescriptorByObject(calculator)) {
                // A newly selected entry without a saved calculator gets a fresh one from its
                // descriptor, kept as the entry's saved value, and the dialog is recreated so that
                // calculator's own fields appear.
                protected void select(Object savedObject) {
                    ConfigurationParameters parameters = getConfigurationParameters();
                    AbstractMACalculator calculator = (AbstractMACalculator) getSavedValue();
                    if (calculator == null) {
                        calculator = createCalculator((ChartObjectDescriptor) getSelectedObject());
                        setSavedValue(calculator);
                    }
                    if (parameters != null) {
                        parameters.recreate();
                    }
                }

                // Before leaving an entry, its calculator writes the current dialog values back,
                // using this cache as owner.
                protected void deselect(Object savedObject, Object object) {
                    ConfigurationParameters parameters = getConfigurationParameters();
                    AbstractMACalculator calculator = (AbstractMACalculator) getSavedValue();
                    if (calculator != null) {
                        calculator.saveParameters(parameters, MADependenceCache.this);
                    }
                }

                // After the combo box's own fields, the selected entry's calculator adds its
                // fields.
                public boolean updateConfigurationParameters(ConfigurationParameters configurationParameters) {
                    boolean newParameters = super.updateConfigurationParameters(configurationParameters);
                    ((AbstractMACalculator) getSavedValue(getSelectedIndex())).updateConfigurationParameters(configurationParameters, MADependenceCache.this);
                    return newParameters;
                }

                public boolean acceptConfigurationParameters(ConfigurationParameters configurationParameters) {
                    return super.acceptConfigurationParameters(configurationParameters);
                }
            };
            // The current calculator becomes the saved value of the preselected entry, so its
            // existing parameters are edited rather than those of a new instance.
            field.setSavedValue(calculator);
            configurationParameters.addParameter("Calculator", field);
        }
        configurationParameters.setActiveConfigurator(this);
        return newParameters;
    }

    /**
     * A calculator class picked in the dialog that differs from the current one is replaced by the
     * instance saved in the field. The active calculator then reads its own fields, and any change
     * fires a single dependence event.
     */
    public boolean acceptConfigurationParameters(ConfigurationParameters configurationParameters) {
        boolean updated = super.acceptConfigurationParameters(configurationParameters);
        ComboBoxField calculatorField = (ComboBoxField) configurationParameters.getParameter("Calculator");
        if (calculatorField != null && calculatorChangeable) {
            ChartObjectDescriptor selectedDescriptor = (ChartObjectDescriptor) calculatorField.getSelectedObject();
            if (calculator.getClass() != selectedDescriptor.getChartObjectClass()) {
                updated = true;
                setCalculator((AbstractMACalculator) calculatorField.getSavedValue());
            }
        }
        updated |= calculator.acceptConfigurationParameters(configurationParameters, this);
        if (updated) {
            fireDependenceEvent();
        }
        return updated;
    }

    /**
     * Direct access to the stored values, bypassing the dummy check in getValue.
     */
    public void setMAValue(int index, double value) {
        super.setValue(index, value);
    }

    public double getMAValue(int index) {
        return super.getValue(index);
    }

    /**
     * The Calculator attribute holds a descriptor id; if no calculator comes back or an exception
     * is logged, the current calculator stays.
     */
    public void read(Element element, int type) {
        super.read(element, type);
        try {
            AbstractMACalculator calculator = createCalculator(ChartControllerManager.getDescriptorById(DomHelper.getAttribute(element, "Calculator", "")));
            if (calculator != null) {
                setCalculator(calculator);
                calculator.read(this, element);
                fireDependenceEvent();
            }
        } catch (Exception e) {
            logger.log(1, e);
        }
    }

    /**
     * Writes the calculator id so read can recreate it, followed by the calculator's own settings.
     */
    public Element write(Element element, int type) {
        Element me = super.write(element, type);
        DomHelper.setAttribute(me, "Calculator", ChartControllerManager.getObjectId(calculator));
        calculator.write(this, me);
        return me;
    }
}
