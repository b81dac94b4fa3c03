package com.jalrorex.eltohamy;

import java.io.Serializable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Serializable {
    /**
     * Saved playlists read back only while this value equals the one they were written with.
     */
    private static final long serialVersionUID = 1L;

    String title;
    String description;
    /** Where the track streams from; the download cache keys its file by this URL. */
    String url;
    String trackType;
    String thumbUrl;
    /**
     * The downloaded file, set by whoever knows the cache; not saved with the playlist, since the
     * cache may delete the file.
     */
    transient String filePath;

    AudioItem(String title, String description, String url, String trackType) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.trackType = trackType;
    }
}
