package com.miratra.threads;

public class PerformanceCounter {
}
