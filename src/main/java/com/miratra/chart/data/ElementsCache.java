package com.miratra.chart.data;

public class ElementsCache<T> {
}
