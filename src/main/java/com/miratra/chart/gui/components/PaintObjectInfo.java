package com.miratra.chart.gui.components;

public class PaintObjectInfo {
}
