package com.jalrorex.eltohamy;

/**
 * One entry of an audio cache map: its status, whether its file was downloaded (the flag), an
 * integer value for the caller and the name of its file in the cache directory.
 */
public class CacheItem {

    /**
     * PlayerActivity picks a status label from the cache_status array by ordinal, so reordering or
     * adding a constant must change that array too.
     */
    public enum CacheItemStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    CacheItemStatus status = CacheItemStatus.READY;
    boolean flag;
    int value;
    String fileName = "";

    CacheItem() {
    }

    /**
     * Copies every field. fileName is an immutable String, so sharing it is enough.
     */
    CacheItem(CacheItem other) {
        status = other.status;
        flag = other.flag;
        value = other.value;
        fileName = other.fileName;
    }

    /**
     * The item returned for keys that are not in the cache: READY, not downloaded, no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
