/*
 * Creates a red text sticker with empty text and tracks, in isNew, whether it was just created
 * rather than read. On the first activation of its mouse hook while isNew is set, the chart
 * component is asked to configure the sticker. If that returns false, the hook is unhooked and the
 * sticker is removed. Either way isNew is then cleared and the sticker deselected before the
 * normal hook activation runs.
 */
package com.miratra.chart.gui.components.stickers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;

import java.awt.Color;

import org.w3c.dom.Element;

/**
 * The auxiliary drawing, which tags special value on the chart with a text.
 */
public class TextSticker extends AbstractTextSticker {
	/** Object id */
	public static final String OBJECT_ID = "Sticker.TextSticker";

	/** new added */
	boolean isNew = true;

	/**
	 * Constructor
	 * @param chartComponent chart component
	 * @param parent parent object
	 */
	public TextSticker(ChartComponent chartComponent, ChartMultiPaintObject parent)
		throws UnsupportedPaintObjectException {
		super(chartComponent, parent);
		color = Color.red;
		// Text starts empty; content is expected to come from configuration or from read.
		setText("");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void read(Element el, int version) {
		if(version == 0) {
			// Only version 0 clears isNew here; reading with any other version leaves it as it
			// was.
			isNew = false;
		}
		super.read(el, version);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected MouseHook createMouseHook() {
		return new StickerHook() {
			@Override
			public void activateHook(ChartTool startTool, ChartComponent newComponent) {
				// This block runs at most once per sticker because isNew is cleared afterwards,
				// even when the sticker was just removed.
				if(TextSticker.this.isNew) {
					if(!newComponent.configurate(TextSticker.this)) {
						newComponent.unhookMouse(this);
						TextSticker.this.remove();
					}
					TextSticker.this.isNew = false;
					TextSticker.this.setSelected(false);
				}
				// The base hook activation runs in every case, including right after the sticker
				// was removed.
				super.activateHook(startTool, newComponent);
			}
		};
	}
}
