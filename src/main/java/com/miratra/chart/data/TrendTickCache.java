package com.miratra.chart.data;

public class TrendTickCache {
}
