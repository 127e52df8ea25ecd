/*
 * Adds two label settings to a sticker: a type index (0 for "Auto", 1 for "Absolute") and a flag
 * for painting a line. The values pass through the configuration dialog:
 * updateConfigurationParameters adds a localized combo box and a checkbox, but only when the
 * superclass returned true. acceptConfigurationParameters reads them back. They are also saved to
 * and restored from XML attributes, where the type is stored by its fixed name rather than by the
 * localized label. acceptConfigurationParameters casts the "Type" and "Line" entries without
 * checking, so it relies on params that updateConfigurationParameters has filled.
 */
package com.miratra.chart.gui.components.stickers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.config.fields.CheckBoxField;
import com.miratra.chart.gui.config.fields.ComboBoxField;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import org.w3c.dom.Element;

public abstract class AbstractLabelSticker extends AbstractSticker {

	/**
	 * These fixed names are what goes into XML, and a name's position in the array is the
	 * stickerType value.
	 */
	private static final String[] TYPE_NAMES = new String[]{"Auto", "Absolute"}; //$NON-NLS-1$ //$NON-NLS-2$
	
    protected int stickerType;

    protected boolean isPaintLine;
	
    public AbstractLabelSticker(ChartComponent chartComponent, ChartMultiPaintObject paintObject) throws UnsupportedPaintObjectException {
    	super(chartComponent, paintObject);
        stickerType = 0;
        isPaintLine = true;
    }

	public boolean updateConfigurationParameters(ConfigurationParameters params) {

		boolean result = super.updateConfigurationParameters(params);

		if (result) {
			// The localized labels are kept in the same order as TYPE_NAMES, so the combo box's
			// selected index equals stickerType.
			String[] types = new String[]{NLS.getNLS(getObjectId("Auto")), NLS.getNLS(getObjectId("Absolute"))}; //$NON-NLS-1$ //$NON-NLS-2$
			String type = types[stickerType];
			params.addParameter("Type", new ComboBoxField(types, type)); //$NON-NLS-1$
			params.addParameter("Line", new CheckBoxField(isPaintLine())); //$NON-NLS-1$
		}
		
		return result;
	}

	public boolean acceptConfigurationParameters(ConfigurationParameters params) {
		
		// result may already be true from the superclass, and each local change can only set it to
		// true. It therefore reports whether anything changed at any level.
		boolean result = super.acceptConfigurationParameters(params);
		
		ComboBoxField typeOptions = (ComboBoxField) params.getParameter("Type"); //$NON-NLS-1$
		
		if (typeOptions.getSelectedIndex() != stickerType) {
			stickerType = typeOptions.getSelectedIndex();
			result = true;
		}
		
		CheckBoxField lineOptions = (CheckBoxField) params.getParameter("Line"); //$NON-NLS-1$
		
		if (lineOptions.isSelected() != isPaintLine()) {
			setPaintLine(!isPaintLine);
			result = true;
		}
		
		return result;
	}
	
	public boolean isPaintLine() {
		return isPaintLine;
	}

	public void setPaintLine(boolean isPaintLine) {
		this.isPaintLine = isPaintLine;
	}

	public void read(Element e, int version) {
		
		super.read(e, version);
		
		setPaintLine(DomHelper.getAttribute(e, "Line", isPaintLine()));  //$NON-NLS-1$
		// If the attribute is missing, the current type's name is used as the default.
		// mapValueToIndex then turns the name back into its array position.
		stickerType = DomHelper.mapValueToIndex(DomHelper.getAttribute(e, "Type", TYPE_NAMES[stickerType]), TYPE_NAMES);  //$NON-NLS-1$
	}
	
	public Element write(Element e, int version) {
		Element se = super.write(e, version);
		
		DomHelper.setAttribute(se, "Line", isPaintLine());  //$NON-NLS-1$
		DomHelper.setAttribute(se, "Type", DomHelper.mapIndexToValue(stickerType, TYPE_NAMES)); //$NON-NLS-1$
		
		return se;
	}
	
}
