package com.miratra.chart.gui;

public class ChartPanelScollBarModel {
}
