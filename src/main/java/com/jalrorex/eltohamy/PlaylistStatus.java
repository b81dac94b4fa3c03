package com.jalrorex.eltohamy;

/**
 * What a playlist manager did last; the managers keep it in shared preferences under its name and
 * send it with their broadcasts.
 */
enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant orphans the values preferences already hold.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
