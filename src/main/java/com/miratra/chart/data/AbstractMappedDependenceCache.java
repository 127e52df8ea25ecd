/*
 * Dependence cache that, when the parent is a tick cache and some source flags are accepted,
 * derives each value from the tick's open, high, low, close and volume fields instead of from the
 * parent's plain value. Each source is one bit: acceptedValues holds the allowed bits and mapValue
 * holds the selected one. The selection is offered as a localized combo box in configuration,
 * mapped back to a bit when accepted, and stored in XML under the Source attribute by its name
 * from NAMES. Hidden mapping keeps the derivation active but hides it from configuration and from
 * the source name.
 */
package com.miratra.chart.data;

import com.cortalconsors.service.gui.ichart.ChartConfigurationElements;
import com.cortalconsors.service.gui.ichart.ChartDataCache;
import com.cortalconsors.service.gui.ichart.ChartDataHistoricTick;
import com.cortalconsors.service.gui.ichart.ChartTickCache;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.Configurator;
import com.miratra.chart.gui.config.fields.ComboBoxField;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import org.w3c.dom.Element;

public class AbstractMappedDependenceCache extends AbstractDependenceCache implements Configurator, ChartConfigurationElements {
	public static final int CLOSE = 1;
	public static final int OPEN = 2;
	public static final int HIGH = 4;
	public static final int LOW = 8;
	public static final int VOLUME = 16;
	public static final int TYPICAL = 32;
	public static final int MEDIAN = 64;
	public static final int WEIGTHED = 128;
	public static final int SMOOTHED = 256;
	public static final int MEDIAN_SMOOTHED = 512;
	
	/**
	 * CLOSE, OPEN, HIGH and LOW together (1 + 2 + 4 + 8).
	 */
	public static final int ALL_NOT_COMPLEX_NO_VOLUME = 15; 

	/**
	 * Every source except VOLUME (1023 minus 16).
	 */
	public static final int ALL_COMPLEX_NO_VOLUME = 1007; 

	/**
	 * The five plain tick fields, CLOSE through VOLUME.
	 */
	public static final int ALL_NOT_COMPLEX = 31; // 0x1F
	public static final int ALL_COMPLEX = 1023; // 0x3FF
	
	/**
	 * Indexed by bit position: entry i names the flag 1 << i.
	 */
	static final String[] NAMES = new String[] {
		"Close", "Open", "High", "Low", "Volume", "Typical", "Median", "Weigthed", "Smoothed", 
		"Media Smoothed"};
	

	protected int acceptedValues = 0;
	protected ChartTickCache tickCache;
	protected int mapValue = CLOSE;
	/**
	 * True only when accepted values are non-zero and the parent is a tick cache.
	 */
	private boolean useMapping = false;
	private boolean hiddenMapping = false;


    /**
     * Shifts right until 1 remains, so the shift count is the bit position: HIGH (4) stops at
     * index 2, "High". A map value of 0 gives an empty string.
     */
    private String getMapValueName() {
        int n = getMapValue();
        for (int i = 0; i < NAMES.length; i++) {
            if(n == 1){
                return NAMES[i];
            }
            n >>= 1;
        }
        return "";
    }
    
	/**
	 * Inverse of the name lookup: "Low" returns 8, while null or an unknown name returns 0.
	 */
	private int parseMapValue(String value) {
	    if(value != null){
	        int n = 1;
	        for (int i = 0; i < NAMES.length; i++) {
	            if(NAMES[i].equals(value)){
	                return n;
	            }
	            n <<= 1;
	        }
	    }
        return 0;
    }

    
    public AbstractMappedDependenceCache() {
    }
    
    public AbstractMappedDependenceCache(int acceptedValues) {
    	setAcceptedValues(acceptedValues);
    }

    public void setParentCacheDirect(ChartDataCache parentCache) {
        // Mapping depends on acceptedValues, which is why setAcceptedValues re-runs this method.
        useMapping = isPermitUseMap() && parentCache instanceof ChartTickCache;
    	tickCache = useMapping ? (ChartTickCache)parentCache : null;
    	super.setParentCacheDirect(parentCache);
    }

    public void setAcceptedValues(int acceptedValues) {
    	this.acceptedValues = acceptedValues;
    	setParentCacheDirect(parentCache);
    	// If the current source is not allowed, the lowest allowed bit is selected: accepting only
    	// VOLUME (16) while CLOSE is selected moves the selection to 16.
    	if((getMapValue() & acceptedValues) == 0 && acceptedValues != 0) {
            int n = 1;
    	    while(n != 0){
    	        if((n & acceptedValues) != 0){
                    setMapValue(n);
                    break;
    	        }
    	        n <<= 1;
    	    }
    	}
    }
    
	public boolean isPermitUseMap() {
		return acceptedValues != 0;
	}

