package com.miratra.log;

public class ILog {
}
