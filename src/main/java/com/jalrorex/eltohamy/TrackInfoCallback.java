package com.jalrorex.eltohamy;

/**
 * Second stage of a track lookup: takes the tags read from the lookup result (TrackInfo.parse),
 * null when the track has no tag to read.
 */
interface TrackInfoCallback {
    /**
     * Implementations must accept null here and treat it as no tag.
     */
    void onTrackInfo(TrackInfo info);
}