    public double getParentValue(int i) {
    	if(useMapping){
    		// i is already a parent index, because getValue has added the offset.
    		ChartDataHistoricTick tick = tickCache.get(i);
    		if(tick != null){
    			switch(getMapValue()){
    			case HIGH:
    				return tick.getHighPrice();
    			case LOW:
    				return tick.getLowPrice();
    			case OPEN:
    				return tick.getOpenPrice();
    			case CLOSE:
    				return tick.getClosePrice();
    			case TYPICAL:
					// Multiplying by 0.3333333333 approximates division by three: close 10, high
					// 12 and low 8 give about 10.
					return (tick.getClosePrice() + tick.getHighPrice() + tick.getLowPrice()) * 0.3333333333;
    			case MEDIAN:
    				return (tick.getHighPrice() + tick.getLowPrice()) * 0.5; 
    			case WEIGTHED:
					// Close counts twice: (2 * close + high + low) / 4.
					return (tick.getClosePrice() + tick.getClosePrice() + tick.getHighPrice() + tick.getLowPrice()) * 0.25;
    			case VOLUME:
    				return tick.getVolume();
    			case SMOOTHED:
    				// Weighs the current close twice against the previous close; the first element
    				// has no predecessor and uses its own close.
    				return i == 0 ? tick.getClosePrice() : (tickCache.get(i-1).getClosePrice() + tick.getClosePrice() + tick.getClosePrice()) * 0.3333333333;
    			case MEDIAN_SMOOTHED:
    				if(i == 0) {
    					return (tick.getHighPrice() + tick.getLowPrice()) * 0.5;
    				} else {
						ChartDataHistoricTick ptick = tickCache.get(i-1);
						return ((ptick.getLowPrice() + ptick.getHighPrice())*0.5 + tick.getHighPrice() + tick.getLowPrice())*0.3333333333;
    				}
    			}
    			// Any other map value falls back to the close price.
    			return tick.getClosePrice();
    		}
    		// A missing tick yields NaN.
    		return Double.NaN;
        }
    	return super.getParentValue(i);
    }
    
    public String getSourceName(boolean shortSource) {
    	if (useMapping && !hiddenMapping){
    		if(shortSource){
    			return NLS.getNLS("Source.short."+getMapValue());
    		}
    		String name = NLS.getNLS("Source."+getMapValue());
    		// Only the text before the first comma of the localized name is kept.
    		int index = name.indexOf(',');
    		if(index > -1) {
    			name = name.substring(0, index);
    		}
    		return name;
    	}
        return null;
    }
    
	public void setHiddenMapping(boolean hidden) {
		hiddenMapping = hidden;
		// Hidden mapping still allows every source, so the derivation stays active whenever the
		// parent is a tick cache.
		setAcceptedValues(ALL_COMPLEX);
	}

	public boolean updateConfigurationParameters(ConfigurationParameters configParameters) {
		boolean updated = super.updateConfigurationParameters(configParameters);
		if(updated && useMapping && !hiddenMapping) {
	        int n = 0;
	        int m = 1;
	        // The first pass counts the accepted bits to size the array; the second pass fills it
	        // in bit order.
	        for (int i = 0; i < 32; i++) {
	            if((acceptedValues & m) != 0) {
	            	n++;
	            }
	            m <<= 1;
	        }
	        String[] names = new String[n];
	        n = 0;
	        String current = "";
	        m = 1;
            for (int i = 0; i < 32; i++) {
                if((acceptedValues & m) != 0) {
                	names[n] = NLS.getNLS("Source."+m);
                    if(getMapValue() == m){
                    	// Stays empty if the current map value is not among the accepted bits.
                    	current = names[n];
                    }
                	n++;
                }
                m <<= 1;
            }
			configParameters.addParameter("Source", new ComboBoxField(names, current));
		}
		return updated;
	}
	
	public boolean acceptConfigurationParameters(ConfigurationParameters configParameters) {
		boolean accepted = super.acceptConfigurationParameters(configParameters);
		if(useMapping && !hiddenMapping) {
			// The localized selection is matched back to its bit by testing each of the 32 bits;
			// the result becomes true only when the selection differs from the current source.
			String selectedName = (String)((ComboBoxField)configParameters.getParameter("Source")).getSelectedObject();
	        int m = 1;
	        for (int i = 0; i < 32; i++) {
	            if(NLS.getNLS("Source."+m).equals(selectedName)) {
	                if(getMapValue() != m){
	                    setMapValue(m);
	                    accepted = true;
	                }
	                break;
	            }
	            m <<= 1;
	        }
		}
		return accepted;
	}

	public void setMapValue(int mapValue) {
		this.mapValue = mapValue;
	}

	public int getMapValue() {
		return mapValue;
	}

	public String getParametersString(boolean shortName, boolean showSource, boolean complexString) {
		// The super call binds to the parent class's two-argument version, not to the override
		// below.
		String params = super.getParametersString(shortName, complexString);
		String source = showSource ? getSourceName(shortName) : null;
		// Joins the parent's parameter text and the source with a semicolon, or returns the source
		// alone when the parent text is null.
		return params != null ? params + ";" + source : source;
	}
	
	public String getParametersString(boolean shortName, boolean complexString) {
        return getParametersString(shortName, true, complexString);
    }
    
    public void read(Element element, int version) {
        super.read(element, version);
        // A missing attribute defaults to the first name, Close.
        setMapValue(parseMapValue(DomHelper.getAttribute(element, "Source", NAMES[0])));
    }
    
    public Element write(Element element, int version) {
        Element rootElement = super.write(element, version);
        // The source is written only while the derivation is active.
        if(useMapping) { 
            DomHelper.setAttribute(rootElement, "Source", getMapValueName());
        }
        return rootElement;
    }
    
}
