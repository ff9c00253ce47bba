/*
 * Draws a two-state switch and flips it on click. The click listener set in the constructor
 * inverts toggleOn, asks for a redraw, and then reports the new state to the listener. setToggleOn
 * and setToggleOff change the state and redraw without calling the listener. onMeasure asks for 50
 * by 30 dp unless the parent's spec fixes the size. onDraw derives the track radius and knob
 * position from the current width and height, so the state flag is all that input and drawing
 * share.
 */
package com.bravavex.intelligentpow.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A switch: a rounded track with a round knob, green with the knob on the right when on, grey
 * with the knob on the left when off. A tap flips it and tells the listener; setToggleOn and
 * setToggleOff only set the state.
 */
public class ToggleButton extends View {

    private static final int COLOR_ON = Color.parseColor("#4CD964");
    private static final int COLOR_OFF = Color.parseColor("#CCCCCC");

    /**
     * Starts off, so a new switch draws grey with the knob at the left until a tap or a setter
     * changes it.
     */
    private boolean toggleOn = false;
    private OnToggleChanged listener;
    /**
     * Reused on every draw so onDraw allocates nothing; its colour is set again before each shape.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();

    public interface OnToggleChanged {
        void onToggle(boolean on);
    }

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state flips before the listener runs, so onToggle receives the new value;
                // with no listener set, a tap still flips and redraws.
                toggleOn = !toggleOn;
                invalidate();
                if (listener != null) {
                    listener.onToggle(toggleOn);
                }
            }
        });
    }

    /**
     * The flag would ask for an animation; the state is set at once.
     */
    public void setToggleOn(boolean animate) {
        toggleOn = true;
        invalidate();
    }

    public void setToggleOff(boolean animate) {
        toggleOn = false;
        invalidate();
    }

    public void setOnToggleChanged(OnToggleChanged onToggleChanged) {
        listener = onToggleChanged;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps the 50x30 dp wish unless the spec is EXACTLY or an AT_MOST bound is
        // smaller; at density 2 it asks for 100x60 px.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // The corner radius is half the height, which gives fully round ends; for example, h = 60
        // gives r = 30.
        float r = h / 2;
        rect.set(0, 0, w, h);
        paint.setColor(toggleOn ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.WHITE);
        // The knob is h/15 smaller than the track radius, leaving a coloured rim: h = 60 gives 30
        // - 4 = 26.
        float knob = r - h / 15;
        // The centre x is r from the right end when on and r from the left end when off, so the
        // knob sits inside the rounded end either way.
        canvas.drawCircle(toggleOn ? w - r : r, r, knob, paint);
    }
}
