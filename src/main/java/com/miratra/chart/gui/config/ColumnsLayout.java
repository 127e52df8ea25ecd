package com.miratra.chart.gui.config;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the components out row by row in a fixed number of columns, in the order they were added.
 * A column is as wide as its widest component and a row as high as its highest one; the last
 * column takes the width left over in the container.
 */
public class ColumnsLayout implements LayoutManager {
	private int columns;
	private int hgap;
	private int vgap;

	public ColumnsLayout(int columns, int hgap, int vgap) {
		this.columns = Math.max(1, columns);
		this.hgap = hgap;
		this.vgap = vgap;
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	/**
	 * Column widths and row heights of the visible components, by their preferred or minimum
	 * sizes.
	 */
	private int[][] measure(Container parent, boolean preferred) {
		int count = 0;
		for (int i = 0; i < parent.getComponentCount(); i++) {
			if (parent.getComponent(i).isVisible()) {
				count++;
			}
		}
		int[] widths = new int[columns];
		int[] heights = new int[(count + columns - 1) / columns];
		int index = 0;
		for (int i = 0; i < parent.getComponentCount(); i++) {
			Component comp = parent.getComponent(i);
			if (!comp.isVisible()) {
				continue;
			}
			Dimension d = preferred ? comp.getPreferredSize() : comp.getMinimumSize();
			widths[index % columns] = Math.max(widths[index % columns], d.width);
			heights[index / columns] = Math.max(heights[index / columns], d.height);
			index++;
		}
		return new int[][] {widths, heights};
	}

	private Dimension layoutSize(Container parent, boolean preferred) {
		synchronized (parent.getTreeLock()) {
			int[][] sizes = measure(parent, preferred);
			int width = 0;
			for (int i = 0; i < sizes[0].length; i++) {
				width += sizes[0][i];
			}
			int height = 0;
			for (int i = 0; i < sizes[1].length; i++) {
				height += sizes[1][i];
			}
			Insets insets = parent.getInsets();
			width += insets.left + insets.right + hgap * (columns - 1);
			height += insets.top + insets.bottom + vgap * Math.max(0, sizes[1].length - 1);
			return new Dimension(width, height);
		}
	}

	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			int[][] sizes = measure(parent, true);
			int[] widths = sizes[0];
			Insets insets = parent.getInsets();
			int used = hgap * (columns - 1);
			for (int i = 0; i < columns - 1; i++) {
				used += widths[i];
			}
			widths[columns - 1] = Math.max(widths[columns - 1], parent.getWidth() - insets.left - insets.right - used);
			int x = insets.left;
			int y = insets.top;
			int index = 0;
			for (int i = 0; i < parent.getComponentCount(); i++) {
				Component comp = parent.getComponent(i);
				if (!comp.isVisible()) {
					continue;
				}
				int column = index % columns;
				int row = index / columns;
				comp.setBounds(x, y, widths[column], sizes[1][row]);
				x += widths[column] + hgap;
				if (column == columns - 1) {
					x = insets.left;
					y += sizes[1][row] + vgap;
				}
				index++;
			}
		}
	}
}
