package com.miratra.gui.utils;

import com.miratra.log.ILog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Texts in the user's language from the registered property bundles. The bundle registered last
 * is searched first. A missing key gives an empty string (callers test for it to leave out
 * optional texts) and is logged once at debug level.
 */
public class NLS
{

	private static final ArrayList<ResourceBundle> bundles = new ArrayList<ResourceBundle>();
	private static final Set<String> missing = new HashSet<String>();


	/**
	 * Adds the bundle of the default locale, e.g. "com/miratra/chart/gui/languages/chart" for
	 * chart.properties / chart_de.properties in that folder. Throws
	 * java.util.MissingResourceException when there is no such bundle.
	 */
	public static void addPropertySource(String bundleName, ClassLoader classLoader)
	{
		ResourceBundle bundle = ResourceBundle.getBundle(bundleName.replace('/', '.'), Locale.getDefault(),
				classLoader == null ? NLS.class.getClassLoader() : classLoader);
		synchronized (bundles)
		{
			bundles.add(0, bundle);
		}
	}


	public static String getNLS(String key)
	{
		if (key == null)
			return "";
		synchronized (bundles)
		{
			for (ResourceBundle bundle : bundles)
			{
				if (bundle.containsKey(key))
					return bundle.getString(key);
			}
			if (missing.add(key))
				ILog.log(ILog.DEBUG, NLS.class, "No text for key " + key);
		}
		return "";
	}


	/**
	 * The text with {0}, {1}, ... filled from params (java.text.MessageFormat).
	 */
	public static String getNLS(String key, Object... params)
	{
		String text = getNLS(key);
		return text.length() == 0 ? text : MessageFormat.format(text, params);
	}


	public static String getNLSWithParams(String key, Object[] params)
	{
		return getNLS(key, params);
	}


	/**
	 * The text for prefix + "." + key, falling back to the text for key alone.
	 */
	public static String getNLSWithPrefix(String prefix, String key)
	{
		if (prefix != null)
		{
			String text = getNLS(prefix + "." + key);
			if (text.length() > 0)
				return text;
		}
		return getNLS(key);
	}
}
