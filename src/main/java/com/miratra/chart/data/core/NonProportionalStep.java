package com.miratra.chart.data.core;

public class NonProportionalStep {
}
