package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart 2.x's YAxis: only the members this app calls on the chart's left
 * and right axes; the value range the stand-in LineChart scales to (NaN = from the data).
 */
public class YAxis {

    private boolean enabled = true;
    private float axisMinValue = Float.NaN;
    private float axisMaxValue = Float.NaN;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setAxisMinValue(float axisMinValue) {
        this.axisMinValue = axisMinValue;
    }

    public float getAxisMinValue() {
        return axisMinValue;
    }

    public void setAxisMaxValue(float axisMaxValue) {
        this.axisMaxValue = axisMaxValue;
    }

    public float getAxisMaxValue() {
        return axisMaxValue;
    }
}
