package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

/**
 * Stand-in for MPAndroidChart 2.x's ILineDataSet: the type the app collects its sets as; it
 * declares what the stand-in LineChart reads to draw a set.
 */
public interface ILineDataSet {

    List<Entry> getYVals();

    String getLabel();

    int getColor();

    float getLineWidth();

    int getCircleColor();

    int getCircleColorHole();

    int getValueTextColor();

    ValueFormatter getValueFormatter();

    boolean isDrawFilledEnabled();

    Drawable getFillDrawable();
}
