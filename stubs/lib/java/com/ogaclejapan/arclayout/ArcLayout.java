package com.ogaclejapan.arclayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for ArcLayout's ArcLayout: only the members this app calls; a ViewGroup that places
 * its children, centre on the arc, spread evenly over a half circle of radius setAxisRadius
 * around its bottom centre (first child on the left, last on the right). The arc's centre sits
 * half the tallest child above the bottom edge, so every child stays inside.
 */
public class ArcLayout extends ViewGroup {

    private int axisRadius;

    public ArcLayout(Context context) {
        super(context);
    }

    public ArcLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAxisRadius(int axisRadius) {
        this.axisRadius = axisRadius;
        requestLayout();
    }

    public int getAxisRadius() {
        return axisRadius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = child.getLayoutParams();
            child.measure(childSpec(lp.width, unspecified), childSpec(lp.height, unspecified));
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        int width = 2 * axisRadius + maxWidth + getPaddingLeft() + getPaddingRight();
        int height = axisRadius + maxHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private static int childSpec(int size, int unspecified) {
        return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY) : unspecified;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                count++;
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            }
        }
        float cx = getPaddingLeft() + (r - l - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = b - t - getPaddingBottom() - maxHeight / 2f;
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // 从左(180°)到右(0°)均分半圆，每个子视图占一段的中点
            double angle = Math.PI - (index + 0.5) * Math.PI / count;
            int x = Math.round(cx + (float) (axisRadius * Math.cos(angle)));
            int y = Math.round(cy - (float) (axisRadius * Math.sin(angle)));
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            child.layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
            index++;
        }
    }
}
