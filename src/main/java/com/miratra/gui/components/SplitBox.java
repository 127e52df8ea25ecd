package com.miratra.gui.components;

public class SplitBox {
}
