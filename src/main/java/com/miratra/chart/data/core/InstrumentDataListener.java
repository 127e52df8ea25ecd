package com.miratra.chart.data.core;

public interface InstrumentDataListener {
}
