/*
 * Keeps one content child and an optional header, both placed at the vertical offset, with the
 * header just above the content. onInterceptTouchEvent takes over a gesture once a downward move
 * passes the touch slop while the content cannot scroll up. onTouchEvent then feeds each move to
 * pull and the lift to release. pull reports the distance and, only on change, whether a release
 * would refresh. release either holds the offset at the header height and calls onRefresh, or
 * returns it to 0.
 */
package com.bravavex.intelligentpow.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Pull-down-to-refresh around one list (the child from the layout). The header set with
 * setHeaderView sits above the list. When the list is at its top and the finger moves down,
 * list and header follow the finger; a release once the pull reaches the header's height starts
 * a refresh (the header stays shown until setRefreshing(false)), a shorter pull springs back.
 */
public class SuperSwipeRefreshLayout extends ViewGroup {

    public interface OnPullRefreshListener {
        void onRefresh();

        /**
         * Called with every pulled distance in pixels, and with 0 when a short pull springs back.
         */
        void onPullDistance(int distance);

        /**
         * enable is true when a release now would refresh.
         */
        void onPullEnable(boolean enable);
    }

    private View header;
    private OnPullRefreshListener listener;
    /**
     * While true, canPull refuses new pulls and the header stays shown at its full height.
     */
    private boolean refreshing = false;
    private boolean dragging = false;
    private float downY;
    /**
     * Current shift in pixels of both children from their resting place; 0 means the header is
     * hidden.
     */
    private int offset = 0;
    /** -1 before the first report of a pull, then 0 or 1 as last reported. */
    private int pullEnable = -1;
    /**
     * The smallest move in pixels that counts as a drag rather than a tap.
     */
    private int touchSlop;

    public SuperSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHeaderView(View view) {
        // Removing the old header first keeps exactly one header child, so getTarget still finds
        // the content.
        if (header != null) {
            removeView(header);
        }
        header = view;
        if (view != null) {
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * true keeps the header shown without calling onRefresh; false hides it again.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        setOffset(refreshing ? getRefreshHeight() : 0);
    }

    /**
     * The content is the first child that is not the header, so the header may sit before or after
     * it in child order.
     */
    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != header) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private boolean canPull() {
        View target = getTarget();
        // canScrollVertically(-1) being false means the content is already at its top; with no
        // content there is nothing to pull.
        return isEnabled() && !refreshing && target != null && !target.canScrollVertically(-1);
    }

    /**
     * The header's height; a header not measured yet counts as 64dp.
     */
    private int getRefreshHeight() {
        int height = header == null ? 0 : header.getMeasuredHeight();
        if (height <= 0) {
            // The fallback is 64dp, which is 128 px at density 2.
            height = (int) (64 * getResources().getDisplayMetrics().density);
        }
        return height;
    }

    /**
     * Moves header and list at once, without waiting for a layout pass.
     */
    private void setOffset(int newOffset) {
        // Shifts by the difference because offsetTopAndBottom moves a view relative to where it
        // is; going from 40 to 100 moves each child 60 px down.
        int delta = newOffset - offset;
        offset = newOffset;
        if (delta != 0) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).offsetTopAndBottom(delta);
            }
            invalidate();
        }
    }

    private void pull(float y) {
        // The distance follows the finger one to one, clamped to 0..height. With downY 100 and y
        // 350 in a 1000-px view it is 250, and a finger above its start gives 0.
        int distance = Math.max(0, Math.min((int) (y - downY), getHeight()));
        setOffset(distance);
        if (listener != null) {
            listener.onPullDistance(distance);
            int enable = distance >= getRefreshHeight() ? 1 : 0;
            // onPullEnable fires only when the state flips: once at the first report, then each
            // time the pull crosses the header height.
            if (enable != pullEnable) {
                pullEnable = enable;
                listener.onPullEnable(enable == 1);
            }
        }
    }

    private void release() {
        dragging = false;
        // Reset so that the next pull reports its state afresh.
        pullEnable = -1;
        if (offset >= getRefreshHeight()) {
            // setRefreshing(true) snaps the offset to exactly the header height, even when the
            // pull went further.
            setRefreshing(true);
            if (listener != null) {
                listener.onRefresh();
            }
        } else {
            setOffset(0);
            if (listener != null) {
                listener.onPullDistance(0);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Recorded on every down event, so both touch paths measure from the start of the
                // gesture.
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once dragging is true, returning true takes the rest of the gesture away from
                // the content: the content gets ACTION_CANCEL, and later events come to
                // onTouchEvent.
                if (!dragging && ev.getY() - downY > touchSlop && canPull()) {
                    dragging = true;
                    // Applied at once so the first step of the drag is not lost.
                    pull(ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                // Claims the down event so this view keeps receiving the gesture when no child
                // took it, for example over an empty area.
                return true;
            case MotionEvent.ACTION_MOVE:
                // The same check as in onInterceptTouchEvent, for gestures that reached this
                // method without being intercepted.
                if (!dragging && ev.getY() - downY > touchSlop && canPull()) {
                    dragging = true;
                }
                if (dragging) {
                    pull(ev.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap, or a gesture that never passed the slop, leaves the offset unchanged.
                if (dragging) {
                    release();
                }
                return true;
        }
        return true;
    }

    /**
     * The list asks not to be intercepted as soon as it sees a drag; at its top that would stop
     * the pull, so the request is dropped there.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        View target = getTarget();
        // Once the content can scroll up, the request passes through and the content keeps its own
        // scrolling.
        if (disallowIntercept && target != null && !target.canScrollVertically(-1)) {
            return;
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        View target = getTarget();
        if (target != null) {
            target.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        if (header != null) {
            // The header gets the full width and whatever height it asks for, and that height
            // becomes the refresh threshold.
            header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        View target = getTarget();
        if (target != null) {
            // The content starts at offset, so at offset 0 it fills the view and the header above
            // it is off-screen.
            target.layout(0, offset, width, offset + target.getMeasuredHeight());
        }
        if (header != null) {
            // The header's bottom edge meets the content's top; a 120-px header at offset 120
            // occupies 0..120.
            header.layout(0, offset - header.getMeasuredHeight(), width, offset);
        }
    }
}
