package com.miratra.chart.data;

public interface DataHolder {
}
