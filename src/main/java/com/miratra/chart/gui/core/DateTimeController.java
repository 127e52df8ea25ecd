package com.miratra.chart.gui.core;

public class DateTimeController {
}
