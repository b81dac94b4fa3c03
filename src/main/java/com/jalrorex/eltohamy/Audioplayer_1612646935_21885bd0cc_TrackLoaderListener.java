/*
 * Passes a loaded track for one item to the activity's onTrackDetailsLoaded bridge, and keeps some
 * status messages.
 */
package com.jalrorex.eltohamy;

final class Audioplayer_1612646935_21885bd0cc_TrackLoaderListener implements TrackLoader.ItemListener {
    Audioplayer_1612646935_21885bd0cc_TrackLoaderListener(Audioplayer_1612646935_21885bd0cc main, AudioItem item) {
        outer = main;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackData details) {
        outer.onTrackDetailsLoaded(item, details);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 store the message, replacing any earlier one; all other codes are
        // dropped.
        if (code == -3 || code == -1) {
            outer.trackLoadMessage = message;
        }
    }

    final Audioplayer_1612646935_21885bd0cc outer;
    final AudioItem item;
}
