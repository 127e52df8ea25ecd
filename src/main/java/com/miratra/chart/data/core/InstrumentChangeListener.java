package com.miratra.chart.data.core;

public interface InstrumentChangeListener {
}
