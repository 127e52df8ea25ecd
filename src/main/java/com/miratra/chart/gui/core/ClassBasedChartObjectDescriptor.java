/*
 * Describes a chart object type by reading optional public static fields GROUP, OBJECT_ID and
 * ASSIGN_TYPE from its class, falling back to null, null and 3 when a field is absent or
 * unreadable. createObject builds instances through a (ChartComponent, ChartMultiPaintObject)
 * constructor and applies the panel's scheme to configurable objects. register calls a static
 * no-argument register method on the class.
 */
package com.miratra.chart.gui.core;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartConfigurationInterface;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartObject;
import com.cortalconsors.service.gui.ichart.ChartObjectDescriptor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.miratra.log.ILog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ClassBasedChartObjectDescriptor implements ChartObjectDescriptor {

	/**
	 * The chartobject class
	 */
	protected Class c;

	/**
	 * The id returned by <code>getObjectId()</code>
	 */
	protected String id = null;

	/**
	 * The group returned by <code>getGroup()</code>
	 */
	protected String group = null;

	/**
	 * The type returned by <code>getType()</code>
	 */
	protected int type = 3;

	public ClassBasedChartObjectDescriptor(Class chartObjectClass) {
		this.c = chartObjectClass;

		try {
			group = (String) chartObjectClass.getField("GROUP").get(null);
		} catch (Exception e) {
		}

		try {
			id = (String) chartObjectClass.getField("OBJECT_ID").get(null);
			// An id identical to the "ObjectId" literal counts as no id; == compares references,
			// so only the same interned string object matches.
			if (id == "ObjectId") {
				id = null;
			}
		} catch (Exception e) {
			// Only a failure to read OBJECT_ID is logged; GROUP and ASSIGN_TYPE failures are
			// ignored.
			ILog.log(32, e);
		}

		try {
			type = ((Integer) chartObjectClass.getField("ASSIGN_TYPE").get(null)).intValue();
		} catch (Exception e) {
		}
	}

	/**
	 * args must hold the component at index 0 and the holder at index 1. A missing constructor
	 * throws, while any failure during construction or configuration is printed and yields null.
	 */
	public ChartObject createObject(Object args[]) throws Exception {
		ChartComponent component = (ChartComponent) args[0];
		ChartMultiPaintObject holder = (ChartMultiPaintObject) args[1];

		Class param[] = new Class[] { ChartComponent.class, ChartMultiPaintObject.class };
		Constructor constr = c.getConstructor(param);

		try {
			ChartObject obj = (ChartObject) constr.newInstance(new Object[] { component, holder });

			if (obj instanceof ChartConfigurationInterface) {
				ChartScheme scheme = component.getChartPanel().getScheme();
				if (scheme != null) {
					scheme.assignConfiguration((ChartConfigurationInterface) obj);
				}
			}

			return obj;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getObjectId() {
		return id;
	}

	public Class getChartObjectClass() {
		return c;
	}

	public String getName(boolean longname) {
		return ChartControllerManager.getObjectName(this, longname);
	}

	public String getGroup() {
		return group;
	}

	public int getType() {
		return type;
	}

	public void register() {
		try {
			// getMethod throws rather than returning null when no register method exists, so that
			// case ends in the empty catch.
			Method method = c.getMethod("register", null);
			if (method != null) {
				method.invoke(null, null);
			}
		} catch (Exception e) {
		}
	}

	public boolean isConfigurable() {
		return true;
	}

}
