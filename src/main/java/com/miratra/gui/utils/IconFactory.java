package com.miratra.gui.utils;

import com.miratra.log.ILog;

import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icons loaded by file name from class-path folders registered with registerLocation. The folder
 * registered last is searched first, so a more specific folder (e.g. a country folder) overrides
 * the general one. Loaded icons are kept in the cache.
 */
public class IconFactory
{

	/**
	 * Icons by name; subclasses keep their own icons here under their own keys.
	 */
	protected static final Map<String, Object> cache = new Hashtable<String, Object>();

	private static final ArrayList<Location> locations = new ArrayList<Location>();

	private static class Location
	{
		final String folder;
		final ClassLoader classLoader;

		Location(String folder, ClassLoader classLoader)
		{
			this.folder = folder;
			this.classLoader = classLoader;
		}
	}


	/**
	 * Registers a class-path folder, e.g. "com/miratra/chart/gui/images/", searched with the given
	 * class loader. A missing trailing slash is added.
	 */
	public static void registerLocation(String folder, ClassLoader classLoader)
	{
		if (folder.startsWith("/"))
			folder = folder.substring(1);
		if (folder.length() > 0 && !folder.endsWith("/"))
			folder += "/";
		synchronized (locations)
		{
			locations.add(0, new Location(folder, classLoader == null ? IconFactory.class.getClassLoader() : classLoader));
		}
		// Names missed so far may be found in the new folder.
		cache.values().removeIf(v -> v == Boolean.FALSE);
	}


	/**
	 * URL of the named image in the first registered folder that holds it, or null.
	 */
	public static URL getIconUrl(String name)
	{
		synchronized (locations)
		{
			for (Location location : locations)
			{
				URL url = location.classLoader.getResource(location.folder + name);
				if (url != null)
					return url;
			}
		}
		return null;
	}


	/**
	 * The named icon, loaded once and then taken from the cache; null (logged once) when no
	 * registered folder holds it.
	 */
	public static Icon getIcon(String name)
	{
		Object cached = cache.get(name);
		if (cached instanceof Icon)
			return (Icon) cached;
		if (cached != null)
			return null;
		URL url = getIconUrl(name);
		if (url == null)
		{
			// A marker remembers the miss, so it is reported only once.
			cache.put(name, Boolean.FALSE);
			ILog.log(ILog.WARNING, IconFactory.class, "Icon not found: " + name);
			return null;
		}
		Icon icon = new ImageIcon(url);
		cache.put(name, icon);
		return icon;
	}


	/**
	 * An icon that paints overlay over base, both from the same top left corner; its size covers
	 * both.
	 */
	public static Icon getCombinedIcon(final Icon base, final Icon overlay)
	{
		return new Icon()
		{
			public void paintIcon(Component c, Graphics g, int x, int y)
			{
				if (base != null)
					base.paintIcon(c, g, x, y);
				if (overlay != null)
					overlay.paintIcon(c, g, x, y);
			}

			public int getIconWidth()
			{
				return Math.max(base == null ? 0 : base.getIconWidth(), overlay == null ? 0 : overlay.getIconWidth());
			}

			public int getIconHeight()
			{
				return Math.max(base == null ? 0 : base.getIconHeight(), overlay == null ? 0 : overlay.getIconHeight());
			}
		};
	}
}
