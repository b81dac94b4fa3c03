package com.jalrorex.eltohamy;

import android.content.Context;

/**
 * Screen figures for ColumnGridLayoutManager: whether grid columns are fitted to the view's width,
 * and the reference width whose split into the default span count is the wanted column width.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    static boolean fitColumnsToWidth(Context context) {
        return context.getResources().getBoolean(R.bool.fit_columns_to_width);
    }

    static int getReferenceWidth(Context context) {
        // In whole pixels for the current screen density, so the same dimension gives different
        // values on different screens.
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
