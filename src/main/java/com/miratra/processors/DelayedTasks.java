package com.miratra.processors;

public class DelayedTasks {
}
