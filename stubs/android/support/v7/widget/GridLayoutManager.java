/*
 * Stand-in for the support library's GridLayoutManager, which is not served anywhere we can
 * reach: holds the span count by which the RecyclerView stand-in lays out its items in columns.
 */
package android.support.v7.widget;

import android.content.Context;

/**
 * Unlike the support class, there is no orientation or SpanSizeLookup.
 */
public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanCount(int spanCount) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        if (spanCount != this.spanCount) {
            this.spanCount = spanCount;
            requestLayout();
        }
    }
}
