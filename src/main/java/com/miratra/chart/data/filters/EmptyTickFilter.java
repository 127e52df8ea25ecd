package com.miratra.chart.data.filters;

public class EmptyTickFilter {
}
