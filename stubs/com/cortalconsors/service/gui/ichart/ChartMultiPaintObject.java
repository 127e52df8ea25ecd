// Stand-in for the trading application's chart service API: only the members this chart uses.
package com.cortalconsors.service.gui.ichart;

/**
 * A paint object that holds child paint objects (a trend line with its indicators, a sticker
 * container...).
 */
public interface ChartMultiPaintObject extends ChartPaintObject {

	public ChartObjectsList getChildren();

	public boolean addPaintObject(ChartPaintObject object);

	public void removePaintObject(ChartPaintObject object);

	/** Removes the children shown in the given mode that templates carry. */
	public void removeTemplateChildren(boolean intraday);

	public String getObjectId();

	public Configurator getConfigurator();

	/** In which modes the object is shown: 0 always, otherwise only in the mode it was created in. */
	public int getActivityType();
}
