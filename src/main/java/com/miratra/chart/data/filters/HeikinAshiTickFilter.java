package com.miratra.chart.data.filters;

public class HeikinAshiTickFilter {
}
