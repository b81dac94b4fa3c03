/*
 * Ties a series screen to its own playlist manager. The constructor passes the manager's prefixes
 * and class and the series' resources up to AudioplayerActivity, and the overrides route loading
 * and the current playlist through the manager's static methods.
 */
package com.jalrorex.eltohamy;

import android.content.Intent;

/**
 * A series' player screen, whose playlist Audioplayer_1612648028_10a1cdc55e_PlaylistManager keeps. The track-info helpers, fields
 * and bridges are AudioplayerActivity's.
 */
public class Audioplayer_1612648028_10a1cdc55e extends AudioplayerActivity {
    public Audioplayer_1612648028_10a1cdc55e() {
        // Both strings end in a dot. The first contains this screen's class name and the second
        // does not.
        super("com.jalrorex.eltohamy.Audioplayer_1612648028_10a1cdc55e.PlaylistManager.",
                "com.jalrorex.eltohamy.PlaylistManager.", Audioplayer_1612648028_10a1cdc55e_PlaylistManager.class,
                R.string.Audioplayer_1612648028_10a1cdc55e_title,
                R.string.Audioplayer_1612648028_10a1cdc55e_playlist_file,
                R.array.Audioplayer_1612648028_10a1cdc55e_files,
                R.array.Audioplayer_1612648028_10a1cdc55e_titles,
                R.array.Audioplayer_1612648028_10a1cdc55e_descriptions,
                R.array.Audioplayer_1612648028_10a1cdc55e_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        // This manager calls its load-intent factory newLoadIntent, while the manager used by
        // Audioplayer_Activity calls it createLoadIntent.
        return Audioplayer_1612648028_10a1cdc55e_PlaylistManager.newLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1612648028_10a1cdc55e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1612648028_10a1cdc55e_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
