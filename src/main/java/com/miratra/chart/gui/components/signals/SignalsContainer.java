package com.miratra.chart.gui.components.signals;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;

import java.awt.Graphics2D;

/**
 * Signals are not computed here. They come from outside through addSignal, so checkSignals does
 * nothing.
 */
public class SignalsContainer extends AbstractSignalContainer
{
	/**
	 * Konstruktor. Macht den <code>SignalsContainer</code> im Chart 
	 * nur für die Konfiguration sichtbar.
	 * @param chartComponent <code>ChartComponent</code> in welches <code>SignalsContainer</code> 
	 * eingefügt werden soll @param obj <code>ChartMultiPaintObject</code> bei dem der Container angemeldet werden soll
	 * @param name
	 * @throws UnsupportedPaintObjectException
	 */
	public SignalsContainer( ChartComponent chartComponent, ChartMultiPaintObject obj, String name ) throws UnsupportedPaintObjectException
	{
		super( chartComponent, obj, name );

		setOneSignalVisible( false );
		setActivityType( 0 );
	}

	@Override
	protected void checkSignals( long fromIndex ) {}

	/**
	 * Setzt den letzten Signal und fügt es in die Liste ein. 
	 * @param signal das einzufügende Signal
	 */
	public void addSignal( AbstractSignal signal )
	{
		// The signal is stored before it becomes the last signal, so the last signal is always in
		// the cache.
		signalsCache.addElement( signal );
		setLastSignal( signal );
	}

	@Override
	public boolean isAlarmSource()
	{
		// Signals added here never raise alarms.
		return false;
	}
   
  @Override
  public void paint( ChartComponent chart, Graphics2D g2D, ChartScheme scheme, long minX, long maxX, int y1, int y2 )
  {
    super.paint( chart, g2D, scheme, minX, maxX, y1, y2 );
  }
}
