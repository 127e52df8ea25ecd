package com.miratra.math;

public class IMath {
}
