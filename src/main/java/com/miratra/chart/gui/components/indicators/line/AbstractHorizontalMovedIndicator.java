/*
 * Horizontal-line indicators whose lines the user can move, either by dragging or by editing
 * configuration fields. Two mouse paths lead to the same update. HorizontalInfo objects are handed
 * out through getInfo for each line. BaseHorizontalLineIndicatorHook handles drags in the chart
 * area and keeps the grabbed element in hookState from press until release resets it. Both paths
 * call setValue, then adapt, then update the chart, and release also calls finishAdapt.
 * Configuration adds a DisplayType combo for root components and a DoubleField per line, and
 * DisplayType is stored as an XML attribute except in format 2.
 */
package com.miratra.chart.gui.components.indicators.line;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartElementInfo;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartPaintObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.MouseHook;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.PaintObjectInfo;
import com.miratra.chart.gui.config.fields.ComboBoxField;
import com.miratra.chart.gui.config.fields.DoubleField;
import com.miratra.chart.gui.core.ProxyMouseHook;
import com.miratra.chart.gui.core.primitives.CLineHorizontal;
import com.miratra.gui.utils.NLS;
import com.miratra.xml.DomHelper;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import org.w3c.dom.Element;

/**
 * <p>Title: AbstractHorizontalMovedIndicator</p>
 * <p>Description: Abstract class to indicate to move value</p>
 */
public abstract class AbstractHorizontalMovedIndicator extends AbstractHorizontalMultiLineIndicator
{
	/**
	 * One info per line, in line order, built in the constructor, so getInfo(index) needs 0 <=
	 * index < lineCount.
	 */
	protected ChartElementInfo[] infos;

	public AbstractHorizontalMovedIndicator(ChartComponent chartComponent,
									  ChartMultiPaintObject parent,
									  String id,
									  int lineCount) throws UnsupportedPaintObjectException
	{
		super(chartComponent, parent, id, lineCount);
		infos = new ChartElementInfo[lineCount];
		for(int jj = 0; jj<lineCount; jj++)
		{
			// Each info keeps its own line index, so a drag on it moves only that line.
			infos[jj] = new HorizontalInfo(this, jj);
		}
	}

	public Cursor getCursorOver(MouseEvent evt)
	{
        // While selected, a vertical resize cursor shows that the lines can be moved up or down.
        if(isSelected())
        {
            return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
		}
        return super.getCursorOver(evt);
    }

    public void setReferenceValues (long startDateTime, long endDateTime, double startValue, double endValue)
    {
	    ((CLineHorizontal)getLine(0)).setValue(endValue);
    }

	/**
	 * doubleRange[jj] holds {min, max} for line jj, and it needs at least getLinesCount() rows.
	 */
	public void setRanges(double[][] doubleRange)
	{
		for(int jj = 0; jj<getLinesCount(); jj++)
		{
			CLineHorizontal line = (CLineHorizontal)getLine(jj);
			line.setMinValue(doubleRange[jj][0]);
			line.setMaxValue(doubleRange[jj][1]);
			checkRange(jj, line.getEndValue(), false);
		}
	}

	public boolean updateConfigurationParameters(ConfigurationParameters parameters)
	{
		boolean result = super.updateConfigurationParameters(parameters);
		// Extra fields are added only when the superclass accepted the request and it is not
		// scheme mode.
		if(result && !parameters.isSchemeMode())
		{
			// The DisplayType choice is offered only on the root chart component.
			if(getChartComponent().isRoot())
			{
				String[] names = new String[TYPE_NAME.length];
                String value = "";
				for(int jj = 0; jj<TYPE_NAME.length; jj++)
				{
					// Type index 1 gets a label key that depends on the chart mode, e.g.
					// "DisplayType.<name>.Intraday" on an intraday chart.
					if(jj==1)
					{
						names[jj] = NLS.getNLS("DisplayType." + TYPE_NAME[jj]+"."+(getChartComponent().isIntraday() ? "Intraday" : "Historic"));
					}
					else
					{
						names[jj] = NLS.getNLS("DisplayType." + TYPE_NAME[jj]);
                    }
					// If the activity type matches no index, the preselected value stays "".
					if(jj==getActivityType())
					{
						value = names[jj];
                    }
				}

				parameters.addParameter("DisplayType", new ComboBoxField(names, value));
			}
			for(int jj = 0; jj<getLinesCount(); jj++)
			{
				String name = getParameterName(jj);
				CLineHorizontal line = (CLineHorizontal)getLine(jj);
				if(name!=null)
				{
					// The step is 1% of the trend object's vertical resolution, or of the chart's
					// resolution when there is no trend object; a resolution of 0.5 gives a step
					// of 0.005.
					double res = (getTrendObject()!=null ? getTrendObject().getVerticalResolution() : chartComponent.getVerticalResolution(false));
					parameters.addParameter(name, new DoubleField(line.getMinValue(), line.getMaxValue(), line.getStartValue(), getPreferredMinConfigValue(line.getStartValue(), line.getMinValue(), line.getMaxValue(), res*0.01, jj), getPreferredMaxConfigValue(line.getStartValue(), line.getMinValue(), line.getMaxValue(), res*0.01, jj), res*0.01));
				}
			}
		}
		return result;
	}

