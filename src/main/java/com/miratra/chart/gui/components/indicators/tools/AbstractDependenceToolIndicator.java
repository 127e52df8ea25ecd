/*
 * Keeps an optional list of data-change listeners on a tool indicator and passes them to a
 * DataChangeDependenceResolver when a dependence event is fired. The list is created on the first
 * add and set back to null when a removal leaves it empty. Adding and removing are synchronized on
 * the indicator.
 */
package com.miratra.chart.gui.components.indicators.tools;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.DataChangeListener;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.data.core.DataChangeDependenceResolver;

import java.util.LinkedList;

public abstract class AbstractDependenceToolIndicator extends AbstractToolIndicator
{
  protected LinkedList dataChangeListiners = null;

  public AbstractDependenceToolIndicator(ChartComponent chartComponent,
		  								 ChartMultiPaintObject parent,
		  								 String name) 
  									throws UnsupportedPaintObjectException
  {
	super(chartComponent, parent, name);
  }
  
  
  public synchronized void addDataChangeListener(DataChangeListener listener) 
  {
	if (dataChangeListiners == null)
	{
	  dataChangeListiners = new LinkedList();
	}
	dataChangeListiners.add (listener);
  }

  public synchronized void removeDataChangeListener(DataChangeListener listener) 
  {
	if (dataChangeListiners != null)
	{
	  dataChangeListiners.remove (listener);
	  if (dataChangeListiners.isEmpty())
	  {
		 // Resetting to null returns to the state before the first add, so the null checks in add
		 // and remove cover both cases.
		 dataChangeListiners = null;
	  }
	}
  }

  public void fireDependenceEvent()
  {
	fireDependenceEvent (Long.MIN_VALUE);
  }

  public void fireDependenceEvent(long dateTime)
  {
	// Each call builds a new resolver, hands it the listeners held at that moment and fires with
	// the given date-time; the no-argument form passes Long.MIN_VALUE.
	final DataChangeDependenceResolver resolver = new DataChangeDependenceResolver();
	resolver.addAll (dataChangeListiners);
	resolver.fireDependenceEvent (dateTime);
  }


}
