/*
 * setEndTime turns a wall clock end into an elapsed-realtime end and calls update. update
 * recomputes the static distanceTime, redraws, and posts itself again through a main-looper
 * Handler every 100 ms until the value reaches 0. onDraw reads only distanceTime and totalTime, so
 * the ring shows whatever the last update computed. Detaching from the window stops the ticks.
 */
package com.bravavex.intelligentpow.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that counts down to the end time given by setEndTime: the coloured arc shrinks and the
 * seconds left show in the middle. distanceTime holds the milliseconds left, updated every
 * 100 ms while it counts; it is 0 once the time is up. The end time is given on the wall clock
 * and counted on SystemClock.elapsedRealtime(), so changing the phone's clock does not move it.
 */
public class RoundProgressBar extends View {

    /**
     * Static, so it is shared by every instance and can be read without a reference to the view;
     * the latest update of any instance wins.
     */
    public static long distanceTime;

    /** The end as SystemClock.elapsedRealtime(). */
    private long endTime;
    /**
     * Starts at 1 so onDraw never divides by zero before setEndTime is called.
     */
    private long totalTime = 1;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF oval = new RectF();
    /**
     * Uses the main looper, so ticks run on the UI thread where invalidate is called.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    public RoundProgressBar(Context context) {
        super(context);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Starts counting down to endTime, a wall clock time in milliseconds. The current time ends
     * the count at once.
     */
    public void setEndTime(long endTime) {
        // With an end 30000 ms from now, left is 30000: the ring starts full and runs for 30 s. A
        // past end gives a negative left, so totalTime clamps to 1, distanceTime to 0, the ring is
        // empty and no tick is posted.
        long left = endTime - System.currentTimeMillis();
        this.endTime = SystemClock.elapsedRealtime() + left;
        totalTime = Math.max(1, left);
        // Drops a pending tick from an earlier count, so two tick chains never run at once.
        handler.removeCallbacks(tick);
        update();
    }

    private void update() {
        // Clamped at 0, so a tick that runs late never shows negative time.
        distanceTime = Math.max(0, endTime - SystemClock.elapsedRealtime());
        invalidate();
        if (distanceTime > 0) {
            // Each tick posts the next one; at 0 none is posted, which ends the loop.
            handler.postDelayed(tick, 100);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the tick chain so the handler holds no pending work for a detached view; calling
        // setEndTime starts the chain again.
        handler.removeCallbacks(tick);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float stroke = 6 * density;
        float size = Math.min(getWidth(), getHeight());
        // The oval is inset by half the stroke so the whole line stays inside the view. For
        // example, a 300x200 view at density 2 gives stroke 12 and size 200, and the oval spans
        // 56..244 by 6..194.
        float left = (getWidth() - size) / 2 + stroke / 2;
        float top = (getHeight() - size) / 2 + stroke / 2;
        oval.set(left, top, left + size - stroke, top + size - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.parseColor("#DDDDDD"));
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.parseColor("#1E88E5"));
        // The sweep starts at the top (-90 degrees) and runs clockwise; with 15 s of 30 left it
        // covers 180 degrees.
        canvas.drawArc(oval, -90, 360f * distanceTime / totalTime, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size / 4);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Adding 999 rounds up: 1500 ms shows 2s, 1 ms shows 1s, and only 0 shows 0s. The ascent
        // is negative, so the baseline shift centres the text vertically.
        canvas.drawText((distanceTime + 999) / 1000 + "s", getWidth() / 2f,
                getHeight() / 2f - (fm.ascent + fm.descent) / 2, paint);
    }
}