	public boolean acceptConfigurationParameters(ConfigurationParameters parameters)
	{
		boolean result = super.acceptConfigurationParameters(parameters);
		ComboBoxField comboBoxField = (ComboBoxField)parameters.getParameter("DisplayType");
		if(comboBoxField!=null&&comboBoxField.getSelectedIndex()!=getActivityType())
		{
			setActivityType(comboBoxField.getSelectedIndex());
			// Switching to type 1 records whether the chart is currently intraday.
			if(getActivityType()==1)
			{
				isIntraday = getChartComponent().isIntraday();
			}
			result = true;
		}
		for(int jj = 0; jj<getLinesCount(); jj++)
		{
			String name = getParameterName(jj);
			if(name!=null)
			{
				DoubleField doubleField = (DoubleField)parameters.getParameter(name);
				// With check false, the new value is only clamped to the line's min/max and is not
				// adjusted to the resolution.
				if(doubleField!=null&&getValue(jj)!=doubleField.getValue())
				{
					setValue(jj, doubleField.getValue(), false);
					result = true;
				}
			}
		}
		// adapt runs only when something changed, including changes the superclass accepted.
		if(result)
		{
			adapt();
		}
		return result;
	}

	public void writeAdditionalData(Element xmlElement, int formatId)
	{
		super.writeAdditionalData(xmlElement, formatId);
		// Format 2 carries no DisplayType, and readAdditionalData skips it the same way.
		if(formatId!=2)
		{
			DomHelper.setAttribute(xmlElement, "DisplayType", DomHelper.mapIndexToValue(getActivityType(), TYPE_NAME));
		}
	}

	public void readAdditionalData(Element xmlElement, int formatId)
	{
		super.readAdditionalData(xmlElement, formatId);
		if(formatId!=2)
		{
			// A missing attribute falls back to TYPE_NAME[0] and is mapped back to its index.
			setActivityType(DomHelper.mapValueToIndex(DomHelper.getAttribute(xmlElement, "DisplayType", TYPE_NAME[0]), TYPE_NAME));
		}
	}

	protected MouseHook createMouseHook()
	{
		return new BaseHorizontalLineIndicatorHook();
	}

	protected ChartElementInfo getInfo(int index)
	{
		return infos[index];
	}

	/**
	 * Mouse handler tied to one line; it swallows press, enter and exit events and moves its line
	 * on drag.
	 */
	protected static class HorizontalInfo extends PaintObjectInfo
	{
		protected int lineIndex;

		public HorizontalInfo(ChartPaintObject paintObject, int lineIndex)
		{
			super(paintObject);
			this.lineIndex = lineIndex;
		}

		protected AbstractHorizontalMovedIndicator getIndicator()
		{
			return (AbstractHorizontalMovedIndicator)paintObject;
		}

		public void mousePressed(MouseEvent evt)
		{
			evt.consume();
		}

		public void mouseMoved(MouseEvent evt)
		{
			// Shows a hand cursor while the pointer is over this element.
			evt.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}

		public void mouseEntered(MouseEvent evt)
		{
			evt.consume();
		}

		public void mouseExited(MouseEvent evt)
		{
			evt.consume();
		}

		public void mouseDragged(MouseEvent evt)
		{
			AbstractHorizontalMovedIndicator indicator = getIndicator();
			ChartComponent component = indicator.getChartComponent();

			// The vertical scale correction is subtracted before converting screen y to a value;
			// check true snaps the value to the resolution and clamps it to the line's limits.
			indicator.setValue(lineIndex, indicator.convertScreenToValue(evt.getY() - component.getVerticalScale().getCorrection()), true);
			indicator.adapt();
			component.update(false);
			evt.consume();
		}
	}

	/**
	 * Hook to handle mouse reactions
	 */
	protected class BaseHorizontalLineIndicatorHook extends ProxyMouseHook
	{
		public void mouseDragged(MouseEvent mouseevent)
		{
			// When isVisible() is false, the drag goes to the proxy's default handling.
			boolean isSubObjectSelected = isVisible();
			if(!isSubObjectSelected)
			{
				super.mouseDragged(mouseevent);
			}
			else
			{
				// check fixes hookState on the first drag if the press did not already.
				check(mouseevent);
				// Sub-indices 1, 2 and 3 are the start point, end point and body ids set while
				// painting; all three move line getIndex(hookState) vertically.
				switch(getSubIndex(hookState))
				{
					case 1:
					case 2:
					case 3:
						{
							ChartComponent info = AbstractHorizontalMovedIndicator.this.getChartComponent();
							setValue(getIndex(hookState), convertScreenToValue(mouseevent.getY()), true);
							adapt();
							info.update(false);
						}
						break;
					default:
						super.mouseDragged(mouseevent);
				}
			}
		}

		public void mousePressed(MouseEvent mouseevent)
		{
			super.mousePressed(mouseevent);
			check(mouseevent);
		}

		public void mouseReleased(MouseEvent mouseevent)
		{
			// hookState is reset before anything else so the next press picks the element under
			// the mouse afresh.
			hookState = -1;
			super.mouseReleased(mouseevent);
			finishAdapt();
			chartComponent.update(false);
		}

		/**
		 * Only when no element is held: looks up the painted element id under the mouse; sub-index
		 * 0 stores 0, any other stores the full id so getIndex and getSubIndex can decode it
		 * later.
		 */
		protected void check(MouseEvent mouseevent)
		{
			if(hookState==-1)
			{
				int id = graphicsAdapter.getId(mouseevent.getX(), mouseevent.getY());
				int subIndex = getSubIndex(id);
				switch(subIndex)
				{
					case 0:
						hookState = 0;
						break;
					default:
						hookState = id;
				}
			}
		}
	}
}
