/*
 * Implements a rectangular sticker spanned by two corners: the inherited dateTime/value and the
 * endDateTime/endValue held here. ResizeHook lets the user drag one corner or the whole rectangle.
 * On the first press or drag, check reads the region under the mouse from graphicsAdapter.getId
 * into hookState. mouseDraggedImpl then moves the matching coordinates, and mouseReleased resets
 * hookState to -1. While the sticker is selected, the end date and end value are also marked on
 * the scales. correctRangeExtrems widens the vertical range to cover both values. The end corner
 * and the fill flag are persisted only for version 0.
 */
package com.miratra.chart.gui.components.stickers;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScale;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.AbstractPaintObjectRenderer;
import com.miratra.chart.gui.config.fields.CheckBoxField;
import com.miratra.chart.gui.core.ProxyMouseHook;
import com.miratra.xml.DomHelper;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

import org.w3c.dom.Element;

public abstract class AbstractResizeSticker extends AbstractSticker {
	
    /**
     * These are the region ids expected from getId. Bit 0 marks the right side and bit 1 the top,
     * so BOTTOM_LEFT is 0 and TOP_RIGHT is 3. INSIDE_POSITION lies outside this bit scheme.
     */
    static public final int TOP_LEFT_POSITION = 2;
	static public final int TOP_RIGHT_POSITION = 3;
	static public final int BOTTOM_RIGHT_POSITION = 1;
	static public final int BOTTOM_LEFT_POSITION = 0;
	static public final int INSIDE_POSITION = 5;

	protected long endDateTime;
	protected double endValue;
	
	protected boolean isFilled;

	public AbstractResizeSticker(ChartComponent chartComponent, ChartMultiPaintObject paintObject) throws UnsupportedPaintObjectException {
		super(chartComponent, paintObject);	
		isFilled = true;
	}
	
	/**
	 * Puts the end corner on the same point as the start, so both corners coincide until a drag
	 * moves one of them.
	 */
	public void setReferenceValues(long dateTime, double value) {
		this.endDateTime = dateTime;
		this.endValue = value;
		super.setReferenceValues(dateTime, value);
	}
	
	public void paintHorizontalScale(ChartComponent chartComponent, ChartScale chartScale, Graphics2D g2d, ChartScheme chartScheme, long startDate, long endDate, int overlapped, int y) {
		// Scale markers are drawn only when the sticker is selected and has a color. The end date
		// is painted before the superclass's own scale painting.
		if (isSelected() && getColor() != null) {
			AbstractPaintObjectRenderer.paintDateTime(endDateTime, chartComponent, chartScale, g2d, getColor(), startDate, endDate, overlapped, y);
			super.paintHorizontalScale(chartComponent, chartScale, g2d, chartScheme, startDate, endDate, overlapped, y);
		}
	}
	
	public void paintVertcalScale(ChartComponent chartComponent, ChartScaleConvertor chartScaleConvertor, Graphics2D g2d, ChartScheme chartScheme, int x, int y) {
		if (isSelected() && getColor() != null) {
			AbstractPaintObjectRenderer.paintValue(this, endValue, getTrendObject(), getColor(), chartComponent, chartScaleConvertor, g2d, x, y, null);
			super.paintVertcalScale(chartComponent, chartScaleConvertor, g2d, chartScheme, x, y);
		}
	}
	
    public boolean updateConfigurationParameters(ConfigurationParameters params) {
		
		boolean result = super.updateConfigurationParameters(params);
		
		if (result) {
			// The checkbox is added only when the superclass accepted the update, matching the
			// "Filled" lookup in acceptConfigurationParameters.
			params.addParameter("Filled", new CheckBoxField( isFilled())); //$NON-NLS-1$
		}
		
		return result;
	}
	
	public boolean acceptConfigurationParameters(ConfigurationParameters params) {

		boolean result = super.acceptConfigurationParameters(params);
		
		CheckBoxField filledOptions = (CheckBoxField) params.getParameter("Filled"); //$NON-NLS-1$
		
		if (filledOptions.isSelected() != isFilled()) {
			setFilled(!isFilled);
			result = true;
		}
		
		return result;
	}
	
