/*
 * Wraps a context so that lookups of one resource id return a given value, while every other id
 * falls through to the real resources. getApplicationContext returns the wrapper itself, so code
 * that moves to the application context still sees the override.
 */
package com.jalrorex.eltohamy;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

/** A context, and its application context, whose resources answer one bool or string differently. */
final class ResourceOverrides extends ContextWrapper {
    private final Resources resources;

    ResourceOverrides(Context base, final int id, final Object value) {
        super(base);
        Resources real = base.getResources();
        resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public boolean getBoolean(int resId) {
                // value must be a Boolean for a bool id or a String for a string id; otherwise the
                // cast throws.
                return resId == id ? (Boolean) value : super.getBoolean(resId);
            }

            @Override
            public String getString(int resId) {
                return resId == id ? (String) value : super.getString(resId);
            }
        };
    }

    @Override
    public Resources getResources() {
        return resources;
    }

    @Override
    public Context getApplicationContext() {
        return this;
    }
}
