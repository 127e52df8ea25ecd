package com.miratra.chart.data;

public class DataController {
}