	public void correctRangeExtrems(ChartComponent chartComponent, long startDate, long endDate, double []extremes) {
		// Both values are converted to the vertical scale and only ever widen the range. For
		// example, extremes [10, 50] with converted values 5 and 30 become [5, 50].
		if (isCorrectRange ) {
			double Yd = convertValueToVerticalScale(endValue);
		    double xD = convertValueToVerticalScale(value);
		    extremes[0] = Math.min(extremes[0], Math.min(xD, Yd));
		    extremes[1] = Math.max(extremes[1], Math.max(xD, Yd));
		}
	}	
	
	public boolean isFilled() {
		return isFilled;
	}

	public void setFilled(boolean isFilled) {
		this.isFilled = isFilled;
	}

	public void read(Element e, int version) {
		super.read(e, version);
		
		// Other versions leave the end corner and the fill flag at their current values.
		if (version == 0) {
			endDateTime = DomHelper.getAttribute(e, "End", endDateTime);  //$NON-NLS-1$
			endValue = DomHelper.getAttribute(e, "EndValue", endValue);  //$NON-NLS-1$
			setFilled(DomHelper.getAttribute(e, "Filled", isFilled()));  //$NON-NLS-1$
		}
	}
	
	public Element write(Element e, int version) {
		Element se = super.write(e, version);
		
		if (version == 0) {
			DomHelper.setAttribute(se, "End", endDateTime);  //$NON-NLS-1$
			DomHelper.setAttribute(se, "EndValue", endValue);  //$NON-NLS-1$
			DomHelper.setAttribute(se, "Filled", isFilled());  //$NON-NLS-1$
		}
		
		return se;
	}
	
	protected MouseHook createMouseHook() {
        return new ResizeHook(); 
    }
	
	protected class ResizeHook extends ProxyMouseHook {

		/**
		 * xPos and yPos are the press point in index and scale units. The deltas are the offsets
		 * from that point to each corner and are used to move the whole rectangle.
		 */
		long xPos, startDateTimeDelta, endDateTimeDelta;
		double yPos, startValueDelta, endValueDelta;

		public void mouseDragged(MouseEvent e) {
			// Calling check here lets a drag that arrives without a prior press still pick a
			// region at the first drag point.
			check(e);

			mouseDraggedImpl(e);
		}

