package com.jalrorex.eltohamy;

/**
 * Implemented by the audio cache service; holds the listener a cache map calls when the status of
 * one of its items changes.
 */
public interface AudioCacheEventListener {

    /**
     * Called only after the map has released its lock, so a listener may call back into the map.
     */
    interface StatusListener {
        /**
         * @param filename The key (the URI) of the item whose status changed.
         * @param status   The new status.
         */
        void onStatusChanged(String filename, CacheItem.CacheItemStatus status);
    }
}
