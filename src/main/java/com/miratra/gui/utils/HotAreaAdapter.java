package com.miratra.gui.utils;

public class HotAreaAdapter {
}
