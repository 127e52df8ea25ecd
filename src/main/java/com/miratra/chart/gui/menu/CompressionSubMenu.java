/*
 * Radio-button submenu for choosing the chart panel's compression, rebuilt on each open. Intraday
 * panels get type 0 size 1 plus several sizes of types 2, 3 and 4; other panels get a fixed mix of
 * types 5 to 8. The item whose type and size both equal the panel's current values is shown
 * selected, and choosing an item calls setCompression with its pair.
 */
package com.miratra.chart.gui.menu;

import com.miratra.chart.gui.ChartPanel;
import com.miratra.gui.utils.NLS;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

public class CompressionSubMenu extends AbstractChartSubMenu
{
	/**
	 * contains relative chart panel
	 */
	ChartPanel chartPanel;

	public CompressionSubMenu(ChartPanel chartPanel)
	{
		super(NLS.getNLS("Menu.Compression"), null);
		this.chartPanel = chartPanel;
	}

	@Override
	protected void validateMenu()
	{
		removeAll();
		if (chartPanel.isIntraday())
		{
			add(createItem(null, 0, 1));

			add(createItem(null, 2, 1));
			add(createItem(null, 2, 5));
			add(createItem(null, 2, 10));
			add(createItem(null, 2, 15));
			add(createItem(null, 2, 30));

			add(createItem(null, 3, 1));
			add(createItem(null, 3, 3));
			add(createItem(null, 3, 5));
			add(createItem(null, 3, 10));
			add(createItem(null, 3, 15));
			add(createItem(null, 3, 30));

			add(createItem(null, 4, 1));
			add(createItem(null, 4, 2));
			add(createItem(null, 4, 3));
			add(createItem(null, 4, 4));
		}
		else
		{
			add(createItem(null, 5, 1));
			add(createItem(null, 5, 3));
			add(createItem(null, 5, 5));
			add(createItem(null, 6, 1));
			add(createItem(null, 5, 10));
			add(createItem(null, 5, 15));
			add(createItem(null, 7, 1));
			add(createItem(null, 7, 2));
			add(createItem(null, 8, 1));
			add(createItem(null, 7, 6));
		}
	}

	private JRadioButtonMenuItem createItem(String caption, int compressionType, int compressionSize)
	{
		JRadioButtonMenuItem item = new JRadioButtonMenuItem(new CompressionItemAction(caption, compressionType, compressionSize));
		// An item is marked only if both type and size match, so an unlisted current pair leaves
		// no item selected.
		if (chartPanel.getCompressionType() == compressionType && chartPanel.getCompressionSize() == compressionSize)
			item.setSelected(true);
		return item;
	}
	
	private class CompressionItemAction extends AbstractAction
	{
		/**
		 * compression type
		 */
		int compressionType;
		/**
		 * Compression size
		 */
	    int compressionSize;

	    public CompressionItemAction(String caption, int compressionType, int compressionSize) {
	        this.compressionType = compressionType;
	        this.compressionSize = compressionSize;
	        // The second label argument is size minus one, reduced modulo 10 when positive, with a
	        // remainder of zero mapped to 11: size 1 gives 0, 5 gives 4, 15 gives 4, 10 gives 9,
	        // and 11 gives 10 % 10 = 0, so 11.
	        int compressionSizeForLang = compressionSize - 1;
            if (compressionSizeForLang > 0) {
                compressionSizeForLang %= 10;
                if (compressionSizeForLang == 0)
                	compressionSizeForLang = 11;
            }
		    // The label text is looked up per compression type, with the size and the derived
		    // value as arguments.
		    putValue(Action.NAME, NLS.getNLS("Compression.Name." + compressionType, new Integer(compressionSize), compressionSizeForLang));
	    }

	    public void actionPerformed(ActionEvent e) {
	    	chartPanel.setCompression(compressionType, compressionSize);
	    }
	}
}
