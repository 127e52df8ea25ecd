package com.miratra.chart.gui.components.signals;

import com.cortalconsors.service.gui.ichart.Alarm;
import com.cortalconsors.service.gui.ichart.AlarmSource;
import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartInstrument;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.miratra.chart.data.core.AlarmEventImpl;
import com.miratra.chart.data.core.AlarmProcessor;
import com.miratra.gui.utils.GraphicsAdapter;

/**
 * A chart signal that is also its own Alarm. Its state moves from inactive to active through
 * createAlarm, and from active to canceled through cancel.
 */
public abstract class AbstractSignal implements Alarm {

	private AbstractSignalContainer 	signalsContainer;
	private ChartInstrument 			chartInstrument;
	
	private AlarmSource 			alarmSource;

	private int type;

	private String additionalInfo;

	// 0 - inactive, 1 - active, 2 - canceled
	private byte alarmState = 0;
	
	/**
	 * signalsContainer must not be null; the constructor dereferences it.
	 */
	public AbstractSignal(AbstractSignalContainer signalsContainer, int type) {
		this.signalsContainer  = signalsContainer;
		
		this.type 		       = type;
		
		// The instrument is taken once, at construction.
		this.chartInstrument   = signalsContainer.getInstrument(); 
		
		// The alarm source is set only for alarm-source containers; otherwise it stays null and is
		// passed as null in cancel events.
		if(signalsContainer.isAlarmSource()) {
			this.alarmSource   = signalsContainer.getSignalsSource();
		}
	}

	/**
	 * Gets AbstractSignal container.
	 *
	 * @return AbstractSignal container
	 */
	public AbstractSignalContainer getSignalsContainer() { return signalsContainer; }


	/**
	 * Gets ChartComponent.
	 *
	 * @return ChartComponent
	 */
	protected ChartComponent getChartComponent() { return signalsContainer.getChartComponent(); }


	/**
	 * @see Alarm
	 */	
	@Override
	public synchronized boolean cancel() {
		// Only an active alarm can be canceled. Cancelling again, or cancelling an inactive alarm,
		// queues no event.
		if(alarmState == 1) {
			alarmState = 2;
			
			AlarmProcessor.getInstance().add(new AlarmEventImpl(this, 2, alarmSource, chartInstrument));
		}
		
		return isCanceled();
	}
	

	/**
	 * Gets True if Alarm canceled.
	 *
	 * @return boolean
	 */
	public boolean isCanceled() { return alarmState == 2; }
	

	/**
	 * Convert Chart value to screen coordinate, p.e. to calculate matching.
	 *
	 * @param levelValue level value
	 * 
	 * @return signal y
	 */
	public int convertValueToScreen(double levelValue) { return ((ChartPaintObject)signalsContainer.getParent()).convertValueToScreen(levelValue); }

	
	/**
	 * Gets name.
	 *
	 * @return Name
	 */
	public String getName(boolean decimalRepresentation) { return ""; }

	/**
	 * Checks If two signals are equals.
	 *
	 * @param so signal
	 * 
	 * @return boolean
	 */
	public boolean isEquals(AbstractSignal so) { return so != null && this.getClass() == so.getClass() && getType() == so.getType(); }

	
	/**
	 * @see Alarm
	 */	
	public AlarmSource getAlarmSource() { return alarmSource; }
	
	//-------------------------------------------- Alarm mechanism: ----------------------------------------------
	/**
	 * @see Alarm
	 */
	public synchronized Alarm createAlarm() {
		// This sets the state to active whatever it was before, including canceled. The signal
		// itself is returned as the alarm.
		alarmState = 1;
		return this;
	}
	
	
	/**
	 * Gets ChartInstrument.
	 *
	 * @return ChartInstrument
	 */
	public ChartInstrument getChartInstrument() { return chartInstrument; }

	//-------------------------------------------- Type: ----------------------------------------------
	/**
	 * Gets type.
	 *
	 * @return type
	 */
	public int getType() { return type; }

