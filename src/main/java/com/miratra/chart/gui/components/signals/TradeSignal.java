/*
 * Draws a trade signal as an arrow-shaped marker at a chart position. The constructor passes the
 * one value as both value arguments of BuySellSignal. paint picks the colour and direction of the
 * arrow from the type: 1 for buy, 2 for sell.
 */
package com.miratra.chart.gui.components.signals;

import com.cortalconsors.service.gui.ichart.ChartComponent;
import com.cortalconsors.service.gui.ichart.ChartScheme;
import com.miratra.chart.gui.core.ChartDrawTools;
import com.miratra.chart.gui.core.Scheme;
import com.miratra.gui.utils.GraphicsAdapter;

import java.awt.Color;
import java.awt.Graphics2D;

public class TradeSignal extends BuySellSignal
{
	public TradeSignal( AbstractSignalContainer container, long dateTime, double value, int type )
	{
		super( container, dateTime, value, value, type );
	}
	
	@Override
	public void paint( ChartComponent chart, GraphicsAdapter graphics, int posX, int posY, ChartScheme scheme, boolean isSelected, int minX, int maxX )
	{
		Graphics2D g2D = graphics.getGraphics();	
		// Skips points more than 4 pixels outside the paint area, so markers that only partly
		// overlap an edge are still drawn.
		if ( posX <= -5 || posX >= chart.getPaintAreaWidth() + 5 ) return;

		int size = 3;
    
    if(getAlarmState() == 1 && isSelected)
		{
			g2D.setColor( Color.yellow );
			ChartDrawTools.fillRect( g2D, posX - 2, posY - 2, 4, 4 );
			g2D.setColor( scheme.getColor( Scheme.SIGNAL_BORDER ) );
			ChartDrawTools.drawRect( g2D, posX - 2, posY - 2, 4, 4 );
		}
		
		// Size starts at 3, gains 1 on a white contrast colour and 2 more when selected; with
		// both, size is 6 and the arrow head spans posX-7 to posX+7.
		if ( scheme.getContrastColor() == Color.white ) size++;

		if ( isSelected )
    {
			size += 2;
      graphics.getGraphics().setColor( scheme.getContrastColor() );     
      graphics.drawLine( posX + 1 + size, posY, posX - 1 - size, posY );
    }

		int[][] mask;
		// Any type other than 1 or 2 draws no arrow, though the alarm square and the selection
		// line may already have been painted.
		if ( getType() == 1 )
		{
			g2D.setColor( scheme.getColor( Scheme.SIGNAL_BUY ) );
			// Screen y grows downward, so the buy arrow's tip sits at posY with its body below it;
			// the sell mask mirrors this above.
			mask = new int[][]{
				{ posX, posX + 1 + size,		posX + size - 1, posX + size - 1, posX - size + 1, posX - size + 1, posX - 1 - size,			posX }, 
				{ posY, posY + 1 + size,		posY + 1 + size, posY + 7 + size, posY + 7 + size, posY + 1 + size, posY + 1 + size,			posY }};
			size++;
		}
		else if ( getType() == 2 )
		{
			g2D.setColor( scheme.getColor( Scheme.SIGNAL_SELL ) );
			mask = new int[][]{
				{ posX, posX + 1 + size,		posX + size - 1, posX + size - 1, posX - size + 1, posX - size + 1, posX - 1 - size,			posX }, 
				{ posY, posY - 1 - size,		posY - 1 - size, posY - 7 - size, posY - 7 - size, posY - 1 - size, posY - 1 - size,			posY }};
		}
		else 
			return;

		// The filled polygon is tagged with this signal as its user object.
		graphics.fillPolygon( mask[0], mask[1], mask[0].length ).setUserObject( this );
    
		g2D.setColor( scheme.getColor( Scheme.SIGNAL_BORDER ) );
		ChartDrawTools.drawPolyline( g2D, mask );
	}
}
