package com.miratra.chart.gui.components.signals;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.trendlines.Trend;
import com.miratra.chart.gui.core.primitives.CTrendPoint;

/**
 * Konkreter <code>SignalsContainer</code>. <code>TwoTrendSignalContainer</code> überprüft selbständig
 * die Signale (<code>BuySellSignals</code>) von zwei angemeldeten Indikatoren (im Normalfall sind das
 * Trendindikatoren) anhand der Kreuzungen ihrer Linien. Das Anmelden geschieht über die Methoden {@link #setFirstTrendObject(ChartTrendObject)} und
 * {@link #setSecondTrendObject(ChartTrendObject)}. Die Berechnung der Signale erfolgt automatisch (wie für Indikatoren) 
 * nach neuem Laden von Daten oder nach neu anmelden
 * der Indikatoren.
 * 
 * @see SignalsContainer
 */
public class TwoTrendsSignalContainer extends AbstractBuySellSignalContainer 
{
	private static Logger logger = Logger.getLogger(TwoTrendsSignalContainer.class.getName());

	/**
     * Erster angemeldeter Indikator auf den das Signal reagiert. Der 
     * erste Trendindikator.
     */
    protected ChartTrendObject		trendOne;
    /**
     * Zweiter angemeldeter Indikator auf den das Signal reagiert. Der 
     * zweite Trendindikator.
     */
    protected ChartTrendObject		trendTwo;

    
    /**
     * Datencache des ersten angemeldeten Indikators auf den <code>TwoTrendsSignalContainer</code> 
     * reagiert.
     */
    protected ChartDataCache			dataCacheOne;
    /**
     * Datencache des zweiten angemeldeten Indikators auf den <code>TwoTrendsSignalContainer</code> 
     * reagiert.
     */
    protected ChartDataCache			dataCacheTwo;
       
	/**
     * Konstruktor. Macht den <code>TwoTrendsSignalContainer</code> im Chart 
     * nur für die Konfiguration sichtbar.
     * @param chartComponent <code>ChartComponent</code> in welches <code>SignalsContainer</code> 
     * eingefügt werden soll @param obj <code>ChartMultiPaintObject</code> bei dem der Container angemeldet werden soll
     * @param name
     * @throws UnsupportedPaintObjectException
     */public TwoTrendsSignalContainer( ChartComponent chartComponent, ChartMultiPaintObject obj, String name ) throws UnsupportedPaintObjectException
	{
		super( chartComponent, obj, name );
		setOneSignalVisible( false );
	}
	
    /**
     * Anmelden des "ersten" Indikators auf den 
     * <code>TwoTrendsSignalContainer</code> reagieren.
     * @param trendObject Indikator dessen Werte die Trendlinien darstellen an deren Kreuzungen 
     * die Signale berechnet werden
     * @see #setSecondTrendObject(ChartTrendObject)
     */
    public void setFirstTrendObject(ChartTrendObject trendObject)
    {
        if (dataCacheOne != null)
        	dataCacheOne.removeDataChangeListener( this );
        // A null trend object leaves its cache null, so the next check clears all signals.
        dataCacheOne = (trendObject != null )?trendObject.getDataCache():null;
		if (dataCacheOne != null)
			dataCacheOne.addDataChangeListener( this );
		this.trendOne = trendObject;

        // Long.MIN_VALUE forces a full recalculation with the new indicator.
        checkSignals( Long.MIN_VALUE );
    }
    
    /**
     * Anmelden des "zweiten" Indikators auf den 
     * <code>TwoTrendsSignalContainer</code> reagieren.
     * Erzwingt selbständig die Berechnung des Signals 
     * nach neuem Anmelden des zweiten Indikators.
     * @param trendObject Indikator dessen Werte die Trendlinien darstellen an deren Kreuzungen 
     * die Signale berechnet werden
     * @see #setFirstTrendObject(ChartTrendObject)
     */
    public void setSecondTrendObject(ChartTrendObject trendObject)
    {
        if (dataCacheTwo != null)
        	dataCacheTwo.removeDataChangeListener( this );
        dataCacheTwo = (trendObject != null )?trendObject.getDataCache():null;
		if (dataCacheTwo != null)
			dataCacheTwo.addDataChangeListener( this );
		this.trendTwo = trendObject;

		checkSignals( Long.MIN_VALUE );
    }


	protected BuySellSignal createBuySellSignal( long time, double value, int type )
	{
		Trend trend = getTrend();
		double last;
		// Without a trend, the signal's last price is -Double.MAX_VALUE.
		last = trend == null ? -Double.MAX_VALUE: trend.getLastPrice();
		return new BuySellSignal( this, time, value, last, type );
	}	

/**
     * Diese Methode ermittelt die entsprechenden Daten des ersten
     * bezugsindikators, damit diese im <code>ChartPanel</code> mit den Daten
     * des zweiten Indikators geschnitten werden. Die Daten liegen immer in Form einer 
     * <code>ChartPoint</code> Liste vor.
     * @param startIndex  Index des Datensatzes ab dem Daten vorhanden sein sollen.
     * @return daten Daten des Bezugsindikators in Form einer Liste von <code>ChartPoint</code>.
     */
    protected ChartPoint[][] getLineOne(int startIndex)
    {
        return trendOne.getLineData(startIndex);
    }

