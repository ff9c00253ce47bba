package com.github.mikephil.charting.utils;

/**
 * Stand-in for MPAndroidChart 2.x's ViewPortHandler: the app only receives it as a
 * ValueFormatter argument and reads nothing from it, so it holds nothing here.
 */
public class ViewPortHandler {
}
