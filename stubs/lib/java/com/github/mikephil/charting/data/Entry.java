package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart 2.x's Entry: only the members this app calls; one y value at a
 * position on the x axis (the index of its label in LineData's x values).
 */
public class Entry {

    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
