/*
 * Keeps a sorted array of Steps that splits time into data spans and break spans, and maps
 * date-times to a continuous index axis and back. Each registered tick cache delivers ticks
 * through the step calculator, by default this object, into addTick. addTick grows, merges or
 * splits steps against the minimal break size. recalculateZebra renumbers the indexes and cuts the
 * steps into alternating gray StepGroups; it fills a back buffer and swaps it in under the
 * recalculate lock. The activeRequests counter, guarded by the dataCaches monitor, lets readData
 * block until every cache has answered. The intersection methods work in the same index space to
 * find where lines, polylines and an ellipse cross.
 */
package com.miratra.chart.data;

import com.cortalconsors.lib.data.logservice.Logger;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartDataTick;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPoint;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.TickListener;
import com.miratra.chart.data.core.Step;
import com.miratra.chart.data.core.StepCalculator;
import com.miratra.chart.data.core.StepGroup;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.AbstractTrendObject;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ChartMath;
import com.miratra.chart.gui.core.DateTimeController;
import com.miratra.chart.gui.core.primitives.AbstractCLine;
import com.miratra.chart.gui.core.primitives.CTrendPoint;
import com.miratra.chart.gui.events.ChartStatusChangeEventImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as its own StepCalculator unless correctStepCalculator installs another one. Subclasses
 * supply the panel, the visible range and the corrector through the abstract hooks at the end.
 */
public abstract class ZebraCache extends AbstractCache implements TickListener, StepCalculator
{
    private static Logger logger = Logger.getLogger( ZebraCache.class.getName() );
    // pairs of visible range limit and zebra compression (size << 16 | type)
    private static long[][] compressionTable = {
            {
                45000L, 10 << 16 | 2,
                90000L, 15 << 16 | 2,
                180000L, 30 << 16 | 2,
                270000L, 1 << 16 | 3,
                810000L, 2 << 16 | 3,
                1620000L, 5 << 16 | 3,
                3240000L, 10 << 16 | 3,
                8100000L, 15 << 16 | 3,
                48600000L, 30 << 16 | 3,
                97200000L, 1 << 16 | 4,
                172800000L, 2 << 16 | 4,
                Long.MAX_VALUE, 4 << 16 | 4
            },{
                864000000L, 1 << 16 | 5,
                5184000000L, 1 << 16 | 6,
                31536000000L, 1 << 16 | 7,
                63072000000L, 1 << 16 | 8,
                Long.MAX_VALUE, 1 << 16 | 9
            }
    };
    /**
     * Number of cache loads still pending. incraseActiveRequests raises it and
     * reduceActiveRequests lowers it, both under the dataCaches lock. readData waits while it is
     * above zero.
     */
    protected int activeRequests=0;
    /**
     * Only the first size entries are live, and they are kept in time order. Slots beyond size are
     * spare capacity and are nulled by clear.
     */
    private Step[] steps = new Step[0];
    /**
     * Two group buffers. groupBufferIndex selects the one readers see, and nextStepGroup fills the
     * other during recalculateZebra. A buffer grows by 1000 slots when full.
     */
    private StepGroup[][] stepGroups = new StepGroup[2][200];
    private int groupBufferIndex = 0;
    /**
     * Live group count for each buffer. The same array object is also returned by
     * getRecalculateLock.
     */
    private int[] stepGroupCounts = {0, 0};
    /**
     * Position of the step found by the last search, or -1. Lookups test this step first and fall
     * back to a binary search only when it does not cover the value.
     */
    private int cachedStepIndex = -1;
    private int tradingDays = 0; 
    /**
     * Any gap between ticks shorter than this is absorbed into the neighbouring data step instead
     * of becoming a break step. setCompression switches it between the intraday and historic
     * sizes.
     */
    private long minimalBreakSize = ChartControllerManager.INTRADAY_BREAK_SIZE;
    /**
     * Index width that recalculateIndexes gives to each break. With its initial 0, a break's
     * startIndex equals its endIndex.
     */
    private long breakCapacity = 0L;
    /**
     * Largest getLastTickEndDateTime seen from any cache in addTick. clear resets it to 0.
     */
    private long lastTickDateTime = 0;
    /**
     * Period type and size used to cut the zebra groups. updateCompressionByRange picks them from
     * compressionTable according to the visible width.
     */
    private int zebraCompressionType = 3;    
    private int zebraCompressionSize = 10;
    /**
     * Compression forwarded to every tick cache by prepareDataCache. A type below 5 makes the
     * cache intraday, which drives isIntraday and the constants chosen in setCompression.
     */
    private int childrenCompressionType;
    private int childrenCompressionSize;
    /**
     * Raw list of ChartTickCache objects. It also serves as the monitor for activeRequests and for
     * the wait/notify between readData and reduceActiveRequests.
     */
    private LinkedList dataCaches = new LinkedList();
    /**
     * Lower bound for getAheadPeriod, the extra room kept after the last step. It is reset by
     * setCompression.
     */
    private long aheadPeriodValue = ChartControllerManager.getIntradayAheadPeriod(); 
    /**
     * The period below is pushed into each cache by prepareDataCache. setPeriod alone does not
     * forward it.
     */
    protected long startPeriod = 0L;
    protected long endPeriod = 0L;
    /**
     * Receives ticks and index recalculation. It is this object by default; correctStepCalculator
     * may replace it with the calculator of the root line.
     */
    protected StepCalculator stepCalculator = this;
    /**
     * Memo of the last getStepGroupPosition lookup. Its sentinel is reset whenever the groups are
     * rebuilt, so a stale position is not returned.
     */
    protected long stepGroupCachedIndex = Long.MIN_VALUE;
    int stepGroupCachedPosition = 0;
    /**
     * Visible width at the last compression check. For a positive width, the initial
     * Long.MIN_VALUE makes the first difference huge, so the table is always consulted on the
     * first call.
     */
    long savedTimeDelta = Long.MIN_VALUE;
	
	public int getTradingDays() {
		return tradingDays;
	}
	
	public StepCalculator getStepCalculator() {
		return stepCalculator;
	}
	
    /**
     * Counts groups in the buffer readers currently see, not in the one being built.
     */
    public int getStepGroupSize()
    {
        return stepGroupCounts[groupBufferIndex];
    }

    /**
     * recalculateZebra holds this object while it swaps the group buffers. A reader that
     * synchronizes on it sees either the old buffer or the new one, never a swap in progress.
     */
    public Object getRecalculateLock()
    {
        return stepGroupCounts;
    }

    /**
     * Uses the root line's calculator when the root is an AbstractTrendObject that offers one for
     * the current intraday mode; otherwise it uses this object. When the choice changes, it
     * reloads everything and returns true. setCompression uses that result to avoid reading the
     * data twice.
     */
    public boolean correctStepCalculator()
    {
        boolean is = false;
        final ChartTrendObject  rootLine          = getRootLine();
        StepCalculator          curStepCalculator = this;
        if( rootLine instanceof AbstractTrendObject )
        {
            final AbstractTrendObject directLine        = (AbstractTrendObject)rootLine;
            final StepCalculator      tmpStepCalculator = directLine.getStepCalculator( isIntraday() );
            if( tmpStepCalculator != null ) {
				curStepCalculator = tmpStepCalculator;
			}
        }
        if( curStepCalculator != stepCalculator )
        {
            is = true;
            // The old calculator is deactivated before the data is cleared, and the new one is
            // activated before readData. Ticks arriving during the reload therefore reach the new
            // calculator. Status event 3 is fired after the reload.
            stepCalculator.deactivate();
            clearAll();
            stepCalculator = curStepCalculator;
            stepCalculator.activate( ZebraCache.this );
            readData( true );
            getChartPanel().fireStatusChangedEvent( new ChartStatusChangeEventImpl( 3, this.getChartPanel(), null ) );
        }
        return is;
    }