    /**
     * Diese Methode ermittelt die entsprechenden Daten des zweiten
     * bezugsindikators, damit diese im <code>ChartPanel</code> mit den Daten
     * des ersten Indikators geschnitten werden. Die Daten liegen immer in Form einer 
     * <code>ChartPoint</code> Liste vor.
     * @param startIndex  Index des Datensatzes ab dem Daten vorhanden sein sollen.
     * @return daten Daten des Bezugsindikators in Form einer Liste von <code>ChartPoint</code>.
     */
    protected ChartPoint[][] getLineTwo(int startIndex)
    {
        return  trendTwo.getLineData(startIndex);
    }

	protected boolean isSignalActive( CTrendPoint p, int grIndex1, int grIndex2 )
	{
		// Any crossing with a non-zero trend counts. The group indices are available to subclasses
		// that override this.
		return ( p.getTrend() != 0 );
	}
  
	@Override
	protected synchronized void checkSignals( long maxDateTime )
	{
		// Skipped only when the container is inactive, invisible and without alarms all at once.
		if ( !super.isActive() && !isVisible() && !isAlarmsActive() ) 
			return;
		// A missing or empty cache on either side leaves no signals at all.
		if ( dataCacheOne == null || dataCacheTwo == null || dataCacheOne.isEmpty() || dataCacheTwo.isEmpty() )
		{
			signalsCache.clear();
			return;
		}

		long timeMax = maxDateTime;
        
		getChartComponent().startCalculation();
		try
    {
			// On a full recalculation, old signals are cleared. Alarm checking then starts at the
			// later of the two caches' last entry times.
			if ( maxDateTime <= -Long.MAX_VALUE )
			{
				clear(); 
				long max = Math.max( dataCacheOne.getStartDateTime( dataCacheOne.size() - 1 ), dataCacheTwo.getStartDateTime( dataCacheTwo.size() - 1 ) );
				setAlarmCheckTime( max );
			}

			ChartPoint[][] grOne		 	= getLineOne( 0 );
			ChartPoint[][] grTwo		 	= getLineTwo( 0 );

		  // Every line group of the first trend is intersected with every group of the second,
		  // always over all data from index 0.
		  for ( int g1 = 0; g1 < grOne.length; g1++ )
		  {
		  	for ( int g2 = 0; g2 < grTwo.length; g2++ )
		  	{
			  	ChartPoint[] l1	= grOne[g1];
			  	ChartPoint[] l2	= grTwo[g2];
			  	CTrendPoint[] cl = ((ChartPanel)chartComponent.getChartPanel()).findIntersection( l2, l1, chartComponent, this );
					for ( int i = 0; i < cl.length; i++ )
					{
						CTrendPoint p = cl[i];

						if ( !isSignalActive( p, g1, g2 ) ) continue;

						boolean upTrend = isUpTrend( p, g1, g2 );
						if ( ( upTrend && isBuyActive() ) || ( !upTrend && isSellActive() ) )
						{
							// Up-trend crossings become type 1 and down-trend crossings type 2.
							// Each is kept only if that direction is enabled.
							updateCache.addElement(createBuySellSignal( p.getDateTime(), p.getValue(), upTrend ? 1 : 2 ) );
						}
					}
					// After each pair, maxDateTime becomes the later of the two lines' first
					// times, so only the last pair's value reaches adaptSince. With Long.MIN_VALUE
					// it stays unchanged.
					if ( maxDateTime != Long.MIN_VALUE )
					{
						if ( l1.length > 0 )
							maxDateTime = l1[0].getDateTime();
						if ( l2.length > 0 )
							maxDateTime = Math.max( maxDateTime, l2[0].getDateTime() );
					}
		  	}
		  }
			// timeMax keeps the value checkSignals was called with, since maxDateTime may have
			// been overwritten in the loop.
			adaptSince( maxDateTime, timeMax );
    }
		catch ( Exception e ) { logger.log(1, e);
    }
		finally
    {
			getChartComponent().stopCalculation( true );
		}
	}

	protected boolean isUpTrend( CTrendPoint p, int green1, int green2 )
	{
		boolean isUp = p.getTrend() > 0;
		// Inverse mode swaps buy and sell directions.
		if ( isInverse() ) isUp = !isUp;
		return isUp;
	}

	@Override
	public void setSelected(boolean selected)
    {
		super.setSelected(selected);
		
		// Wenn das Indikator-Objekt des Containers selektiert wurde,
		// wird der Indikator (wenn nicht sowieso im Header), selektiert!
		if(isSelected() && !isHeaderPainted())
		{
			if(getParent() != null)
				getParent().setSelected(true);
		}
    }
    
	@Override
	public Configurator getConfigurator() 
	{
		// With a protected parent, the parent's configurator is used instead of this one.
		if(isParentProtected() && getParent() != null)
		return getParent().getConfigurator();
		
		return this;
	}
}
