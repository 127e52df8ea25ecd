package com.miratra.xml;

public class DomHelper {
}
