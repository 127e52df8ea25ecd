package com.miratra.chart.gui.components.signals;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.indicators.line.AbstractLineIndicator;
import com.miratra.chart.gui.core.primitives.AbstractCLine;
import com.miratra.chart.gui.core.primitives.CLine;
import com.miratra.gui.utils.NLS;

/**
 * Konkreter <code>SignalsContainer</code>. <code>LinesAndTrendSignalContainer</code> überprüft selbständig
 * die Signale (<code>BuySellSignals</code>) des angemeldeten Indikators (im Normalfall ein Trendindikator) 
 * mit den angemeldetetn Linien des <code>AbstractLineIndicators</code> um die Signale zu ermitteln. Das Anmelden geschieht
 * über die Methoden   
 * {@link #setLineIndicator(AbstractLineIndicator)} und {@link #setTrendObject(ChartTrendObject)}.
 * Die Berechnung der Signale erfolgt automatisch (wie für Indikatoren) 
 * nach neuem Laden von Daten oder nach neu anmelden
 * der Indikatoren / Linien.
 * @see AbstractLineIndicator
 */

public class LinesAndTrendSignalContainer extends AbstractLineSignalsContainer
{
	/**
	 * Angemeldeter Indikator, dessen Linien auf Signale überprüft werden.
	 */
	private	AbstractLineIndicator		lineIndicator;
	/**
	 * Datencache des angemeldeten Bezugsindikator, in der Normalfall ein Trendindikator.
	 */
	protected ChartDataCache			dataCache;
	/**
	 * Indikator dessen Signaleigenschaften hier ermittelt werden.
	 */
	protected ChartTrendObject			trendObject;
	protected long						alarmsAdaptTime	= Long.MIN_VALUE;

	/**
     * Konstruktor. Macht den <code>LinesAndTrendSignalContainer</code> im Chart 
     * nur für die Konfiguration sichtbar.
     * @param chartComponent <code>ChartComponent</code> in welches <code>SignalsContainer</code> 
     * eingefügt werden soll @param obj <code>ChartMultiPaintObject</code> bei dem der Container angemeldet werden soll
     * @param name
     * @throws UnsupportedPaintObjectException
     */
	public LinesAndTrendSignalContainer( ChartComponent chartComponent, ChartMultiPaintObject obj, String name ) throws UnsupportedPaintObjectException
	{
		super( chartComponent, obj, name );

		// Stays hidden and inactive until a line trend object is registered.
		setVisible( false );
		setActive( false );
	}

	/**
     * Anmelden des Indikators, dessen Linen-Signale auf Kreuzung mit den
     * von diesem Container geprüften Linien 
     * überprüft werden. 
     * @param lineIndicator
     * @see #isActive()
     */
	public void setLineIndicator( AbstractLineIndicator lineIndicator )
	{
		// The old indicator is unregistered before the swap, so only the new one triggers checks.
		if ( this.lineIndicator != null ) this.lineIndicator.removeDataChangeListener( this );
		this.lineIndicator = lineIndicator;
		
		if ( lineIndicator != null ) lineIndicator.addDataChangeListener( this );
		// Long.MIN_VALUE forces a full recalculation.
		checkSignals( Long.MIN_VALUE );
	}

	/**
     * Liefert den Trend-Indikator auf  dessen Werte die Signale angemeldet wurden.
     * @return trendIndikator
     * @see #setTrendObject
     */
    public ChartTrendObject getTrendObject()
	{
		return trendObject;
	}

    /**
     * Anmelden des Trend-Indikators, dessen Daten mit den Linien
     * auf Signale überprüft werden. Nur Indikatoren mit Liniendarstellung werden angenommen.
     * @param trendObject Indikator, dessen Werte mit den Linien geprüft werden
     * @see #getTrendObject()
	 * @exception UnsupportedPaintObjectException
     */
    public void setTrendObject(ChartTrendObject trendObject) throws UnsupportedPaintObjectException
    {
        // Detach from the old cache first, so its changes no longer trigger checks here.
        if (dataCache != null)
        	dataCache.removeDataChangeListener(this);

        // Trend objects without line display are rejected by storing null, which also deactivates
        // the container below.
        if (trendObject == null || !trendObject.isLine() ) this.trendObject = null;
        else
        {
	        dataCache = trendObject.getDataCache();
	        if (dataCache != null)
	        	dataCache.addDataChangeListener(this);
	        this.trendObject = trendObject;
	        checkSignals( Long.MIN_VALUE );
        }
        setActive(this.trendObject != null );
    }

    /**
     * Es muss ein Indikator und eine Line für die Anzeige der Signale
     * definiert sein. 
     * @return <code>true</code> wenn mindestens ein Indikator und eine Line angemeldet worden sind.
     */
	@Override
	public boolean isActive()
	{
		// Signals need a registered trend object and an active line indicator, plus either active
		// alarms or this container itself being active.
		return (isAlarmsActive() || super.isActive()) && trendObject != null && lineIndicator != null && lineIndicator.isActive();
	}

