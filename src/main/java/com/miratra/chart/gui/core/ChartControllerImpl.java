/*
 * Entry point of the chart module. Loading the class registers icon folders (a common one and a
 * country-specific subfolder) and the language properties. The chart manager and the list of chart
 * object descriptors are static, so every instance shares them. Each added moving-average
 * calculator class, except DummyMACalculator, also gets a MATrendIndicator descriptor built around
 * it. Alarm listener calls go to the AlarmProcessor singleton, and plugins attach through a static
 * no-argument "attach" method found by reflection.
 */
package com.miratra.chart.gui.core;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartAlarmListener;
import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartManager;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.util.ClassResolver;
import com.miratra.chart.data.core.AlarmProcessor;
import com.miratra.chart.data.indicators.calculators.AbstractMACalculator;
import com.miratra.chart.data.indicators.calculators.DummyMACalculator;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.indicators.trend.flow.MATrendIndicator;
import com.miratra.gui.utils.NLS;
import com.miratra.log.ILog;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class ChartControllerImpl extends ChartController
{

    private static Logger logger = Logger.getLogger(ChartControllerImpl.class.getName());

    static ChartManager instrumentManager = null;

    static
    {
        ChartIconFactory.registerLocation("com/miratra/chart/gui/images/", ChartIconFactory.class.getClassLoader());
        ChartIconFactory.registerLocation("com/miratra/chart/gui/images/" + ClassResolver.getCountrySmall() + "/", ChartIconFactory.class.getClassLoader());
        NLS.addPropertySource("com/miratra/chart/gui/languages/chart", ChartIconFactory.class.getClassLoader());
    }

    public ChartManager getChartManager()
    {
        return instrumentManager;
    }


    /**
     * Writes the static field, so the manager is seen by every instance.
     */
    public void setChartManager(ChartManager instrumentManager)
    {
        ChartControllerImpl.instrumentManager = instrumentManager;
    }

    static ArrayList chartObjects = new ArrayList();


    public void addChartObject(Class clazz)
    {
        addChartObject(new ClassBasedChartObjectDescriptor(clazz));
    }

    public void addChartObject(ChartObjectDescriptor descriptor)
    {
        // The descriptor is listed before registration, so it stays in the list even if the code
        // below throws.
        chartObjects.add(descriptor);
        try
        {
            if (AbstractMACalculator.class.isAssignableFrom(descriptor.getChartObjectClass()) && descriptor.getChartObjectClass()!= DummyMACalculator.class)
            {
                // The derived descriptor is added and registered before this descriptor's own
                // register call.
                addChartObject(new MAChartObjectDescriptor(MATrendIndicator.class, descriptor));
            }
            descriptor.register();
        }
        catch (Exception e)
        {
            ILog.log(32, e);
        }
    }


    public void setIntradayTimePeriodMaximimSize(int timePeriodMaximimSize)
    {
        ChartControllerManager.intradayTimePeriodMaximimSize = timePeriodMaximimSize;
    }

    public void attachPlugin(Class pluginClass)
    {
        try
        {
            // Null parameter types find a public method named attach with no arguments; invoking
            // it on null needs the method to be static. Any failure is logged and not thrown.
            Method m = pluginClass.getMethod("attach", (Class[]) null);
            m.invoke(null, (Object[]) null);
        }
        catch (Exception e)
        {
            logger.log(1, e);
        }
    }

    public ChartTool createChartTool()
    {
        // Each call creates a new ChartPanel.
        return new ChartPanel();
    }

    public void addChartAlarmListener(ChartAlarmListener l)
    {
        AlarmProcessor.getInstance().addChartAlarmListener(l);
    }

    public void removeChartAlarmListener(ChartAlarmListener l)
    {
        AlarmProcessor.getInstance().removeChartAlarmListener(l);
    }

    public void setDefaultSchemeByName(String name)
    {
        Scheme.setDefaultScheme(name);
    }


}