		protected void mouseDraggedImpl(MouseEvent e) {

			// This local dateTime is the autoscroller's result and hides the sticker's field. That
			// is why the corner is written through AbstractResizeSticker.this.dateTime while the
			// bare name is the scroll target.
			long dateTime = getChartTool().getAutoScroller().process(e);

			// Each corner case keeps dateTime <= endDateTime and value >= endValue by swapping
			// coordinates when the dragged corner crosses the other one. It also flips the
			// matching bit so hookState names the corner now held. For example, dragging the
			// bottom-left corner right past endDateTime sets bit 0, so the state becomes 1,
			// BOTTOM_RIGHT.
			switch (hookState) {
			case BOTTOM_LEFT_POSITION:
                endValue = convertScreenToValue(e.getY());
				AbstractResizeSticker.this.dateTime = convertScreenToDateTime(e.getX());

			    if (AbstractResizeSticker.this.dateTime > endDateTime) {
			        hookState |= 1;
			        long temp = AbstractResizeSticker.this.dateTime;
			        AbstractResizeSticker.this.dateTime = endDateTime;
			        endDateTime = temp;
			    }

			    if (value < endValue) {
			        hookState |= 2;		        
			        double temp = value;
			        value = endValue;
			        endValue = temp;			        
			    }

				chartComponent.scrollToDateTime(dateTime);
				chartComponent.update(false);
				break;
			case BOTTOM_RIGHT_POSITION:
				endValue = convertScreenToValue(e.getY());
				endDateTime = convertScreenToDateTime(e.getX());
				
                if (AbstractResizeSticker.this.dateTime > endDateTime) {
                    // Crossing to the left clears bit 0: 1 & 2 gives 0, BOTTOM_LEFT. Crossing
                    // upward instead sets bit 1, giving 3.
                    hookState &= 2;                    
                    long temp = AbstractResizeSticker.this.dateTime;
                    AbstractResizeSticker.this.dateTime = endDateTime;
                    endDateTime = temp;
                }

                if (value < endValue) {
                    hookState |= 2;                    
                    double temp = value;
                    value = endValue;
                    endValue = temp;                    
                }

				chartComponent.scrollToDateTime(dateTime);
				chartComponent.update(false);
				break;
			case TOP_LEFT_POSITION:
				value = convertScreenToValue(e.getY());
				AbstractResizeSticker.this.dateTime = convertScreenToDateTime(e.getX());
				
                if (AbstractResizeSticker.this.dateTime > endDateTime) {
                    hookState |= 1;                    
                    long temp = AbstractResizeSticker.this.dateTime;
                    AbstractResizeSticker.this.dateTime = endDateTime;
                    endDateTime = temp;
                }

                if (value < endValue) {
                    // Crossing downward clears bit 1: 2 & 1 gives 0, BOTTOM_LEFT.
                    hookState &= 1;                    
                    double temp = value;
                    value = endValue;
                    endValue = temp;                    
                }

                chartComponent.scrollToDateTime(dateTime);
				chartComponent.update(false);
				break;
			case TOP_RIGHT_POSITION:
                value = convertScreenToValue(e.getY());
                endDateTime = convertScreenToDateTime(e.getX());
                
                if (AbstractResizeSticker.this.dateTime > endDateTime) {
                    // From 3, masking with 2 gives TOP_LEFT and masking with 1 gives BOTTOM_RIGHT.
                    // If both crossings happen in one event, the result is 0.
                    hookState &= 2;                    
                    long temp = AbstractResizeSticker.this.dateTime;
                    AbstractResizeSticker.this.dateTime = endDateTime;
                    endDateTime = temp;
                }

                if (value < endValue) {
                    hookState &= 1;                    
                    double temp = value;
                    value = endValue;
                    endValue = temp;                    
                }

                chartComponent.scrollToDateTime(dateTime);
				chartComponent.update(false);
				break;
			// Both corners follow the mouse minus their stored deltas, so the rectangle keeps its
			// size in index and scale units. For example, a press at index 120 with dateTime at
			// index 100 gives a delta of 20, and moving the mouse to index 130 puts dateTime at
			// index 110.
			case INSIDE_POSITION:
				long index = chartComponent.convertScreenToIndex(e.getX());
				double scaleValue =  chartComponent.convertScreenToScaleValue(e.getY());;

				value = convertScaleValueToValue(scaleValue - startValueDelta);
				endValue = convertScaleValueToValue(scaleValue - endValueDelta);

				AbstractResizeSticker.this.dateTime = chartComponent.convertIndexToDateTime(index - startDateTimeDelta);;
				endDateTime = chartComponent.convertIndexToDateTime(index - endDateTimeDelta);

				chartComponent.scrollToDateTime(dateTime);
				chartComponent.update(false);
				break;
			// Reached when no known region is held. The hit test is retried and the event is
			// passed on to the proxy hook.
			default:
				check(e);
				super.mouseDragged(e);
				break;
			}
		}
		
		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);
			// check runs after the superclass has handled the press and only picks a region when
			// none is held yet.
			check(e);
		}

		public void mouseReleased(MouseEvent e) {
			getChartTool().getAutoScroller().stopScroll();
			// Resetting to -1 makes the next press or drag hit-test again instead of continuing
			// the previous resize.
			hookState = -1;
			chartComponent.update(false);
			super.mouseReleased(e);
		}

		protected void check(MouseEvent e) {
			// The hit test runs only while no region is held. Once a corner is grabbed, dragging
			// outside the rectangle keeps moving that same corner.
			if (hookState == -1) { 
			    hookState = graphicsAdapter.getId(e.getX(), e.getY());
				if (hookState == INSIDE_POSITION) {
					xPos = chartComponent.convertScreenToIndex(e.getX());
					yPos = chartComponent.convertScreenToScaleValue(e.getY());

					startDateTimeDelta = xPos - chartComponent.convertDateTimeToIndex(dateTime);
					endDateTimeDelta = xPos - chartComponent.convertDateTimeToIndex(endDateTime);
					startValueDelta = yPos - convertValueToScaleValue(value);
					endValueDelta = yPos - convertValueToScaleValue(endValue);
				}
			}
		}
	}
}
