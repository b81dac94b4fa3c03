package com.jalrorex.eltohamy;

/**
 * The raw result of a track lookup (TrackLoader): the first bytes of the track, which hold its
 * ID3v2 tag when it has one. TrackInfo.parse reads the tag.
 */
final class TrackData {
    /**
     * May be null; TrackInfo.parse then treats the track as having no tag.
     */
    final byte[] data;

    TrackData(byte[] data) {
        this.data = data;
    }
}
