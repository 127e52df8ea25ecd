/*
 * Adds a BUY/SELL filter to a signal container, kept as a two-bit mask in signalsTypes.
 * updateConfigurationParameters offers the mask as two check boxes under the "BuySell" key.
 * acceptConfigurationParameters reads those boxes back and re-checks all signals when either flag
 * changed. write and read store the two flags as "Buy" and "Sell" attributes on the element
 * produced or consumed by the superclass.
 */
package com.miratra.chart.gui.components.signals;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.config.fields.CheckBoxField;
import com.miratra.chart.gui.config.fields.DoubleFieldsPanel;
import com.miratra.xml.DomHelper;

import org.w3c.dom.Element;

/**
 * Signal container with BUY/SELL filtering. This class handles following specifics:
 * <ul>
 * <li>Configuration Parameters, with Accept/Cancel, are updated
 * <li>Persistence is updated to store BUY/SELL attributes of Containers
 * </ul>  
 */
public abstract class AbstractBuySellSignalContainer extends AbstractSignalContainer {
	
	private static final int BUY_FLAG  = 1;
	private static final int SELL_FLAG = 2;
	
	/**
	 * Bit 1 is BUY and bit 2 is SELL, so 3 means both, 0 means neither.
	 */
	protected int signalsTypes = SELL_FLAG | BUY_FLAG; // "All" by default
	
	/**
	 * Constructor.
	 * 
	 * @throws UnsupportedPaintObjectException - may be thrown by the super constructor
	 */
	public AbstractBuySellSignalContainer(ChartComponent chartComponent, ChartMultiPaintObject parentObject, String name) throws UnsupportedPaintObjectException {
		super(chartComponent, parentObject, name);
	}
	
	/**
	 * Adds the BUY/SELL check boxes.
	 */
	@Override
	public boolean updateConfigurationParameters(ConfigurationParameters configParameters) {
		boolean updated = super.updateConfigurationParameters(configParameters);
		// The check boxes are added only when the superclass accepted the update, so no "BuySell"
		// panel exists otherwise.
		if(updated) {
			configParameters.addParameter("BuySell", 
					new DoubleFieldsPanel(new CheckBoxField(isBuyActive(), "Buy"), new CheckBoxField(isSellActive(), "Sell")));
		}
		return updated;
	}
	
	/**
	 * Need to check all signals
	 */
	@Override
	public boolean acceptConfigurationParameters(ConfigurationParameters configParameters) {
		boolean accepted = super.acceptConfigurationParameters(configParameters);
		
		DoubleFieldsPanel bsParams = (DoubleFieldsPanel)configParameters.getParameter("BuySell");
		boolean bsChanged = false;
		
		if(bsParams != null) {
			// Field1 is cast as the Buy box and field2 as the Sell box, matching the order in
			// which updateConfigurationParameters built the panel.
			if(isBuyActive() != ((CheckBoxField)bsParams.getField1()).isSelected()) {
				setBuyActive(!isBuyActive());
				bsChanged = true;
			}
			if(isSellActive() != ((CheckBoxField)bsParams.getField2()).isSelected()) {
				setSellActive(!isSellActive());
				bsChanged = true;
			}
			
			// Long.MIN_VALUE is passed as the start, so signals are re-checked over the whole
			// range after a filter change.
			if(bsChanged) checkSignals(Long.MIN_VALUE);
		}
		
		// The result is true if either the superclass accepted or a flag changed.
		return accepted | bsChanged;
	}
	
	public void setBuyActive(boolean flag) {
		// Masking with SELL_FLAG clears only the buy bit: 3 & 2 gives 2, keeping SELL as it was.
		if(flag) signalsTypes |= BUY_FLAG;
		else     signalsTypes &= SELL_FLAG;
	}

	public void setSellActive(boolean flag) {
		// Masking with BUY_FLAG clears only the sell bit: 3 & 1 gives 1.
		if(flag) signalsTypes |= SELL_FLAG;
		else     signalsTypes &= BUY_FLAG;
	}

	public boolean isBuyActive() { return (signalsTypes & BUY_FLAG) > 0; }

	public boolean isSellActive() { return (signalsTypes & SELL_FLAG) > 0; }
	
	//----------------------------------- Persistence --------------------------------------------------------------
	
	/**
	 * Overriden to store BUY/SELL attributes.
	 */
	@Override
	public Element write(Element parent, int step) {
		Element methodEL = super.write(parent, step);
		DomHelper.setAttribute(methodEL, "Buy",  isBuyActive());
		DomHelper.setAttribute(methodEL, "Sell", isSellActive());
		return methodEL;
	}


	/**
	 * Overriden to process BUY/SELL attributes.
	 */
	@Override
	public void read(Element method, int step) {
		super.read(method, step);
		setBuyActive (DomHelper.getAttribute(method, "Buy",  isBuyActive()));
		setSellActive(DomHelper.getAttribute(method, "Sell", isSellActive()));
	}  

}
