/*
 * Chooses the number of grid columns so that each column comes as close as it can to a reference
 * width split into the default column count. The count is computed when the RecyclerView attaches.
 * If the view has no width yet, a one-shot global-layout listener recomputes the count once the
 * width is known. The view is held only weakly and is cleared on detach, and a cleared reference
 * makes the count fall back to the default.
 */
package com.jalrorex.eltohamy;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

  protected int spanCount;
  /** The count given to the constructor, from which every recount starts. */
  private final int defaultSpanCount;
  protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
    defaultSpanCount = spanCount;
  }

  /**
   * Removes itself before recomputing, so it runs once per registration. If the width is still 0,
   * computeSpanCount registers a new listener.
   */
  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;
    public SpanCountUpdater(RecyclerView v) { recyclerView = v; }
    @Override
    public final void onGlobalLayout() {
      // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean), so older versions use
      // the earlier method name.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
      lm.setSpanCount(computeSpanCount(defaultSpanCount));
    }
  }

  /**
   * Tries the counts from the default up to the default plus 8, and stops once the column width
   * starts moving away from the optimum. Example: default 2, reference width 720 gives an optimum
   * of 360; in a 1080-pixel view, 2 columns give delta 180, 3 give 0 and 4 give 90, so the loop
   * breaks and the result is 3. When two counts give an equal delta, the smaller one is kept.
   */
  protected final int computeSpanCount(int defaultSpanCount) {
    RecyclerView recyclerView = recyclerRef.get();
    int result = defaultSpanCount;
    if (recyclerView != null) {
      if (recyclerView.getWidth() != 0) {
        Context context = recyclerView.getContext();
        if (ScreenUtils.fitColumnsToWidth(context)) {
          int recyclerWidth = recyclerView.getWidth();         // width (pixels) of whole view
          int recommendedOptimalWidth = ScreenUtils.getReferenceWidth(context) / defaultSpanCount;
          int bestSpanCount = defaultSpanCount;
          int searchSpans = 9; // search for optimal width for no more than n span counts
          int previousDelta;
          int delta = Integer.MAX_VALUE;
          for (int i=0; i<searchSpans; i++) {
            int nextSpanCount = defaultSpanCount + i;
            previousDelta = delta;
            int attemptedWidth = recyclerWidth / nextSpanCount; // width attained with nextSpanCount columns
            delta = Math.abs(attemptedWidth - recommendedOptimalWidth); // how far was this attempted width from the optimal width?
            if (delta < previousDelta) {
              bestSpanCount = nextSpanCount;
            } else if (delta > previousDelta) {
              break;
            }
          }
          result = bestSpanCount;
        } else {
          result = defaultSpanCount;
        }
      } else { // not laid out yet; recompute once the width is known
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
      }
    }
    return result;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    recyclerRef = new WeakReference<RecyclerView>(recyclerView);
    setSpanCount(computeSpanCount(defaultSpanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);
    recyclerRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }
}
