package com.miratra.chart.data;

public class SimpleDependenceCache {
}
