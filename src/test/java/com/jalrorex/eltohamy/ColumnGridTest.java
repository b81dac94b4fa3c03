/*
 * Checks ColumnGridLayoutManager inside a DetachingRecyclerView placed in an activity with a 480
 * px width, using a six-tile adapter and three default columns. With fit_columns_to_width true,
 * the span count grows to fit the laid-out width, and it is counted again once a view laid out at
 * zero width gets its real size. With the resource overridden to false, the count stays at three.
 * Detaching must drop the adapter, the child views and the manager's reference to the view.
 */
package com.jalrorex.eltohamy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Six TextView tiles labelled with their position, enough to fill one row of four and start a
     * second.
     */
    private static final class Tiles extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("tile " + position);
        }

        @Override
        public int getItemCount() {
            return 6;
        }
    }

    /** A grid of three default columns, laid out (or not) at the given width, then attached. */
    private DetachingRecyclerView grid(Context context, int laidOutWidth) {
        DetachingRecyclerView view = new DetachingRecyclerView(context);
        view.setLayoutManager(new ColumnGridLayoutManager(context, 3));
        view.setAdapter(new Tiles());
        // Laying out before attaching gives the manager a width to count from; a width of 0 stands
        // for a view not yet measured.
        view.layout(0, 0, laidOutWidth, 100);
        // Attached with a 480 px width whatever width was laid out above, so spans are counted
        // against 480 px once the view is laid out again.
        activity.setContentView(view, new ViewGroup.LayoutParams(480, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    private static int spans(RecyclerView view) {
        return ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    public void spanCountFitsTheLaidOutWidthOnlyWhenFittingIsOn() {
        // The reference width is 360 px here: 120 px columns are wanted, which 480 px hold four of.
        DetachingRecyclerView view = grid(activity, 480);
        assertEquals(4, spans(view));
        // Attached again, it counts from the default once more.
        activity.setContentView(new View(activity));
        activity.setContentView(view);
        assertEquals(4, spans(view));
        // ResourceOverrides makes fit_columns_to_width read false, so the same 480 px grid keeps
        // its default three columns.
        assertEquals(3, spans(grid(new ResourceOverrides(activity, R.bool.fit_columns_to_width, false), 480)));
    }

    @Test
    public void viewWithNoWidthIsRecountedOnceLaidOutAndShowsItsItemsInThoseColumns() {
        DetachingRecyclerView view = grid(activity, 0);
        assertEquals(3, spans(view));
        // Idling the main looper lets the attached view be laid out at 480 px, which triggers the
        // new count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(480, view.getWidth());
        assertEquals(4, spans(view));
        View fifth = view.getChildAt(4);
        // With four 120 px columns, the fifth tile (index 4) starts the second row at the left
        // edge, exactly one tile height down.
        assertEquals(0, fifth.getLeft());
        assertEquals(view.getChildAt(0).getHeight(), fifth.getTop());
        assertEquals(120, fifth.getWidth());
    }

    @Test
    public void detachingDropsTheAdapterAndItsViews() {
        DetachingRecyclerView view = grid(activity, 480);
        activity.setContentView(new View(activity));
        assertNull(view.getAdapter());
        assertEquals(0, view.getChildCount());
        // recyclerRef is a reference whose get() must return null once the view is detached.
        assertNull(((ColumnGridLayoutManager) view.getLayoutManager()).recyclerRef.get());
    }
}
