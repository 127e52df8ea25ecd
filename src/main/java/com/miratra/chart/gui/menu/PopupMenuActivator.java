package com.miratra.chart.gui.menu;

public class PopupMenuActivator {
}