    /**
     * Tests the cached step's [startIndex, endIndex) first. Otherwise it binary-searches all steps
     * and caches the position. If no step covers the index, the search returns its last probe, so
     * the result is a nearby step rather than null.
     */
    public Step getStepByIndex(long index)
    {
        Step step = getStep( cachedStepIndex );
        if( step != null && step.getStartIndex() <= index && index < step.getEndIndex() ) {
			return steps[ cachedStepIndex ];
		} else
		{
            final int i = cachedStepIndex = searchStepIndex( index, 0, size - 1, steps );
			return steps[ i ];
		}
    }

    /**
     * A repeated query for the same index returns the memoized position. Any exception is logged
     * and gives -1.
     */
    public int getStepGroupPosition( long index )
    {
        try {
            if( stepGroupCachedIndex == index ) {
				return stepGroupCachedPosition;
			} else
			{
				stepGroupCachedIndex = index;
                return stepGroupCachedPosition = searchStepIndex( index, 0, stepGroupCounts[ groupBufferIndex ] - 1, stepGroups[ groupBufferIndex ] );
			}
        }catch( Exception e ){
            logger.log( 1, e );
            return -1;
        }
    }

    /**
     * Returns Long.MIN_VALUE for an empty cache or on any exception. Long.MAX_VALUE only prints a
     * warning and is still converted. A time inside a step is converted by that step with the flag
     * true. A time past the last step is extrapolated by the last step with the flag false.
     */
    public long convertDateTimeToIndex(long origin)
    {
        try
        {
            if( isEmpty() ) {
				return Long.MIN_VALUE;
			}
            if( origin == Long.MAX_VALUE ) {
				System.err.println( "ZebraCache.convertDateTimeToIndex() - WRONG TIME <NOW>" );
			}
            Step step = getStep( cachedStepIndex );
            if( step != null && step.getStartDateTime() <= origin && origin < step.getEndDateTime() ) {
				return step.calculateIndex( origin, true );
			} else
			{
                // getFirstIndex gives the position of the step for this time. A result equal to
                // size means the time lies after every step.
                final int stepIndex = getFirstIndex( origin );
                if( stepIndex < size )
                {
                    this.cachedStepIndex = stepIndex;
                    return steps[stepIndex].calculateIndex( origin, true );
                } else {
					return steps[size - 1].calculateIndex( origin, false );
				}
            }
        }
        catch (Exception e) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Returns the position of the step whose [start, end) date range holds datetime. Otherwise it
     * returns the value from the inherited binarySearch over narrowed bounds. The start argument
     * is a hint: the cached step and the steps at the hint and after it are tried first.
     */
    public long getElementIndexForDateTime( long datetime, int start )
    {
        int length = size();
        if( datetime == Long.MAX_VALUE || length == 0 ) {
            // not found: the size with bit 32 set
			return length | 0x100000000L;
		} else
        {
        	// Breaking out of this labelled block skips both resets of start to 0 below. The
        	// search then keeps the lower bound from the hint.
        	authenticallySearch:
		    if( start < length )
		    {
		        // The cached step is trusted only if it lies at or after the hint.
		        if( cachedStepIndex >= start )
		        {
		            Step step = getStep( cachedStepIndex );
		            if( step != null && step.getStartDateTime() <= datetime && datetime < step
		                    .getEndDateTime() ) {
						return cachedStepIndex;
					}
		        }
		        // Example: with start 3 and datetime past the end of step 3, step 4 is returned
		        // when it holds datetime. Otherwise the search runs from 3 up to length-1.
		        if( datetime >= getEndDateTime( start ) )
		        {
		            if( ++start < length )
		            {
		                if( datetime < getEndDateTime( start ) && datetime >= getStartDateTime( start ) ) {
							return start;
						}
		            }
		            start--;
		            length--;
		            break authenticallySearch;
		        } else {
					// datetime lies before the end of the hinted step, so only positions 0 through
					// start are searched.
					length = start;
		        }
		        start = 0;
		    } else {
		        // A hint at or beyond the size falls back to searching every position, 0 through
		        // length-1.
		        start = 0;
				length--;
		    }
	        return binarySearch( datetime, start, length );
        }
    }

    /**
     * Delegates to the step that covers the index. Any exception, such as no steps, yields 0.
     */
    public long convertIndexToDateTime(long position) {
        try {
			return getStepByIndex( position ).calculateDateTime( position );
		} catch( Exception e )
		{
		}
        return 0;
    }

    public boolean isRefreshPhase()
    {
        synchronized (dataCaches) {
			return activeRequests > 0;
		}
    }

    @Override
    public long getEndDateTime(int index) {
        try {
			return steps[index].endDateTime;
		} catch( Exception e )
		{
		}
        return 0;
    }

    @Override
    public long getStartDateTime(int index) {
        try {
			return steps[index].startDateTime;
		} catch( Exception e )
		{
		}
        return 0;
    }
	
    /**
     * The cache is registered as a listener and then configured by prepareDataCache, which counts
     * one active request for it. Dependents are notified afterwards.
     */
    public void addDataCache(ChartTickCache cache)
    {
        cache.addTickListener( this );
        dataCaches.add( cache );
        prepareDataCache( cache );
        fireZebraChangedEvent();
    }

    /**
     * Drops the cache and all steps and groups. If no load is pending, every remaining ready cache
     * is replayed into empty steps and the zebra is rebuilt. If a load is pending, this method
     * only clears.
     */
    public void removeDataCache(ChartTickCache cache)
    {
        cache.removeTickListener( this );
        dataCaches.remove( cache );
        clearAll();
        boolean isAllOk = !isRefreshPhase();
        
        if( isAllOk )
        {
            for( Iterator iterator = dataCaches.iterator(); iterator.hasNext(); )
            {
                ChartTickCache uncached = (ChartTickCache)iterator.next();
                if( uncached.isReady() )
                {
                	try{
	                    // Each replay is counted as an active request. An exception from one cache
	                    // is swallowed, so the remaining caches are still replayed.
	                    incraseActiveRequests( uncached );
	                    dataArrived( (ChartDataTick)null, uncached );
                	}catch( Exception e ){}
                }
            }
           	recalculateZebra( true, true );
            fireZebraChangedEvent();
        }
        
    }
	
    /**
     * Reload all cached candles. 
     */
    public void update()
    {
        // Reloading is skipped while earlier requests are still pending; the steps are left
        // cleared.
        clearAll();
        boolean isAllOK = !isRefreshPhase();
        if( isAllOK ) {
			readData( false );
		}
    }

    /**
     * activate and deactivate do nothing when this object is its own calculator.
     * correctStepCalculator still calls them on every swap.
     */
    @Override
    public void activate(ZebraCache zebracache) {
		
	}
    
    @Override
    public void deactivate() {
	}
    
    /**
     * Tells each registered cache that the steps it depends on have changed.
     */
    protected void fireZebraChangedEvent()
    {
        for( Iterator iterator = dataCaches.iterator(); iterator.hasNext(); )
        {
        	final ChartTickCache dataCache = (ChartTickCache)iterator.next();
        	dataCache.fireDependenceEvent();
        }
    }

    /**
     * Initialize an dataCache. Reset caches with new startPeriod, endPeriod,
     * tradingDays and compression type/size.
     */
    private void prepareDataCache( ChartTickCache dataCache )
    {
        // The request is counted before the cache is reconfigured, so a reply caused by the new
        // settings cannot bring the counter to zero too early.
        incraseActiveRequests( dataCache );
        // Locks this object, the same lock held by addTick and recalculateZebra. The period and
        // compression are then read together and not mid-update.
        synchronized( this ) {
			dataCache.setWorkData( startPeriod, endPeriod, tradingDays );
            dataCache.setCompression( childrenCompressionType, childrenCompressionSize );
		}
    }

    /**
     * Read data cache and wait until all requests are finished.
     * 
     * @param isNoNeedToWait true to lay out the chart panel before reading
     */
    @Override
    public void readData(boolean isNoNeedToWait)
    {
        // Starting from empty steps means the steps are rebuilt only from what the caches deliver
        // during this read.
        clearAll();

    	final ChartPanel panel = getChartPanel();
		
		if( isNoNeedToWait && panel != null ) {
			panel.doLayout();
		}
        
        // The update clause of the for loop calls prepareDataCache on every cache taken by next().
        Iterator iterator = dataCaches.iterator();
        ChartTickCache uncached;
        for( ; iterator.hasNext(); prepareDataCache( uncached ) ) {
			uncached = (ChartTickCache)iterator.next();
		}		
        
        try
        {
            // Waits on the same monitor that reduceActiveRequests notifies. Each wait lasts at
            // most 100 ms, so the condition is rechecked even if a notify comes before the wait
            // begins.
            synchronized( dataCaches )
            {
                if( panel != null  ) {
        			panel.updateAll();
        		}
                while( isRefreshPhase() ) {
					dataCaches.wait( 100L );
				}
            }
        }
        catch (Exception exception) {
        	logger.log( 1, exception );
        }
        // Both flags set means the indexes and the compression are recomputed before the groups
        // are rebuilt. Dependents are then notified.
        recalculateZebra( true, true );
        fireZebraChangedEvent();
    }
    
    /**
     * Set startPeriod, endPeriod and tradingDays.
     */
    public void setPeriod( long startPeriod, long endPeriod, int tradingDays )
    {
        this.startPeriod    = startPeriod;
        this.endPeriod      = endPeriod;
        this.tradingDays    = tradingDays;
        if( getChartPanel() != null ) {
			this.getChartPanel().fireStatusChangedEvent( new ChartStatusChangeEventImpl( 17, this.getChartPanel(), null ) );
		}
    }
    
    /**
     * Set compression type and size. Also refresh or recalculation zebra.
     * 
     * @param childrenCompressionType
     * @param childrenCompressionSize
     */
    public void setCompression(int childrenCompressionType, int childrenCompressionSize) {
        this.childrenCompressionType = childrenCompressionType;
        this.childrenCompressionSize = childrenCompressionSize;
        long compressionValue;
		// Uses the same threshold of 5 as isIntraday. Break size, ahead period and corrector all
		// switch together between the intraday and historic values.
		if( childrenCompressionType < 5 )
        {
    		compressionValue = DateTimeController.getCompressionValue(2);
	        minimalBreakSize = ChartControllerManager.INTRADAY_BREAK_SIZE;
	        aheadPeriodValue = ChartControllerManager.getIntradayAheadPeriod();
        } else
        {
    		compressionValue = DateTimeController.getCompressionValue(4);
	        minimalBreakSize = ChartControllerManager.HISTORIC_BREAK_SIZE;
	        aheadPeriodValue = ChartControllerManager.getHistoricAheadPeriod();
        }
        // The corrector is set before any reload, because recalculateZebra reads getCorrector to
        // extend the last group.
        this.setCorrector(compressionValue);
        try {
        	// readData runs only when correctStepCalculator has not already reloaded for a new
        	// calculator.
        	if( !correctStepCalculator() ) {
				readData( true );
			}
        }catch( Exception e ){logger.log( 1, e );}
        if( getChartPanel() != null ) {
        	getChartPanel().fireStatusChangedEvent( new ChartStatusChangeEventImpl( 16, this.getChartPanel(), null ) );
        }
	}

    /**
     * Stretches the step at stepIndex to reach endDateTime, absorbing the following steps that
     * endDateTime passes. i counts the steps stepped over, and j is one past the step examined. It
     * returns false only when endDateTime already falls inside the starting step. Example: [0-10
     * data, 10-20 break, 20-30 data] with endDateTime 25 sets step 0's end to 30 and removes two
     * steps, leaving [0-30].
     */
    private boolean adjustStepsAround(int stepIndex, long endDateTime)
    {
        for( int i = 0, j = stepIndex;; i++ )
        {
            final Step step = steps[ j++ ];
            // Both ends are inclusive, so an endDateTime on a shared boundary matches the earlier
            // step.
            if( step.startDateTime <= endDateTime && endDateTime <= step.endDateTime )
            {
                // does the end fall into a break?
                if( step.isBreak )
                {
                    // Example with a minimal break of 20: [0-10, break 10-50, 50-60] with
                    // endDateTime 40 gives 50-40=10, below 20, so all merge into 0-60. With
                    // endDateTime 15 the gap is 35, so the break is cut to start at 15 and step 0
                    // ends at 15.
                    if( steps[ j ].startDateTime - endDateTime < getMinimalBreakSize() )
                    {
                        steps[ stepIndex ].endDateTime = steps[ j ].endDateTime;
                        constrict( stepIndex, i + 1 );
                    } else
					{
                        Step sample = steps[ stepIndex ];
                        steps[ j - 1 ].startDateTime = endDateTime;
                        sample.endDateTime = endDateTime;
                        if( i > 1 ) {
                            constrict( stepIndex, i - 1 );
                        }
					}
                    return true;
                } else if( stepIndex == j - 1 )
                {
                    return false;
                } else
				{
                    steps[ stepIndex ].endDateTime = steps[ j - 1 ].endDateTime;
                    if( i > 0 ) {
						constrict( stepIndex, i );
					}
                    return true;
				}
            } else if( j >= size)
            {
                step.endDateTime = endDateTime;
                break;
            }
        }
        return true;
    }

    /**
     * Replays the cache's stored ticks through the step calculator. For a day period it starts at
     * the first tick; otherwise it starts at the tick for getStartPeriod. An empty cache adds
     * nothing, and the method always returns true.
     */
    @Override
    public synchronized boolean addDataCacheTicks( ChartTickCache cache )
    {
        clearCache();
        if( !cache.isEmpty() )
        {
            int j = getChartPanel().isDayPeriod() ? 0 : cache.getFirstIndex( getStartPeriod() );
            for( int i = j; i < cache.size(); i++ ) {
                ChartDataHistoricTick tick = cache.get( i );
				stepCalculator.addTick( tick, cache );
			}
        }
        return true;
    }

    /**
     * Merges one tick's time span into the steps. The result is true when the steps changed, or as
     * reported by adjustStepsAround, and false for a null tick. Breaks created here always sit
     * between two data steps, which the i-1 and i+1 accesses further down depend on.
     */
    @Override
    public synchronized boolean addTick(ChartDataTick tick, ChartDataCache cache)
    {
        clearCache();
        if( tick == null ) {
			return false;
		} else
        {
            long startDateTime  = tick.getStartDateTime();
            long endDateTime    = tick.getEndDateTime();
            // In intraday mode the span is widened by 30000 on each side before merging.
            if( isIntraday() )
            {
                startDateTime  -= 30000L;
                endDateTime    += 30000L;
            }
            if( lastTickDateTime < cache.getLastTickEndDateTime() ) {
				lastTickDateTime = cache.getLastTickEndDateTime();
			}
            // An empty cache gets a single data step covering the tick.
            if( isEmpty() )
            {
                extend( 0, 1 );
                steps[0] = createStep();
                steps[0].startDateTime = startDateTime;
                steps[0].endDateTime = endDateTime;
                return true;
            }
            // before beginning of packet
            if( startDateTime < getStartDateTime() )
            {
                // Example: the first step starts at 1000, the tick is 100-200 and the minimal
                // break is 500. The gap of 800 is not below 500, so the steps become [100-200
                // data, 200-1000 break, old first step].
                Step sampleStep = steps[0];
                if( sampleStep.startDateTime - endDateTime < minimalBreakSize )
                {
                    sampleStep.startDateTime = startDateTime;
                    return adjustStepsAround( 0, endDateTime );
                } else
                {
                    extend(0, 2);
                    steps[0] = createStep();
                    steps[0].startDateTime = startDateTime;
                    steps[0].endDateTime = endDateTime;
                    steps[1] = createStep();
                    steps[1].startDateTime = endDateTime;
                    steps[1].endDateTime = sampleStep.startDateTime;
                    steps[1].isBreak = true;
                    return true;
                }
            }
            // after ending of packet
            if( getEndDateTime() <= startDateTime )
            {
                // Appends through extend(size, 2). The new break starts where the former last
                // step, now at size-3, ends.
                Step sampleStep = steps[size - 1];
                if( startDateTime - sampleStep.endDateTime < minimalBreakSize )
                {
                    sampleStep.endDateTime = endDateTime;
                    return true;
                }
                extend( size, 2 );
                steps[size - 2] = createStep();
                steps[size - 2].startDateTime = steps[size - 3].endDateTime;
                steps[size - 2].endDateTime = startDateTime;
                steps[size - 2].isBreak = true;
                steps[size - 1] = createStep();
                steps[size - 1].startDateTime = startDateTime;
                steps[size - 1].endDateTime = endDateTime;
                return true;
            }

            // find step
            int i = getFirstIndex( startDateTime );
            Step step = steps[i];

            // is after break?
            if( step.isBreak )
            {
                // The tick starts close enough to the data step before the break, so that step is
                // stretched forward instead.
                if( startDateTime - steps[i - 1].endDateTime < minimalBreakSize )
                {
                    adjustStepsAround( i - 1, endDateTime );
                    return true;
                }

                // The tick ends close enough to the data step after the break. That step's start
                // moves back to the tick start, the break is shortened to match, and the step is
                // then stretched forward.
                if( steps[i + 1].startDateTime - endDateTime < minimalBreakSize )
                {
                    Step sample = steps[i];
                    steps[i + 1].startDateTime = startDateTime;
                    sample.endDateTime = startDateTime;

                    adjustStepsAround( i + 1, endDateTime );
                    return true;
                }
                // Otherwise the break is split into break, data and break. The new data step and
                // the new trailing break are inserted after the original break, which is cut to
                // end at startDateTime.
                i++;
                extend( i, 2 );
                steps[i] = createStep();
                steps[i].startDateTime = startDateTime;
                steps[i].endDateTime = endDateTime;
                steps[i + 1] = createStep();
                steps[i + 1].startDateTime = endDateTime;
                steps[i + 1].endDateTime = step.endDateTime;
                steps[i + 1].isBreak = true;
                step.endDateTime = startDateTime;
                return true;
            }
            // is ending into the step or it is the last step?
            return adjustStepsAround( i, endDateTime );
        }
    }

    /**
     * New Step instance creator. Mast override for instantiate children of Step
     * instances.
     */
    public Step createStep() {
		return new Step();
	}
	
    /**
     * Add new step at end of steps.
     */
    public void addStep(Step step) {
		extend( size, 1 );
		steps[size - 1] = step;
	}
    
    /**
     * Opens count slots at index by shifting the tail right. Example: size 3 and extend(1, 2)
     * moves entries 1 and 2 to 3 and 4, giving size 5. When capacity runs out, the array is
     * reallocated with getExtentionValue extra slots. Callers must fill the opened slots, which
     * may still hold old references.
     */
    protected void extend( int index, int count )
    {
        if( steps.length < size + count )
        {
            Step buffer[] = new Step[size + count + getExtentionValue()];
            System.arraycopy( steps, 0, buffer, 0, index );
            System.arraycopy( steps, index, buffer, index + count, size - index );
            steps = buffer;
        } else {
			System.arraycopy( steps, index, steps, index + count, size - index );
		}
        size += count;
    }

    /**
     * Removes count entries that follow index, keeping index itself, by shifting the tail left.
     * Example: size 5 and constrict(0, 2) copies entries 3 and 4 to 1 and 2, giving size 3. size
     * is reduced even when nothing is copied.
     */
    protected void constrict( int index, int count )
    {
        if( count > 0 ) {
			try {
				System.arraycopy( steps, index + count + 1, steps, index + 1, size - count - index - 1 );
			} catch( Exception exception )
			{
			}
		}
        size -= count;
    }

    public long getMinimalBreakSize() {
		return minimalBreakSize;
    }

    /**
     * The table is consulted only when the visible width has changed by more than 1/32 of itself.
     * It returns true only when the chosen type or size differs from the current one.
     */
    private boolean updateCompressionByRange()
    {
        long currentTimeDelta = getVisibleEndPoint() - getVisibleStartPoint();
        if( Math.abs( savedTimeDelta - currentTimeDelta ) > ( currentTimeDelta >> 5 ) )
        {
            int i = isIntraday() ? 0 : 1;
            int j = 0;
            // Scans the limit/value pairs until the width no longer exceeds a limit; the final
            // pair catches any larger width. Example: an intraday width of 100000 passes 45000 and
            // 90000 and stops at 180000, giving size 30 and type 2.
            for( ; j < compressionTable[i].length - 2 && currentTimeDelta > compressionTable[i][j]; j += 2 );
            int newCompressionSize = (int)( compressionTable[i][j + 1] >> 16 );
            int newCompressionType = (int)( compressionTable[i][j + 1] & 0xffffL );
			savedTimeDelta = currentTimeDelta;
            if( newCompressionType != zebraCompressionType || newCompressionSize != zebraCompressionSize )
            {
                zebraCompressionType = newCompressionType;
                zebraCompressionSize = newCompressionSize;
                return true;
            }
        }
        return false;
    }

    @Override
    public void recalculateIndexes()
    {
        // Index numbering is contiguous from 0. A break adds breakCapacity, and a data step
        // returns the running index after itself from calculateEndIndex.
        long index = 0L;
        for( int i = 0; i < size; i++ )
        {
            Step step = steps[i];
            if( step.isBreak )
            {
                step.startIndex = index;
                index += breakCapacity;
                step.endIndex = index;
            } else {
				index = step.calculateEndIndex( index );
			}
        }
    }

    /**
     * With isNeedRecrurcive, the indexes are always recomputed and the groups rebuilt. Without it,
     * groups are rebuilt only when needToRebuild finds a new compression, or unconditionally when
     * needToRebuild is false. New groups go into the back buffer and become visible only at the
     * swap at the end.
     */
    public synchronized void recalculateZebra( boolean isNeedRecrurcive, boolean needToRebuild )
    {
        StepGroup sampleGroup = null;
        try
        {
            if( isEmpty() ) {
				return;
			}
            // Clears the position memo, since indexes may change below.
            stepGroupCachedIndex = Long.MIN_VALUE;
    
            if( isNeedRecrurcive )
            {
                stepCalculator.recalculateIndexes();
                if( needToRebuild ) {
					updateCompressionByRange();
				}
            } else 
            {
                if( needToRebuild && !updateCompressionByRange() ) {
					return;
				}
            }
    
            boolean isGrayGroup = true;
            // Intraday layout: every break becomes one group of its own. Each data step is cut at
            // zebra period boundaries, so no group crosses a break.
            if( isBreaksVisible() )
            {
                // set alternative colors
                for( int i=0; i < size; i++ )
                {
                    Step sampleStep = steps[i];
                    if( sampleStep.isBreak )
                    {
                        sampleGroup = nextStepGroup();
                        sampleGroup.step = sampleStep;
                        sampleGroup.startDateTime = sampleStep.startDateTime;
                        sampleGroup.endDateTime = sampleStep.endDateTime;
                        sampleGroup.startIndex = sampleStep.startIndex;
                        sampleGroup.endIndex = sampleStep.endIndex;
                        sampleGroup.isBreak = sampleStep.isBreak;
                        // Colors change at a break only when another calculator is active.
                        if( stepCalculator != ZebraCache.this ) {
							isGrayGroup = !isGrayGroup;
						}
                    } else
                    {
                        long startDatetime  = sampleStep.startDateTime;
                        long endDatetime    = sampleStep.endDateTime;
                        // The last step is extended by the larger of getAheadPeriod and
                        // getCorrector, so the groups also cover the room to the right.
                        if( i == size - 1 ) {
							endDatetime    += Math.max(getAheadPeriod(), getCorrector());
						}
                        do
                        {
                            // trimAndAdaptForZebra followed by addPeriod gives the end of the
                            // zebra period in which startDatetime lies. The group then ends there
                            // or at the step end, whichever comes first.
                            long zebraGroupEndDatetime = DateTimeController.addPeriod(
                                DateTimeController.trimAndAdaptForZebra( startDatetime, zebraCompressionType, zebraCompressionSize ),
                                zebraCompressionType,
                                zebraCompressionSize );
                            long groupEndDatetime = Math.min( endDatetime, zebraGroupEndDatetime );
    
                            sampleGroup = nextStepGroup();
                            sampleGroup.step = sampleStep;
                            sampleGroup.startDateTime = startDatetime;
                            sampleGroup.endDateTime = groupEndDatetime;
                            sampleGroup.startIndex = sampleStep.calculateIndex( startDatetime, true );
                            sampleGroup.endIndex   = sampleStep.calculateIndex( groupEndDatetime, false );
                            sampleGroup.isBreak = false;
                            sampleGroup.isGray = isGrayGroup;
                            // With another calculator, the color flips only when a group reaches a
                            // full period end. A period cut by the step end keeps its color in the
                            // next group.
                            if( stepCalculator == ZebraCache.this || zebraGroupEndDatetime == groupEndDatetime ) {
                                isGrayGroup = !isGrayGroup;
                            }
                            startDatetime = groupEndDatetime;
                        } while( startDatetime < endDatetime );
                    }
                }
            } else
            {
                // Historic layout: groups follow zebra periods and may span several steps and
                // breaks. The start index comes from the step where a group starts, and the end
                // index from the last step it reaches.
                long startTime = Long.MIN_VALUE;
                int i = 0;
                Step sampleStep = steps[i];
                do
                {
                    if( startTime < sampleStep.startDateTime ) {
                        startTime = sampleStep.startDateTime;
                    }
                    long startIndex = sampleStep.calculateIndex( startTime, true );
                    long zebraGroupEndDatetime =
                        DateTimeController.addPeriod(
                            DateTimeController.trimAndAdaptForZebra( startTime, zebraCompressionType, zebraCompressionSize ),
                            zebraCompressionType,
                            zebraCompressionSize );
                    long val = sampleStep.endDateTime;
                    Step sampleEndStep = sampleStep;
                    // step over breaks until the step that reaches the end of the group
                    while( i < size )
                    {
                        val = sampleStep.endDateTime;
                        if( i == size - 1 ) {
							val += Math.max(getAheadPeriod(), getCorrector());
						}
                        if( zebraGroupEndDatetime < val ) {
                            break;
                        }
                        if( ++i >= size ) {
                            continue;
                        }
                        sampleStep = steps[i];
                        if( sampleStep.isBreak() && ++i < size ) {
                            sampleStep = steps[i];
                        }
                        if( zebraGroupEndDatetime < sampleStep.startDateTime ) {
                            break;
                        }
                        sampleEndStep = sampleStep;
                    }

                    long groupEndDatetime = Math.min( zebraGroupEndDatetime, val );
                    long endIndex = sampleEndStep.calculateIndex( groupEndDatetime, false );
                    // now it visible step and index. Let's build group step
                    sampleGroup = nextStepGroup();
                    sampleGroup.step = sampleEndStep;
                    sampleGroup.startDateTime = startTime;
                    sampleGroup.endDateTime = groupEndDatetime;
                    sampleGroup.startIndex = startIndex;
                    sampleGroup.endIndex = endIndex;
                    sampleGroup.isBreak = false;
                    sampleGroup.isGray = isGrayGroup;
                    isGrayGroup = !isGrayGroup;
                    // The next group begins at this period's end, or at the next step's start if
                    // that is later.
                    startTime = zebraGroupEndDatetime;
                } while( i < size );
            }
            // A final group of zero length is widened by one in both time and index, so that it is
            // not empty.
            if( sampleGroup != null && sampleGroup.endDateTime == sampleGroup.startDateTime )
            {
                sampleGroup.endDateTime += 1;
                sampleGroup.endIndex += 1;
            }
            // The new buffer becomes visible, and the old one's count is reset so nextStepGroup
            // can refill it next time.
            synchronized( getRecalculateLock() )
            {
                stepGroupCachedIndex = -2147483648L;

                // swap buffers
                groupBufferIndex = 1 - groupBufferIndex;
                stepGroupCounts[1 - groupBufferIndex] = 0;
            }
        } catch (Exception e)
        {
            logger.log(1, e);
        }
    }
	
	/**
	 * Binary search over the inclusive range [i, j] for the entry whose [startIndex, endIndex)
	 * holds index. On a miss it returns the last midpoint probed, or 0 for an empty range.
	 * Example: ranges [0,10), [10,20), [20,30) and index 15 give the first probe, 1, which is
	 * returned.
	 */
	private int searchStepIndex(long index, int i, int j, Step buffer[])
	    {
	        int i2 = 0;
	        for(; i <= j;)
	        {
	            // Addition binds tighter than shift, so this is (i + j) / 2.
	            i2 = i + j >> 1;
				Step step2 = buffer[ i2 ];
	            if( index < step2.getStartIndex() ) {
	                j = i2 - 1;
	            } else
	            {
					if( index >= step2.getEndIndex() ) {
						i = i2 + 1;
					} else {
						return i2;
					}
	            }
	        }
	
	        return i2;
	    }

	/**
	 * Clears the steps and the visible groups. The back buffer keeps whatever it holds.
	 */
	public void clearAll() {
        clear();
        clearStepGroups();
		
	}
    @Override
	public void clear()
	{
		// Clear extra information in table steps
        for(int i=this.size; i<steps.length; ){
        	steps[i++] = null;
		}
		super.clear();
		lastTickDateTime = 0;
	}
	
	public void clearStepGroups() {
		// Only the visible buffer is emptied.
		stepGroupCounts[ groupBufferIndex ] = 0;
	}
	
    /**
     * Spare capacity added on growth: 10 slots intraday, 31 historic.
     */
    protected int getExtentionValue() {
		return isIntraday()?10:31;
	}

    /**
     * Return index value of right edge including the ahead period.
     */
	public long getWidth() {
		return isEmpty()?getAheadPeriod():(steps[size()-1].getEndIndex()+getAheadPeriod());
	}

	public long getAheadPeriod() 
	{
		// The room after the data is at least aheadPeriodValue, or one eighth of the last end
		// index. Example: an end index of 8000 gives at least 1000.
		return size == 0?aheadPeriodValue:Math.max(aheadPeriodValue, getLastStep().endIndex >> 3);
	}

	public int getZebraCompressionSize() {
		return zebraCompressionSize;
	}

	public int getZebraCompressionType() {
		return zebraCompressionType;
	}

	public int getChildrenCompressionSize() {
		return childrenCompressionSize;
	}

	public int getChildrenCompressionType() {
		return childrenCompressionType;
	}

	protected int getPosition(long startIndex) {
		return extractPosition( binarySearch( startIndex ) );
	}
    /**
     * Returns null outside [0, size), including for the -1 start value of cachedStepIndex.
     */
    public Step getStep(int index) {
        return 0 <= index && index < size?steps[ index ]:null;
    }

    public Step getLastStep() {
        return size > 0?steps[size - 1]:null;
    }

    public StepGroup getStepGroup( int position ) {
        return 0 <= position && position < stepGroupCounts[groupBufferIndex]?
            stepGroups[groupBufferIndex][ position ]:null;
    }

    /**
     * Hands out the next group slot in the back buffer, reusing a StepGroup object left from an
     * earlier build when one exists. On growth, both buffers are reallocated 1000 slots beyond the
     * back buffer's length, and only the live entries are copied.
     */
    private StepGroup nextStepGroup()
    {
        int i = 1 - groupBufferIndex;
        if( stepGroups[i].length <= stepGroupCounts[i] )
        {
            StepGroup buffer[][] = new StepGroup[2][stepGroups[i].length + 1000];
            System.arraycopy( stepGroups[i], 0, buffer[i], 0, stepGroupCounts[i] );
            System.arraycopy( stepGroups[groupBufferIndex], 0, buffer[groupBufferIndex], 0, stepGroupCounts[groupBufferIndex] );
            stepGroups = buffer;
        }
        if( stepGroups[i][stepGroupCounts[i]] == null ) {
			stepGroups[i][stepGroupCounts[i]] = new StepGroup();
		}
        return stepGroups[i][stepGroupCounts[i]++];
    }

    /**
     * Times before the first step are extrapolated by the first step. Any other time, including
     * one inside a middle step, is converted by the last step.
     */
    public long assumePosition(long datetime)
    {
        if( isEmpty() ) {
			return Long.MIN_VALUE;
		}
        if( datetime < getStartDateTime(0) ) {
			return steps[0].calculateIndex(datetime, true);
		} else {
			return steps[size - 1].calculateIndex( datetime, false );
		}
    }

    public long getLastTickDateTime() {
		return lastTickDateTime;
	}
    
	public void setLastTickDateTime(long lastTickDateTime) {
		this.lastTickDateTime = lastTickDateTime;
	}

    @Override
	public long getEndDateTime() {
		// An empty cache returns Long.MIN_VALUE, so callers comparing times see it as earlier than
		// everything.
		return isEmpty()?Long.MIN_VALUE:getEndDateTime(size() - 1);
	}
	
    @Override
	public long getLastTickEndDateTime() {
		return getEndDateTime();
	}

	public long getEndDateTimeWithAhead() {
		return this.getEndDateTime()+getAheadPeriod();
	}

	@Override
	public long getStartPeriod() {
		return startPeriod;
	}

	@Override
	public long getEndPeriod() {
		return endPeriod;
	}
	

	@Override
	public long getStartDateTime() {
		return isEmpty()?Long.MIN_VALUE:getStartDateTime(0);
	}

	public long getBreakCapacity() {
		return breakCapacity;
	}

	public boolean isIntraday()
	{
        // Uses the same threshold of 5 as setCompression.
        return childrenCompressionType < 5;
	}

	public boolean isBreaksVisible() {
		return isIntraday();
	}

    /**
     * Also tells the panel that a TrendTickCache has started loading. The counter is changed under
     * the dataCaches lock that readData waits on.
     */
    public void incraseActiveRequests(ChartTickCache cache)
    {
    	if( cache instanceof TrendTickCache) {
			getChartPanel().fireDataLoadActivity( cache.getInstrument(), true );
		}
        synchronized( dataCaches ) {
			activeRequests++;
		}
    }

    /**
     * The counter never drops below 0. At 0, notify wakes readData. It returns true once nothing
     * is pending.
     */
    public boolean reduceActiveRequests(ChartTickCache cache)
    {
    	if( cache instanceof TrendTickCache) {
			getChartPanel().fireDataLoadActivity( cache.getInstrument(), false );
		}
    	synchronized( dataCaches )
        {
            if( activeRequests > 0 ) {
				activeRequests--;
			}
            if( activeRequests == 0 ) {
				dataCaches.notify();
			}
        }
        return activeRequests == 0;
    }

    @Override
    public boolean isStandart() {
        return true;
    }

	/**
	 * The ellipse has the two points as opposite corners of its bounding box: its centre is their
	 * midpoint and its semi-axes are half their distances, in index and scale units. Each polyline
	 * segment from fromPoint on is intersected with it, and hits are converted back to date and
	 * value.
	 */
	public CTrendPoint[] findElipseAndPolylineIntersection( ChartPoint fromPoint, ChartPoint toPoint, ChartPoint[] drawingPoints, ChartComponent zebraPanel, ChartPaintObject drawingContext ) 
	{
    	if( fromPoint == null || toPoint== null || drawingPoints == null || drawingPoints.length < 2 ) {
			return new CTrendPoint[] {};
		} else
    	{
    		ChartScaleConvertor scaleConverter = drawingContext.getScaleConverter();

    		long     dateTime1          = convertDateTimeToIndex( fromPoint.getDateTime() );
            long     dateTime2          = convertDateTimeToIndex( toPoint.getDateTime() );
            double   val1               = scaleConverter.convertValueToScaleValue( fromPoint.getValue() );
            double   val2               = scaleConverter.convertValueToScaleValue( toPoint.getValue() );
            
			int      i                  = 0;
			long     prevDateTime       = drawingPoints[ i ].getDateTime();
			double   prevPosition       = drawingPoints[ i ].getValue();
			
			//масштабирование, для устойчивости
			double   indexShrink        = 1000;
			
			// The shrink is applied here to the x semi-axis and to every segment x below, and
			// undone when a hit is converted back.
			double   xSemiaxis         = Math.abs( (double)( dateTime2 - dateTime1 ) )*0.5/indexShrink;
			double   ySemiaxis         = Math.abs( val2 - val1 )*0.5;
			
			long     xOffset            = ( dateTime2 + dateTime1 )>>1;
			double   yOffset            = ( val1 + val2 )*0.5;
			
			List     listOfIntersectionPoints = new ArrayList();
			
			double   koef;
			double   A;
			double   B;
			
			double   xIntersect1;
			double   yIntersect1;
			double   xIntersect2;
			double   yIntersect2;
			
			// Stops after the first segment that starts past toPoint, or at the last point.
			while( prevDateTime <= toPoint.getDateTime() && ++i < drawingPoints.length )
			{
				long     curDateTime = drawingPoints[ i ].getDateTime();
                double   curPosition = drawingPoints[ i ].getValue();
                
				// Segments ending before fromPoint are skipped, but their end becomes the next
				// segment's start.
				if( curDateTime < fromPoint.getDateTime() )
	            {
					prevDateTime    = curDateTime;
					prevPosition    = curPosition;
                    continue;
                }
				
				// Segment ends are measured from the ellipse centre, so the ellipse equation
				// reduces to x²/X² + y²/Y² = 1.
				double x1	             = ( convertDateTimeToIndex( prevDateTime ) - xOffset )/indexShrink;
				double y1  	             = ( scaleConverter.convertValueToScaleValue( prevPosition ) - yOffset );
				double x2	             = ( convertDateTimeToIndex( curDateTime ) - xOffset )/indexShrink;
				double y2  	             = ( scaleConverter.convertValueToScaleValue( curPosition ) - yOffset );
				
				// vertical line segment
                if( Math.abs( x2 - x1 ) < 1e-8 )
                {
                    // A vertical segment at x = koef meets the ellipse at y = ±Y·sqrt(1 - (x/X)²).
                    // The case is skipped when B < 0, where the line misses the ellipse.
                    koef = (x2 + x1)*0.5;
                    A = koef/xSemiaxis;
                    B = 1.0 - A*A;
                    if( B >= 0.0 )
                    {
                        xIntersect1 = koef;
                        xIntersect2 = koef;
                        yIntersect1 = ySemiaxis*Math.sqrt(B);
                        yIntersect2 = -yIntersect1;
                        
                        if (xIntersect1 <= x2 && xIntersect1 >= x1 && yIntersect1 <= Math.max(y2, y1) && yIntersect1 >= Math.min(y2, y1) )
                        {
                        	// The tendency is +1 for a rising segment and -1 otherwise.
                        	int tendency = ((y2 > y1) ? 1 : -1);
                            listOfIntersectionPoints.add( new CTrendPoint( convertIndexToDateTime( (long)( xIntersect1*indexShrink + xOffset ) ), scaleConverter.convertScaleValueToValue( yIntersect1 + yOffset ), tendency) );
                        }
                        if (xIntersect2 <= x2 && xIntersect2 >= x1 && yIntersect2 <= Math.max(y2, y1) && yIntersect2 >= Math.min(y2, y1) )
                        {
                        	int tendency = ((y2 > y1) ? 1 : -1);
                            listOfIntersectionPoints.add( new CTrendPoint( convertIndexToDateTime( (long)( xIntersect2*indexShrink + xOffset ) ), scaleConverter.convertScaleValueToValue( yIntersect2 + yOffset ), tendency) );
                        }
                    }
                }
                // horizontal line segment
                else if (Math.abs( y2 - y1 ) < 1e-8)
                {
                    // A horizontal segment at y = koef meets the ellipse at x = ±X·sqrt(1 -
                    // (y/Y)²).
                    koef = (y2 + y1)*0.5;
                    A = koef/ySemiaxis;
                    B = 1.0 - A*A;
                    if( B >= 0.0 )
                    {
                        xIntersect1 = xSemiaxis*Math.sqrt(B);
                        xIntersect2 = -xIntersect1;
                        yIntersect1 = koef;
                        yIntersect2 = koef;
                        
                        if (xIntersect1 <= x2 && xIntersect1 >= x1 && yIntersect1 <= Math.max(y2, y1) && yIntersect1 >= Math.min(y2, y1) )
                        {
                        	// For a horizontal segment the tendency is the sign of x·y at the hit,
                        	// that is, its quadrant about the centre.
                        	int tendency = ((xIntersect1*yIntersect1 > 0) ? 1 : -1);
                            listOfIntersectionPoints.add( new CTrendPoint( convertIndexToDateTime( (long)( xIntersect1*indexShrink + xOffset ) ), scaleConverter.convertScaleValueToValue( yIntersect1 + yOffset ), tendency) );
                        }
                        if (xIntersect2 <= x2 && xIntersect2 >= x1 && yIntersect2 <= Math.max(y2, y1) && yIntersect2 >= Math.min(y2, y1) )
                        {
                        	int tendency = ((xIntersect2*yIntersect2 > 0) ? 1 : -1);
                            listOfIntersectionPoints.add( new CTrendPoint( convertIndexToDateTime( (long)( xIntersect2*indexShrink + xOffset ) ), scaleConverter.convertScaleValueToValue( yIntersect2 + yOffset ), tendency) );

                        }
                    }
                }
	            else
	            {
                    double a = Math.abs(x2 - x1);
                    double dy = y2 - y1;
                    
                    // The line is y = B0 + (dy/a)·x. Substituting it gives (Y² + K0²)y² - 2Y²B0·y
                    // + Y²(B0² - K0²) = 0, with K0 = X·dy/a. Its discriminant reduces to Y²K0²(A0
                    // - B0²), so the sign test uses only A0 - B0².
                    double B0 = y1 - x1/a*dy;
                    double K0 = xSemiaxis/a*dy;
                    double A0 = ySemiaxis*ySemiaxis + K0*K0;
                    double discriminant = A0 - B0*B0;
                    
                    if( discriminant >= 0.0 )
                    {
                        double root = Math.sqrt( discriminant );
                        yIntersect1 = ySemiaxis*( ( ySemiaxis*B0 - K0*root )/A0 );
                        // x comes back from the line equation, x = (y - B0)·a/dy. A hit counts
                        // only inside the segment's bounding box.
                        xIntersect1 = ( yIntersect1 - B0 )/dy*a;
                        if (xIntersect1 <= x2 && xIntersect1 >= x1  && yIntersect1 <= Math.max(y2, y1) && yIntersect1 >= Math.min(y2, y1) )
                        {
                        	int tendency = ((y2 > y1) ? 1 : -1);
                            listOfIntersectionPoints.add( new CTrendPoint( convertIndexToDateTime( xOffset + (long)( xIntersect1*indexShrink ) ), scaleConverter.convertScaleValueToValue( yIntersect1 + yOffset ), tendency) );
                        }
                        yIntersect2 = ySemiaxis*( ( ySemiaxis*B0 + K0*root )/A0 );
                        xIntersect2 = ( yIntersect2 - B0 )/dy*a;
                        if (xIntersect2 <= x2 && xIntersect2 >= x1 && yIntersect2 <= Math.max(y2, y1) && yIntersect2 >= Math.min(y2, y1) )
                        {
                        	int tendency = ((y2 > y1) ? 1 : -1);
                            listOfIntersectionPoints.add( new CTrendPoint( convertIndexToDateTime( xOffset + (long)( xIntersect2*indexShrink ) ), scaleConverter.convertScaleValueToValue( yIntersect2 + yOffset ), tendency) );
                        }
                    }
	            }
                prevDateTime = curDateTime;
                prevPosition = curPosition;
	        }
			
			CTrendPoint[] intersections  =  new CTrendPoint[ listOfIntersectionPoints.size() ];
			listOfIntersectionPoints.toArray(intersections);
			
			return intersections;
    	}
	}

	/**
	 * Walks both polylines together in index order, as in a merge. Whenever the current segments'
	 * index ranges overlap, ChartMath tests them for a crossing. lastTendency carries the previous
	 * crossing's trend into the next test.
	 */
	public CTrendPoint[] findIntersection( ChartPoint[] m0RawLine, ChartPoint[] srcPoints, ChartComponent panel, ChartPaintObject drawingContext )
    {
		if( m0RawLine == null || srcPoints == null || m0RawLine.length < 2 || srcPoints.length < 2 ) {
			return new CTrendPoint[] {};
		} else
        {
			List              list     = new ArrayList();
			int      lastTendency = 0 ;
			int               i        = 1;
			int               j        = 1;
			int               i1       = -1;
			int               j1       = -1;
			long     m0               = convertDateTimeToIndex( m0RawLine[0].getDateTime() );
			long     s0               = convertDateTimeToIndex( srcPoints[0].getDateTime() );
			long             m1          = 0;
			long             s1          = 0;

            // On a logarithmic scale, the values are compared after bidirectionalLog. Each found
            // value is mapped back with Math.pow(E, v).
            if (panel.getScaleConverter().isLogarithmic()) {
                do
                {
                    // i1 and j1 remember which end points are already converted, so an unchanged
                    // end is not converted again.
                    if( i != i1 )
                    {
                        i1 = i;
                        m1 = convertDateTimeToIndex( m0RawLine[i1].getDateTime() );
                    }
                    if( j != j1 )
                    {
                        j1 = j;
                        s1 = convertDateTimeToIndex( srcPoints[j1].getDateTime() );
                    }
                    if( m1 >= s0 && s1 >= m0 ) {
                        CTrendPoint sampleIntersection = ChartMath.getIntersectionPoint(
                                m0, ChartMath.bidirectionalLog(m0RawLine[i1 - 1].getValue()),
                                m1, ChartMath.bidirectionalLog(m0RawLine[i1].getValue()),
                                s0, ChartMath.bidirectionalLog(srcPoints[j1 - 1].getValue()),
                                s1, ChartMath.bidirectionalLog(srcPoints[j1].getValue()),
                                lastTendency);
                        if( sampleIntersection != null ) {
                            if( sampleIntersection.getTrend() != 0 ) {
                                lastTendency = sampleIntersection.getTrend();
                            }
                            // The point's date-time holds an index from ChartMath at this stage
                            // and is converted back here.
                            sampleIntersection.setDateTime( convertIndexToDateTime( sampleIntersection.getDateTime() ) );
                            sampleIntersection.setValue(Math.pow(Math.E, sampleIntersection.getValue()));
                            list.add( sampleIntersection );
                        }
                    }
                    // The segment that ends first is advanced, or both on a tie. Example: end
                    // indexes [0, 10, 20] against [0, 15]: the first line advances at 10, then the
                    // second at 15, and the loop ends.
                    boolean advanceFirst = m1 <= s1;
                    boolean advanceSecond = s1 <= m1;
                    if( advanceFirst )
                    {
                        m0 = m1;
                        i++;
                    }
                    if( advanceSecond )
                    {
                        s0 = s1;
                        j++;
                    }
                } while( i < m0RawLine.length && j < srcPoints.length );
            } else {
                do
                {
                    if( i != i1 )
                    {
                        i1 = i;
                        m1 = convertDateTimeToIndex( m0RawLine[i1].getDateTime() );
                    }
                    if( j != j1 )
                    {
                        j1 = j;
                        s1 = convertDateTimeToIndex( srcPoints[j1].getDateTime() );
                    }
                    if( m1 >= s0 && s1 >= m0 ) {
                        CTrendPoint sampleIntersection = ChartMath.getIntersectionPoint(
                                m0, m0RawLine[i1 - 1].getValue(),
                                m1, m0RawLine[i1].getValue(),
                                s0, srcPoints[j1 - 1].getValue(),
                                s1, srcPoints[j1].getValue(),
                                lastTendency);
                        if( sampleIntersection != null ) {
                            if( sampleIntersection.getTrend() != 0 ) {
                                lastTendency = sampleIntersection.getTrend();
                            }
                            sampleIntersection.setDateTime( convertIndexToDateTime( sampleIntersection.getDateTime() ) );
                            list.add( sampleIntersection );
                        }
                    }
                    boolean advanceFirst = m1 <= s1;
                    boolean advanceSecond = s1 <= m1;
                    if( advanceFirst )
                    {
                        m0 = m1;
                        i++;
                    }
                    if( advanceSecond )
                    {
                        s0 = s1;
                        j++;
                    }
                } while( i < m0RawLine.length && j < srcPoints.length );
            }
			CTrendPoint[] intersections = new CTrendPoint[ list.size() ];
			list.toArray( intersections );
			return intersections;
        }
	}

    /**
     * Searching dot's intersection for specified line object. Second parameter
     * is a line of object that cause dependance.
     * 
     * @param m0Line primitive to work. In this case - AbstractCLine
     * @param srcPoints dot's of intersection object
     */
	public CTrendPoint[] findIntersection( AbstractCLine m0Line, ChartPoint[] srcPoints, ChartComponent panel, ChartPaintObject drawingContext )
	{
		if( m0Line == null || srcPoints == null || srcPoints.length < 2 ) {
			return new CTrendPoint[] {};
		} else
        {

			List              list     = new ArrayList();
			int               j        = 1;
            final ChartScaleConvertor convertor     = drawingContext.getScaleConverter();
            final boolean            isLogarithmic  = convertor.isLogarithmic();
            final long                    m0Start        = m0Line.getStartDateTime();
            final long                    m0End          = m0Line.getEndDateTime();
            final long               m0Left         = convertDateTimeToIndex( m0Start );
            final long               m0Right        = convertDateTimeToIndex( m0End );
            final double                     m0StartVal     = isLogarithmic ? ChartMath.bidirectionalLog(m0Line.getStartValue()) : m0Line.getStartValue();
            final double                     m0EndVal       = isLogarithmic ? ChartMath.bidirectionalLog(m0Line.getEndValue()) : m0Line.getEndValue();
			long     s0        = convertDateTimeToIndex( srcPoints[0].getDateTime() );
			long             s1      = 0;
            int                  lastTendency = 0;

            // Skips source points whose next point still precedes the line's start.
            while( j + 1 < srcPoints.length &&
                    m0Start > srcPoints[ j + 1 ].getDateTime() ) {
				j++;
			}
            // Continues while the source segment starts no later than the line's end. s0 holds the
            // previous source point's index as the walk advances.
            while( j < srcPoints.length && 
                    srcPoints[ j - 1 ].getDateTime() <= m0End )
            {
                s1 = convertDateTimeToIndex( srcPoints[ j ].getDateTime() );
                // ChartMath is called only when the index ranges overlap. The line's ends are
                // converted once, before the loop.
                if( m0Right >= s0 && s1 >= m0Left ) {
                    final CTrendPoint intersection;
                    if( isLogarithmic )
                        intersection = ChartMath.getIntersectionPoint(
                                                                      m0Left, m0StartVal,
                                                                      m0Right, m0EndVal,
												s0, ChartMath.bidirectionalLog(srcPoints[j-1].getValue()),
												s1, ChartMath.bidirectionalLog(srcPoints[j].getValue()),
										lastTendency);
                    else {
                        intersection = ChartMath.getIntersectionPoint(
                                m0Left, m0StartVal,
                                m0Right, m0EndVal,
                                s0, srcPoints[ j - 1 ].getValue(),
                                s1, srcPoints[ j ].getValue(),
                                lastTendency );
                    }

                    if( intersection != null )
                    {
                        if( intersection.getTrend() != 0 ) {
                            lastTendency = intersection.getTrend();
                        }
                        intersection.setDateTime( convertIndexToDateTime( intersection.getDateTime() ) );
                        if (isLogarithmic)
                            intersection.setValue(Math.pow(Math.E, intersection.getValue()));

                        list.add( intersection );
                    }
                }
                s0  = s1;
				j++;
            }

			CTrendPoint[] intersections  = new CTrendPoint[ list.size() ];
			list.toArray( intersections );
			return intersections;
		}
	
    }

    /**
     * Searching point's intersection for horizontal line.
     * 
     * @return array of appropriate point
     */
	public CTrendPoint[] findIntersection( double line, ChartPoint[] srcPoints, ChartComponent zebraPanel, ChartPaintObject drawingContext )
    {
        if( srcPoints == null || srcPoints.length < 2 ) {
			return new CTrendPoint[] {};
		} else {
			List list = new ArrayList();
			ChartPoint p1 = srcPoints[0];
			final boolean isLogarithmic  = drawingContext.getScaleConverter().isLogarithmic();
			final double  lineLevel      = isLogarithmic ? ChartMath.bidirectionalLog(line) : line;

			for( int i = 1; i < srcPoints.length; i++ )
            {
                ChartPoint p2 = srcPoints[i];
                double p1v = p1.getValue();
                double p2v = p2.getValue();

                // The crossing test compares raw values with the raw level. Both bounds are
                // inclusive, so a point lying exactly on the line is reported by both segments
                // that share it.
                if(	(p2v <= line && p1v >= line) || (p2v >= line && p1v <= line) ) {
					double px1;
					double px2;
					if(isLogarithmic) {
						px1 = ChartMath.bidirectionalLog(p1v);
						px2 = ChartMath.bidirectionalLog(p2v);
					} else {
						px1 = p1v;
						px2 = p2v;
					}

					// On a logarithmic scale, the position along the segment is found in log
					// space. It is then applied linearly between the two end indexes.
					double mul = ChartMath.calculateMultiplierSameX(px1, px2, lineLevel);
					long startIndex = convertDateTimeToIndex( p1.getDateTime() );
					long endIndex   = convertDateTimeToIndex( p2.getDateTime() );
					double xcoord 	=  startIndex + mul * (endIndex - startIndex);

					// A tolerance of 0.001 index keeps hits at the segment ends despite rounding.
					if(startIndex <= xcoord + 0.001 && xcoord - 0.001 <= endIndex) {
				
						// The tendency is 1 when p1 is above the level, -1 when only p2 is, and 0
						// when neither is. Example: p1 at 10, p2 at 5 and a level of 8 give 1.
						int tendency = p1v > line? 1 : (p2v > line? -1 : 0);
						list.add( new CTrendPoint( convertIndexToDateTime( (long)xcoord ), line, tendency ) );
					}
                }
                p1 = p2;
            }
			CTrendPoint[] intersections = new CTrendPoint[ list.size() ];
			list.toArray( intersections );
			return intersections;
		}
    }
	
    @Override
	public String toString()
	{
        // Lists every step and then every visible group, one per line separated by CRLF, after the
        // width and the array capacity.
        final StringBuffer sample = new StringBuffer();
        sample.append( super.toString() ).append( " [0," ).append( getWidth() ).append( "], Total: " ).append( steps.length ).append( "\r\n" );
        for( int i = 0; i < size; i++ )
        {
            Step step = getStep( i );
            sample.append( "[" ).append( i ).append( "]: " ).append( step ).append( "," ).append( "\r\n" );
        }
        sample.append( "--------------" ).append( "\r\n" );
        for( int i = 0; i < stepGroupCounts[groupBufferIndex]; i++ )
        {
            StepGroup buffer = getStepGroup( i );
            sample.append( "[" ).append( i ).append( "]: " ).append( buffer );
            sample.append( "," ).append( "\r\n" );
        }
        return sample.toString();
	}
	
	/**
	 * Receives the compression value picked in setCompression. recalculateZebra reads it back
	 * through getCorrector to extend the last step.
	 */
	protected abstract void setCorrector(long correctionValue);
    protected abstract ChartPanel getChartPanel();
    /**
     * updateCompressionByRange uses the difference between these two values as the visible width.
     */
    protected abstract long getVisibleEndPoint();
    protected abstract long getVisibleStartPoint();
    protected abstract ChartTrendObject getRootLine();
    protected abstract long getCorrector();
    protected abstract long getVisibleRangeStartIndex();
    protected abstract long getVisibleRangeEndIndex();
    protected abstract double getZoom();
	
}
