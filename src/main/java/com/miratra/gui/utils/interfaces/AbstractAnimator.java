package com.miratra.gui.utils.interfaces;

public interface AbstractAnimator {
}
