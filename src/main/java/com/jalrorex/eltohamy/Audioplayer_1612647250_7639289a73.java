/*
 * Player screen for one series. It configures PlayerActivity with its playlist manager class and
 * resources, and delegates playlist loading and access to that manager's static methods. It
 * creates the four track-info helpers bound to itself. The helpers reach the inherited result and
 * stop logic through procTrackData and onTrackInfoLookupDone. They fill the six fields below and
 * call updateTrackInfo, then set showDataPanel and show dialog 2.
 */
package com.jalrorex.eltohamy;

import android.content.Intent;

/**
 * A series' player screen, whose playlist Audioplayer_1612647250_7639289a73_PlaylistManager keeps. The fields and bridges
 * below are the ones its track-info helpers use.
 */
public class Audioplayer_1612647250_7639289a73 extends PlayerActivity {
    /**
     * Last message the loader listener received with code -3 or -1.
     */
    String networkError;
    /**
     * The helpers fill track from the item title, songThumbUrl from the item's thumbUrl, and the
     * three middle fields from the lookup result. They blank trackInfoErrorMessage on every path.
     */
    String track, bandWebUrl, bandName,
            trackWebUrl, trackInfoErrorMessage, songThumbUrl;
    /**
     * Set to true by both the item-info runnable and the callback once the dialog has been
     * refreshed.
     */
    boolean showDataPanel;

    public Audioplayer_1612647250_7639289a73() {
        super("com.example.app.Audioplayer_1612647250_7639289a73.PlaylistManager.",
                "com.example.app.PlaylistManager.", Audioplayer_1612647250_7639289a73_PlaylistManager.class,
                R.string.Audioplayer_1612647250_7639289a73_title,
                R.string.Audioplayer_1612647250_7639289a73_playlist_file,
                R.array.Audioplayer_1612647250_7639289a73_files,
                R.array.Audioplayer_1612647250_7639289a73_titles,
                R.array.Audioplayer_1612647250_7639289a73_descriptions,
                R.array.Audioplayer_1612647250_7639289a73_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1612647250_7639289a73_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1612647250_7639289a73_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1612647250_7639289a73_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.ItemListener newTrackLoaderListener(AudioItem item) {
        return new Audioplayer_1612647250_7639289a73_TrackLoaderListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1612647250_7639289a73_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newItemInfoRunnable(AudioItem item) {
        return new Audioplayer_1612647250_7639289a73_ItemInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audioplayer_1612647250_7639289a73_TrackInfoErrorRunnable(this);
    }

    /**
     * Forwards the loader's result unchanged to the inherited handleTrackInfoResult.
     */
    void procTrackData(AudioItem item, TrackData result) {
        handleTrackInfoResult(item, result);
    }

    /**
     * Calls the inherited stopLookup; both the item-info runnable and the callback invoke it right
     * after removing dialog 3.
     */
    void onTrackInfoLookupDone() {
        stopLookup();
    }

    /**
     * The six fields are passed to fillTrackInfo by position in this order, so they must be
     * written before this call.
     */
    void updateTrackInfo() {
        fillTrackInfo(track, bandWebUrl, bandName, trackWebUrl, trackInfoErrorMessage, songThumbUrl);
    }
}
