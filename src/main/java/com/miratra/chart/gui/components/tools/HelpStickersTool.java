/*
 * Offers a toolbar drop-down of sticker tools, one per icon and class pair in STICKERS. Each of
 * these tools places a sticker on a chart with one click. Loading the class registers every
 * sticker class and StickerContainer with the chart controller. The outer tool only owns the
 * multi-button, and any status change closes its drop-down. Each StickerTool hooks into the mouse
 * chain when activated, finds or creates the StickerContainer under the preferred trend, creates
 * the sticker by its object id and deactivates after the click.
 */
package com.miratra.chart.gui.components.tools;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartController;
import com.cortalconsors.service.gui.ichart.ChartObjectsList;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ChartStatusChangeEvent;
import com.cortalconsors.service.gui.ichart.ChartTool;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.ChartPanel;
import com.miratra.chart.gui.components.stickers.AbstractSticker;
import com.miratra.chart.gui.components.stickers.ArrowDownSticker;
import com.miratra.chart.gui.components.stickers.ArrowUpSticker;
import com.miratra.chart.gui.components.stickers.CheckSticker;
import com.miratra.chart.gui.components.stickers.ElipseSticker;
import com.miratra.chart.gui.components.stickers.FlagSticker;
import com.miratra.chart.gui.components.stickers.LeftLabelSticker;
import com.miratra.chart.gui.components.stickers.RectangeSticker;
import com.miratra.chart.gui.components.stickers.RightLabelSticker;
import com.miratra.chart.gui.components.stickers.StickerContainer;
import com.miratra.chart.gui.components.stickers.StopSticker;
import com.miratra.chart.gui.components.stickers.TextSticker;
import com.miratra.chart.gui.core.ChartControllerManager;
import com.miratra.chart.gui.core.ProxyMouseHook;
import com.miratra.chart.gui.core.controls.ToolbarButton;
import com.miratra.chart.gui.core.controls.ToolbarMultiButton;
import com.miratra.gui.utils.NLS;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JOptionPane;

public class HelpStickersTool extends AbstractButtonTool {
	public static final String OBJECT_ID = AbstractTool.OBJECT_ID + "HelpStickers";

	/**
	 * Holds pairs of an icon file name at an even index and a sticker class at the following odd
	 * index; both loops step by two and rely on this layout.
	 */
	static final Object[] STICKERS = new Object[] {
		"ArrowUp.png", ArrowUpSticker.class,
		"ArrowDown.png", ArrowDownSticker.class,
		"CheckSticker.png", CheckSticker.class,
		"StopSticker.png", StopSticker.class,
		"Flag.png", FlagSticker.class,
		"LeftLabel.png", LeftLabelSticker.class,
		"RightLabel.png", RightLabelSticker.class,
		"TextSticker.png", TextSticker.class,
		"Rectange.png", RectangeSticker.class,
		"Elipse.png", ElipseSticker.class
	};

