package com.miratra.chart.gui.config;

public class FindIndicatorDialog {
}
