package com.miratra.chart.gui.core.controls;

public class ChartToolbar {
}