	/**
	 * Adapts this signal from the given one.
	 *
	 * @param signalCpoy AbstractSignal
	 * 
	 * @return boolean
	 */
	public boolean adaptFrom(AbstractSignal signalCpoy) {
		boolean adopted = false;
		
		// signalCpoy must not be null. Type, value and info are each compared and copied
		// separately.
		if(type != signalCpoy.getType()) {
			adopted = true;
	        type    =  signalCpoy.getType();
		}
		
		// Differences up to 1e-10 count as equal, so tiny floating-point drift is not reported as
		// a change.
		if(Math.abs(getValue() - signalCpoy.getValue()) > 1e-10) {
			adopted = true;
			setValue(signalCpoy.getValue());
		}
		
		String info = signalCpoy.getAdditionalInfo();
		// The reference test skips the case where both are null. A null info replaces a non-null
		// one, and vice versa.
		if(additionalInfo != info) {
			if(additionalInfo == null || (additionalInfo != null && !additionalInfo.equals(info))) {
				adopted = true;
				additionalInfo = info;
			}
		}
		
		return adopted;
	}
	
	//-------------------------------------------- Alarm: ------------------------------------------------------- 
	/**
	 * @see Alarm
	 */
	@Override
	public byte getAlarmState() { return alarmState; }


	/**
	 * Sets the alarm state.
	 */
	public void setAlarmState(byte state) { alarmState = state; }
	

	/**
	 * Gets ChartTool.
	 *
	 * @return ChartTool
	 */
	public ChartTool getChartTool() {
		// Any exception from the lookup yields null, so callers must handle a null tool.
		try {
			return getChartComponent().getChartPanel();
		}
		catch (Exception e) {
			/// no chart panel available
		}
		
		return null;
	}
	

	/**
	 * Gets AdditionalInfo.
	 *
	 * @return AdditionalInfo
	 */
	public String getAdditionalInfo() { return additionalInfo; }

	/**
	 * Sets AdditionalInfo.
	 *
	 * @param info AdditionalInfo
	 */
	public void setAdditionalInfo(String info) { this.additionalInfo = info; }
	

	/**
	 * Gets True if visible.
	 *
	 * @return boolean
	 */
	public boolean isVisible() {
		AbstractSignalContainer so = getSignalsContainer();
		
		// Visible only if the container exists. In one-signal mode, it must also be the last
		// signal. In only-alarm mode, its alarm must be active.
		return so != null && (so.getLastSignal() == this || !so.isOneSignalVisible()) &&  (getAlarmState() == 1 || !so.isOnlyAlarmVisible());
	}
	
	/**
	 * Paint.
	 *
	 * @param chartComponent  ChartComponent
	 * @param g               Graphics
	 * @param startXSignal    start x
	 * @param startYSignal	  start y
	 * @param scheme          ChartScheme
	 * @param selected        is selected
	 * @param page            page
	 * @param pages           pages
	 */
	public abstract void paint(ChartComponent chartComponent, GraphicsAdapter g, int startXSignal, int startYSignal, ChartScheme scheme, boolean selected, int page, int pages);

	/**
	 * Gets tooltip.
	 *
	 * @param chartComponent  ChartComponent
	 * @param g               Graphics
	 * @param x               x
	 * @param y               y
	 * 
	 * @return tooltip
	 */
	public abstract String getTooltipAt(ChartComponent chartComponent, GraphicsAdapter g, int x, int y);
	

	/**
	 * Gets info.
	 *
	 * @return info
	 */
	public abstract String getInfo();
	

	/**
	 * Gets x.
	 *
	 * @return x
	 */
	public abstract int getX();


	/**
	 * Gets y.
	 *
	 * @return y
	 */
	public abstract int getY();


	/**
	 * Gets value.
	 *
	 * @return value
	 */
	public abstract double getValue();


	/**
	 * Sets value.
	 *
	 * @param value value
	 */
	public abstract void setValue(double value);

}
