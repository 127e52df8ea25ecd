/*
 * Base for indicators whose lines are horizontal (CLineHorizontal), each at a single value. Each
 * line is painted across its date range, clipped to the screen, with dashed extensions and end
 * handles when selected. When selected, value labels are also painted on the vertical scale.
 * Values go through setValue and checkRange, which can snap them to the trend object's resolution
 * and always clamp them to the line's min and max. The correctRange flag lets the lines widen the
 * vertical range; it is offered as the "Correction" checkbox and saved as an XML attribute.
 */
package com.miratra.chart.gui.components.indicators.line;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartElementInfo;
import com.cortalconsors.service.gui.ichart.ChartMultiPaintObject;
import com.cortalconsors.service.gui.ichart.ChartScaleConvertor;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.cortalconsors.service.gui.ichart.ChartTrendObject;
import com.cortalconsors.service.gui.ichart.ConfigurationParameters;
import com.cortalconsors.service.gui.ichart.UnsupportedPaintObjectException;
import com.miratra.chart.gui.components.AbstractPaintObjectRenderer;
import com.miratra.chart.gui.config.fields.CheckBoxField;
import com.miratra.chart.gui.core.primitives.AbstractCLine;
import com.miratra.chart.gui.core.primitives.CLineHorizontal;
import com.miratra.gui.utils.GraphicsAdapter;
import com.miratra.xml.DomHelper;

import java.awt.Graphics2D;

import org.w3c.dom.Element;

/**
 * <p>Title: AbstractHorizontalMultiLineIndicator</p>
 * <p>Description: Abstract horizontal line indicator class</p>
 */
public abstract class AbstractHorizontalMultiLineIndicator extends AbstractMultiLineIndicator
{
	/**
	 * When true, correctRangeExtrems stretches the vertical range to include every line.
	 */
	private boolean correctRange = true;

	public AbstractHorizontalMultiLineIndicator(ChartComponent chartComponent,
									ChartMultiPaintObject parent,
									String id,
									int lineCount) throws UnsupportedPaintObjectException
	{
		super(chartComponent, parent, id, lineCount);
	}

	public boolean isCorrectRange()
	{
		return correctRange;
	}

	public void setCorrectRange(boolean correctRange)
	{
		this.correctRange = correctRange;
	}

	public void correctRangeExtrems(ChartComponent chartComponent,
									long startDate,
									long endDate,
									double[] range)
	{
		if(correctRange)
		{
			// range[0] is the minimum and range[1] the maximum, both in vertical-scale units:
			// range {10, 20} with a line at 25 becomes {10, 25}.
			for(int jj = getLinesCount()-1; jj >= 0; jj--)
			{
				AbstractCLine line = getLine(jj);
				double value = convertValueToVerticalScale(line.getStartValue());
				range[0] = Math.min(range[0], value);
				range[1] = Math.max(range[1], value);
			}
		}
	}

	protected void createSignalsContainer() throws UnsupportedPaintObjectException
	{
		super.createSignalsContainer();
		signals.setInverse(true);
	}

	/**
	 * Empty here; subclasses that take reference values override it.
	 */
	public void setReferenceValues (long startDateTime, long endDateTime, double startValue, double endValue)
	{

    }

	protected void paintLine(int index,
							 ChartComponent component,
							 GraphicsAdapter graphicsAdapter,
							 ChartScheme scheme,
							 long fromTime,
							 long toTime,
							 int width,
							 int height)
	{
		AbstractCLine line = getLine(index);
		long lineStartDateTime = line.getStartDateTime();
		long lineEndDateTime = line.getEndDateTime();
		int startX = 0;
		int endX = width;

		// A line that starts before the visible start is drawn from x 0; one that ends after
		// toTime is drawn to the full width.
		if(lineStartDateTime>fromTime)
		{
			startX = convertDateTimeToScreen(lineStartDateTime);
		}
		if(lineEndDateTime<toTime)
		{
			endX = convertDateTimeToScreen(lineEndDateTime);
		}
		int y = convertValueToScreen(line.getStartValue());

		// Sub-index 3 marks the line body, which the mouse hook uses to find the grabbed line.
		graphicsAdapter.drawLine(startX, y, endX, y).setId(getID(index, 3));

		if(isSelected())
		{
			paintLineSelection(index, component, graphicsAdapter, scheme, fromTime, toTime, width, height, startX, y, endX, y);
		}
	}

	protected void paintLineSelection(int index,
									  ChartComponent chartComponent,
									  GraphicsAdapter graphicsAdapter,
									  ChartScheme scheme,
									  long fromTime,
									  long toTime,
									  int width,
									  int height,
									  int startX,
									  int startY,
									  int endX,
									  int endY)
	{
		// Stroked extensions fill the gaps between the screen edges and a line that starts or ends
		// inside the visible area.
		if(startX>0)
		{
			graphicsAdapter.drawHorizontalVerticalStrokedLine(0, startY, startX, endY, 2, 6).setId(getID(index, 3));
        }
        if(endX<width)
		{
			graphicsAdapter.drawHorizontalVerticalStrokedLine(endX, startY, width, endY, 2, 6).setId(getID(index, 3));
        }
        // Handles get sub-indices 1 (start) and 2 (end); the start handle is shifted one pixel
        // right.
        paintLinePoint(graphicsAdapter, scheme, startX + 1, startY).setId(getID(index, 1));
		paintLinePoint(graphicsAdapter, scheme, endX, endY).setId(getID(index, 2));
	}