    /**
     * Diese Methode ermittelt die entsprechenden Daten des
     * bezugsindikators, damit diese mit den BasisLinien
     * der einzelnen Linen überprüft werden. 
     * Die Daten liegen immer in Form einer <code>ChartPoint</code> Liste vor. 
     * @return daten Daten des Bezugsindikators in Form einer Liste von <code>ChartPoint</code>.
     */
	protected ChartPoint[][] getLineData(int startIndex)
    {
        return trendObject.getLineData(startIndex);
    }
    
    /**
     * Diese Methode ermittelt die entsprechenden Daten des
     * bezugsindikators, damit diese mit den BasisLinien
     * der einzelnen Linen überprüft werden. 
     * Die Daten liegen immer in Form einer <code>ChartPoint</code> Liste vor. 
     * @return daten Daten des Bezugsindikators in Form einer Liste von <code>ChartPoint</code>.
     */
	protected ChartPoint[][] getLineData(int startIndex, int endIndex)
    {
        return trendObject.getLineData(startIndex, endIndex);
    }
    
    /**
     * Ermittelt die Signale der aktiven Linien mit den Daten des Bezugsindikators
     * ab dem Zeitpunkt <code>since</code>.
     * @param since Zeitpunkt, ab dem neu berechnet wird
     */
    @Override
    public synchronized void checkSignals(long since)
    {
        // Returning before the try means stopCalculation only runs after a matching
        // startCalculation, and that includes the early return on an empty cache.
        if ( !isActive() || dataCache == null ) return;
        try
        {
			getChartComponent().startCalculation();
			long dcSince			= since;
			if ( dataCache.isEmpty() )
			{
				clear();
				return;
			}
			
			// Long.MIN_VALUE and -Long.MAX_VALUE both mean a full recalculation, so existing
			// signals are dropped first.
			if ( since <= -Long.MAX_VALUE ) clear();
			// Alarm checking starts at the second-to-last entry, for example index 8 of 10
			// entries. With fewer than 3 entries it falls back to Long.MIN_VALUE.
			setAlarmCheckTime( dataCache.size() < 3 ? Long.MIN_VALUE : dataCache.getStartDateTime( dataCache.size() - 2 ) );

			long maxTime			= Long.MIN_VALUE;
			long calcMinTime		= since;
			// inCount collects the earliest time to read data from, and inSince the latest line
			// end. Starting at Long.MAX_VALUE lets the loop narrow inCount with Math.min. Math.max
			// turns Long.MIN_VALUE into -Long.MAX_VALUE.
			long inCount 			= lineIndicator.isBoundLess( 1 ) ? Math.max( -Long.MAX_VALUE, since ) : Long.MAX_VALUE;
			long inSince 			= -Long.MAX_VALUE;
			boolean hasActive = false;
			
			// Ermittle den Zeitbereich, in welchem überhaupt aktive Linien existieren.
			for ( int i = 0; i < lineIndicator.getLinesCount(); i++ )
			{
				AbstractCLine l = lineIndicator.getLine( i );
				if ( l.isBuyActive() || l.isSellActive() )
				{
					hasActive	= true;
					maxTime = Math.max( maxTime, l.getEndDateTime() );
					if ( l.getStartDateTime() > -Long.MAX_VALUE )
						inCount = Math.min( l.getStartDateTime(), inCount );
					else
						inCount = Math.min( Math.max( -Long.MAX_VALUE, calcMinTime ), inCount );			
					
					if ( l.getEndDateTime() > -Long.MAX_VALUE )
					{
						// With this flag set, inSince becomes Long.MAX_VALUE, so the data is read
						// to its end.
						if ( lineIndicator.isBoundLess( 2 ) ) 
							inSince = Long.MAX_VALUE;
						else
							inSince	= Math.max( l.getEndDateTime(), inSince );
					}
				}
			}
			
			int updateSince		= dataCache.getUpdateSinceIndex( dcSince );
			
			// With no active line, maxTime stays Long.MIN_VALUE. Signals are recomputed only when
			// an active line ends at or after the first changed entry.
			if ( maxTime >= dataCache.getStartDateTime( updateSince ) )
			{
				int dcInCount			=  dataCache.getUpdateSinceIndex( inCount	);
				int dcInSince			=  dataCache.getFirstIndex( inSince	);			

				long startDateTime		= dataCache.getStartDateTime( dcInCount );

				if ( hasActive )
				{
					// Widened by one point on each side, never below index 0, so the segments
					// entering and leaving the range are tested too.
					ChartPoint[][] lineData = getLineData( Math.max( 0, dcInCount - 1 ), dcInSince + 1 );
					for ( int i = 0; i < lineIndicator.getLinesCount(); i++ )
					{
						AbstractCLine l = lineIndicator.getLine( i );
						if ( l == null || ( !l.isBuyActive() && !l.isSellActive() ) ) continue;
						
						// For a line not already unbounded at both ends, a widened copy is checked
						// instead. The line held by the indicator is left unchanged.
						if ( lineIndicator.isBoundLess( 3 ) && (l.getStartDateTime() != Long.MIN_VALUE || l.getEndDateTime() != Long.MAX_VALUE ) )
						{
							CLine line2 = new CLine();
							// Converting to index and scale values makes the extension follow the
							// line as it is plotted, rather than raw times and prices.
							double startValue = chartComponent.convertDateTimeToIndex( l.getStartDateTime() );
							double endValue   = chartComponent.convertDateTimeToIndex( l.getEndDateTime() );
							double startScaleValue = chartComponent.convertValueToScaleValue( l.getStartValue() );
							double endScaleValue   = chartComponent.convertValueToScaleValue( l.getEndValue() );
							// One unit outside the chart start and the data end, so the widened
							// line covers every data point.
							long	startX = chartComponent.getStartDateTime() - 1;
							long	endX   = trendObject.getDataCache().getEndDateTime() + 1 ;
							double startY, endY;
							
							// Both ends sit on the same index. If the scale values are also equal,
							// the line becomes horizontal and unbounded at its end value.
							// Otherwise it becomes vertical, spanning -1e10 to 1e10 at its end
							// time.
							if( endValue == startValue )
							{
								if (endScaleValue == startScaleValue)
								{
									startY = endY = l.getEndValue();
									startX = Long.MIN_VALUE;
									endX = Long.MAX_VALUE;
								}
								else
								{
									startY = -1e10;
									endY = 1e10;
									startX = endX = l.getEndDateTime();
								}
							}
							else
							{
								double startIX = chartComponent.convertDateTimeToIndex( startX );
								double endIX = chartComponent.convertDateTimeToIndex( endX );
								
								// Straight-line extrapolation, done in index and scale space, out
								// to the widened ends. Example: start index 10 at scale 100 and
								// end index 20 at scale 120 with startIX 0 give 100 + 20 * (0 -
								// 10) / 10 = 80.
								double newStartScaleValue = startScaleValue + ( ( endScaleValue - startScaleValue  ) * ( startIX - startValue ) ) / ( endValue - startValue );
								double newEndScaleValue	= startScaleValue + ( ( endScaleValue - startScaleValue  ) * ( endIX - startValue ) ) / ( endValue - startValue );

								startY = chartComponent.convertScaleValueToValue( newStartScaleValue );
								endY   = chartComponent.convertScaleValueToValue( newEndScaleValue );
							}

							// Only an end whose flag is set is replaced by the widened point. The
							// other end keeps the original line's point.
							if( lineIndicator.isBoundLess( 1 ) )
							{
								line2.setStartDateTime( startX );
								line2.setStartValue( startY );
							}
							else
							{
								line2.setStartDateTime(l.getStartDateTime());
								line2.setStartValue(l.getStartValue());
							}

							if( lineIndicator.isBoundLess( 2 ) )
							{
								line2.setEndDateTime( endX );
								line2.setEndValue(endY);
							}
							else
							{
								line2.setEndDateTime( l.getEndDateTime() );
								line2.setEndValue( l.getEndValue() );
							}
							//copy setting according buy and sell activisation 
							line2.setBuyActive( l.isBuyActive() );
							line2.setSellActive( l.isSellActive() );
							l = line2;
						}
						checkOneLine(l, lineData, isInverse(), NLS.getNLS(lineIndicator.getObjectId( "Line." + i ) ) );
					}
				}
				adaptSince(startDateTime, dcSince);
			}
        }
        finally
        {
            getChartComponent().stopCalculation(true);
        }
    }

	@Override
	public boolean acceptConfigurationParameters(ConfigurationParameters params)
	{
		// No configuration is accepted while no trend object is registered.
		if(trendObject != null)
			return super.acceptConfigurationParameters(params);
		return false;
	}

	@Override
	public boolean updateConfigurationParameters(ConfigurationParameters params)
	{
		if(trendObject != null)
			return super.updateConfigurationParameters(params);
		return false;
	}
	
	@Override
	public void setSelected(boolean selected) 
    {
		super.setSelected(selected);
		
		// Wenn das Indikator-Objekt des Containers selektiert wurde,
		// wird der Indikator (wenn nicht sowieso im Header), selektiert!
		if(isSelected() && !isHeaderPainted())
		{
			if(lineIndicator != null)
				lineIndicator.setSelected(true);
		}
    }

	@Override
	public Configurator getConfigurator()
	{
		// With a protected parent, the line indicator's configurator is used instead of this one.
		if(isParentProtected() && lineIndicator != null)
			return lineIndicator.getConfigurator();
		return this;
	}
}