	static {
		try {
			for (int i = 0; i < STICKERS.length; i += 2) {
				// An exception stops registration of the remaining classes in the list, but
				// StickerContainer is still registered after the catch.
				ChartController.getInstance().addChartObject((Class<?>) STICKERS[i+1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ChartController.getInstance().addChartObject(StickerContainer.class);
	}

	@SuppressWarnings("unchecked")
	public HelpStickersTool(ChartTool chartpanel) {
		// Uses the constructor that takes a ready button, so the multi-button goes onto the
		// toolbar without the icon and action setup of the icon-name constructor.
		super(
				(ChartPanel) chartpanel,
				new ToolbarMultiButton(),
				chartpanel.getToolbar()
		);
		((ToolbarMultiButton) this.button).setMenuOpenWaitTime(0L);
		for (int i = 0; i < STICKERS.length; i += 2) {
			// Each StickerTool gets no container, so its button appears only inside the
			// multi-button and not directly on the toolbar.
			addStickerTool(new StickerTool(
					(ChartPanel) chartpanel,
					(String) STICKERS[i],
					(Class<? extends AbstractSticker>) STICKERS[i+1]
			));
		}
	}

	protected void addStickerTool(StickerTool tool) {
		((ToolbarMultiButton) this.button).addButton((ToolbarButton) tool.button);
	}

	/**
	 * Any status change, whatever its type, hides the open drop-down before the base handling
	 * runs.
	 */
	@Override
	public void chartStatusChanged(ChartStatusChangeEvent csce) {
		((ToolbarMultiButton) this.button).hidePopup();
		super.chartStatusChanged(csce);
	}

	/**
	 * Places one kind of sticker, chosen by the object id looked up from the class given at
	 * construction.
	 */
	protected static class StickerTool extends AbstractButtonTool {
		String id;

		public StickerTool(ChartPanel chartpanel, String icon, Class stickerClazz) {
			super(chartpanel, icon, null);
			this.id = ChartControllerManager.getObjectId(stickerClazz);
			// The superclass constructor already set a tooltip through the overridden getName
			// while id was still null, so it is set again now that id is known.
			this.button.setToolTipText(getName());
	    }

		@Override
		public String getName() {
			// Uses the registered object id itself as the localization key, not the key built from
			// the class name in the base class.
			return NLS.getNLS(this.id);
		}

		/**
		 * Activates tool and hooks on the mouse movements.
		 *
		 */
		@Override
		public boolean activate() {
			boolean ret = super.activate();
			if (ret) {
				chartPanel.hookMouse(this);
			}
			return ret;
		}

		/**
		 * Deactivates tool and unhooks from mouse movements.
		 */
		@Override
		public boolean deactivate() {
			boolean ret = super.deactivate();
			if (ret) {
				chartPanel.unhookMouse(this);
			}
			return ret;
		}

		/**
		 * Creates the sticker at the pressed position.
		 *
		 */
		@Override
		public void mousePressed(MouseEvent e) {
			AbstractSticker indicator = null;
			ChartComponent chartComponent = extractChartComponent(e);
			try {
				if (!checkAssigment(chartComponent)) {
					throw new UnsupportedPaintObjectException(NLS.getNLS("UnsupportedComponent", new Object[]{getName()}));
				}
				double mouseX = e.getX();
				long timestamp = this.chartPanel.convertScreenToDateTime(mouseX + 0.1);

				// The selection is only collected so it can be deselected after a sticker is
				// created. Unlike the line tool, this code does not search it for a trend, so the
				// preferred trend is always used.
				List l = chartComponent.getSelection();
				ChartTrendObject trend = null;
				ChartPaintObject[] objects = null;
				if (l != null && !l.isEmpty()) {
					objects = new ChartPaintObject[l.size()];
					l.toArray(objects);
				}
				if (trend == null) {
					trend = chartComponent.getPreferredTrendObject();
				}

				if (trend != null) {
					double value = trend.getScaleConverter().convertScreenToValue(e.getY());
					// Stickers live under a StickerContainer child of the trend, and the
					// container's stickers are switched visible before the new one is created.
					StickerContainer container = findStickerContainer(trend);
					container.setStickersVisible(true);
					indicator = createIndicator(chartComponent, container);
					if (indicator != null) {
						indicator.setSelected(true);
						this.chartPanel.getScheme().assignConfiguration(indicator);
						indicator.setReferenceValues(timestamp, value);
						setInitialState(indicator);
						chartComponent.setCursor(indicator.getCursorOver(e));

						if (objects != null) {
		                    for (int i=0; i<objects.length; i++) {
		                        objects[i].setSelected(false);
		                    }
		                }
					} else {
						// When no sticker was created, a container left without children is
						// removed again; this covers a container that findStickerContainer has
						// just made for this click.
						if (container.getChildren() != null && container.getChildren().first() == null) container.remove();
					}
				}
			} catch (UnsupportedPaintObjectException upoe) {
				JOptionPane.showMessageDialog((Component) chartComponent, upoe.getLocalizedMessage(), NLS.getNLS("Error"), JOptionPane.ERROR_MESSAGE);
			}
			// tool must be always deactivated after click
			deactivate();
		}

		/**
		 * Returns the sticker container of the trend, creating one if none
		 * exists.
		 */
		private StickerContainer findStickerContainer(ChartTrendObject trend) throws UnsupportedPaintObjectException {
			// Returns the first StickerContainer among the trend's children; with no children list
			// or no match, a new container is made for the trend's component.
			ChartObjectsList children = trend.getChildren();
			if (children != null) {
				ChartPaintObject object = null;
				while ((object = children.next(object)) != null) {
					if (object instanceof StickerContainer) {
						return (StickerContainer) object;
					}
				}
			}
			return new StickerContainer(trend.getChartComponent(), trend);
		}

		/**
		 * Requires that the sticker's mouse hook is a ProxyMouseHook and sets its starting state
		 * right after creation.
		 */
		protected void setInitialState(AbstractSticker indicator) {
		    ProxyMouseHook pmh = (ProxyMouseHook) indicator.getMouseHook();
		    pmh.setHookState(1);
		}

		protected AbstractSticker createIndicator(
				ChartComponent chartComponent, StickerContainer sContainer)
				throws UnsupportedPaintObjectException {
			AbstractSticker indicator = null;
			// Creates the sticker from the object id under the given container. A null result
			// makes mousePressed place nothing and drop an empty container.
			indicator = (AbstractSticker) ChartControllerManager
					.createInstanceById(this.id, chartComponent, sContainer);
	        return indicator;
		}
	}
}