	// some util methods to support correct initial value or limits

	protected double getPreferredMinConfigValue(double value, double min, double max, double step, int index)
	{
		// Open limits are replaced by value ± 1,000,000 steps so the span test below works.
		if(min==-Double.MAX_VALUE)
			min = value - 1000000*step;
		if(max==Double.MAX_VALUE)
			max = value + 1000000*step;
		// The preferred minimum is value minus 40% of |value|, rounded to the step; value 100 with
		// step 0.01 gives 60. A span of 200 or less uses min itself, and the result never drops
		// below min.
		double res = Math.round((value - Math.abs(value*0.4))/step)*step;
		if(max - min<=200)
			res = min;
		return Math.max(res, min);
	}

	protected double getPreferredMaxConfigValue(double value, double min, double max, double step, int index)
	{
		if(min==-Double.MAX_VALUE)
			min = value - 1000000*step;
		if(max==Double.MAX_VALUE)
			max = value + 1000000*step;

		// Mirror of the minimum: value 100 with step 0.01 gives 140, capped at max.
		double res = Math.round((value + Math.abs(value*0.4))/step)*step;
		if(max - min<=200)
			res = max;
		return Math.min(res, max);
	}

	/**
	 * Index 0 gives "Position.Line.1"; when the parent is protected, the parent's object id
	 * replaces "Position".
	 */
	protected String getParameterName(int index)
	{
		String name;
		name = "Position";
		if(isParentProtected())
			name = getParent().getObjectId();
		return name+".Line."+(index+1);
	}

	public boolean updateConfigurationParameters(ConfigurationParameters parameters)
	{
		boolean result = super.updateConfigurationParameters(parameters);
		if(result && !parameters.isSchemeMode())
		{
			parameters.addParameter("Correction", new CheckBoxField(correctRange));
		}
		return result;
	}

	public boolean acceptConfigurationParameters(ConfigurationParameters parameters)
	{
		boolean result = super.acceptConfigurationParameters(parameters);
		CheckBoxField checkBox = (CheckBoxField)parameters.getParameter("Correction");
		// The flag is toggled only when the checkbox differs from it, and result reports the
		// change.
		if(checkBox!=null && checkBox.isSelected()!=correctRange)
		{
			correctRange = !correctRange;
			result = true;
		}
		return result;
	}

	public Element write(Element xmlElement, int formatId)
	{
		xmlElement = super.write(xmlElement, formatId);
		DomHelper.setAttribute(xmlElement, "Correction", correctRange);
		return xmlElement;
	}

	public void read(Element xmlElement, int formatId)
	{
		super.read(xmlElement, formatId);
		// A missing attribute keeps the current value as the default.
		correctRange = DomHelper.getAttribute(xmlElement, "Correction", correctRange);
	}

	public void paintVertcalScale(ChartComponent component,
								  ChartScaleConvertor convertor,
								  Graphics2D graphics,
								  ChartScheme scheme,
								  int width,
								  int height)
	{
		// Labels are painted only while selected, each with getInfo(jj) as its mouse handler.
		if(isSelected())
		{
			ChartTrendObject trendObject = getTrendObject();
			for(int jj = getLinesCount()-1; jj>=0; jj--)
			{
				AbstractPaintObjectRenderer.paintValue(this, getLine(jj).getStartValue(), trendObject, getColor(), component, convertor, graphics, width, height, getInfo(jj));
			}
		}
	}

	/**
	 * No label handler by default; the moved-indicator subclass returns per-line infos.
	 */
	protected ChartElementInfo getInfo(int index)
	{
		return null;
	}

	public void setValue(int index, double value, boolean check)
	{
		CLineHorizontal line = (CLineHorizontal)getLine(index);
		// The line is rewritten only when the clamped value differs from its current value.
		double newValue = checkRange(index, value, check);
		if(newValue!=line.getStartValue())
		{
			line.setValue(newValue);
		}
	}

	protected double checkRange(int index, double value, boolean check)
	{
		CLineHorizontal line = (CLineHorizontal)getLine(index);
		// With check true, the value is passed through the trend object's
		// adaptForVerticalResolution, so a trend object must exist; then it is clamped, e.g. min
		// 0, max 50, value 60 gives 50.
		if(check)
			value = getTrendObject().adaptForVerticalResolution(value, 0.01);
		if(line.getMinValue()>value)
			value = line.getMinValue();
		if(line.getMaxValue()<value)
			value = line.getMaxValue();
		return value;
	}

	public double getValue(int index)
	{
		CLineHorizontal line = (CLineHorizontal)getLine(index);
		return line.getStartValue();
	}

	protected AbstractCLine createLineParameters()
	{
		return new CLineHorizontal();
	}
}
