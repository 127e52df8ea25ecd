/*
 * Builds dynamic icons by reflection and caches them in the inherited cache.
 */
package com.miratra.chart.gui.core;

import com.cortalconsors.lib.data.logservice.Logger;
import com.miratra.gui.utils.IconFactory;

import java.lang.reflect.Constructor;

import javax.swing.Icon;

public class ChartIconFactory extends IconFactory
{

    private static Logger logger = Logger.getLogger(ChartIconFactory.class.getName());


    public static DynamicIcon getDynamicIcon(Class dynamicIconClass, String baseIconName)
    {
        // The key joins the class name and base icon name, so each pair gets one instance; a null
        // name gives the key suffix "null".
        String key = dynamicIconClass.getName() + "|" + baseIconName;
        DynamicIcon dynamicIcon = (DynamicIcon) cache.get(key);
        try
        {
            if (dynamicIcon == null)
            {
                // With a base name, the class needs a public constructor taking an Icon; without
                // one, a no-argument constructor.
                if (baseIconName != null)
                {
                    Icon baseIcon = getIcon(baseIconName);
                    Constructor constructor = dynamicIconClass.getConstructor(new Class[]{Icon.class});
                    dynamicIcon = (DynamicIcon) constructor.newInstance(new Object[]{baseIcon});
                }
                else
                {
                    dynamicIcon = (DynamicIcon) dynamicIconClass.newInstance();
                }
                cache.put(key, dynamicIcon);
            }
        }
        catch (Exception e)
        {
            // A failure is logged and leaves the cache unchanged, so the call returns null and a
            // later call tries again.
            logger.log(1, e);
        }
        return dynamicIcon;
    }

}
