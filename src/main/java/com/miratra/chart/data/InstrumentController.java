package com.miratra.chart.data;

public class InstrumentController {
}
