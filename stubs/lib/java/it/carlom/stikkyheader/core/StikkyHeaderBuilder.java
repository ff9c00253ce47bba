package it.carlom.stikkyheader.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Stand-in for StikkyHeader's StikkyHeaderBuilder: only the members this app calls. build() adds
 * a spacer of the header's height as the list's (not selectable) header view, so list positions
 * count from 1, and moves the header up with the list as it scrolls, keeping at least
 * minHeightHeader pixels of it in sight. The spacer follows the header's height on every layout.
 */
public class StikkyHeaderBuilder {

    private final ListView listView;
    private View header;
    private int minHeight;

    private StikkyHeaderBuilder(ListView listView) {
        this.listView = listView;
    }

    public static StikkyHeaderBuilder stickTo(ListView listView) {
        return new StikkyHeaderBuilder(listView);
    }

    public StikkyHeaderBuilder setHeader(int id, ViewGroup root) {
        header = root.findViewById(id);
        return this;
    }

    public StikkyHeaderBuilder minHeightHeader(int minHeight) {
        this.minHeight = minHeight;
        return this;
    }

    public void build() {
        final View spacer = new View(listView.getContext());
        spacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeight()));
        listView.addHeaderView(spacer, null, false);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                moveHeader();
            }
        });

        header.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = bottom - top;
                if (height != spacer.getLayoutParams().height) {
                    spacer.getLayoutParams().height = height;
                    spacer.requestLayout();
                }
                moveHeader();
            }
        });
    }

    /** The header's height: laid out, else as its layout params ask, else as it measures. */
    private int headerHeight() {
        if (header.getHeight() > 0) {
            return header.getHeight();
        }
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        if (lp != null && lp.height > 0) {
            return lp.height;
        }
        header.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return header.getMeasuredHeight();
    }

    private void moveHeader() {
        int maxShift = Math.max(0, headerHeight() - minHeight);
        int scrolled = 0;
        if (listView.getFirstVisiblePosition() > 0) {
            scrolled = maxShift;
        } else if (listView.getChildCount() > 0) {
            // 第一个子视图就是间隔视图：按它移出顶部的距离上移
            scrolled = listView.getPaddingTop() - listView.getChildAt(0).getTop();
        }
        header.setTranslationY(-Math.min(Math.max(scrolled, 0), maxShift));
    }
}
