package com.miratra.chart.gui.core;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * Image icon with a reference point: painting at (x, y) puts the image at (x + xReference,
 * y + yReference), so a negative reference moves the anchor into the image (e.g. -w/2, -h for
 * the middle of the bottom edge).
 */
public class ReferenceImageIcon extends ImageIcon {
	private int xReference;
	private int yReference;

	public ReferenceImageIcon(Image image, int xReference, int yReference) {
		super(image);
		this.xReference = xReference;
		this.yReference = yReference;
	}

	public int getXReference() {
		return xReference;
	}

	public int getYReference() {
		return yReference;
	}

	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		super.paintIcon(c, g, x + xReference, y + yReference);
	}
}
