/*
 * Per-item listener for the track loader: a loaded result is handed to the activity's
 * handleTrackInfoResult together with the item this listener was created for.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612643780_cb15142a2a_TrackLoaderListener implements TrackLoader.ItemListener {
    final Audioplayer_1612643780_cb15142a2a activity;
    final AudioItem item;

    Audioplayer_1612643780_cb15142a2a_TrackLoaderListener(Audioplayer_1612643780_cb15142a2a activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackData result) {
        this.activity.handleTrackInfoResult(this.item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Any other code leaves lastErrorMessage holding whatever was stored before.
        if (code == -3 || code == -1) {
            this.activity.lastErrorMessage = message;
        }
    }
}
