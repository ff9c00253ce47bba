package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Stand-in for MPAndroidChart 2.x's XAxis: only the members this app calls; where and how the
 * stand-in LineChart draws the x labels (every labelsToSkip + 1-th label is drawn).
 */
public class XAxis {

    /**
     * The library's XAxisPosition also has BOTH_SIDED, TOP_INSIDE and BOTTOM_INSIDE, which this
     * stub lacks.
     */
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private boolean drawGridLines = true;
    private int textColor = Color.BLACK;
    private int axisLineColor = Color.GRAY;
    private boolean avoidFirstLastClipping;
    /**
     * Left at 0, this stub draws every label, while the library works out its own skip from the
     * label widths until setLabelsToSkip is called.
     */
    private int labelsToSkip;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setAxisLineColor(int axisLineColor) {
        this.axisLineColor = axisLineColor;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setAvoidFirstLastClipping(boolean avoidFirstLastClipping) {
        this.avoidFirstLastClipping = avoidFirstLastClipping;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return avoidFirstLastClipping;
    }

    public void setLabelsToSkip(int labelsToSkip) {
        this.labelsToSkip = Math.max(0, labelsToSkip);
    }

    public int getLabelsToSkip() {
        return labelsToSkip;
    }
}
